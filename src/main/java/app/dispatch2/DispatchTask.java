/*
 * Runs one of 29 numbered jobs, or a default work-scheduling job, behind a single Runnable, so
 * callers can post any of them to a handler or executor. Each instance carries a kind and two
 * untyped slots, owner and data, and run() switches on the kind, casts the slots to the types that
 * branch expects and does the work. The jobs cover measurement startup, consent and session
 * handling, service binding and screen reporting, ad preference loading, view updates and work
 * scheduling. Kinds 26 and 27 share the connection manager's pending list: 26 queues a task or
 * starts binding, and 27 drains the queue once the service is bound.
 */
package app.dispatch2;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.internal.ads.Dd;
import com.google.android.gms.internal.ads.Gn;
import com.google.android.gms.internal.ads.Ka;
import com.google.android.gms.internal.ads.eQ;
import com.google.android.gms.internal.ads.gg;
import com.google.android.gms.internal.ads.hg;
import com.google.android.gms.internal.ads.ia;
import com.google.android.gms.internal.ads.k7;
import com.google.android.gms.internal.ads.ma;
import com.google.android.gms.internal.ads.qE;
import com.google.android.gms.internal.ads.qo;
import com.google.android.gms.internal.ads.ru;
import com.google.android.gms.internal.ads.wB;
import com.google.android.gms.internal.ads.zu;
import com.google.android.gms.internal.measurement.I2_2;
import com.google.android.gms.internal.measurement.J2_2;
import com.google.android.gms.internal.measurement.L2_2;
import com.google.android.gms.internal.measurement.R1_2;
import com.google.android.gms.internal.measurement.V2_2;
import com.google.android.gms.internal.measurement.d3_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import app.dispatch2.f;
import app.dispatch2.j_2;

import j1.E0_2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.measurement.A0_2;
import app.measurement.A1_2;
import app.measurement.H1_2;
import app.measurement.I0_2;
import app.measurement.J0_2;
import app.measurement.J1_2;
import app.measurement.O0_2;
import app.measurement.R0_2;
import app.measurement.X0_2;
import app.measurement.a1_2;
import app.measurement.b1_2;
import app.measurement.c1_2;
import app.measurement.f1_2;
import app.measurement.j1_2;
import app.measurement.n1_2;
import app.measurement.y0_2;

import org.json.JSONException;
import org.json.JSONObject;

import q4.Y0_2;

