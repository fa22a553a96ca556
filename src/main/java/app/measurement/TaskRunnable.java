/*
 * Runs one small task per instance: run() switches on the action index and casts target to the
 * type that case expects, so a mismatched pair fails with ClassCastException only when run. The
 * general constructor takes any index; the UploadController constructor fixes action 0 and the
 * CacheEntry constructor fixes 23, which reaches the default branch. Tasks cover finishing
 * upload-controller setup, scheduling and registering triggers, channel, stream and transport
 * housekeeping, force-releasing a wake lock, running a Worker, resizing a loading window, handling
 * a service disconnect and closing overlays. Each case returns on its own; none fall through.
 */
package app.measurement;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.work.Worker;

import app.billing.ConnectionRef;
import app.billing.UploadThrottle;

import backoff.ValueUpdate;

import cache.CacheEntry;

import channel.AtomicLimit;
import channel.CallbackHolder;
import channel.ChannelController;
import channel.ChannelEndpoint;
import channel.DrainTask;
import channel.IdleTask;
import channel.ListenerHolder;
import channel.ManagedTransport;
import channel.PendingCall;
import channel.RequestCounter;
import channel.RetryScheduler;
import channel.ScheduledCall;
import channel.ServiceConnectionManager;
import channel.StreamController;
import channel.SubchannelShutdown;
import channel.SubchannelShutdownTask;
import channel.SubchannelTask;
import channel.Substream;

import checks.Checks;

import com.google.android.gms.internal.ads.Wj;
import com.google.firebase.messaging.f;

import core.ServiceRef;

import overlay.Overlay;
import overlay.OverlayClient;
import overlay.ServiceDeathRecipient;

import power.WakeLock;

import rpc.HeaderKey;
import rpc.Listener;
import rpc.RpcStatus;

import stream.DataBuffer;
import stream.Source;

import support.ChannelRef;

import tracing.Tracer;
import tracing.TracerImpl;

import transport.ClientTransport;
import transport.RequestTask;
import transport.SocketWriter;

import ui.ScreenUtils;

