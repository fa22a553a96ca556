/*
 * Runs one of many unrelated background jobs, chosen by the integer kind fixed at construction,
 * with three untyped payload slots holding the objects that job casts and uses. The typed
 * constructors set both the kind and the slot each argument goes into. Callers using the plain
 * constructors must put objects in the slots the matching branch of run() reads, or the casts fail
 * with ClassCastException. Several kinds block the running thread: the socket connect waits on a
 * latch, the report sender sleeps, the action loop waits on each delegate's future, and the
 * fallback branch waits on a prerequisite future. Kinds 18, 24, 25, 27 and 28 delegate to private
 * helpers, while the rest run inline in run().
 */
package app.dispatch

import app.adapters.SocketStreams
import app.analytics.AppRecord
import app.analytics.BackoffState
import app.analytics.ConditionalProperty
import app.analytics.ConsentType
import app.analytics.EventConverter
import app.analytics.EventNames
import app.analytics.EventParcel
import app.analytics.JobCallback
import app.analytics.MeasurementCore
import app.analytics.MeasurementLogger
import app.analytics.MeasurementRuntime
import app.analytics.MeasurementService
import app.analytics.QueuedBatch
import app.analytics.ServiceClient
import app.analytics.UploadStatus
import app.analytics.UserProperty
import app.buffers.BufferedInput
import app.checks.Checks
import app.crash.CrashReport
import app.flows.ResultCell
import app.flows.ResultSink
import app.flows.Results
import app.frames.FrameReader
import app.frames.Http2Error
import app.futures.ResultFuture
import app.guards.Guards
import app.guards.Outcome
import app.jobs.JobHelper
import app.lifecycle.ConsentListener
import app.lifecycle.LifecycleHost
import app.messaging.CountDownListener
import app.messaging.DirectExecutor
import app.messaging.FrameHandler
import app.messaging.IntentHolder
import app.messaging.IpcRequest
import app.messaging.MessengerClient
import app.reports.UploadQueue
import app.results.QueryResult
import app.rpc.CallMetadata
import app.rpc.CallStatus
import app.rpc.CallStatusException
import app.rpc.ConnState
import app.rpc.Picker
import app.rpc.RpcEvent
import app.rpc.SecurityLevel
import app.rpc.TlsInfo
import app.rpc.TransportAttrs
import app.sockets.ClientTransport
import app.sockets.ClosedSource
import app.sockets.DeferredSink
import app.sockets.TlsUpgrader
import app.streams.PutCallback
import app.support.AdHolder
import app.support.CallableTask
import app.support.ClientBridge
import app.support.EventData
import app.support.RequestInfo
import app.transport.BalancerHelper
import app.transport.ChannelCore
import app.transport.EventRelay
import app.transport.PendingClose
import app.transport.SecurityAttrs
import app.transport.StateListener
import app.transport.UriUtil
import app.values.Pending
import app.work.CompletionListener
import app.work.WorkRunner
import app.work.WorkRuntime
import app.worklog.WorkLogger
import com.google.android.gms.common.api.internal.g_2
import com.google.android.gms.internal.ads.Bh
import com.google.android.gms.internal.ads.Nc
import com.google.android.gms.internal.ads.ov
import com.google.android.gms.internal.ads.zO
import com.google.android.gms.internal.consent_sdk.E_2
import com.google.android.gms.internal.measurement.J7
import com.google.android.gms.internal.measurement.N2_2
import com.google.android.gms.internal.measurement.V2_2
import com.google.android.gms.internal.measurement.Y4_2
import com.google.android.gms.internal.measurement.b3_2
import com.google.android.gms.internal.measurement.b_2
import com.google.android.gms.internal.measurement.n7
import com.google.android.gms.internal.measurement.t7
import com.google.android.gms.internal.measurement.u7
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.f
import com.zalrezo.FirebaseHubListener
import com.zalrezo.ResultListener
import android.app.job.JobParameters
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import androidx.work.impl.WorkDatabase
import kotlin.jvm.internal.v_2
import org.json.JSONException
import org.json.JSONObject
import java.net.Socket
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSession

/** Runnable whose work is chosen by [kind]; the three payload slots carry its arguments. */
class TaskRunner : Runnable {

    /**
     * Selects the branch of run() and of toString(). Any value without its own case in run() falls
     * into the else branch, which treats the slots as two result futures and a work runner, so an
     * unknown kind fails with a cast error rather than doing nothing.
     */
    @JvmField
    val kind: Int
    /**
     * Usually holds the owning object (service, client, host, transport, queue, dispatcher). For
     * kind 16 and kind 19 it holds the UploadStatus instead, and for kinds 2 to 4 it holds the
     * listener, so check the branch before changing what goes here.
     */
    @JvmField
    var firstPayload: Any? = null
    /**
     * Usually holds the main argument (event, property, callback, latch or bridge). For kind 16 it
     * holds the MeasurementService, and for kind 19 the ServiceClient.
     */
    @JvmField
    var secondPayload: Any? = null
    /**
     * Usually holds the context the main argument is applied to, such as app metadata, a key or id
     * string, a connection state, or a sink or future for the branch to complete.
     */
    @JvmField
    var thirdPayload: Any? = null

    /** Kind-only task; the three slots are filled in by the caller. */
    constructor(kind: Int) {
        this.kind = kind
    }

    /** Generic task with three explicit slots. */
    constructor(kind: Int, first: Any?, second: Any?, third: Any?) {
        // Slots are stored as given with no null or type checks, so a mismatch between the kind
        // and the slot contents only surfaces as a cast failure or NullPointerException when run()
        // executes.
        this.kind = kind
        this.firstPayload = first
        this.secondPayload = second
        this.thirdPayload = third
    }