/**
 * All state sits in three final fields set by a constructor, so an instance can be posted more
 * than once with the same inputs; kind 6 depends on this when it re-posts itself.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(): 0 through 28 have their own cases, and any other value,
     * including negatives, falls to the default work-scheduling branch.
     */
    public final int kind;
    /**
     * What this holds depends on kind; a wrong type for the chosen kind only fails as a
     * ClassCastException when run() casts it.
     */
    public final Object owner;
    /**
     * Usually the argument of the job, but some kinds swap the roles (kind 2 keeps its target
     * container here and the view source in owner), so check the branch before building one by
     * hand.
     */
    public final Object data;

    /**
     * General constructor for kinds without a typed constructor; unlike most typed ones it does no
     * null check, so a null slot only surfaces when run() uses it.
     */
    public DispatchTask(int kind, Object owner, Object data) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    // Sets up the measurement components in order and logs the resulting state.
    private final void initializeMeasurement() {
        // owner must be the measurement host and data its init parameters; the kind-8 constructor
        // guarantees both types.
        o2.k0_2 measurement = (o2.k0_2) this.owner;
        o2.h0_2 scheduler = measurement.p;
        o2.k0_2.l(scheduler);
        scheduler.t();
        o2.g_2 config = measurement.d;
        ((o2.k0_2) config.a).getClass();
        // Each new component is stored on the host after its own setup call, and later steps read
        // it back from the host (identity is picked up again as appIdentity), so this order has to
        // stay.
        o2.p_2 storage = new o2.p_2(measurement);
        storage.w();
        measurement.L = storage;
        y0_2 initParams = (y0_2) this.data;
        d3_2 dynamiteParams = initParams.d;
        // With no dynamite parameters the version is 0 and the runtime app id stays empty; a
        // missing extras bundle or key also leaves it empty.
        long dynamiteVersion = dynamiteParams == null ? 0L : dynamiteParams.a;
        String runtimeAppId = "";
        if (dynamiteParams != null) {
            BaseBundle extras = dynamiteParams.d;
            if (extras != null) {
                runtimeAppId = extras.getString("runtime_google_app_id", "");
            }
        }
        long sdkVersion = initParams.c;
        app.measurement.K_2 identity = new app.measurement.K_2(measurement, sdkVersion, dynamiteVersion, runtimeAppId);
        identity.v();
        measurement.M = identity;
        app.measurement.M_2 metadataStore = new app.measurement.M_2(measurement);
        metadataStore.v();
        measurement.J = metadataStore;
        c1_2 serviceClient = new c1_2(measurement);
        serviceClient.v();
        measurement.K = serviceClient;
        H1_2 utils = measurement.w;
        // Every component here follows one pattern: throw if its b flag is already set, do its
        // setup, bump the host's V counter, then set b. The counter is checked against T further
        // down to detect components that skipped setup.
        if (utils.b) {
            throw new IllegalStateException("Can't initialize twice");
        }
        utils.t();
        // A zero id is retried once; if the second draw is also zero, only a warning is logged and
        // zero is stored as is.
        Random random = new SecureRandom();
        long nextLong = random.nextLong();
        if (nextLong == 0L) {
            nextLong = random.nextLong();
            if (nextLong == 0L) {
                app.measurement.S_2 utilsLog = ((o2.k0_2) utils.a).f_2;
                o2.k0_2.l(utilsLog);
                utilsLog.w.e("Utils falling back to Random for random id");
            }
        }
        utils.d.set(nextLong);
        o2.k0_2 utilsHost = (o2.k0_2) utils.a;
        utilsHost.V.incrementAndGet();
        utils.b = true;
        app.measurement.Z_2 prefs = measurement.e;
        if (prefs.b) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // Mode 0 opens the file as private to this app.
        SharedPreferences measurementPrefs = ((o2.k0_2) prefs.a).a.getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        prefs.c = measurementPrefs;
        // prefs.K keeps the value from before this start; the flag is written as true only on the
        // very first start, so every later start reads true.
        boolean opened = measurementPrefs.getBoolean("has_been_opened", false);
        prefs.K = opened;
        if (!opened) {
            SharedPreferences.Editor openedEditor = prefs.c.edit();
            openedEditor.putBoolean("has_been_opened", true);
            openedEditor.apply();
        }
        // Negative config values are clamped to 0, but the check right below requires a positive
        // window, so the config value must be at least 1.
        long max = Math.max(0L, ((Long) app.measurement.C_2.d.a(null)).longValue());
        F3.H_2 healthMonitor = new F3.H_2();
        Objects.requireNonNull(prefs);
        healthMonitor.e = prefs;
        K1.C_2.e("health_monitor");
        K1.C_2.b(max > 0L);
        // The three health-monitor keys share the health_monitor prefix and differ only by start,
        // count and value.
        healthMonitor.b = "health_monitor:start";
        healthMonitor.c = "health_monitor:count";
        healthMonitor.d = "health_monitor:value";
        healthMonitor.a_3 = max;
        prefs.e = healthMonitor;
        ((o2.k0_2) prefs.a).V.incrementAndGet();
        prefs.b = true;
        app.measurement.K_2 appIdentity = measurement.M;
        if (appIdentity.b) {
            throw new IllegalStateException("Can't initialize twice");
        }
        o2.k0_2 identityHost = (o2.k0_2) appIdentity.a;
        app.measurement.S_2 versionLog = identityHost.f_2;
        o2.k0_2.l(versionLog);
        versionLog.G.g(appIdentity.x, appIdentity.w, "sdkVersion bundled with app, dynamiteVersion");
        Context context = identityHost.a;
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        app.measurement.S_2 identityLog = identityHost.f_2;
        // Stays "unknown" when there is no PackageManager or the installer lookup throws.
        String installer = "unknown";
        int versionCode;
        String versionName;
        String appName;
        if (packageManager == null) {
            o2.k0_2.l(identityLog);
            identityLog.f.f(app.measurement.S_2.C(packageName), "PackageManager is null, app identity information might be inaccurate. appId");
            versionCode = Integer.MIN_VALUE;
            versionName = "Unknown";
            appName = "Unknown";
        } else {
            versionName = "Unknown";
            try {
                installer = packageManager.getInstallerPackageName(packageName);
            } catch (IllegalArgumentException e) {
                o2.k0_2.l(identityLog);
                identityLog.f.f(app.measurement.S_2.C(packageName), "Error retrieving app installer package name. appId");
            }
            // Installer mapping: a null result becomes manual_install, the Play Store package
            // becomes an empty string, and any other package name is kept as returned.
            if (installer == null) {
                installer = "manual_install";
            } else if ("com.android.vending".equals(installer)) {
                installer = "";
            }
            appName = "Unknown";
            try {
                // The app label, version name and code come from this lookup; a null PackageInfo
                // or NameNotFoundException leaves versionCode at Integer.MIN_VALUE, and the name
                // and label at "Unknown".
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    CharSequence applicationLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo);
                    if (!TextUtils.isEmpty(applicationLabel)) {
                        appName = applicationLabel.toString();
                    } else {
                        appName = "Unknown";
                    }
                    versionName = packageInfo.versionName;
                    versionCode = packageInfo.versionCode;
                } else {
                    versionCode = Integer.MIN_VALUE;
                    versionName = "Unknown";
                    appName = "Unknown";
                }
            } catch (PackageManager.NameNotFoundException e) {
                o2.k0_2.l(identityLog);
                identityLog.f.g(app.measurement.S_2.C(packageName), appName, "Error retrieving package info. appId, appName");
                versionCode = Integer.MIN_VALUE;
            }
        }
        appIdentity.c_2 = packageName;
        appIdentity.f = installer;
        appIdentity.d = versionName;
        appIdentity.e = versionCode;
        appIdentity.p = appName;
        appIdentity.t = 0L;
        // State mapping: 0 enabled, 1 and 4 manifest, 3 setAnalyticsCollectionEnabled(false), 6
        // resources, 7 global setting, 8 denied storage consent. Any other value, for example 2 or
        // 5, logs both "disabled" and "Invalid scion state".
        int state = identityHost.g();
        if (state == 0) {
            o2.k0_2.l(identityLog);
            identityLog.G.e("App measurement collection enabled");
        } else if (state == 1) {
            o2.k0_2.l(identityLog);
            identityLog.z.e("App measurement deactivated via the manifest");
        } else if (state != 3) {
            if (state != 4) {
                if (state == 6) {
                    o2.k0_2.l(identityLog);
                    identityLog.y.e("App measurement deactivated via resources. This method is being deprecated. Please refer to https://firebase.google.com/support/guides/disable-analytics");
                } else if (state != 7) {
                    if (state != 8) {
                        o2.k0_2.l(identityLog);
                        identityLog.z.e("App measurement disabled");
                        o2.k0_2.l(identityLog);
                        identityLog.p.e("Invalid scion state in identity");
                    } else {
                        o2.k0_2.l(identityLog);
                        identityLog.z.e("App measurement disabled due to denied storage consent");
                    }
                } else {
                    o2.k0_2.l(identityLog);
                    identityLog.z.e("App measurement disabled via the global data collection setting");
                }
            } else {
                o2.k0_2.l(identityLog);
                identityLog.z.e("App measurement disabled via the manifest");
            }
        } else {
            o2.k0_2.l(identityLog);
            identityLog.z.e("App measurement disabled by setAnalyticsCollectionEnabled(false)");
        }
        // H is reset first, so a failed lookup leaves it empty rather than stale.
        appIdentity.H = "";
        try {
            String appId = appIdentity.F;
            if (TextUtils.isEmpty(appId)) {
                appId = o2.w0_2.b(context, identityHost.I);
            }
            appIdentity.H = !TextUtils.isEmpty(appId) ? appId : "";
            if (state == 0) {
                o2.k0_2.l(identityLog);
                identityLog.G.g(appIdentity.c_2, appIdentity.H, "App measurement enabled for app package, google app id");
            }
        } catch (IllegalStateException e) {
            o2.k0_2.l(identityLog);
            identityLog.f.g(app.measurement.S_2.C(packageName), e, "Fetching Google App Id failed with exception. appId");
        }
        // Safelist rule: with no metadata key or resource, y stays null. An empty array or the
        // first name that fails y0 also leaves y null. Only a non-empty list of all-valid names is
        // stored.
        List safelistedEvents = null;
        appIdentity.y = null;
        o2.g_2 identityConfig = identityHost.d;
        identityConfig.getClass();
        K1.C_2.e("analytics.safelisted_events");
        BaseBundle metadata = identityConfig.G();
        o2.k0_2 configHost = (o2.k0_2) identityConfig.a;
        Integer resourceId;
        if (metadata == null) {
            app.measurement.S_2 configLog = configHost.f_2;
            o2.k0_2.l(configLog);
            configLog.f.e("Failed to load metadata: Metadata bundle is null");
            resourceId = null;
        } else if (metadata.containsKey("analytics.safelisted_events")) {
            resourceId = metadata.getInt("analytics.safelisted_events");
        } else {
            resourceId = null;
        }
        if (resourceId != null) {
            try {
                // The metadata value is a resource id for a string array, not the list itself.
                String[] stringArray = configHost.a.getResources().getStringArray(resourceId);
                if (stringArray != null) {
                    safelistedEvents = Arrays.asList(stringArray);
                }
            } catch (Resources.NotFoundException e) {
                app.measurement.S_2 configLog = configHost.f_2;
                o2.k0_2.l(configLog);
                configLog.f.f(e, "Failed to load string array from metadata: resource not found");
            }
        }
        // The list is only kept when every entry is a valid event name.
        boolean keepSafelist = true;
        if (safelistedEvents != null) {
            if (safelistedEvents.isEmpty()) {
                o2.k0_2.l(identityLog);
                identityLog.y.e("Safelisted event list is empty. Ignoring");
                keepSafelist = false;
            } else {
                Iterator iterator = safelistedEvents.iterator();
                while (iterator.hasNext()) {
                    String eventName = (String) iterator.next();
                    H1_2 eventUtils = identityHost.w;
                    o2.k0_2.j(eventUtils);
                    if (!eventUtils.y0("safelisted event", eventName)) {
                        keepSafelist = false;
                        break;
                    }
                }
            }
        }
        if (keepSafelist) {
            appIdentity.y = safelistedEvents;
        }
        if (packageManager != null) {
            // G is 1 only when a PackageManager exists and R1.a_2.m reports true; otherwise it is
            // 0.
            appIdentity.G = R1.a_2.m(context) ? 1 : 0;
        } else {
            appIdentity.G = 0;
        }
        ((o2.k0_2) appIdentity.a).V.incrementAndGet();
        appIdentity.b = true;
        O0_2 jobComponent = new O0_2(measurement);
        jobComponent.v();
        measurement.N = jobComponent;
        if (jobComponent.b) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // The JobScheduler is looked up by its system service name and kept for the job
        // component's later calls.
        jobComponent.c = (JobScheduler) ((o2.k0_2) jobComponent.a).a.getSystemService("jobscheduler");
        ((o2.k0_2) jobComponent.a).V.incrementAndGet();
        jobComponent.b = true;
        app.measurement.S_2 mainLog = measurement.f_2;
        o2.k0_2.l(mainLog);
        config.z();
        Long version = 161000L;
        Dd infoLog = mainLog.z;
        infoLog.f(version, "App measurement initialized, version");
        o2.k0_2.l(mainLog);
        infoLog.e("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
        String debugAppId = identity.z();
        // utils.Z compares the debug app id with the config's c_2 and picks which adb instruction
        // to log: how to turn faster debug logging off, or how to turn it on.
        if (utils.Z(debugAppId, config.c_2)) {
            o2.k0_2.l(mainLog);
            infoLog.e("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
        } else {
            o2.k0_2.l(mainLog);
            infoLog.e("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                    .concat(String.valueOf(debugAppId)));
        }
        o2.k0_2.l(mainLog);
        Dd debugLog = mainLog.F;
        debugLog.e("Debug-level message logging enabled");
        // T is the number of components expected to run setup and V counts those that did; a
        // mismatch is only logged and startup goes on.
        int expectedCount = measurement.T;
        AtomicInteger initCount = measurement.V;
        int actualCount = initCount.get();
        Dd errorLog = mainLog.f;
        if (expectedCount != actualCount) {
            o2.k0_2.l(mainLog);
            errorLog.g(measurement.T, initCount.get(), "Not all components initialized");
        }
        // O is set only after every component above has been built.
        measurement.O = true;
        o2.h0_2 schedulerCheck = measurement.p;
        o2.k0_2.l(schedulerCheck);
        schedulerCheck.t();
        o2.k0_2.i(measurement.N);
        int jobState = measurement.N.y();
        R1_2.a();
        boolean triggersEnabled = config.F(null, app.measurement.C_2.P0);
        // The receiver is registered when the trigger flag is on and R() returns 1, or when the
        // job state is 2. Only the job-state case also schedules the upload job. For example, job
        // state 2 with triggers off registers the receiver and schedules the job.
        boolean uploadJobsEnabled = jobState == 2;
        boolean receiverNeeded = false;
        if (triggersEnabled) {
            utils.t();
            if (utils.R() == 1L) {
                receiverNeeded = true;
            }
        }
        if (receiverNeeded || uploadJobsEnabled) {
            utils.t();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
            filter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
            B0.c receiver = new B0.c(utilsHost);
            s.c.b(utilsHost.a, receiver, filter);
            app.measurement.S_2 receiverLog = utilsHost.f_2;
            o2.k0_2.l(receiverLog);
            receiverLog.F.e("Registered app receiver");
            if (uploadJobsEnabled) {
                o2.k0_2.i(measurement.N);
                measurement.N.x((Long) app.measurement.C_2.C.a(null));
            }
        }
        // Stored consent is the baseline. Manifest storage defaults replace it, with source -10,
        // only when at least one default is set and o2.v0_2.l accepts -10 against the stored
        // source (100 when none is stored).
        o2.v0_2 consent = prefs.A();
        o2.s0_2 adStorageDefault = config.L("google_analytics_default_allow_ad_storage", false);
        o2.s0_2 analyticsStorageDefault = config.L("google_analytics_default_allow_analytics_storage", false);
        o2.s0_2 uninitialized = o2.s0_2.UNINITIALIZED;
        o2.u0_2 analyticsStorage = o2.u0_2.ANALYTICS_STORAGE;
        J0_2 frontend = measurement.F;
        o2.v0_2 defaultConsent;
        if ((adStorageDefault != uninitialized || analyticsStorageDefault != uninitialized)
                && o2.v0_2.l(-10, prefs.x().getInt("consent_source", 100))) {
            EnumMap<o2.u0_2, o2.s0_2> storageDefaults = new EnumMap<>(o2.u0_2.class);
            storageDefaults.put(o2.u0_2.AD_STORAGE, adStorageDefault);
            storageDefaults.put(analyticsStorage, analyticsStorageDefault);
            defaultConsent = new o2.v0_2(storageDefaults, -10);
        } else {
            // Without manifest defaults, an app with an app id whose stored source is 0, 10, 30 or
            // 40 gets a fresh source -10 consent applied with the false flag, and the stored
            // consent is still what V receives.
            if (!TextUtils.isEmpty(measurement.q().A())) {
                int consentSource = consent.b;
                if (consentSource == 0 || consentSource == 30 || consentSource == 10 || consentSource == 40) {
                    o2.k0_2.k(frontend);
                    frontend.R(new o2.v0_2(-10), false);
                }
            }
            defaultConsent = null;
        }
        if (defaultConsent != null) {
            o2.k0_2.k(frontend);
            frontend.R(defaultConsent, true);
            consent = defaultConsent;
        }
        o2.k0_2.k(frontend);
        frontend.V(consent);
        prefs.t();
        // The DMA source comes from the stored settings string, and a missing string goes through
        // the same parse.
        int dmaSource = o2.o_2.b(prefs.x().getString("dma_consent_settings", null)).a;
        o2.s0_2 adPersonalizationDefault = config.L("google_analytics_default_allow_ad_personalization_signals", true);
        Dd verboseLog = mainLog.G;
        if (adPersonalizationDefault != uninitialized) {
            o2.k0_2.l(mainLog);
            verboseLog.f(adPersonalizationDefault, "Default ad personalization consent from Manifest");
        }
        o2.s0_2 adUserDataDefault = config.L("google_analytics_default_allow_ad_user_data", true);
        // The ad user data default from the manifest is applied when it is set and its precedence
        // check passes. Otherwise, an app with an app id and a stored DMA source of 0 or 30 gets
        // an empty source -10 DMA consent.
        if (adUserDataDefault != uninitialized && o2.v0_2.l(-10, dmaSource)) {
            o2.k0_2.k(frontend);
            EnumMap<o2.u0_2, o2.s0_2> userDataDefaults = new EnumMap<>(o2.u0_2.class);
            userDataDefaults.put(o2.u0_2.AD_USER_DATA, adUserDataDefault);
            frontend.Q(new o2.o_2(userDataDefaults, -10, null, null), true);
        } else if (!TextUtils.isEmpty(measurement.q().A()) && (dmaSource == 0 || dmaSource == 30)) {
            o2.k0_2.k(frontend);
            frontend.Q(new o2.o_2((Boolean) null, -10, (Boolean) null, (String) null), true);
        }
        Boolean tcfEnabled = config.I("google_analytics_tcf_data_enabled");
        o2.k0_2 frontendHost = (o2.k0_2) frontend.a;
        // TCF handling is on unless the manifest sets the flag to false explicitly; a missing
        // value counts as enabled.
        if (tcfEnabled == null || tcfEnabled) {
            o2.k0_2.l(mainLog);
            debugLog.e("TCF client enabled.");
            o2.k0_2.k(frontend);
            frontend.t();
            app.measurement.S_2 frontendLog = frontendHost.f_2;
            o2.k0_2.l(frontendLog);
            frontendLog.F.e("Register tcfPrefChangeListener.");
            // The listener and its companion are created once, so a second registration reuses the
            // same listener object.
            if (frontend.M == null) {
                frontend.N = new A0_2(frontend, frontendHost, 2);
                frontend.M = new I0_2(frontend);
            }
            app.measurement.Z_2 listenerPrefs = frontendHost.e;
            o2.k0_2.j(listenerPrefs);
            listenerPrefs.y().registerOnSharedPreferenceChangeListener(frontend.M);
            o2.k0_2.k(frontend);
            frontend.z();
        }
        app.measurement.Y_2 firstOpen = prefs.f;
        long firstOpenTime = firstOpen.a();
        long initTime = measurement.W;
        // First open is written only when none is stored, using the host's W time.
        if (firstOpenTime == 0L) {
            o2.k0_2.l(mainLog);
            verboseLog.f(initTime, "Persisting first open");
            firstOpen.b(initTime);
        }
        o2.k0_2.k(frontend);
        o2.j0_2 pendingState = frontend.J;
        // When both d() and c() hold, P is cleared.
        if (pendingState.d() && pendingState.c()) {
            app.measurement.Z_2 statePrefs = pendingState.a.e;
            o2.k0_2.j(statePrefs);
            statePrefs.P.n(null);
        }
        // When h() is false, the permission and registration checks run only if f() is true,
        // ending in an uploading-impossible error; with both false nothing is logged.
        if (!measurement.h()) {
            if (measurement.f()) {
                if (!utils.X("android.permission.INTERNET")) {
                    o2.k0_2.l(mainLog);
                    errorLog.e("App is missing INTERNET permission");
                }
                if (!utils.X("android.permission.ACCESS_NETWORK_STATE")) {
                    o2.k0_2.l(mainLog);
                    errorLog.e("App is missing ACCESS_NETWORK_STATE permission");
                }
                Context appContext = measurement.a;
                if (!R1.c.a(appContext).d() && !config.w()) {
                    if (!H1_2.p0(appContext)) {
                        o2.k0_2.l(mainLog);
                        errorLog.e("AppMeasurementReceiver not registered/enabled");
                    }
                    if (!H1_2.Q(appContext)) {
                        o2.k0_2.l(mainLog);
                        errorLog.e("AppMeasurementService not registered/enabled");
                    }
                }
                o2.k0_2.l(mainLog);
                errorLog.e("Uploading is not possible. App measurement disabled");
            }
        } else {
            boolean appIdMissing = TextUtils.isEmpty(measurement.q().A());
            C2.l appInstancePref = prefs.p;
            if (!appIdMissing) {
                String currentAppId = measurement.q().A();
                prefs.t();
                String storedAppId = prefs.x().getString("gmp_app_id", null);
                boolean currentEmpty = TextUtils.isEmpty(currentAppId);
                boolean storedEmpty = TextUtils.isEmpty(storedAppId);
                // Prefs are wiped only when both the current and stored app ids are non-empty and
                // differ; an empty stored id skips the wipe and the new id is simply written
                // below.
                if (!currentEmpty && !storedEmpty) {
                    K1.C_2.h(currentAppId);
                    if (!currentAppId.equals(storedAppId)) {
                        o2.k0_2.l(mainLog);
                        infoLog.e("Rechecking which service to use due to a GMP App Id change");
                        prefs.t();
                        prefs.t();
                        Boolean measurementEnabled;
                        // measurement_enabled is read before clear() and written back after it, so
                        // it is the only preference that survives an app id change.
                        if (prefs.x().contains("measurement_enabled")) {
                            measurementEnabled = prefs.x().getBoolean("measurement_enabled", true);
                        } else {
                            measurementEnabled = null;
                        }
                        SharedPreferences.Editor clearEditor = prefs.x().edit();
                        clearEditor.clear();
                        clearEditor.apply();
                        if (measurementEnabled != null) {
                            prefs.t();
                            SharedPreferences.Editor restoreEditor = prefs.x().edit();
                            restoreEditor.putBoolean("measurement_enabled", measurementEnabled);
                            restoreEditor.apply();
                        }
                        // After the wipe the local data, service client and first open time are
                        // reset and the app instance id is dropped, so the app starts over as if
                        // freshly installed.
                        measurement.n().x();
                        measurement.K.C();
                        measurement.K.z();
                        firstOpen.b(initTime);
                        appInstancePref.n(null);
                    }
                }
                String newAppId = measurement.q().A();
                prefs.t();
                SharedPreferences.Editor appIdEditor = prefs.x().edit();
                appIdEditor.putString("gmp_app_id", newAppId);
                appIdEditor.apply();
            }
            // The app instance id is also dropped whenever analytics storage consent is not
            // granted, before it is copied to the frontend below.
            if (!prefs.A().i(analyticsStorage)) {
                appInstancePref.n(null);
            }
            o2.k0_2.k(frontend);
            String instanceId = appInstancePref.l();
            frontend.p.set(instanceId);
            try {
                // The class lookup is only a presence probe; if the class is missing, any stored
                // feature rollouts are cleared.
                utilsHost.a.getClassLoader().loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
            } catch (ClassNotFoundException e) {
                C2.l rolloutsPref = prefs.O;
                if (!TextUtils.isEmpty(rolloutsPref.l())) {
                    o2.k0_2.l(mainLog);
                    mainLog.w.e("Remote config removed with active feature rollouts");
                    rolloutsPref.n(null);
                }
            }
            if (!TextUtils.isEmpty(measurement.q().A())) {
                boolean collectionEnabled = measurement.f();
                SharedPreferences prefsFile = prefs.c;
                // deferred_analytics_collection is written only when the file lacks the key and
                // config.J() is false, and the stored value is the inverse of collection being
                // enabled.
                if ((prefsFile == null || !prefsFile.contains("deferred_analytics_collection")) && !config.J()) {
                    prefs.C(!collectionEnabled);
                }
                if (collectionEnabled) {
                    o2.k0_2.k(frontend);
                    frontend.G();
                }
                j1_2 sessionManager = measurement.t;
                o2.k0_2.k(sessionManager);
                sessionManager.e.u();
                measurement.o().x(new AtomicReference<>());
                measurement.o().y(prefs.R.u());
            }
        }
        R1_2.a();
        if (config.F(null, app.measurement.C_2.P0)) {
            utils.t();
            if (utils.R() == 1L) {
                // Fetch time is w0 seconds in milliseconds plus 0 to 4999 ms of jitter, and the
                // delay is that time minus the current uptime, never below 500 ms. For example,
                // with w0 = 90 at 30000 ms uptime, the delay is 60000 to 64999 ms. Long after boot
                // it falls to 500 and is not logged.
                long fetchTime = ((Integer) app.measurement.C_2.w0.a(null)).intValue() * 1000L + new Random().nextInt(5000);
                measurement.y.getClass();
                long delay = Math.max(500L, fetchTime - SystemClock.elapsedRealtime());
                if (delay > 500L) {
                    o2.k0_2.l(mainLog);
                    verboseLog.f(delay, "Waiting to fetch trigger URIs until some time after boot. Delay in millis");
                }
                o2.k0_2.k(frontend);
                frontend.t();
                // The delayed runner is created lazily once and reused for later schedules.
                if (frontend.z == null) {
                    frontend.z = new A0_2(frontend, frontendHost, 0);
                }
                frontend.z.b(delay);
            }
        }
        // H is set last, marking that every startup step above has run.
        prefs.H.b(true);
    }

    // Binds to the service first when needed; the task runs once the connection is up.
    private final void connect() {
        // data is the connection manager and owner is the task to run once the service is
        // available.
        Y0_2 connectionManager = (Y0_2) this.data;
        Runnable task = (Runnable) this.owner;
        // Three states: neither bound nor binding queues the task and starts binding; binding in
        // progress only queues; bound and idle runs the task now on the calling thread.
        if (connectionManager.k == null && !connectionManager.a_3) {
            if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                Log.i("ServiceConnMgrImpl", "Initiate binding to the service.");
            }
            ArrayList pendingTasks = (ArrayList) connectionManager.e;
            // The pending list is shared with the kind-27 branch, which drains it under the same
            // lock.
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
            I0.E_2 binding = new I0.E_2(connectionManager);
            connectionManager.j = binding;
            connectionManager.a_3 = true;
            // A failed bind resets the binding flag and drops every queued task, including ones
            // queued by earlier calls, so none of them ever runs.
            if (!((Context) connectionManager.c).bindService((Intent) connectionManager.g, binding, 65)) {
                if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                    Log.i("ServiceConnMgrImpl", "Failed to bind to the service.");
                }
                connectionManager.a_3 = false;
                ArrayList failedTasks = (ArrayList) connectionManager.e;
                synchronized (failedTasks) {
                    failedTasks.clear();
                }
            }
            return;
        }
        if (connectionManager.a_3) {
            if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                Log.i("ServiceConnMgrImpl", "Waiting to bind to the service.");
            }
            ArrayList waitingTasks = (ArrayList) connectionManager.e;
            synchronized (waitingTasks) {
                waitingTasks.add(task);
            }
            return;
        }
        task.run();
    }

    private final void endSession() {
        // owner carries the session bundle and data the client whose b.k holds the bound service
        // interface.
        Bundle bundle = (Bundle) this.owner;
        v2.f client = (v2.f) this.data;
        try {
            u2.g_2 service = (u2.g_2) client.b.k;
            // When the service is not bound yet the call is skipped without any log.
            if (service != null) {
                v2.e_2 callback = client.d;
                c2.a_2 proxy = (u2.e_2) service;
                Parcel parcel = proxy.o0();
                int parcelFlag = j2.a_2.a;
                // The leading 1 marks a non-null bundle before its contents, then the callback
                // binder (or null) follows, and transaction code 4 sends it.
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
                if (callback == null) {
                    parcel.writeStrongBinder(null);
                } else {
                    parcel.writeStrongBinder(callback);
                }
                proxy.A0(parcel, 4);
            }
        } catch (DeadObjectException e) {
            Log.e("HsdpClientImpl", "hsdpService is dead", e);
        } catch (RemoteException e) {
            Log.e("HsdpClientImpl", "Failed to call hsdpService.endSession", e);
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kind 0: when the anchor is still attached to a window, the helper becomes the
                // popup's current one, shown if b() reports true, or positioned first when it has
                // an e. M is cleared in every case.
                j_2 popup = (j_2) this.owner;
                h.i_2 menu = popup.c;
                View anchor = popup.p;
                if (anchor != null && anchor.getWindowToken() != null) {
                    f helper = (f) this.data;
                    if (helper.b()) {
                        popup.K = helper;
                    } else {
                        if (helper.e != null) {
                            helper.d(0, 0, false, false);
                            popup.K = helper;
                        }
                    }
                }
                popup.M = null;
                return;
            }
            case 1: {
                i1.k_2.C.k.getClass();
                // Kind 1: owner is a start time taken from SystemClock.elapsedRealtime, and the
                // elapsed gap is recorded on data under cld_r.
                long elapsedRealtime = SystemClock.elapsedRealtime() - (Long) this.owner;
                L3.b_2.i((qo) this.data, "cld_r", elapsedRealtime);
                return;
            }
            case 2: {
                E0_2 container = (E0_2) this.data;
                container.getClass();
                // Kind 2: owner is a wrapper unwrapped into the view, and data is the container
                // whose l receives it.
                View view = (View) S1.b_2.O0((S1.a_2) this.owner);
                container.l.addView(view);
                return;
            }
            case 3:
                ((m.e_2) this.owner).b_3.d((Bundle) this.data);
                return;
            case 4:
                ((m1.d_2) ((hg) this.data).c).b.getWindow().setBackgroundDrawable((BitmapDrawable) this.owner);
                return;
            case 5: {
                n1.F_2 settings = (n1.F_2) this.data;
                Context context = (Context) this.owner;
                settings.getClass();
                // Kind 5: loads the ad preferences file. The idless default is false only when
                // GDPR does not apply or is unknown (0 or -1) and cookie consent is granted or
                // unknown (1 or -1). For example, gdprApplies 1 gives true, and gdprApplies 0 with
                // consent -1 gives false.
                SharedPreferences sharedPreferences = context.getSharedPreferences("admob", 0);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                try {
                    ia idlessFlag = ma.l1;
                    j1.r_2 flags = j1.r_2.e;
                    boolean idlessDefault;
                    if ((Boolean) flags.c.a(idlessFlag)) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        int gdprApplies = defaultSharedPreferences.getInt("IABTCF_gdprApplies", -1);
                        int cookieConsent = defaultSharedPreferences.getInt("gad_has_consent_for_cookies", -1);
                        if ((gdprApplies == 0 || gdprApplies == -1) && (cookieConsent == 1 || cookieConsent == -1)) {
                            idlessDefault = false;
                        } else {
                            idlessDefault = true;
                        }
                    } else {
                        idlessDefault = true;
                    }
                    Object lock = settings.a;
                    // All fields are loaded under settings.a, so other code locking the same
                    // object never sees a half-loaded set.
                    synchronized (lock) {
                        settings.f = sharedPreferences;
                        settings.g = edit;
                        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
                        settings.h = settings.f.getBoolean("use_https", settings.h);
                        settings.u = settings.f.getBoolean("content_url_opted_out", settings.u);
                        settings.i = settings.f.getString("content_url_hashes", settings.i);
                        // One-time migration: the stored gad_idless is removed and a marker
                        // written. apply() updates the in-memory values at once, so the read below
                        // falls back to the computed default, and the marker stops this from
                        // happening again.
                        if ((Boolean) flags.c.a(idlessFlag) && !settings.f.getBoolean("gad_has_migrated_idless_default", false)) {
                            SharedPreferences.Editor editor = settings.g;
                            if (editor != null) {
                                editor.remove("gad_idless");
                                settings.g.putBoolean("gad_has_migrated_idless_default", true);
                                settings.g.apply();
                            }
                        }
                        settings.k = settings.f.getBoolean("gad_idless", idlessDefault);
                        settings.v = settings.f.getBoolean("content_vertical_opted_out", settings.v);
                        settings.j = settings.f.getString("content_vertical_hashes", settings.j);
                        settings.r = settings.f.getInt("version_code", settings.r);
                        // When both flags are on, app settings are reset to an empty value with
                        // time 0 instead of being loaded.
                        if ((Boolean) Ka.g.o() && flags.c.j) {
                            settings.n = new gg("", 0L);
                        } else {
                            // Each read uses the field's current value as its default, so a
                            // missing key leaves that field unchanged.
                            String appSettingsJson = settings.f.getString("app_settings_json", settings.n.e);
                            long lastUpdate = settings.f.getLong("app_settings_last_update_ms", settings.n.f);
                            settings.n = new gg(appSettingsJson, lastUpdate);
                        }
                        settings.o = settings.f.getLong("app_last_background_time_ms", settings.o);
                        settings.q = settings.f.getInt("request_in_session_count", settings.q);
                        settings.p = settings.f.getLong("first_ad_req_time_ms", settings.p);
                        settings.s = settings.f.getStringSet("never_pool_slots", settings.s);
                        settings.w = settings.f.getString("display_cutout", settings.w);
                        settings.B = settings.f.getInt("app_measurement_npa", settings.B);
                        settings.C = settings.f.getInt("sd_app_measure_npa", settings.C);
                        settings.D = settings.f.getLong("sd_app_measure_npa_ts", settings.D);
                        settings.x = settings.f.getString("inspector_info", settings.x);
                        settings.y = settings.f.getBoolean("linked_device", settings.y);
                        settings.z = settings.f.getString("linked_ad_unit", settings.z);
                        settings.A = settings.f.getString("inspector_ui_storage", settings.A);
                        settings.l = settings.f.getString("IABTCF_TCString", settings.l);
                        settings.m = settings.f.getInt("gad_has_consent_for_cookies", settings.m);
                        settings.E = settings.f.getBoolean("is_install_referrer_reported", settings.E);
                        settings.F = settings.f.getInt("total_inflight_ad_limit", settings.F);
                        settings.G = settings.f.getInt("default_queue_capacity", settings.G);
                        try {
                            // Invalid JSON only logs and keeps the previous t.
                            settings.t = new JSONObject(settings.f.getString("native_advanced_settings", "{}"));
                        } catch (JSONException e) {
                            int logLevel = n1.D_2.b;
                            o1.i_2.g("Could not convert native advanced settings to json object", e);
                        }
                        settings.j();
                    }
                } catch (Throwable th) {
                    i1.k_2.C.h.d("AdSharedPreferenceManagerImpl.initializeOnBackgroundThread", th);
                    n1.D_2.l("AdSharedPreferenceManagerImpl.initializeOnBackgroundThread, errorMessage = ", th);
                }
                return;
            }
            case 6: {
                o2.r0_2 service = (o2.r0_2) this.data;
                // Kind 6: when B3.B_2.k() is true, the same task is re-posted through service.d()
                // instead of running here.
                service.a();
                if (B3.B_2.k()) {
                    service.d().D(this);
                } else {
                    o2.n_2 delayedTask = (o2.n_2) this.owner;
                    // c is cleared before a() runs, so a task whose c is already 0 does nothing
                    // and a repeated run cannot call a() twice.
                    boolean scheduled = delayedTask.c != 0L;
                    delayedTask.c = 0L;
                    if (scheduled) {
                        delayedTask.a();
                    }
                }
                return;
            }
            case 7: {
                K0.b_2 connection = (K0.b_2) this.owner;
                o2.k0_2 measurement = ((o2.a0_2) connection.c).b;
                o2.h0_2 scheduler = measurement.p;
                o2.k0_2.l(scheduler);
                scheduler.t();
                // Kind 7: the referrer request is a bundle with the connection's package name,
                // sent with transaction code 1; a null reply bundle or any exception is only
                // logged.
                Bundle bundle = new Bundle();
                bundle.putString("package_name", (String) connection.b);
                L2_2 referrerService = (L2_2) this.data;
                try {
                    c2.a_2 proxy = (J2_2) referrerService;
                    Parcel request = proxy.o0();
                    I2_2.b(request, bundle);
                    Parcel reply = proxy.l0(request, 1);
                    Bundle response = (Bundle) I2_2.a(reply, Bundle.CREATOR);
                    reply.recycle();
                    if (response == null) {
                        app.measurement.S_2 logger = measurement.f_2;
                        o2.k0_2.l(logger);
                        logger.f.e("Install Referrer Service returned a null response");
                    }
                } catch (Exception e) {
                    app.measurement.S_2 logger = measurement.f_2;
                    o2.k0_2.l(logger);
                    String message = e.getMessage();
                    logger.f.f(message, "Exception occurred while retrieving the Install Referrer");
                }
                o2.h0_2 schedulerCheck = measurement.p;
                o2.k0_2.l(schedulerCheck);
                schedulerCheck.t();
                throw new IllegalStateException("Unexpected call on client side");
            }
            case 8:
                initializeMeasurement();
                return;
            case 9: {
                o2.p0_2 handler = (o2.p0_2) this.owner;
                handler.a.V();
                o2.e_2 conditional = (o2.e_2) this.data;
                // Kind 9: a null value from the conditional's c routes to a0 and a non-null one to
                // Z; both are skipped when no app record exists for its app id.
                Object value = conditional.c.e();
                A1_2 service = handler.a;
                if (value == null) {
                    service.getClass();
                    String appId = conditional.a;
                    K1.C_2.h(appId);
                    J1_2 app = service.Q(appId);
                    if (app != null) {
                        service.a0(conditional, app);
                    }
                } else {
                    service.getClass();
                    String appId = conditional.a;
                    K1.C_2.h(appId);
                    J1_2 app = service.Q(appId);
                    if (app != null) {
                        service.Z(conditional, app);
                    }
                }
                return;
            }
            case 10: {
                J0_2 frontend = (J0_2) this.owner;
                j1_2 sessionManager = ((o2.k0_2) frontend.a).t;
                o2.k0_2.k(sessionManager);
                o2.k0_2 sessionHost = (o2.k0_2) sessionManager.a;
                app.measurement.Z_2 prefs = sessionHost.e;
                o2.k0_2.j(prefs);
                Long sessionId;
                // Kind 10: a session id is returned only when analytics storage is granted, D(now)
                // is false and a non-zero id is stored; every other case sends null to the
                // receiver.
                if (!prefs.A().i(o2.u0_2.ANALYTICS_STORAGE)) {
                    app.measurement.S_2 logger = sessionHost.f_2;
                    o2.k0_2.l(logger);
                    logger.y.e("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    app.measurement.Z_2 sessionPrefs = sessionHost.e;
                    o2.k0_2.j(sessionPrefs);
                    sessionHost.y.getClass();
                    if (!sessionPrefs.D(System.currentTimeMillis())) {
                        app.measurement.Y_2 storedSession = sessionPrefs.J;
                        if (storedSession.a() != 0L) {
                            sessionId = storedSession.a();
                        } else {
                            sessionId = null;
                        }
                    } else {
                        sessionId = null;
                    }
                }
                o2.k0_2 frontendHost = (o2.k0_2) frontend.a;
                V2_2 receiver = (V2_2) this.data;
                if (sessionId != null) {
                    H1_2 utils = frontendHost.w;
                    o2.k0_2.j(utils);
                    utils.i0(receiver, sessionId);
                } else {
                    try {
                        // The receiver is called directly with null, and a RemoteException is
                        // logged rather than thrown.
                        receiver.E2(null);
                    } catch (RemoteException e) {
                        app.measurement.S_2 logger = frontendHost.f_2;
                        o2.k0_2.l(logger);
                        logger.f.f(e, "getSessionId failed with exception");
                    }
                }
                return;
            }
            case 11:
                ((J0_2) this.owner).M((Boolean) this.data, true);
                return;
            case 12: {
                J0_2 frontend = (J0_2) this.owner;
                o2.k0_2 host = (o2.k0_2) frontend.a;
                app.measurement.Z_2 prefs = host.e;
                o2.k0_2.j(prefs);
                prefs.t();
                prefs.t();
                o2.o_2 stored = o2.o_2.b(prefs.x().getString("dma_consent_settings", null));
                o2.o_2 proposed = (o2.o_2) this.data;
                int storedSource = stored.a;
                int proposedSource = proposed.a;
                // Kind 12: the proposed DMA settings are saved only when o2.v0_2.l accepts the
                // proposed source over the stored one; otherwise the proposed source is logged as
                // ignored.
                boolean accepted = o2.v0_2.l(proposedSource, storedSource);
                app.measurement.S_2 logger = host.f_2;
                if (accepted) {
                    SharedPreferences.Editor editor = prefs.x().edit();
                    editor.putString("dma_consent_settings", proposed.b);
                    editor.apply();
                    o2.k0_2.l(logger);
                    logger.G.f(proposed, "Setting DMA consent(FE)");
                    o2.k0_2 frontendHost = (o2.k0_2) frontend.a;
                    // On acceptance the change goes to the service through a1_2 when E() holds, or
                    // else through X0_2 with a fresh app record, and only when the service client
                    // reports D().
                    if (frontendHost.o().E()) {
                        c1_2 serviceClient = frontendHost.o();
                        serviceClient.t();
                        serviceClient.u();
                        serviceClient.J(new a1_2(serviceClient, 1));
                    } else {
                        c1_2 serviceClient = frontendHost.o();
                        serviceClient.t();
                        serviceClient.u();
                        if (serviceClient.D()) {
                            J1_2 app = serviceClient.L(false);
                            serviceClient.J(new X0_2(serviceClient, app));
                        }
                    }
                } else {
                    o2.k0_2.l(logger);
                    Integer source = proposedSource;
                    logger.z.f(source, "Lower precedence consent source ignored, proposed source");
                }
                return;
            }
            case 13: {
                J0_2 frontend = ((AppMeasurementDynamiteService) this.owner).a.F;
                o2.k0_2.k(frontend);
                eQ interceptor = (eQ) this.data;
                frontend.t();
                frontend.u();
                eQ current = frontend.d;
                // Kind 13: the interceptor can be replaced only when none is set or it is the same
                // one; the check on the next line enforces this.
                if (interceptor != current) {
                    K1.C_2.j("EventInterceptor already set.", current == null);
                }
                frontend.d = interceptor;
                return;
            }
            case 14: {
                J0_2 frontend = (J0_2) this.data;
                frontend.t();
                // Kind 14: runs only on API 30 or higher. A trigger is skipped when its id already
                // has a stored upload time at or above its b. For example, with uploads {5→1000},
                // a trigger with id 5 and b 900 is skipped, and one with b 1200 is queued before
                // U() runs.
                if (Build.VERSION.SDK_INT >= 30) {
                    app.measurement.Z_2 prefs = ((o2.k0_2) frontend.a).e;
                    o2.k0_2.j(prefs);
                    SparseArray uploads = prefs.z();
                    for (n1_2 trigger : (List<n1_2>) this.owner) {
                        int triggerId = trigger.c;
                        if (uploads.contains(triggerId) && (Long) uploads.get(triggerId) >= trigger.b) {
                            continue;
                        }
                        frontend.T().add(trigger);
                    }
                    frontend.U();
                }
                return;
            }
            case 15: {
                o2.k0_2 host = (o2.k0_2) ((J0_2) this.data).a;
                app.measurement.K_2 identity = host.q();
                String previous = identity.K;
                String value = (String) this.owner;
                // Kind 15: y() runs only when a previous non-null value differs; setting the value
                // first from null never triggers it.
                boolean changed = previous != null && !previous.equals(value);
                identity.K = value;
                if (changed) {
                    host.q().y();
                }
                return;
            }
            case 16: {
                c1_2 serviceClient = (c1_2) this.owner;
                app.measurement.F_2 service = serviceClient.d;
                o2.k0_2 host = (o2.k0_2) serviceClient.a;
                if (service == null) {
                    app.measurement.S_2 logger = host.f_2;
                    o2.k0_2.l(logger);
                    logger.f.e("Failed to send current screen to service");
                } else {
                    try {
                        R0_2 screen = (R0_2) this.data;
                        // Kind 16: a null screen sends null names and id 0; I() follows only after
                        // a successful send.
                        if (screen == null) {
                            service.x1(null, null, host.a.getPackageName(), 0L);
                        } else {
                            long screenId = screen.c;
                            service.x1(screen.a, screen.b, host.a.getPackageName(), screenId);
                        }
                        serviceClient.I();
                    } catch (RemoteException e) {
                        app.measurement.S_2 logger = ((o2.k0_2) serviceClient.a).f_2;
                        o2.k0_2.l(logger);
                        logger.f.f(e, "Failed to send current screen to the service");
                    }
                }
                return;
            }
            case 17:
                ((b1_2) this.owner).c.F((ComponentName) this.data);
                return;
            case 18: {
                c1_2 serviceClient = ((b1_2) this.owner).c;
                // Kind 18: the service reference is cleared first. Result code 7777 schedules a
                // retry after the configured C_2.Z milliseconds on a single-thread executor
                // created on first need; any other code goes straight to K().
                serviceClient.d = null;
                if (((J1.b_2) this.data).b == 7777) {
                    if (serviceClient.p == null) {
                        serviceClient.p = Executors.newScheduledThreadPool(1);
                    }
                    serviceClient.p.schedule(new E.b_2(this, 28), ((Long) app.measurement.C_2.Z.a(null)).longValue(), TimeUnit.MILLISECONDS);
                } else {
                    serviceClient.K();
                }
                return;
            }
            case 19: {
                A1_2 service = (A1_2) this.data;
                service.V();
                service.d().t();
                // Kind 19: the pending list is created on first use, the task is appended, and q()
                // is called afterwards.
                if (service.I == null) {
                    service.I = new ArrayList<>();
                }
                service.I.add((Runnable) this.owner);
                service.q();
                return;
            }
            case 20: {
                t0.i_2 jobHandler = (t0.i_2) this.data;
                Log.v("FA", "[sgtm] AppMeasurementJobService processed last Scion upload request.");
                ((f1_2) (Service) jobHandler.b).b((JobParameters) this.owner);
                return;
            }
            case 21:
                ((p4.a_2) this.owner).f.unregisterNetworkCallback((B0.f) this.data);
                return;
            case 22:
                ((p4.a_2) this.owner).e.unregisterReceiver((L3.g_2) this.data);
                return;
            case 23: {
                v1.i_2 adLoader = (v1.i_2) this.data;
                adLoader.getClass();
                // Kind 23: only the first array element is used. A null first element adds
                // nothing; otherwise the converted item goes to the front of the queue under its
                // lock.
                Gn gn = ((Gn[]) this.owner)[0];
                if (gn != null) {
                    qE preloaded = wB.f(gn);
                    zu queue = adLoader.f;
                    synchronized (queue) {
                        queue.a.addFirst(preloaded);
                    }
                }
                return;
            }
            case 24: {
                v1.a_2 jsInterface = (v1.a_2) this.data;
                Uri uri = Uri.parse((String) this.owner);
                try {
                    // Kind 24: when the Fd flag is on and d exists, d appends the click signal;
                    // otherwise c does. On k7 the plainly parsed URI is kept and still sent.
                    boolean useSignals = (Boolean) j1.r_2.e.c.a(ma.Fd);
                    WebView webView = jsInterface.b;
                    Context context = jsInterface.a_3;
                    ru signalAppender = useSignals ? jsInterface.d : null;
                    if (signalAppender != null) {
                        uri = signalAppender.a(uri, context, webView, null);
                    } else {
                        uri = jsInterface.c.b(uri, context, webView, null);
                    }
                } catch (k7 e) {
                    int logLevel = n1.D_2.b;
                    o1.i_2.b("Failed to append the click signal to URL: ", e);
                    i1.k_2.C.h.d("TaggingLibraryJsInterface.recordClick", e);
                }
                jsInterface.i.b(uri.toString(), null, null, null);
                return;
            }
            case 25: {
                com.google.firebase.messaging.f loadingPanel = (com.google.firebase.messaging.f) this.data;
                View view = (View) this.owner;
                Log.i("HsdpLoadingPanel", "hideLoading");
                try {
                    // Kind 25: the view is removed only if it still has a parent, and d is cleared
                    // even when removal throws.
                    if (view.getParent() != null) {
                        ((WindowManager) loadingPanel.c_2).removeView(view);
                    }
                } catch (RuntimeException e) {
                    Log.e("HsdpLoadingPanel", "Error removing view from WindowManager", e);
                }
                loadingPanel.d = null;
                return;
            }
            case 26:
                connect();
                return;
            case 27: {
                I0.E_2 binding = (I0.E_2) this.data;
                Y0_2 connectionManager = (Y0_2) binding.b;
                // Kind 27: the bound interface is built from the binder in owner, and every
                // registered client logs the connection.
                connectionManager.k = (IInterface) ((v2.l) connectionManager.h).a((IBinder) this.owner);
                Log.i("ServiceConnMgrImpl", "notifyOnConnected");
                for (v2.f client : (CopyOnWriteArrayList<v2.f>) connectionManager.f) {
                    client.getClass();
                    Log.i("HsdpClientImpl", "HSDP bound service connected");
                }
                if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                    Log.i("ServiceConnMgrImpl", "linkToDeath");
                }
                try {
                    IInterface service = (IInterface) connectionManager.k;
                    if (service == null) {
                        // A null interface throws NullPointerException, which the RemoteException
                        // handler below does not catch.
                        throw null;
                    }
                    service.asBinder().linkToDeath((v2.n_2) connectionManager.i, 0);
                } catch (RemoteException e) {
                    Log.e("ServiceConnMgrImpl", "linkToDeath failed", e);
                }
                Y0_2 boundManager = (Y0_2) binding.b;
                // The binding flag is cleared before draining. Queued tasks then run in queue
                // order while the lock is held, and the list is emptied afterwards so none runs
                // twice.
                boundManager.a_3 = false;
                synchronized ((ArrayList) boundManager.e) {
                    for (Runnable runnable : (ArrayList<Runnable>) boundManager.e) {
                        runnable.run();
                    }
                    ((ArrayList) boundManager.e).clear();
                }
                return;
            }
            case 28:
                endSession();
                return;
            default: {
                // Default: data must be a work spec; it is logged by id and handed to the owner's
                // scheduler as a one-element array.
                u0.l logger = u0.l.g();
                String tag = w0.a_2.d;
                D0.i_2[] workSpecs = new D0.i_2[1];
                D0.i_2 workSpec = (D0.i_2) this.data;
                String workId = workSpec.a;
                workSpecs[0] = workSpec;
                logger.e(tag, A2.f.g("Scheduling work ", workId));
                ((w0.a_2) this.owner).a.a(workSpecs);
                return;
            }
        }
    }

    /**
     * Same as the first constructor, but takes data before owner.
     */
    public DispatchTask(int kind, Object data, Object owner, boolean dataFirst) {
        this.kind = kind;
        this.data = data;
        this.owner = owner;
    }

    /**
     * Kind 7: owner is the connection whose b supplies the package name, and data is the referrer
     * service proxy.
     */
    public DispatchTask(K0.b_2 connection, L2_2 referrerService, K0.b_2 unusedConnection) {
        kind = 7;
        data = referrerService;
        this.owner = connection;
    }

    /**
     * Kind 13: installs the interceptor on the service's frontend; the service must not be null.
     */
    public DispatchTask(AppMeasurementDynamiteService service, eQ interceptor) {
        kind = 13;
        data = interceptor;
        Objects.requireNonNull(service);
        this.owner = service;
    }

    /**
     * Kind 6: owner is the delayed task whose non-zero c marks it as still scheduled.
     */
    public DispatchTask(o2.n_2 delayedTask, o2.r0_2 service) {
        kind = 6;
        data = service;
        Objects.requireNonNull(delayedTask);
        this.owner = delayedTask;
    }

    /**
     * Kind 8: runs the full measurement startup on the given host.
     */
    public DispatchTask(o2.k0_2 measurement, y0_2 initParams) {
        kind = 8;
        data = initParams;
        Objects.requireNonNull(measurement);
        this.owner = measurement;
    }

    /**
     * Kind 9: data is the conditional whose c value selects the handler path.
     */
    public DispatchTask(o2.p0_2 handler, o2.e_2 conditional) {
        kind = 9;
        data = conditional;
        Objects.requireNonNull(handler);
        this.owner = handler;
    }

    /**
     * Kind 10: the session id, or null, is delivered to this receiver.
     */
    public DispatchTask(J0_2 frontend, V2_2 receiver) {
        kind = 10;
        data = receiver;
        Objects.requireNonNull(frontend);
        this.owner = frontend;
    }

    /**
     * Kind 11: passes the flag to the frontend's M with true as the second argument.
     */
    public DispatchTask(J0_2 frontend, Boolean enabled) {
        kind = 11;
        data = enabled;
        Objects.requireNonNull(frontend);
        this.owner = frontend;
    }

    /**
     * Kind 12: the DMA settings are accepted or ignored by source precedence.
     */
    public DispatchTask(J0_2 frontend, o2.o_2 dmaConsent) {
        kind = 12;
        data = dmaConsent;
        Objects.requireNonNull(frontend);
        this.owner = frontend;
    }

    /**
     * Kind 18: data is the connection result whose b code decides retry or fallback.
     */
    public DispatchTask(b1_2 connection, J1.b_2 result) {
        kind = 18;
        data = result;
        Objects.requireNonNull(connection);
        this.owner = connection;
    }

    /**
     * Kind 16: a null screen is allowed and is sent as empty values.
     */
    public DispatchTask(c1_2 serviceClient, R0_2 screen) {
        kind = 16;
        data = screen;
        Objects.requireNonNull(serviceClient);
        this.owner = serviceClient;
    }

    /**
     * Kind 19: the source is only null-checked and not stored; service and task fill data and
     * owner.
     */
    public DispatchTask(t0.i_2 source, A1_2 service, Runnable task) {
        kind = 19;
        data = service;
        this.owner = task;
        Objects.requireNonNull(source);
    }
}
