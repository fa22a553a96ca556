/*
 * Holds data-collection settings tied to an application context: the constructor rejects a null
 * context, keeps its application context, and, when a settings object is given, copies its
 * version, timestamp and enabled flag.
 */
package app.measurement;

import android.content.Context;
import android.os.BaseBundle;

import checks.Checks;

import com.google.android.gms.internal.measurement.d3_2;

public final class DataCollectionConfig {
    public d3_2 settings;
    public String configVersion;
    public long timestamp;
    /**
     * Stays true unless a settings object supplies another value.
     */
    public boolean collectionEnabled = true;
    /**
     * Stays null without settings or without a bundle; otherwise it is the bundle's
     * dataCollectionDefaultEnabled value, true when that key is absent.
     */
    public Boolean defaultCollectionEnabled;

    public DataCollectionConfig(Context context, d3_2 settings, Long installTime, Long updateTime) {
        Checks.checkNotNull(context);
        Context applicationContext = context.getApplicationContext();
        Checks.checkNotNull(applicationContext);
        this.appContext = applicationContext;
        this.installTime = installTime;
        this.updateTime = updateTime;
        if (settings != null) {
            this.settings = settings;
            this.configVersion = settings.e;
            this.timestamp = settings.b;
            this.collectionEnabled = settings.c;
            BaseBundle bundle = settings.d;
            if (bundle != null) {
                this.defaultCollectionEnabled = Boolean.valueOf(bundle.getBoolean("dataCollectionDefaultEnabled", true));
            }
        }
    }
    public final Long installTime;
    public final Context appContext;
    public final Long updateTime;
}
