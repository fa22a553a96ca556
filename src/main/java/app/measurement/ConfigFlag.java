/*
 * Reads one measurement flag chosen by a fixed index: each public constant wraps the index of one
 * case in get(), which reads that flag and returns it boxed. Most cases first call c1_2.b.get()
 * and then read through e1_2.a with a key string. The test flags go through O1_2 and Q1, two
 * attribution switches through R1_2 and T1_2, and the remaining boolean flags read a static field
 * of another class with no key at all. The result type depends on the index, so callers must cast
 * to Long, Integer, String or Boolean to match it.
 */
package app.measurement;

import com.google.android.gms.internal.measurement.A1_2;
import com.google.android.gms.internal.measurement.K1_2;
import com.google.android.gms.internal.measurement.M1_2;
import com.google.android.gms.internal.measurement.N1_2;
import com.google.android.gms.internal.measurement.O1_2;
import com.google.android.gms.internal.measurement.Q1;
import com.google.android.gms.internal.measurement.R1_2;
import com.google.android.gms.internal.measurement.T1_2;
import com.google.android.gms.internal.measurement.X1_2;
import com.google.android.gms.internal.measurement.Y1_2;
import com.google.android.gms.internal.measurement.Z1_2;
import com.google.android.gms.internal.measurement.c1_2;
import com.google.android.gms.internal.measurement.e1_2;
import com.google.android.gms.internal.measurement.n2;
import com.google.android.gms.internal.measurement.o2_2;
import com.google.android.gms.internal.measurement.p2_2;
import com.google.android.gms.internal.measurement.v1_2;
import com.google.android.gms.internal.measurement.w1_2;
import com.google.android.gms.internal.measurement.x1;
import com.google.android.gms.internal.measurement.y1_2;
import com.google.android.gms.internal.measurement.z1_2;

import java.util.List;

/* Reads one measurement flag, picked by the index given at construction. */
public final class ConfigFlag implements PanelIndexAction {
    /**
     * Each constant's index equals the get() case it selects; BOOLEAN_FLAG_28 has no case of its
     * own and is served by the default branch.
     */
    public static final ConfigFlag SGTM_UPLOAD_MIN_DELAY_AFTER_BROADCAST = new ConfigFlag(0);
    public static final ConfigFlag CONFIG_CACHE_TIME = new ConfigFlag(1);
    public static final ConfigFlag UPLOAD_INTERVAL = new ConfigFlag(2);
    public static final ConfigFlag UPLOAD_MINIMUM_DELAY = new ConfigFlag(3);
    public static final ConfigFlag UPLOAD_REFRESH_BLACKLISTED_CONFIG_INTERVAL = new ConfigFlag(4);
    public static final ConfigFlag UPLOAD_RETRY_TIME = new ConfigFlag(5);
    public static final ConfigFlag UPLOAD_GOOGLE_SIGNAL_MAX_QUEUE_TIME = new ConfigFlag(6);
    public static final ConfigFlag SERVICE_CLIENT_IDLE_DISCONNECT_MILLIS = new ConfigFlag(7);
    public static final ConfigFlag TEST_STRING_FLAG = new ConfigFlag(8);
    public static final ConfigFlag TEST_CACHED_LONG_FLAG = new ConfigFlag(9);
    public static final ConfigFlag EXPERIMENT_MAX_IDS = new ConfigFlag(10);
    public static final ConfigFlag MAX_BUNDLES_PER_ITERATION = new ConfigFlag(11);
    public static final ConfigFlag UPLOAD_MAX_BUNDLES = new ConfigFlag(12);
    public static final ConfigFlag RB_ATTRIBUTION_URI_SCHEME = new ConfigFlag(13);
    public static final ConfigFlag SESSION_ENGAGEMENT_INTERVAL = new ConfigFlag(14);
    public static final ConfigFlag RB_ATTRIBUTION_EVENT_PARAMS = new ConfigFlag(15);
    public static final ConfigFlag RB_ATTRIBUTION_MAX_QUEUE_TIME = new ConfigFlag(16);
    public static final ConfigFlag RB_ATTRIBUTION_MAX_TRIGGER_URIS_QUERIED_AT_ONCE = new ConfigFlag(17);
    public static final ConfigFlag NOTIFY_TRIGGER_URIS_ON_BACKGROUNDED = new ConfigFlag(18);
    public static final ConfigFlag FLAG_45769094 = new ConfigFlag(19);
    public static final ConfigFlag BOOLEAN_FLAG_20 = new ConfigFlag(20);
    public static final ConfigFlag BOOLEAN_FLAG_21 = new ConfigFlag(21);
    public static final ConfigFlag BOOLEAN_FLAG_22 = new ConfigFlag(22);
    public static final ConfigFlag UPLOAD_MAX_EVENTS_PER_BUNDLE = new ConfigFlag(23);
    public static final ConfigFlag RB_ATTRIBUTION_CLIENT2 = new ConfigFlag(24);
    public static final ConfigFlag RB_ATTRIBUTION_SERVICE_ENABLE_MAX_TRIGGER_URIS_QUERIED_AT_ONCE = new ConfigFlag(25);
    public static final ConfigFlag BOOLEAN_FLAG_26 = new ConfigFlag(26);
    public static final ConfigFlag AD_ID_CACHE_TIME = new ConfigFlag(27);
    public static final ConfigFlag BOOLEAN_FLAG_28 = new ConfigFlag(28);
    public final int index;

    /**
     * Any int is accepted; every index outside 0–27 reads the same flag as the default branch.
     */
    public ConfigFlag(int i) {
        this.index = i;
    }

