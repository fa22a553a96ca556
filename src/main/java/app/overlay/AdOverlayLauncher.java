/*
 * Starts ad overlays and ad-driven intents, and also acts as one shared implementation of many
 * unrelated callback interfaces. launchOverlay either starts AdActivity with the whole parcel, or
 * builds an intent through openGmsgIntent, which funnels into launchIntent. Every start path reads
 * the same ma.Ve flag to choose between a tracked start and a plain start. The kind field is fixed
 * at construction and exposed through the shared variant constants, and it is read only by
 * getFlagValue to pick which measurement setting to return. The remaining methods supply module
 * version selection, a scheduling config, a cookie manager, an AppSet binder call and task
 * continuations.
 */
package app.overlay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.lifecycle.F_2;
import androidx.lifecycle.I_2;

import app.api.ServiceClient;
import app.appset.AppSetClient;
import app.appset.AppSetService;
import app.appset.AppSetSettings;
import app.appset.ParcelCodec;
import app.binder.ResultBinder;
import app.core.AdClickListener;
import app.core.DependencyContainer;
import app.core.PutCallback;
import app.crash.EventLogger;
import app.dynamite.ModuleLoader;
import app.dynamite.ModulePolicy;
import app.dynamite.ModuleSelection;
import app.dynamite.ModuleVersions;
import app.inject.InstanceProvider;
import app.launch.LaunchCallback;
import app.launch.LaunchData;
import app.launch.LaunchReporter;
import app.lifecycle.DefaultModel;
import app.logging.AdLogger;
import app.measurement.FlagSupplier;
import app.measurement.PanelIndexAction;
import app.measurement.PanelText;
import app.menu.MenuCallback;
import app.menu.MenuModel;
import app.messaging.IntentHolder;
import app.parcel.Clamp;
import app.registry.ComponentCreator;
import app.runtime.AdServices;
import app.scheduling.ConfigValue;
import app.scheduling.SchedulingConfig;
import app.scheduling.SchedulingFlag;
import app.time.TimeSource;
import app.transport.EventPriority;
import app.util.DebugLog;
import app.util.IntentHelper;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.common.api.internal.j_2;
import com.google.android.gms.internal.ads.Mh;
import com.google.android.gms.internal.ads.Rl;
import com.google.android.gms.internal.ads.Th;
import com.google.android.gms.internal.ads.d9;
import com.google.android.gms.internal.ads.ia;
import com.google.android.gms.internal.ads.lq;
import com.google.android.gms.internal.ads.ma;
import com.google.android.gms.internal.ads.qo;
import com.google.android.gms.internal.measurement.c1_2;
import com.google.android.gms.internal.measurement.e1_2;
import com.google.android.gms.internal.measurement.m1_2;
import com.google.android.gms.internal.measurement.n1_2;
import com.google.android.gms.internal.measurement.o1_2;
import com.google.android.gms.internal.measurement.p1_2;
import com.google.android.gms.internal.measurement.q1_2;
import com.google.android.gms.internal.measurement.r1_2;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdOverlayLauncher implements Continuation, ComponentCreator, ModuleVersions, ModulePolicy, InstanceProvider, I_2, TimeSource, j_2, EventLogger, SuccessContinuation, MenuCallback, FlagSupplier, PanelIndexAction {
   public static final AdOverlayLauncher variant4 = new AdOverlayLauncher(4);
   public static final AdOverlayLauncher variant6 = new AdOverlayLauncher(6);
   public static final AdOverlayLauncher variant20 = new AdOverlayLauncher(20);
   public static final AdOverlayLauncher variant21 = new AdOverlayLauncher(21);
   public static final AdOverlayLauncher variant22 = new AdOverlayLauncher(22);
   public static final AdOverlayLauncher variant23 = new AdOverlayLauncher(23);
   public static final AdOverlayLauncher variant24 = new AdOverlayLauncher(24);
   public static final AdOverlayLauncher variant25 = new AdOverlayLauncher(25);
   public static final AdOverlayLauncher variant26 = new AdOverlayLauncher(26);
   public static final AdOverlayLauncher variant27 = new AdOverlayLauncher(27);
   public static final AdOverlayLauncher variant28 = new AdOverlayLauncher(28);
   public static final AdOverlayLauncher variant29 = new AdOverlayLauncher(29);
   /**
    * Kinds 21 to 28 each have their own case in getFlagValue. Any other kind falls to the default
    * case there, including 29, 4, 11 and 12.
    */
   public final int kind;

   /**
    * The settings argument is ignored and the kind is always 12, which getFlagValue handles in its
    * default case.
    */
   public AdOverlayLauncher(AppSetSettings settings) {
      this.kind = 12;
   }

   public AdOverlayLauncher(int kind) {
      this.kind = kind;
   }

   /**
    * When parcel.y is 4 and parcel.c is null, no overlay activity is started and the launch data
    * is opened directly. Otherwise AdActivity is started with the parcel. notifyOpened is only
    * used on the second route, where it becomes an extra.
    */
   public static final void launchOverlay(Context context, AdOverlayInfoParcel parcel, boolean notifyOpened, qo tracker) {
      if (parcel.y == 4 && parcel.c == null) {
         AdClickListener clickListener = parcel.b;
         if (clickListener != null) {
            // The click listener and parcel.N are notified before the launch is attempted, so they
            // fire even if openGmsgIntent later returns false.
            clickListener.onAdClicked();
         }

         Rl rl = parcel.N;
         if (rl != null) {
            rl.w();
         }

         // zzj() is called on parcel.d without a check, so parcel.d must be non-null on this
         // route.
         Activity activity = parcel.d.zzj();
         LaunchData launchData = parcel.a;
         if (launchData != null) {
            // The activity replaces the caller's context only for custom-tab launches. A null
            // activity keeps the original context.
            if (launchData.useCustomTab && activity != null) {
               context = activity;
            }
         }

         AdOverlayLauncher launcher = AdServices.instance.launcher;
         LaunchReporter reporter;
         if (launchData != null) {
            reporter = launchData.reporter;
         } else {
            reporter = null;
         }

         // The boolean result of the launch is not used here.
         openGmsgIntent(context, launchData, parcel.w, reporter, tracker, parcel.J);
      } else {
         Intent intent = new Intent();
         intent.setClassName(context, "com.google.android.gms.ads.AdActivity");
         intent.putExtra("com.google.android.gms.ads.internal.overlay.useClientJar", parcel.F.d);
         intent.putExtra("shouldCallOnOverlayOpened", notifyOpened);
         Bundle bundle = new Bundle(1);
         // The parcel sits inside a one-entry Bundle that is stored under the same key, so a
         // reader has to unpack two levels.
         bundle.putParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", parcel);
         intent.putExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", bundle);
         // A non-Activity context cannot start an activity in an existing task, so
         // FLAG_ACTIVITY_NEW_TASK (268435456) is added.
         if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
         }

         ia flag = ma.Ve;
         if ((Boolean)PutCallback.instance.flags.read(flag)) {
            IntentHelper utils = AdServices.instance.utils;
            IntentHelper.startTracked(context, intent, tracker, parcel.J);
         } else {
            IntentHelper utils = AdServices.instance.utils;
            IntentHelper.startActivity(context, intent);
         }
      }

   }

   /**
    * Returns true only for a start that succeeded. tracker and trackingId are used only by the
    * tracked start, and options only by the custom-tab path.
    */
   public static final boolean launchIntent(Context context, Intent intent, LaunchCallback callback, LaunchReporter reporter, boolean useCustomTab, qo tracker, String trackingId, Bundle options) {
      boolean launched = true;
      boolean result;
      if (useCustomTab) {
         Uri uri = intent.getData();
         int resultCode;
         boolean opened;
         try {
            // The callback fires whenever openUri returns without throwing, even when the code it
            // returns is not a success.
            resultCode = AdServices.instance.utils.openUri(context, uri, options);
            if (callback != null) {
               callback.onLaunched();
            }
         } catch (ActivityNotFoundException e) {
            String message = e.getMessage();
            int level = DebugLog.level;
            AdLogger.warn(message);
            // A missing handler is mapped to code 6, so the reporter still receives exactly one
            // result code for the attempt.
            resultCode = 6;
         }

         if (reporter != null) {
            reporter.reportResult(resultCode);
         }

         // Only code 5 counts as success: 5 gives true, and any other code gives false, including
         // the 6 from the catch.
         if (resultCode == 5) {
            opened = launched;
         } else {
            opened = false;
         }

         result = opened;
      } else {
         try {
            String uriString = intent.toURI();
            // 21 is the length of "Launching an intent: ", so the builder is sized exactly for the
            // message.
            int capacity = 21 + String.valueOf(uriString).length();
            StringBuilder builder = new StringBuilder(capacity);
            builder.append("Launching an intent: ");
            builder.append(uriString);
            DebugLog.debug(builder.toString());
            ia flag = ma.Ve;
            if ((Boolean)PutCallback.instance.flags.read(flag)) {
               IntentHelper utils = AdServices.instance.utils;
               IntentHelper.startTracked(context, intent, tracker, trackingId);
            } else {
               IntentHelper utils = AdServices.instance.utils;
               IntentHelper.startActivity(context, intent);
            }

            // The callback and then the reporter run only after a start that did not throw.
            if (callback != null) {
               callback.onLaunched();
            }

            if (reporter != null) {
               reporter.reportLaunched(launched);
            }
         } catch (ActivityNotFoundException e) {
            String message = e.getMessage();
            int level = DebugLog.level;
            AdLogger.warn(message);
            if (reporter != null) {
               reporter.reportLaunched(false);
            }

            // Returning here means a failed start reports false once and never reaches the success
            // callback.
            return false;
         }

         result = launched;
      }

      return result;
   }

   /**
    * Builds a VIEW intent from the fields of launchData and hands it to launchIntent. It returns
    * false without launching when launchData is null, the URL is empty or the component name has
    * no slash.
    */
   public static final boolean openGmsgIntent(Context context, LaunchData launchData, LaunchCallback callback, LaunchReporter reporter, qo tracker, String trackingId) {
      int flags = 0;
      int level;
      if (launchData == null) {
         level = DebugLog.level;
         AdLogger.warn("No intent data for launcher overlay.");
         return false;
      }

      ma.a(context);
      Intent presetIntent = launchData.intent;
      // A preset intent is launched as it is, and the url, mimeType, package, component and flags
      // in launchData are then ignored.
      if (presetIntent != null) {
         return launchIntent(context, presetIntent, callback, reporter, launchData.useCustomTab, tracker, trackingId, launchData.options);
      }

      Intent intent = new Intent();
      String url = launchData.url;
      if (TextUtils.isEmpty(url)) {
         level = DebugLog.level;
         AdLogger.warn("Open GMSG did not contain a URL.");
         return false;
      }

      String mimeType = launchData.mimeType;
      if (!TextUtils.isEmpty(mimeType)) {
         // setData alone clears any type, and setType clears the data, so when a MIME type is
         // present both are set in one call.
         intent.setDataAndType(Uri.parse(url), mimeType);
      } else {
         intent.setData(Uri.parse(url));
      }

      intent.setAction("android.intent.action.VIEW");
      String packageName = launchData.packageName;
      if (!TextUtils.isEmpty(packageName)) {
         intent.setPackage(packageName);
      }

      String component = launchData.componentName;
      if (!TextUtils.isEmpty(component)) {
         // expected as "package/class"
         String[] parts = component.split("/", 2);
         // The split keeps everything after the first slash. For example, "com.ex/.Main" gives
         // "com.ex" and ".Main", "a/b/c" gives "a" and "b/c", and a name with no slash fails here.
         if (parts.length < 2) {
            level = DebugLog.level;
            AdLogger.warn("Could not parse component name from open GMSG: ".concat(component));
            return false;
         }

         intent.setClassName(parts[0], parts[1]);
      }

      String flagText = launchData.intentFlags;
      if (!TextUtils.isEmpty(flagText)) {
         try {
            // The flags are parsed as a decimal int. For text like "0x10" parsing fails, flags
            // stays 0 and addFlags(0) leaves the intent unchanged, so the launch still proceeds.
            flags = Integer.parseInt(flagText);
         } catch (NumberFormatException e) {
            level = DebugLog.level;
            AdLogger.warn("Could not parse intent flags.");
         }

         intent.addFlags(flags);
      }

      ia flag = ma.D5;
      PutCallback config = PutCallback.instance;
      // ma.D5 takes precedence. When it is on, the intent gets the new-task flag and the
      // custom-tabs user opt-out extra, and ma.C5 is never read. prepareIntent runs only when D5
      // is off and C5 is on.
      if ((Boolean)config.flags.read(flag)) {
         intent.addFlags(268435456);
         intent.putExtra("android.support.customtabs.extra.user_opt_out", true);
      } else {
         ia fallbackFlag = ma.C5;
         if ((Boolean)config.flags.read(fallbackFlag)) {
            IntentHelper utils = AdServices.instance.utils;
            IntentHelper.prepareIntent(context, intent);
         }
      }

      return launchIntent(context, intent, callback, reporter, launchData.useCustomTab, tracker, trackingId, launchData.options);
   }

   @Override
   public String resolve(String first, String second) {
      return null;
   }

   @Override
   public int getRemoteVersion(Context context, String moduleId, boolean forceStaging) {
      return ModuleLoader.getRemoteVersion(context, moduleId, forceStaging);
   }

   @Override
   public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
   }

   @Override
   public F_2 c(Class modelClass) {
      return new DefaultModel();
   }

   @Override
   public int getLocalVersion(Context context, String moduleId) {
      return ModuleLoader.getLocalVersion(context, moduleId);
   }

   /**
    * Ties favour the local module: local 3 with remote 3 gives -1, and local 2 with remote 5 gives
    * 1. The remote version is always requested with forceStaging set to true.
    */
   @Override
   public ModuleSelection selectModule(Context context, String moduleId, ModuleVersions versions) {
      ModuleSelection selection = new ModuleSelection();
      selection.localVersion = versions.getLocalVersion(context, moduleId);
      selection.remoteVersion = versions.getRemoteVersion(context, moduleId, true);
      int localVersion = selection.localVersion;
      // 0 = none available, -1 = local module, 1 = remote module
      byte choice;
      if (localVersion == 0 && selection.remoteVersion == 0) {
         choice = 0;
      } else if (localVersion >= selection.remoteVersion) {
         choice = -1;
      } else {
         choice = 1;
      }

      selection.choice = choice;
      return selection;
   }

   @Override
   public Object create(DependencyContainer container) {
      return AnalyticsConnectorRegistrar.zza(container);
   }

   @Override
   public long getTime() {
      // Gives wall-clock milliseconds whatever the kind. The kind-11 instance built in get() is
      // passed to SchedulingConfig as its clock.
      return System.currentTimeMillis();
   }

   /**
    * Builds one ConfigValue per EventPriority. DEFAULT gets 30000 and 86400000, HIGHEST gets 1000
    * and 86400000, and VERY_LOW gets 86400000 twice and is limited to the DEVICE_IDLE flag.
    */
   @Override
   public Object get() {
      AdOverlayLauncher clock = new AdOverlayLauncher(11);
      HashMap configs = new HashMap();
      EventPriority priority = EventPriority.DEFAULT;
      Set noFlags = Collections.emptySet();
      if (noFlags == null) {
         throw new NullPointerException("Null flags");
      }

      configs.put(priority, new ConfigValue(30000L, 86400000L, noFlags));
      EventPriority highest = EventPriority.HIGHEST;
      if (noFlags == null) {
         throw new NullPointerException("Null flags");
      }

      configs.put(highest, new ConfigValue(1000L, 86400000L, noFlags));
      EventPriority veryLow = EventPriority.VERY_LOW;
      if (noFlags == null) {
         throw new NullPointerException("Null flags");
      }

      SchedulingFlag[] idleFlags = new SchedulingFlag[]{SchedulingFlag.DEVICE_IDLE};
      Set idleOnly = Collections.unmodifiableSet(new HashSet(Arrays.asList(idleFlags)));
      if (idleOnly == null) {
         throw new NullPointerException("Null flags");
      }

      configs.put(veryLow, new ConfigValue(86400000L, 86400000L, idleOnly));
      // The map must hold an entry for every EventPriority constant. If a constant is added to
      // EventPriority without a put here, every call throws.
      if (configs.keySet().size() < EventPriority.values().length) {
         throw new IllegalStateException("Not all priorities have been configured");
      }

      new HashMap();
      return new SchedulingConfig(clock, configs);
   }

   /**
    * Returns null for uid 0 or 1000, or when CookieManager.getInstance() throws anything, so
    * callers must handle null.
    */
   public CookieManager getCookieManager() {
      AdServices services = AdServices.instance;
      IntentHelper utils = services.utils;
      int myUid = android.os.Process.myUid();
      // root and system processes may not use WebView
      if (myUid == 0 || myUid == 1000) {
         return null;
      }

      try {
         return CookieManager.getInstance();
      } catch (Throwable e) {
         int level = DebugLog.level;
         AdLogger.error("Failed to obtain CookieManager.", e);
         // Failures are both logged and sent to the shared reporter under the label
         // ApiLevelUtil.getCookieManager.
         services.reporter.report("ApiLevelUtil.getCookieManager", e);
         return null;
      }
   }

   @Override
   public boolean onOpenSubMenu(MenuModel menu) {
      return false;
   }

   @Override
   public void logEvent(Bundle params) {
      // The params bundle is never used. At most a debug line is written, and only when the tag is
      // loggable at level 3 (Log.DEBUG).
      if (Log.isLoggable("FirebaseCrashlytics", 3)) {
         Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", (Throwable)null);
      }
   }

   public Th createAdView(Mh mh, d9 d9, boolean flag, lq lq) {
      return new Th(mh, d9, flag, lq);
   }

   public int getAudioMode(AudioManager manager) {
      return 0;
   }

   public Intent getNotificationSettingsIntent(Activity activity) {
      Intent intent = new Intent();
      intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
      intent.putExtra("app_package", activity.getPackageName());
      intent.putExtra("app_uid", activity.getApplicationInfo().uid);
      return intent;
   }

   public int getNetworkType2(Context context) {
      // The "phone" service is cast to TelephonyManager and queried without a null check.
      return ((TelephonyManager)context.getSystemService("phone")).getNetworkType();
   }

   public int getRadioType(Context context, TelephonyManager manager) {
      // Returns 3 for any input, and the TelephonyManager is not queried.
      return 3;
   }

   public void initialize(Context context) {
   }

   public boolean isEnabled(Context context) {
      return false;
   }

   public void noop(Activity activity) {
   }

   /**
    * Makes one call to the AppSet service over its binder. Completing the TaskCompletionSource is
    * left to the ResultBinder that wraps it and is sent along as the callback binder.
    */
   @Override
   public void r(Object client, Object completion) {
      try {
         ServiceClient serviceClient = (AppSetClient)client;
         TaskCompletionSource source = (TaskCompletionSource)completion;
         AppSetService service = (AppSetService)serviceClient.getService();
         ResultBinder callback = new ResultBinder(1, source);
         Parcel data = Parcel.obtain();
         data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService");
         int codecFlag = ParcelCodec.flag;
         // The int 1 is written ahead of the header block, which Clamp opens and then closes with
         // nothing in between.
         data.writeInt(1);
         Clamp.finishHeader(data, Clamp.beginHeader(data, 20293));
         data.writeStrongBinder(callback);
         Parcel reply = Parcel.obtain();
         try {
            // Code 1 with flags 0 is a two-way call, and readException rethrows any exception the
            // service wrote into the reply.
            service.remote.transact(1, data, reply, 0);
            reply.readException();
         } finally {
            // Both parcels are recycled even when transact or readException throws.
            data.recycle();
            reply.recycle();
         }
      } catch (Throwable thrown) {
         // Any failure, checked or unchecked, reaches the caller unwrapped. sneakyThrow never
         // returns, so the throw keyword only satisfies the compiler's return check.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public Object then(Task task) {
      // getResult throws if the task failed, and the result Bundle must be non-null. A missing
      // "notification_data" entry yields null instead of a holder.
      Intent intent = (Intent)((Bundle)task.getResult()).getParcelable("notification_data");
      Object holder;
      if (intent != null) {
         holder = new IntentHolder(intent);
      } else {
         holder = null;
      }

      return holder;
   }

   @Override
   public Task then(Object result) {
      // The input is discarded, and the returned task is already complete with TRUE.
      Void ignored = (Void)result;
      return Tasks.forResult(Boolean.TRUE);
   }

   @Override
   public final Object getFlagValue() {
      // Each case reads one measurement setting, giving the reader an id, a default and a name.
      // For example, kind 22 falls back to 3600000 and returns a Long.
      switch(this.kind) {
      case 21: {
         n1_2 flags = (n1_2)m1_2.b.a.a;
         // Unlike the other cases, this one reads through o1_2.a and boxes the value into a new
         // Boolean.
         boolean enabled = (Boolean)o1_2.a.get();
         return new Boolean(enabled);
      }
      case 22: {
         List entries = PanelText.entries;
         c1_2.b.get();
         return (Long)e1_2.a.f(1, 3600000L, "measurement.app_uninstalled_additional_ad_id_cache_time").get();
      }
      case 23: {
         List entries = PanelText.entries;
         q1_2 flags = (q1_2)p1_2.b.a.a;
         return (String)r1_2.a.get();
      }
      case 24: {
         List entries = PanelText.entries;
         c1_2.b.get();
         // Cases 24, 25 and the default case narrow the stored Long to an int, so a value above
         // Integer.MAX_VALUE would wrap around.
         return (int)((Long)e1_2.a.f(69, 1000L, "measurement.upload.max_error_events_per_day").get()).longValue();
      }
      case 25: {
         List entries = PanelText.entries;
         c1_2.b.get();
         return (int)((Long)e1_2.a.f(74, 10L, "measurement.upload.max_realtime_events_per_day").get()).longValue();
      }
      case 26: {
         List entries = PanelText.entries;
         c1_2.b.get();
         // The stored URL string is returned, with the built-in address as its default.
         return (String)e1_2.a.h("measurement.sgtm.google_signal.url", 16, "https://app-measurement.com/s/d").get();
      }
      case 27: {
         List entries = PanelText.entries;
         c1_2.b.get();
         return (Long)e1_2.a.f(51, 600000L, "measurement.sgtm.upload.retry_interval").get();
      }
      case 28: {
         List entries = PanelText.entries;
         c1_2.b.get();
         return (Long)e1_2.a.f(41, 1800000L, "measurement.sgtm.batch.retry_interval").get();
      }
      // Reached by kind 29 and by every kind outside 21 to 28, such as 4, 6, 11 and 12.
      default: {
         List entries = PanelText.entries;
         c1_2.b.get();
         return (int)((Long)e1_2.a.f(47, 5000L, "measurement.sgtm.upload.max_queued_batches").get()).longValue();
      }
      }
   }

   // rethrows checked exceptions unchanged
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable is thrown as it is and no
      // RuntimeException is ever returned.
      throw (T)thrown;
   }
}