    /** Three slots plus an unused flag, stored as second, third, first. */
    constructor(kind: Int, second: Any?, third: Any?, first: Any?, flag: Boolean) {
        // The positional arguments map to second, third, first, so the last Any argument ends up
        // in firstPayload, and a caller expecting the usual order gets shifted slots.
        this.kind = kind
        this.secondPayload = second
        this.thirdPayload = third
        this.firstPayload = first
    }

    /** Action envelope: name + JSON-encoded args + delegate array. */
    constructor(name: String?, args: String?, delegates: Array<E_2>?) {
        // Kind 7 layout: action name in thirdPayload, raw JSON args in secondPayload and the
        // delegate array in firstPayload, which is exactly what the kind 7 branch casts.
        this.kind = 7
        this.thirdPayload = name
        this.secondPayload = args
        this.firstPayload = delegates
    }

    /**
     * Builds a kind 6 lifecycle replay. Only the host is required non-null, but run() dereferences
     * the callback with !! once the host state is above zero, so the callback must be non-null for
     * any started host.
     */
    constructor(host: LifecycleHost, callback: g_2?, key: String?) {
        this.kind = 6
        this.secondPayload = callback
        this.thirdPayload = key
        this.firstPayload = Objects.requireNonNull(host)
    }

    /**
     * Builds kind 12. The service is required non-null; whether the property is set or removed is
     * decided later in run(), from the property's value.
     */
    constructor(service: MeasurementService, property: ConditionalProperty?, metadata: AppRecord?) {
        this.kind = 12
        this.secondPayload = property
        this.thirdPayload = metadata
        this.firstPayload = Objects.requireNonNull(service)
    }

    /**
     * Same leading parameter types as the kind 13 constructor. A String third argument selects
     * kind 14 and the raw app-id path, while an AppRecord selects kind 13 and the rules path, so
     * overload resolution picks the branch.
     */
    constructor(service: MeasurementService, event: EventParcel?, appId: String?) {
        this.kind = 14
        this.secondPayload = event
        this.thirdPayload = appId
        this.firstPayload = Objects.requireNonNull(service)
    }

    /**
     * Builds kind 13, the path that may rename, edit or multiply the event before it is handled.
     */
    constructor(service: MeasurementService, event: EventParcel?, metadata: AppRecord?) {
        this.kind = 13
        this.secondPayload = event
        this.thirdPayload = metadata
        this.firstPayload = Objects.requireNonNull(service)
    }

    /**
     * Builds kind 15. Whether the user property is set or removed depends on its value at run
     * time, not at construction.
     */
    constructor(service: MeasurementService, property: UserProperty?, metadata: AppRecord?) {
        this.kind = 15
        this.secondPayload = property
        this.thirdPayload = metadata
        this.firstPayload = Objects.requireNonNull(service)
    }

    /**
     * Builds kind 17. The AtomicReference receives the id and also serves as the monitor that
     * run() notifies, so a caller can wait on it.
     */
    constructor(client: ServiceClient, result: AtomicReference<*>?, metadata: AppRecord?) {
        this.kind = 17
        this.secondPayload = result
        this.thirdPayload = metadata
        this.firstPayload = Objects.requireNonNull(client)
    }