    @Override
    public final Object get() {
        List list;
        switch (this.index) {
            case 0:
                // Reading the non-constant static MeasurementFlags.FLAGS makes sure that class is
                // initialized before the flag read.
                list = MeasurementFlags.FLAGS;
                // Called for its effect before the flag read; the value it returns is discarded.
                c1_2.b.get();
                // Calls to f pass a number, a long and then the key; h (cases 8, 13, 15) takes the
                // key first, then a number and a string; b (cases 18, 24, 25) takes a number, the
                // key and a boolean.
                return (Long) e1_2.a.f(49, 1000L, "measurement.sgtm.upload.min_delay_after_broadcast").get();
            case 1:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(5, 86400000L, "measurement.config.cache_time").get();
            case 2:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(65, 3600000L, "measurement.upload.interval").get();
            case 3:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(28, 500L, "measurement.upload.minimum_delay").get();
            case 4:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(34, 604800000L, "measurement.upload.refresh_blacklisted_config_interval").get();
            case 5:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(77, 1800000L, "measurement.upload.retry_time").get();
            case 6:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(15, 605000L, "measurement.upload.google_signal_max_queue_time").get();
            case 7:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(36, 5000L, "measurement.service_client.idle_disconnect_millis").get();
            case 8:
                list = MeasurementFlags.FLAGS;
                O1_2.b.get();
                // Same shape as the c1_2 cases, but the two test flags call O1_2.b.get() and then
                // read through Q1.
                return (String) Q1.a.h("measurement.test.string_flag", 5, "---").get();
            case 9:
                list = MeasurementFlags.FLAGS;
                O1_2.b.get();
                return (Long) Q1.a.f(1, -1L, "measurement.test.cached_long_flag").get();
            case 10:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                // The Long is narrowed with a plain (int) cast, which keeps only the low 32 bits:
                // 100 stays 100, while 4,294,967,396 (2^32 + 100) would also come out as 100.
                return Integer.valueOf((int) ((Long) e1_2.a.f(21, 50L, "measurement.experiment.max_ids").get()).longValue());
            case 11:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return Integer.valueOf((int) ((Long) e1_2.a.f(3, 100L, "measurement.max_bundles_per_iteration").get()).longValue());
            case 12:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return Integer.valueOf((int) ((Long) e1_2.a.f(67, 100L, "measurement.upload.max_bundles").get()).longValue());
            case 13:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (String) e1_2.a.h("measurement.rb.attribution.uri_scheme", 60, "https").get();
            case 14:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(12, 3600000L, "measurement.session.engagement_interval").get();
            case 15:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (String) e1_2.a.h("measurement.rb.attribution.event_params", 13, "value|currency").get();
            case 16:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(57, 864000000L, "measurement.rb.attribution.max_queue_time").get();
            case 17:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return Integer.valueOf((int) ((Long) e1_2.a.f(25, 0L, "measurement.rb.attribution.max_trigger_uris_queried_at_once").get()).longValue());
            case 18:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Boolean) e1_2.a.b(31, "measurement.config.notify_trigger_uris_on_backgrounded", true).get();
            case 19:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                // Unlike every other keyed case, the key here is a bare number string, and the
                // constant is named after it.
                return (Long) e1_2.a.f(11, 3600000L, "45769094").get();
            case 20: {
                list = MeasurementFlags.FLAGS;
                // The static field is read and cast to z1_2 before A1_2.a is read, so a field
                // holding another type would throw ClassCastException here; cases 21, 22, 26 and
                // the default follow the same shape.
                z1_2 flagGroup = (z1_2) y1_2.b.a.a;
                return (Boolean) A1_2.a.get();
            }
            case 21: {
                list = MeasurementFlags.FLAGS;
                o2_2 flagGroup = (o2_2) n2.b.a.a;
                return (Boolean) p2_2.a.get();
            }
            case 22: {
                list = MeasurementFlags.FLAGS;
                w1_2 flagGroup = (w1_2) v1_2.b.a.a;
                return (Boolean) x1.a.get();
            }
            case 23:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return Integer.valueOf((int) ((Long) e1_2.a.f(70, 1000L, "measurement.upload.max_events_per_bundle").get()).longValue());
            case 24:
                list = MeasurementFlags.FLAGS;
                R1_2.b.get();
                // Cases 24 and 25 call R1_2.b.get() first and then read through T1_2, passing a
                // number, the key and a boolean.
                return (Boolean) T1_2.a.b(1, "measurement.rb.attribution.client2", true).get();
            case 25:
                list = MeasurementFlags.FLAGS;
                R1_2.b.get();
                return (Boolean) T1_2.a.b(4, "measurement.rb.attribution.service.enable_max_trigger_uris_queried_at_once", true).get();
            case 26: {
                list = MeasurementFlags.FLAGS;
                Y1_2 flagGroup = (Y1_2) X1_2.b.a.a;
                return (Boolean) Z1_2.b.get();
            }
            case 27:
                list = MeasurementFlags.FLAGS;
                c1_2.b.get();
                return (Long) e1_2.a.f(0, 10000L, "measurement.ad_id_cache_time").get();
            // Serves index 28 and any other unmatched index, negatives included.
            default: {
                M1_2 flagGroup = (M1_2) K1_2.b.a.a;
                boolean booleanValue = (Boolean) N1_2.a.get();
                // new Boolean builds a fresh object on each call, so an == check against
                // Boolean.TRUE or an earlier result is false even when the values are equal.
                return new Boolean(booleanValue);
            }
        }
    }
}