import work.WorkResult;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Runs one of several small tasks, picked by the action index. */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the case in run(); values 0–22 each pick a task, and every other value, 23 included,
     * reaches the default branch.
     */
    public final int action;
    public final Object target;

    public TaskRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    /**
     * Fixes action 0 after rejecting a null controller with NullPointerException.
     */
    public TaskRunnable(UploadController controller, TimerTick timerTick) {
        this.action = 0;
        Objects.requireNonNull(controller);
        this.target = controller;
    }

    /**
     * Fixes action 23, which run() handles in its default branch.
     */
    public TaskRunnable(CacheEntry cacheEntry, int i) {
        this.action = 23;
        this.target = cacheEntry;
    }

    @Override
    public final void run() {
        int i = this.action;
        switch (i) {
            case 0:
                UploadController controller = (UploadController) this.target;
                // Setup must run on the scheduler's worker thread; each component is initialized
                // before it is stored on the controller.
                controller.scheduler().checkOnWorkerThread();
                controller.monitor = new ControllerMonitor(controller);
                HoldHandler holdHandler = new HoldHandler(controller);
                holdHandler.initialize();
                controller.holdHandler = holdHandler;
                RestartTask restartTask = controller.getRestartTask();
                ConfigSource configSource = controller.configSource;
                Checks.checkNotNull(configSource);
                // The restart task needs a config source; checkNotNull stops setup here if the
                // controller has none.
                restartTask.configSource = configSource;
                UploadPreferences preferences = new UploadPreferences(controller);
                preferences.initialize();
                controller.preferences = preferences;
                EventProcessor eventProcessor = new EventProcessor(controller);
                eventProcessor.initialize();
                controller.eventProcessor = eventProcessor;
                MetadataStore metadataStore = new MetadataStore(controller, 1);
                metadataStore.initialize();
                controller.metadataStore = metadataStore;
                SessionController sessionController = new SessionController(controller);
                sessionController.initialize();
                controller.sessionController = sessionController;
                controller.throttle = new UploadThrottle(controller);
                // A count mismatch is only logged; setup still continues and marks the controller
                // initialized.
                if (controller.componentsInitialized != controller.componentsExpected) {
                    controller.log().error.logWithValues(controller.componentsInitialized, controller.componentsExpected, "Not all upload components initialized");
                }
                controller.initialized.set(true);
                controller.log().verbose.log("UploadController is now fully initialized");
                controller.scheduler().checkOnWorkerThread();
                HoldHandler holdHandler2 = controller.holdHandler;
                UploadController.checkInitialized(holdHandler2);
                // The hold handler is prepared, then checked for the worker thread and a started
                // state, before any database work.
                holdHandler2.prepare();
                HoldHandler holdHandler3 = controller.holdHandler;
                UploadController.checkInitialized(holdHandler3);
                holdHandler3.checkOnWorkerThread();
                holdHandler3.checkStarted();
                if (holdHandler3.isDatabaseReady()) {
                    FlagDefinition maxAge = MeasurementFlags.TRIGGER_URI_MAX_AGE;
                    // A max age of 0 skips the cleanup. Otherwise rows lying more than max age
                    // from now in either direction are deleted: with now 10,000 and max age 3,000,
                    // rows at 6,000 (gap 4,000) and 14,000 go, while a row at 8,000 stays. The max
                    // age is cast to integer so the comparison is numeric.
                    if (((Long) maxAge.get(null)).longValue() != 0) {
                        SQLiteDatabase database = holdHandler3.getDatabase();
                        MeasurementService measurementService = (MeasurementService) holdHandler3.service;
                        // The service clock is only checked for null; the time itself comes from
                        // System.currentTimeMillis.
                        measurementService.clock.getClass();
                        long currentTimeMillis = System.currentTimeMillis();
                        long longValue = ((Long) maxAge.get(null)).longValue();
                        int delete = database.delete("trigger_uris", "abs(timestamp_millis - ?) > cast(? as integer)", new String[]{String.valueOf(currentTimeMillis), String.valueOf(longValue)});
                        // Only a non-zero deletion count is logged.
                        if (delete > 0) {
                            MeasurementLog deleteLog = measurementService.log;
                            MeasurementService.checkLog(deleteLog);
                            deleteLog.verbose.logWithValue(Integer.valueOf(delete), "Deleted stale trigger uris. rowsDeleted");
                        }
                    }
                }
                // The first run time is written only while it still reads 0, so later runs keep
                // the first value.
                if (controller.preferences.firstRunTime.get() == 0) {
                    LongPreference firstRunTime = controller.preferences.firstRunTime;
                    controller.clock().getClass();
                    firstRunTime.set(System.currentTimeMillis());
                }
                // The next upload is scheduled last, once every component and the first run time
                // are in place.
                controller.scheduleNextUpload();
                return;
            case 1:
                MeasurementService runtime = (MeasurementService) ((ServiceRef) this.target).value;
                MeasurementService.checkTriggerScheduler(runtime.triggerScheduler);
                // The delay comes from the TRIGGER_SCHEDULE_DELAY flag, read with a null argument,
                // after the scheduler is checked.
                runtime.triggerScheduler.schedule((Long) MeasurementFlags.TRIGGER_SCHEDULE_DELAY.get(null));
                return;
            case 2:
                MeasurementService eligibleService = (MeasurementService) this.target;
                ServiceSettings settings = eligibleService.settings;
                MeasurementService.checkSettings(settings);
                settings.checkOnWorkerThread();
                // Only eligibility value 1 registers; any other value logs a warning and returns.
                if (settings.getEligibility() == 1) {
                    TriggerRegistrar registrar = eligibleService.triggerRegistrar;
                    MeasurementService.checkRegistrar(registrar);
                    registrar.checkOnWorkerThread();
                    Registration registration = registrar.pendingRegistration;
                    // Any pending registration is cancelled before a new RegistrationTask, built
                    // with argument 3, starts on its own Thread, so registration does not run on
                    // this thread.
                    if (registration != null) {
                        registration.cancel();
                    }
                    MeasurementService.checkRegistrar(registrar);
                    RegistrationTask registrationTask = new RegistrationTask(registrar, 3);
                    Thread thread = new Thread(registrationTask);
                    thread.start();
                    return;
                }
                MeasurementLog ineligibleLog = eligibleService.log;
                MeasurementService.checkLog(ineligibleLog);
                ineligibleLog.warning.log("registerTrigger called but app not eligible");
                return;
            case 3:
                RequestTask requestTask = (RequestTask) this.target;
                // A Throwable from Tracer.startTask or from the counter update ends in
                // requestTask.onFailure; the inner catch first touches Tracer.IMPL, adds any error
                // from that as suppressed, and rethrows to the outer catch.
                try {
                    Tracer.startTask();
                    TracerImpl tracer;
                    try {
                        tracer = Tracer.IMPL;
                        tracer.getClass();
                        RequestCounter counter = requestTask.counter;
                        // A closed counter is left alone; otherwise one more pending request is
                        // counted before deliver() runs.
                        if (!counter.isClosed()) {
                            counter.pendingRequests += 1;
                            counter.deliver();
                        }
                    } catch (Throwable th) {
                        try {
                            Tracer.IMPL.getClass();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    tracer.getClass();
                    return;
                } catch (Throwable th3) {
                    requestTask.onFailure(th3);
                    return;
                }
            case 4:
                ((ListenerHolder) this.target).listener.notifyReady();
                return;
            case 5:
                ((PendingCall) ((Wj) this.target).b).start();
                return;
            case 6:
                ChannelEndpoint endpoint = (ChannelEndpoint) ((SubchannelTask) this.target).endpoint;
                // The active transport is saved before both fields are cleared, so the endpoint
                // holds no transport when shutdown runs; it must be non-null here, or shutdown
                // throws NullPointerException.
                ManagedTransport transportHandle = endpoint.activeTransport;
                endpoint.pendingTransport = null;
                endpoint.activeTransport = null;
                transportHandle.shutdown(RpcStatus.UNAVAILABLE.withDescription("InternalSubchannel closed transport due to address change"));
                return;
            case 7:
                ((ChannelController) ((ChannelRef) this.target).channel).onIdleTimeout();
                return;
            case 8:
                ChannelController idleChannel = ((IdleTask) this.target).channel;
                // Must run inside the channel's sync context; the idle timer restarts only while
                // the channel is active, otherwise nothing happens.
                idleChannel.syncContext.checkInContext();
                if (idleChannel.active) {
                    idleChannel.idleTimer.restart();
                    return;
                }
                return;
            case 9:
                ChannelEndpoint shutdownEndpoint = ((SubchannelShutdownTask) this.target).endpoint;
                RpcStatus shutdownStatus = ChannelController.SHUTDOWN_STATUS;
                shutdownEndpoint.getClass();
                SubchannelShutdown shutdown = new SubchannelShutdown(shutdownEndpoint, shutdownStatus, 0);
                // The shutdown with SHUTDOWN_STATUS is handed to the endpoint's executor rather
                // than run on this thread.
                shutdownEndpoint.executor.execute(shutdown);
                return;
            case 10:
                RetryScheduler retryScheduler = (RetryScheduler) this.target;
                // The pending retry is cleared before any reconnect, which happens only while the
                // stopwatch is running.
                retryScheduler.pendingRetry = null;
                if (retryScheduler.stopwatch.isRunning()) {
                    retryScheduler.reconnect();
                    return;
                }
                return;
            case 11:
                ((Listener) ((CallbackHolder) this.target).listener).onReady();
                return;
            case 12:
                StreamController streamController = (StreamController) this.target;
                // A cancelled stream gets no ready notification.
                if (!streamController.cancelled) {
                    streamController.callListener.notifyReady();
                    return;
                }
                return;
            case 13:
                DrainTask drainTask = (DrainTask) this.target;
                StreamController drainController = (StreamController) drainTask.owner.stream;
                Substream substream = drainTask.substream;
                HeaderKey headerKey = StreamController.HEADER_KEY;
                // Drains the task's substream on the stream that owns it.
                drainController.drain(substream);
                return;
            case 14:
                ((ScheduledCall) this.target).fire();
                return;
            case 15:
                SocketWriter socketWriter = (SocketWriter) this.target;
                ClientTransport clientTransport = socketWriter.transport;
                // Write, sink close and socket close sit in separate try blocks, so a failure in
                // one still lets the later ones run; each IOException goes to the transport's
                // onException, so up to three reports can follow.
                try {
                    Source sink = socketWriter.sink;
                    if (sink != null) {
                        DataBuffer buffer = socketWriter.buffer;
                        long size = buffer.size;
                        // An empty buffer is not written; otherwise its whole size is written to
                        // the sink.
                        if (size > 0) {
                            sink.write(buffer, size);
                        }
                    }
                } catch (IOException e) {
                    clientTransport.onException(e);
                }
                try {
                    Source sink2 = socketWriter.sink;
                    if (sink2 != null) {
                        sink2.close();
                    }
                } catch (IOException e2) {
                    clientTransport.onException(e2);
                }
                try {
                    Socket socket = socketWriter.socket;
                    if (socket != null) {
                        socket.close();
                        return;
                    }
                    return;
                } catch (IOException e3) {
                    clientTransport.onException(e3);
                    return;
                }
            case 16:
                ValueUpdate update = (ValueUpdate) this.target;
                long current = update.value;
                // Doubles the value unless doubling fails to grow it: 5 becomes 10, while a value
                // above Long.MAX_VALUE / 2 overflows to a negative product and max keeps the
                // original.
                long max = Math.max(current * 2, current);
                AtomicLimit limit = (AtomicLimit) update.limit;
                // The swap succeeds only if the limit still holds the value read earlier; if
                // another update changed it first, nothing is changed or logged.
                if (limit.current.compareAndSet(current, max)) {
                    Logger logger = AtomicLimit.LOGGER;
                    logger.log(Level.WARNING, "Increased {0} to {1}", new Object[]{limit.name, Long.valueOf(max)});
                    return;
                }
                return;
            case 17:
                ClientTransport checkedTransport = (ClientTransport) this.target;
                checkedTransport.getClass();
                ClientTransport closingTransport = (ClientTransport) this.target;
                // The close task is queued on the transport's executor; then, inside one block on
                // the transport lock, the stream limit is raised to Integer.MAX_VALUE and pending
                // streams are started.
                closingTransport.executor.execute(closingTransport.closeTask);
                synchronized (((ClientTransport) this.target).lock) {
                    ClientTransport lockedTransport = (ClientTransport) this.target;
                    lockedTransport.maxConcurrentStreams = Integer.MAX_VALUE;
                    lockedTransport.startPendingStreams();
                }
                ClientTransport finishedTransport = (ClientTransport) this.target;
                finishedTransport.getClass();
                return;
            case 18:
                WakeLock wakeLock = (WakeLock) this.target;
                Object lock = wakeLock.lock;
                // Under the wake lock's own lock: a held lock is logged and released once, and if
                // it is still held, count is set to 1 before releaseAll; a lock that is not held
                // is left untouched.
                synchronized (lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", String.valueOf(wakeLock.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        wakeLock.releaseOnce();
                        if (wakeLock.isHeld()) {
                            wakeLock.count = 1;
                            wakeLock.releaseAll();
                        }
                    }
                }
                return;
            case 19:
                Worker worker = (Worker) this.target;
                try {
                    // The doWork result goes to f_2.k; a Throwable from doWork or from k itself is
                    // passed to f_2.l instead.
                    WorkResult result = worker.doWork();
                    worker.f_2.k(result);
                } catch (Throwable th4) {
                    worker.f_2.l(th4);
                }
                return;
            case 20:
                f panel = (f) this.target;
                View view = (View) panel.d;
                // Nothing happens without a view; in picture-in-picture mode panel.C() runs
                // instead of a resize.
                if (view != null) {
                    Activity activity = (Activity) panel.b;
                    if (activity.isInPictureInPictureMode()) {
                        panel.C();
                        return;
                    }
                    try {
                        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                        if (layoutParams != null) {
                            // Height is the smaller of a dimension resource and 60% of screen
                            // height: with a 2,000 px screen and a 1,500 px resource, it becomes
                            // min(1500, 1200) = 1200.
                            layoutParams.height = Math.min(activity.getResources().getDimensionPixelSize(2131165296), (int) (ScreenUtils.getScreenHeight(activity) * 0.6f));
                            // Screens wider than 640 dp get a window 640 dp wide; narrower ones
                            // use -1, which is MATCH_PARENT.
                            if (activity.getResources().getConfiguration().screenWidthDp > 640) {
                                layoutParams.width = ScreenUtils.dpToPx(activity, 640);
                            } else {
                                layoutParams.width = -1;
                            }
                            ((WindowManager) panel.c_2).updateViewLayout(view, layoutParams);
                            Log.i("HsdpLoadingPanel", "updateLoadingView: updated window size.");
                            return;
                        }
                        return;
                    } catch (RuntimeException e4) {
                        Log.e("HsdpLoadingPanel", "updateLoadingView: error updating window size.", e4);
                        return;
                    }
                }
                return;
            case 21:
                ServiceConnectionManager connectionManager = (ServiceConnectionManager) ((ConnectionRef) this.target).manager;
                // With a live service, its death recipient is unlinked, the reference is cleared
                // and notifyDisconnected runs; bound is set to false in every case.
                if (connectionManager.service != null) {
                    // Level 4 is Log.INFO.
                    if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                        Log.i("ServiceConnMgrImpl", "unlinkToDeath");
                    }
                    ((IInterface) connectionManager.service).asBinder().unlinkToDeath((ServiceDeathRecipient) connectionManager.deathRecipient, 0);
                    connectionManager.service = null;
                    Log.i("ServiceConnMgrImpl", "notifyOnDisconnected in onServiceDisconnected()");
                    connectionManager.notifyDisconnected();
                }
                connectionManager.bound = false;
                return;
            case 22:
                Iterator iterator = ((OverlayClient) this.target).overlays.values().iterator();
                // Each overlay is closed with argument 4 and removed through the iterator, which
                // avoids ConcurrentModificationException; the map ends empty, and the log line is
                // written even if it started empty.
                while (iterator.hasNext()) {
                    ((Overlay) iterator.next()).close(4);
                    iterator.remove();
                }
                Log.d("HsdpClientImpl", "HSDP overlays: empty");
                return;
            default:
                // Reached for action 23 and any index without a case; the read throws
                // ClassCastException if target is not a CacheEntry, or NullPointerException if it
                // is null.
                Object cachedValue = ((CacheEntry) this.target).value;
                return;
        }
    }
}