    /**
     * No branch catches exceptions beyond the try blocks shown, so anything else thrown here
     * propagates to whatever executor runs this task.
     */
    override fun run() {
        when (kind) {
            // Replays lifecycle callbacks so a callback added late catches up with its host. State
            // 1 gives only onCreate, state 3 gives onCreate, onStart and onResume, and state 5
            // gives all five in order. The first check uses the value read once into state, while
            // the later checks re-read host.state.
            6 -> {
                val host = firstPayload as LifecycleHost
                val state = host.state
                val callback = secondPayload as g_2?
                if (state > 0) {
                    // When the host has no saved bundle, onCreate receives null. Otherwise it
                    // receives the nested bundle stored under the key held in thirdPayload, which
                    // may itself be absent and so also null.
                    val saved = host.savedState as Bundle?
                    callback!!.onCreate(saved?.getBundle(thirdPayload as String?))
                }
                if (host.state >= 2) {
                    callback!!.onStart()
                }
                if (host.state >= 3) {
                    callback!!.onResume()
                }
                if (host.state >= 4) {
                    callback!!.onStop()
                }
                if (host.state >= 5) {
                    callback!!.onDestroy()
                }
            }
            12 -> {
                val state = (firstPayload as MeasurementService)
                state.core.ensureStarted()
                val data = (secondPayload as ConditionalProperty)
                val name = data.property
                val reason = name.value()
                val filterCriteria = (thirdPayload as AppRecord?)
                val handler = state.core
                // A null property value means removal, so removeConditionalProperty runs; any
                // other value goes through setConditionalProperty with the same metadata.
                // ensureStarted has already run, so core is ready for either call.
                if (reason == null) {
                    handler.removeConditionalProperty(data, filterCriteria)
                } else {
                    handler.setConditionalProperty(data, filterCriteria)
                }
            }
            // Runs the event through the app's EES rules when they are loaded.
            13 -> {
                val service = firstPayload as MeasurementService
                var event = secondPayload as EventParcel
                val isCmp = "_cmp" == event.name
                val core = service.core
                if (isCmp) {
                    val params = event.params
                    if (params != null) {
                        val bundle = params.bundle
                        if (bundle.size() != 0) {
                            val cis = bundle.getString("_cis")
                            // Only a _cmp event whose non-empty params carry _cis equal to
                            // "referrer broadcast" or "referrer API" is logged as filtered and
                            // rebuilt as _cmpx with the same params, origin and both timestamps. A
                            // _cmp event with null or empty params passes through unchanged.
                            if ("referrer broadcast" == cis || "referrer API" == cis) {
                                core.logger().notice.logArg(event.toString(), "Event has been filtered ")
                                event = EventParcel("_cmpx", params, event.origin, event.timestamp, event.clientTimestamp)
                            }
                        }
                    }
                }
                val eventName = event.name
                val configStore = core.configStore
                val converter = core.converter
                MeasurementCore.checkRegistered(configStore)
                val metadata = thirdPayload as AppRecord
                val appId = metadata.appId
                // An empty app id skips the cache lookup, leaving rules null, so the event is
                // handled unmodified in the last else branch.
                val rules: N2_2? = if (TextUtils.isEmpty(appId)) {
                    null
                } else {
                    configStore.eesCache.lookup(appId) as N2_2?
                }
                // With rules loaded, rules.a decides whether they applied to the event. Its result
                // object is compared below through its current and original entries, and its
                // created list may add more events.
                if (rules != null) {
                    val result = rules.c
                    var applied = false
                    try {
                        MeasurementCore.checkRegistered(converter)
                        // Params are converted to a map, and the event name is translated through
                        // the source and target name tables, falling back to the raw name when the
                        // lookup returns null.
                        val params = EventConverter.toMap(event.params.toBundle(), true)
                        val mapped = EventNames.translate(eventName, EventNames.sourceNames, EventNames.targetNames)
                        val publicName = mapped ?: eventName
                        applied = rules.a(b_2(publicName, event.timestamp, params))
                    } catch (e: b3_2) {
                        // A b3_2 thrown during conversion or by rules.a is logged with the gmp app
                        // id and event name and leaves applied false, so the event still reaches
                        // handleEvent unmodified.
                        core.logger().error.logArgs(metadata.gmpAppId, eventName, "EES error. appId, eventName")
                    }
                    // Not applied: the event is handled once as it stands. Applied: the current
                    // entry is handled when it differs from the original, otherwise the original
                    // event is handled, and then each created entry is handled after it. For
                    // example, one edited event with two created entries leads to three
                    // handleEvent calls.
                    if (!applied) {
                        core.logger().verbose.logArg(eventName, "EES was not applied to event")
                        core.ensureStarted()
                        core.handleEvent(event, metadata)
                    } else {
                        if (!(result.current as b_2).equals(result.original as b_2)) {
                            core.logger().verbose.logArg(eventName, "EES edited event")
                            MeasurementCore.checkRegistered(converter)
                            val editedEvent = EventConverter.toEventParcel(result.current as b_2)
                            core.ensureStarted()
                            core.handleEvent(editedEvent, metadata)
                        } else {
                            core.ensureStarted()
                            core.handleEvent(event, metadata)
                        }
                        // Each created entry is converted to its own EventParcel and handled with
                        // the same metadata as the triggering event, in list order.
                        val created = result.created as ArrayList<*>
                        if (!created.isEmpty()) {
                            for (entry in created) {
                                val createdEntry = entry as b_2
                                core.logger().verbose.logArg(createdEntry.a, "EES logging created event")
                                MeasurementCore.checkRegistered(converter)
                                val createdEvent = EventConverter.toEventParcel(createdEntry)
                                core.ensureStarted()
                                core.handleEvent(createdEvent, metadata)
                            }
                        }
                    }
                } else {
                    core.logger().verbose.logArg(metadata.appId, "EES not loaded for")
                    core.ensureStarted()
                    core.handleEvent(event, metadata)
                }
            }
            // Kind 14 skips the rules step entirely and passes the raw app id string and the event
            // straight to handleEventForApp after ensureStarted.
            14 -> {
                val state = (firstPayload as MeasurementService)
                state.core.ensureStarted()
                val data = (secondPayload as EventParcel?)
                val routeChain = (thirdPayload as String?)
                state.core.handleEventForApp(routeChain, data)
            }
            15 -> {
                val state = (firstPayload as MeasurementService)
                state.core.ensureStarted()
                val idChain = (secondPayload as UserProperty)
                val name = idChain.value()
                val routeId = (thirdPayload as AppRecord?)
                val handler = state.core
                // A null value removes the user property by name only; a non-null value passes the
                // whole property object to setUserProperty.
                if (name == null) {
                    handler.removeUserProperty(idChain.name, routeId)
                } else {
                    handler.setUserProperty(idChain, routeId)
                }
            }
            // Applies the client-side upload result to the queued sGTM batch.
            16 -> {
                // Order matters: ensureStarted, the worker-thread check and prepareUploads all run
                // before the store is touched, and the store's own thread and readiness checks run
                // before the query.
                val core = (secondPayload as MeasurementService).core
                core.ensureStarted()
                val appId = (thirdPayload as AppRecord).appId
                Checks.checkNotEmpty(appId)
                core.scheduler().checkOnWorkerThread()
                core.prepareUploads()
                val store = core.store
                MeasurementCore.checkRegistered(store)
                val status = firstPayload as UploadStatus
                val rowId = status.rowId
                store.checkOnWorkerThread()
                store.checkReady()
                var batch: QueuedBatch? = null
                var cursor: Cursor? = null
                try {
                    // The query selects one row by rowId with a limit of "1". The getters below
                    // read by column index, so indexes 1 to 9 must keep matching the order of this
                    // column array.
                    cursor = store.database().query(
                        "upload_queue",
                        arrayOf(
                            "rowId", "app_id", "measurement_batch", "upload_uri",
                            "upload_headers", "upload_type", "retry_count",
                            "creation_timestamp", "associated_row_id", "last_upload_timestamp"
                        ),
                        "rowId=?", arrayOf(rowId.toString()), null, null, null, "1"
                    )
                    // No matching row leaves batch null. A SQLiteException is logged and also
                    // leaves batch null, and the finally block closes the cursor in every case.
                    if (cursor.moveToFirst()) {
                        val batchAppId = cursor.getString(1)
                        Checks.checkNotEmpty(batchAppId)
                        val batchData = cursor.getBlob(2)
                        val uploadUri = cursor.getString(3)
                        val uploadHeaders = cursor.getString(4)
                        val uploadType = cursor.getInt(5)
                        val retryCount = cursor.getInt(6)
                        val creationTimestamp = cursor.getLong(7)
                        val associatedRowId = cursor.getLong(8)
                        val lastUploadTimestamp = cursor.getLong(9)
                        batch = store.buildBatch(
                            batchAppId, rowId, batchData, uploadUri, uploadHeaders, uploadType, retryCount,
                            creationTimestamp, associatedRowId, lastUploadTimestamp
                        )
                    }
                } catch (e: SQLiteException) {
                    val logger = (store.runtime as MeasurementRuntime).logger
                    MeasurementRuntime.requireLogger(logger)
                    logger.error.logArgs(rowId, e, "Error to querying MeasurementBatch from upload_queue. rowId")
                } finally {
                    cursor?.close()
                }
                // A missing batch only produces a warning: no backoff change, no deletion and no
                // retry count increase happen for that row id.
                if (batch == null) {
                    core.logger().warn.logArgs(appId, rowId, "[sgtm] Queued batch doesn't exist. appId, rowId")
                } else {
                    val backoff = core.backoffByDestination
                    val destination = batch.destination
                    val result = status.status
                    // Status 1 is the success path. Every other status increments the batch's
                    // retry count, and status 3 also puts the destination into backoff first.
                    if (result == 1) {
                        // Clearing the destination's backoff on success means later uploads to it
                        // are not held back by earlier failures.
                        if (backoff.containsKey(destination)) {
                            backoff.remove(destination)
                        }
                        val queue = core.store
                        MeasurementCore.checkRegistered(queue)
                        queue.deleteBatch(rowId)
                        core.logger().verbose.logArgs(
                            appId, rowId,
                            "[sgtm] queued batch deleted after successful client upload. appId, rowId"
                        )
                        val signalRowId = status.signalRowId
                        // A signal row id of 0 or below means there is no paired row. For a
                        // positive id, the row matching that rowid, this app id and upload_type 4
                        // is switched to upload_type 1 with a fresh creation timestamp, and then
                        // an upload is scheduled.
                        if (signalRowId > 0L) {
                            val signalStore = core.store
                            MeasurementCore.checkRegistered(signalStore)
                            signalStore.checkOnWorkerThread()
                            signalStore.checkReady()
                            val values = ContentValues()
                            values.put("upload_type", 1)
                            val runtime = signalStore.runtime as MeasurementRuntime
                            val logger = runtime.logger
                            values.put("creation_timestamp", System.currentTimeMillis())
                            try {
                                // An update count other than 1 (for example 0 when the row is gone
                                // or no longer has type 4) only logs a warning, and scheduleUpload
                                // still runs. A SQLiteException is logged and rethrown, which
                                // skips scheduleUpload and ends run() with that exception.
                                if (signalStore.database().update(
                                        "upload_queue", values,
                                        "rowid=? AND app_id=? AND upload_type=?",
                                        arrayOf(signalRowId.toString(), appId, 4.toString())
                                    ) != 1
                                ) {
                                    MeasurementRuntime.requireLogger(logger)
                                    logger.warn.logArgs(appId, signalRowId, "Google Signal pending batch not updated. appId, rowId")
                                }
                            } catch (e: SQLiteException) {
                                MeasurementRuntime.requireLogger(logger)
                                logger.error.logFormat(
                                    "Failed to update google Signal pending batch. appid, rowId", appId, signalRowId, e
                                )
                                throw e
                            }
                            core.logger().verbose.logArgs(
                                appId, signalRowId,
                                "[sgtm] queued Google Signal batch updated. appId, signalRowId"
                            )
                            core.scheduleUpload(appId)
                        }
                    } else {
                        if (result == 3) {
                            // The first failure for a destination creates a new BackoffState. Each
                            // later failure increments attempts and recomputes nextRetryAt, so the
                            // wait grows according to computeNextRetry.
                            var backoffState = backoff[destination] as BackoffState?
                            if (backoffState == null) {
                                backoffState = BackoffState(core)
                                backoff[destination] = backoffState
                            } else {
                                backoffState.attempts++
                                backoffState.nextRetryAt = backoffState.computeNextRetry()
                            }
                            core.clock()
                            val currentTimeMillis = System.currentTimeMillis()
                            // The log reports whole seconds using integer division. A nextRetryAt
                            // 45,999 ms ahead gives waitMillis 45999, which is logged as 45.
                            val waitMillis = backoffState.nextRetryAt - currentTimeMillis
                            core.logger().verbose.logFormat(
                                "[sgtm] Putting sGTM server in backoff mode. appId, destination, nextRetryInSeconds",
                                appId, destination, waitMillis / 1000L
                            )
                        }
                        val retryStore = core.store
                        MeasurementCore.checkRegistered(retryStore)
                        val retryRowId = status.rowId
                        // The retry count is raised on status.rowId, the same row queried above,
                        // whether or not status 3 also triggered backoff.
                        retryStore.incrementRetryCount(retryRowId)
                        core.logger().verbose.logArgs(
                            appId, retryRowId,
                            "[sgtm] increased batch retry count after failed client upload. appId, rowId"
                        )
                    }
                }
            }
            // Fetches the app instance id into the shared reference and wakes its waiter.
            17 -> {
                // The whole branch holds the reference's monitor, which notify() in finally
                // requires. One thread waiting on the reference is woken in every outcome: id
                // fetched, consent denied, service missing, RemoteException, or any other
                // exception, which propagates after the notify.
                val result = secondPayload as AtomicReference<Any?>
                synchronized(result) {
                    try {
                        val client = firstPayload as ServiceClient
                        val runtime = client.runtime as MeasurementRuntime
                        val config = runtime.config
                        MeasurementRuntime.requireInitialized(config)
                        // When analytics storage consent is denied, the cached id and the stored
                        // config id are both cleared and the reference is set to null. When the
                        // service is missing, the reference is left holding whatever it already
                        // had.
                        if (config.consentSettings().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                            val service = client.service
                            if (service == null) {
                                val logger = runtime.logger
                                MeasurementRuntime.requireLogger(logger)
                                logger.error.log("Failed to get app instance id")
                            } else {
                                // The id is read back from the reference. A non-null id is cached
                                // in the app state and persisted in config, while a null id leaves
                                // both untouched. Either way, the idle timer is reset after a
                                // successful call.
                                result.set(service.getAppInstanceId(thirdPayload as AppRecord?))
                                val appInstanceId = result.get() as String?
                                if (appInstanceId != null) {
                                    val appState = (client.runtime as MeasurementRuntime).appState
                                    MeasurementRuntime.requireStarted(appState)
                                    appState.cachedAppInstanceId.set(appInstanceId)
                                    val storedConfig = runtime.config
                                    MeasurementRuntime.requireInitialized(storedConfig)
                                    storedConfig.appInstanceId.put(appInstanceId)
                                }
                                client.resetIdleTimer()
                            }
                        } else {
                            val logger = runtime.logger
                            MeasurementRuntime.requireLogger(logger)
                            logger.info.log("Analytics storage consent denied; will not get app instance id")
                            val appState = (client.runtime as MeasurementRuntime).appState
                            MeasurementRuntime.requireStarted(appState)
                            appState.cachedAppInstanceId.set(null)
                            val storedConfig = runtime.config
                            MeasurementRuntime.requireInitialized(storedConfig)
                            storedConfig.appInstanceId.put(null)
                            result.set(null)
                        }
                    } catch (e: RemoteException) {
                        val logger = ((firstPayload as ServiceClient).runtime as MeasurementRuntime).logger
                        MeasurementRuntime.requireLogger(logger)
                        logger.error.logArg(e, "Failed to get app instance id")
                    } finally {
                        (result as java.lang.Object).notify()
                    }
                }
            }
            19 -> {
                val metadata = thirdPayload as AppRecord?
                val status = firstPayload as UploadStatus
                val client = secondPayload as ServiceClient
                val service = client.service
                val runtime = client.runtime as MeasurementRuntime
                // Kind 19 forwards the upload status over the service connection. A missing
                // service drops the status with an error log, and a RemoteException is logged with
                // the row id. Neither case retries or requeues.
                if (service == null) {
                    val logger = runtime.logger
                    MeasurementRuntime.requireLogger(logger)
                    logger.error.log("[sgtm] Discarding data. Failed to update batch upload status.")
                } else {
                    try {
                        service.updateBatchStatus(metadata, status)
                        client.resetIdleTimer()
                    } catch (e: RemoteException) {
                        val logger = runtime.logger
                        MeasurementRuntime.requireLogger(logger)
                        logger.error.logArgs(status.rowId, e, "[sgtm] Failed to update batch upload status, rowId, exception")
                    }
                }
            }
            20 -> {
                // Kind 20 logs first and then reports the job as finished, using the JobParameters
                // from firstPayload.
                val helper = secondPayload as JobHelper
                (thirdPayload as MeasurementLogger).verbose.log("AppMeasurementJobService processed last upload request.")
                (helper.service as JobCallback).onJobFinished(firstPayload as JobParameters?)
            }
            // Sends the report, then sleeps for the rate-limited delay.
            21 -> {
                // One-element argument array for the "%.2f" format of the delay in seconds.
                val formatArgs = arrayOfNulls<Any>(1)
                val queue = firstPayload as UploadQueue
                val report = secondPayload as CrashReport
                // The report is sent with the completion source from thirdPayload, and the
                // on-demand counter is reset to 0 only after the send call returns.
                queue.sendReport(report, thirdPayload as TaskCompletionSource<*>?)
                (queue.onDemandCounter.recordedCount as AtomicInteger).set(0)
                // Delay in milliseconds is base^step times 60000/ratePerMinute, capped at 3.6E06
                // (one hour). With ratePerMinute 10, base 2 and step 3, the result is 8 × 6000 =
                // 48000 ms, logged as "48.00 s". A step of 10 would give 6,144,000 ms, which is
                // capped at 3,600,000.
                val perMinuteDelay = 60000.0 / queue.ratePerMinute
                val step = queue.calculateStep()
                val delayMillis = Math.min(3.6E06, Math.pow(queue.base, step) * perMinuteDelay)
                val builder = StringBuilder("Delay for: ")
                val locale = Locale.US
                formatArgs[0] = delayMillis / 1000.0
                val message = builder.append(String.format(locale, "%.2f", *formatArgs)).append(" s for report: ")
                    .append(report.reportId).toString()
                // Level 3 is Log.DEBUG, so the delay message is only built into a log call when
                // debug logging is enabled for that tag.
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", message, null)
                }
                try {
                    // The sleep blocks this thread for the computed delay. An interruption ends
                    // the wait early, and the task then returns normally.
                    Thread.sleep(delayMillis.toLong())
                } catch (ignored: InterruptedException) {
                }
            }
            // run() passes secondPayload to the first slot's execute. toString() for this kind
            // casts thirdPayload to Runnable, so that slot must hold one even though run() does
            // not read it.
            22 -> (firstPayload as com.google.android.gms.internal.consent_sdk.C_2).execute(secondPayload as ov?)
            // Kind 23 relays the event and call metadata to the relay's listener unchanged, on
            // this thread.
            23 -> (firstPayload as EventRelay).listener.deliver(secondPayload as RpcEvent?, thirdPayload as CallMetadata?)
            26 -> {
                val handler = (firstPayload as BalancerHelper)
                val callback = handler.channel
                // Only the helper that is still the channel's active helper may update it, so an
                // update from a replaced helper is ignored entirely.
                if (handler === callback.activeHelper) {
                    val conn = (secondPayload as Picker?)
                    callback.picker = conn
                    callback.pendingTransport.updatePicker(conn)
                    val state = (thirdPayload as ConnState?)
                    // The new picker is installed on the channel and the pending transport even
                    // for SHUTDOWN. Only the log line and the state-tracker move are skipped for
                    // that state.
                    if (state != ConnState.SHUTDOWN) {
                        handler.channel.channelLogger.log(2, "Entering {0} state with picker: {1}", state, conn)
                        handler.channel.stateTracker.moveTo(state)
                    }
                }
            }
            0 -> {
                // Kind 0 looks up the spec by the id in thirdPayload. A null result or one without
                // constraints changes nothing.
                val status = ((secondPayload as WorkDatabase).n().j(thirdPayload as String?))
                if (status != null && status.hasConstraints()) {
                    val handler = (firstPayload as ForegroundDispatcher)
                    val lockOwner = handler.lock
                    // Under the dispatcher's lock, the spec is stored by id and added to the
                    // tracked collection. The whole collection is then handed to replace, so the
                    // tracker always receives the full current set, not just the new spec.
                    synchronized(lockOwner) {
                        handler.specsById.put(thirdPayload as String?, status)
                        handler.trackedSpecs.add(status)
                        handler.constraintsTracker.replace((handler.trackedSpecs))
                    }
                }
            }
            1 -> {
                val handler = (firstPayload as f?)
                val callback = (thirdPayload as String?)
                val subscription = (secondPayload as WorkRuntime)
                // Kind 1 starts work for the id in thirdPayload through the runtime's processor,
                // passing along the f object from firstPayload.
                subscription.processor.startWork(callback, handler)
            }
            2 -> {
                val successCallback = (thirdPayload as QueryResult?)
                val errorCallback = (firstPayload as ResultListener?)
                // Kinds 2 to 4 share a layout: the bridge is in secondPayload, the value to
                // deliver in thirdPayload and the listener in firstPayload.
                ClientBridge.dispatchResult((secondPayload as ClientBridge?), successCallback, errorCallback)
            }
            3 -> {
                val onSuccess = (thirdPayload as Outcome?)
                val onFailure = (firstPayload as FirebaseHubListener?)
                ClientBridge.dispatchOutcome((secondPayload as ClientBridge?), onSuccess, onFailure)
            }
            4 -> {
                val handler = (thirdPayload as EventData?)
                val listener = (firstPayload as FirebaseHubListener?)
                ClientBridge.dispatchEvent((secondPayload as ClientBridge?), handler, listener)
            }
            // Reports a handled message to the messaging service, then counts the latch down.
            5 -> {
                val intentHolder = (thirdPayload as IntentHolder)
                val intent = intentHolder.intent
                // The "google.message_id" extra takes precedence, and "message_id" is used only
                // when the first is missing.
                var messageId = intent.getStringExtra("google.message_id")
                if (messageId == null) {
                    messageId = intent.getStringExtra("message_id")
                }

                // A null or empty id yields an already-completed task, so the latch is released
                // without any IPC. Otherwise the args are built and sent, and send's returned task
                // is awaited instead.
                val task: Task<Any?> = if (TextUtils.isEmpty(messageId)) {
                    Tasks.forResult(null)
                } else {
                    val args = Bundle()
                    val orig = intentHolder.intent
                    var id = orig.getStringExtra("google.message_id")
                    if (id == null) id = orig.getStringExtra("message_id")
                    args.putString("google.message_id", id)
                    val originalIntent = intentHolder.intent
                    var productId: Int? = null
                    // The product id key is added only when the intent carries that extra;
                    // otherwise it is left out of the args.
                    if (originalIntent.hasExtra("google.product_id")) {
                        productId = originalIntent.getIntExtra("google.product_id", 0)
                    }
                    if (productId != null) args.putInt("google.product_id", productId)
                    args.putBoolean("supports_message_handled", true)
                    val worker = MessengerClient.getInstance((secondPayload as Context?))
                    // The request id is read and incremented under the worker's monitor, so
                    // concurrent senders never share an id.
                    val requestId = synchronized(worker) {
                        worker.nextRequestId++
                    }
                    worker.send(IpcRequest(requestId, 2, args, 0))
                }
                val executor = DirectExecutor.INSTANCE
                val latch = (firstPayload as CountDownLatch?)
                // The latch in firstPayload is passed to the listener, which is attached through
                // DirectExecutor.INSTANCE and so runs on whatever thread completes the task,
                // whether it succeeded or failed.
                task.addOnCompleteListener(executor, CountDownListener(latch))
            }
            // UserMessagingPlatform actions
            7 -> {
                val actionName = thirdPayload as String?
                if (!TextUtils.isEmpty(actionName)) {
                    val loweredName = actionName!!.lowercase(Locale.getDefault())
                    val argsJson = secondPayload as String?
                    val args: JSONObject
                    // Empty args become an empty JSON object. Unparsable args are logged and
                    // abandon the action without calling any delegate.
                    if (TextUtils.isEmpty(argsJson)) {
                        args = JSONObject()
                    } else {
                        try {
                            args = JSONObject(argsJson)
                        } catch (_: JSONException) {
                            Log.d("UserMessagingPlatform", "Action[$loweredName]: failed to parse args: $argsJson")
                            return
                        }
                    }
                    Log.d("UserMessagingPlatform", "Action[$loweredName]: $args")
                    val delegates = firstPayload as Array<E_2>
                    // Delegates are tried in array order, each on its own executor, while this
                    // thread blocks on each future. The first delegate returning true stops the
                    // loop, and a false result or a logged failure moves on. For delegates A, B, C
                    // where A returns false and B throws, C still receives the action.
                    for (i in delegates.indices) {
                        val delegate = delegates[i]
                        val fTask = CallableTask(5, delegate, loweredName, args)
                        val futureTask = FutureTask<Any?>(fTask)
                        delegate.zza().execute(futureTask)
                        try {
                            if (futureTask.get() as Boolean) break
                        } catch (e: ExecutionException) {
                            Log.d("UserMessagingPlatform", "Failed to run Action[$loweredName]: ", e.cause)
                        } catch (e: InterruptedException) {
                            Log.d("UserMessagingPlatform", "Thread interrupted for Action[$loweredName]: ", e)
                        }
                    }
                } else {
                    Log.d("UserMessagingPlatform", "Error on action: empty action name")
                }
            }
            8 -> {
                val listener = thirdPayload as ConsentListener?
                val notifier = com.google.android.gms.internal.consent_sdk.h_2(listener, 3)
                val builder = secondPayload as com.google.android.gms.internal.consent_sdk.b_2
                (builder.b as Handler).post(notifier)
                if ((firstPayload as RequestInfo).status != 2) {
                    (builder.e as com.google.android.gms.internal.consent_sdk.o_2).a()
                }
            }
            9 -> {
                val cell = thirdPayload as ResultCell?
                val sink: ResultSink = firstPayload as n7
                val pending = secondPayload as Pending
                val value: Any?
                try {
                    // Any Throwable from resolving sends the original cell to the sink unchanged
                    // and ends the task. On success, the value is stored into the pending cell,
                    // and that cell is delivered instead.
                    value = Results.resolve(cell)
                } catch (e: Throwable) {
                    sink.deliver(cell)
                    return
                }
                val target: ResultSink = pending.cell as ResultCell
                target.store(value)
                sink.deliver(target)
            }
            10 -> {
                if ((secondPayload as v_2).a != null) {
                    throw ClassCastException()
                }
                val codeLocation = thirdPayload as J7?
                val runnable = firstPayload as Y4_2
                // The runnable runs between two u7.b calls. The second call, in finally, receives
                // the value the first returned and runs whether or not run() throws. A throwable
                // is first passed to t7.a and then rethrown.
                val c = u7.c()
                val x = u7.b(c, codeLocation)
                try {
                    runnable.run()
                } catch (e: Throwable) {
                    t7.a(e)
                    throw e
                } finally {
                    u7.b(c, x)
                }
            }
            11 -> {
                // Without a listener on the holder nothing happens. Otherwise the listener's c
                // receives the id from thirdPayload and the map from firstPayload.
                val listener: Nc? = (secondPayload as AdHolder).listener as Bh?
                if (listener != null) {
                    val metadata = firstPayload as HashMap<*, *>?
                    val adId = thirdPayload as String?
                    listener.c(adId, metadata)
                }
            }
            // These kinds are handled by private helpers below, each reading its own slot layout.
            18 -> fetchAppInstanceId()
            24 -> forwardResult()
            25 -> addPendingListener()
            27 -> connectSocket()
            28 -> storeBooleanResult()
            else -> {
                // Fallback branch: it first waits for the prerequisite future in secondPayload,
                // then starts the worker, records its future on the runner and chains it into the
                // outer future. Any throwable, including a failed prerequisite, goes to
                // setException, and the worker is not started.
                val listenable = thirdPayload as ResultFuture
                val callback = firstPayload as WorkRunner
                try {
                    (secondPayload as ResultFuture).get()
                    WorkLogger.get().debug(WorkRunner.TAG, "Starting work for " + callback.workSpec.workerClassName)
                    val foregroundInfo = callback.worker.startWork()
                    callback.innerFuture = foregroundInfo
                    listenable.setFuture(foregroundInfo)
                } catch (throwable: Throwable) {
                    listenable.setException(throwable)
                }
            }
        }
    }

    /**
     * Kinds 22 and 10 describe their wrapped object; every other kind uses the default Object
     * description.
     */
    override fun toString(): String {
        return when (kind) {
            22 -> (thirdPayload as Runnable).toString() + "(scheduled in SynchronizationContext)"
            10 -> "propagating=[" + (firstPayload as Y4_2) + "]"
            else -> super.toString()
        }
    }

    /** Hands the app instance id (or null) to the receiver in every outcome. */
    private fun fetchAppInstanceId() {
        val receiver = thirdPayload as V2_2?
        val client = firstPayload as ServiceClient
        // Stays null when consent is denied, the service is missing, a RemoteException occurs or
        // the service returns null. The finally block sends whichever value was reached to the
        // receiver, and any other exception propagates after that send.
        var appInstanceId: String? = null
        try {
            val runtime = client.runtime as MeasurementRuntime
            val config = runtime.config
            MeasurementRuntime.requireInitialized(config)
            val granted = config.consentSettings().isGranted(ConsentType.ANALYTICS_STORAGE)
            val owner = client.runtime as MeasurementRuntime
            val storedConfig = runtime.config
            val logger = runtime.logger
            if (!granted) {
                MeasurementRuntime.requireLogger(logger)
                logger.info.log("Analytics storage consent denied; will not get app instance id")
                val appState = owner.appState
                MeasurementRuntime.requireStarted(appState)
                appState.cachedAppInstanceId.set(null)
                MeasurementRuntime.requireInitialized(storedConfig)
                storedConfig.appInstanceId.put(null)
            } else {
                val service = client.service
                if (service != null) {
                    // The metadata for this kind sits in secondPayload and the receiver in
                    // thirdPayload, unlike kind 17, where the reference is in secondPayload.
                    appInstanceId = service.getAppInstanceId(secondPayload as AppRecord?)
                    if (appInstanceId != null) {
                        val appState = owner.appState
                        MeasurementRuntime.requireStarted(appState)
                        appState.cachedAppInstanceId.set(appInstanceId)
                        MeasurementRuntime.requireInitialized(storedConfig)
                        storedConfig.appInstanceId.put(appInstanceId)
                    }
                    client.resetIdleTimer()
                } else {
                    MeasurementRuntime.requireLogger(logger)
                    logger.error.log("Failed to get app instance id")
                }
            }
        } catch (e: RemoteException) {
            val logger = (client.runtime as MeasurementRuntime).logger
            MeasurementRuntime.requireLogger(logger)
            logger.error.logArg(e, "Failed to get app instance id")
        } finally {
            val utils = (client.runtime as MeasurementRuntime).utils
            MeasurementRuntime.requireInitialized(utils)
            utils.sendString(appInstanceId, receiver)
        }
    }

    /**
     * The result defaults to true, so an interrupted or failed future is reported to the listener
     * as true along with the URL.
     */
    private fun storeBooleanResult() {
        val task = firstPayload as ResultFuture
        var result = true
        try {
            result = task.get() as Boolean
        } catch (ignored: InterruptedException) {} catch (ignored: ExecutionException) {}

        val callback = secondPayload as CompletionListener
        val url = thirdPayload as String?
        callback.onExecuted(url, result)
    }

    /**
     * Passes the call status and metadata to the close listener held by the pending close.
     */
    private fun forwardResult() {
        val listener = secondPayload as CallStatus?
        (firstPayload as PendingClose).listener.closed(listener, (thirdPayload as CallMetadata?))
    }

    /** Runs the callback now unless the tracked state still equals [thirdPayload]; then it waits. */
    private fun addPendingListener() {
        val future: ChannelCore = firstPayload as ChannelCore
        val u = future.stateTracker
        val listener: PutCallback? = secondPayload as PutCallback?
        val executor = future.executor
        val source: ConnState? = thirdPayload as ConnState?
        Guards.checkNotNull(executor, "executor")
        Guards.checkNotNull(source, "source")
        val record = StateListener((listener), executor)
        // If the tracked state already differs from the expected one, the callback runs on the
        // executor at once. Otherwise the wrapped record is appended to the tracker's listeners to
        // run on a later change.
        if ((u.state as ConnState?) != source) {
            (executor).execute(listener)
            return
        }
        (u.listeners as ArrayList<Any?>).add(record)
    }

    /** Opens the (optionally proxied, optionally TLS) socket; the frame handler is installed whatever happens. */
    private fun connectSocket() {
        // Connecting waits until the latch opens. An interruption restores the thread's interrupt
        // flag, and the connect still goes ahead.
        val latch = (secondPayload as CountDownLatch)
        try {
            latch.await()
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        val transport = firstPayload as ClientTransport
        // The input starts as a buffered closed source, so the FrameReader created in finally
        // always has a source. After any failure, the installed handler reads from that closed
        // source.
        var source = BufferedInput(ClosedSource())
        var session: SSLSession? = null
        try {
            val proxy = transport.proxiedAddress
            var socket: Socket
            if (proxy == null) {
                // Without a proxy the socket connects straight to the transport's address and
                // port. With one, the tunnel socket is opened through the proxy, using its
                // credentials.
                socket = transport.socketFactory.createSocket(transport.address.address, transport.address.port)
            } else {
                val proxyAddress = proxy.proxyAddress
                // A proxy whose proxy address is null is turned into a FAILURE status exception,
                // which the catch below sends down the go-away path.
                if (proxyAddress == null) {
                    val status = CallStatus.FAILURE.withDescription(
                        "Unsupported SocketAddress implementation "
                                + proxy.proxyAddress?.javaClass
                    )
                    throw CallStatusException(status)
                }
                socket = ClientTransport.openProxySocket(transport, proxy.targetAddress, proxyAddress, proxy.username, proxy.password)
            }
            // TLS is added only when an SSL socket factory is set. The TLS host comes from the
            // authority parsed as a URI, or the raw authority when no host parses, and the session
            // is kept for the attributes.
            val factory = transport.sslSocketFactory
            if (factory != null) {
                val authority = transport.authority
                val uri = UriUtil.authorityToUri(authority)
                val sslSocket = TlsUpgrader.upgrade(
                    factory, socket,
                    if (uri.host != null) uri.host else authority, transport.targetPort(), transport.connectionSpec
                )
                socket = sslSocket
                session = sslSocket.session
            } else {
                session = null
            }
            // Nagle's algorithm is disabled on the final socket (plain or TLS) before its streams
            // are wrapped.
            socket.tcpNoDelay = true
            source = BufferedInput(SocketStreams.sourceOf(socket))
            (thirdPayload as DeferredSink).attach(SocketStreams.sinkOf(socket), socket)
            val attributes = transport.attributes
            val builder = zO(attributes, 25)
            builder.A(TransportAttrs.REMOTE_ADDR, socket.remoteSocketAddress)
            builder.A(TransportAttrs.LOCAL_ADDR, socket.localSocketAddress)
            builder.A(TransportAttrs.SSL_SESSION, session)
            // The security level is NONE for plaintext and PRIVACY_AND_INTEGRITY once a TLS
            // session exists.
            builder.A(
                SecurityAttrs.SECURITY_LEVEL,
                if (session == null) SecurityLevel.NONE else SecurityLevel.PRIVACY_AND_INTEGRITY
            )
            transport.attributes = builder.s()
        } catch (e: CallStatusException) {
            // A status failure starts a go-away with 0 and INTERNAL_ERROR carrying that status,
            // while any other exception goes to onException. Both return only after finally has
            // installed the frame handler.
            transport.startGoAway(0, Http2Error.INTERNAL_ERROR, e.status)
            return
        } catch (e: Exception) {
            transport.onException(e)
            return
        } finally {
            transport.frameHandler = FrameHandler(transport, FrameReader(source))
        }
        synchronized(transport.lock) {
            if (session != null) {
                TlsInfo(session)
            }
        }
    }
}
