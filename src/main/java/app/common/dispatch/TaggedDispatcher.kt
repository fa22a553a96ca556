/*
 * Routes many unrelated callback interfaces through one object that holds an integer `kind`, fixed
 * at construction, and an untyped `delegate` whose runtime type depends on which constructor ran.
 * Each method casts `delegate` to the type its role expects, so calling a method on an instance
 * built for a different role ends in a cast failure. `get`, `r` and the task-returning `then`
 * choose their branch by `kind`; the other methods serve a single role. The roles include a
 * compare-and-set status cell, a per-document change map, a cached settings file read as JSON,
 * conversion of Firestore `Value` protos into plain Java objects, and binder transactions that
 * complete a `TaskCompletionSource`.
 */
package app.common.dispatch

import adcallbacks.OverlayCallback
import adsutil.AdLog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.os.ResultReceiver
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.C_2
import androidx.lifecycle.I_2
import androidx.lifecycle.ViewModel
import androidx.profileinstaller.ProfileInstallReceiver
import api.Blob
import api.DocumentReference
import api.GeoPoint
import api.UptimeClock
import api.VectorValue
import appcheck.TokenResult
import appset.AppSetClient
import asserts.Assert
import binder.BaseProxy
import binder.ParcelCodec
import binder.ResultCallback
import binder.ServiceClient
import binder.ServiceProxy
import clients.BaseClient
import clients.ParcelData
import clocks.WallClock
import collection.SortedEntries
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.internal.j_2
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.internal.ads.c5
import com.google.android.gms.internal.ads.d5_2
import com.google.android.gms.internal.ads.mm
import com.google.android.gms.internal.ads.sg
import com.google.android.gms.internal.play_billing.q_2
import com.google.android.gms.internal.play_billing.s_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import com.google.protobuf.z0_2
import com.zalrezo.ValueTypeNames
import common.Preconditions
import common.StatusCallback
import components.ComponentProvider
import config.TimestampBehavior
import core.ChangeType
import core.DocumentViewChange
import core.Target
import deps.Dependency
import enumutil.EnumUtil
import errors.TokenError
import files.FileStore
import flowinternal.Symbols
import identity.CredentialCallback
import identity.IdentityClient
import identity.IdentityService
import identity.IdentityServiceProxy
import inject.ContextHolder
import inject.Provider
import install.InstallClient
import install.InstallServiceProxy
import local.IndexManager
import logging.Logger
import measurement.EventCallback
import measurement.EventLogger
import measurement.ResponseCallback
import measurement.UploadHandler
import model.BasePath
import model.DatabaseId
import model.DocumentKey
import model.IndexOffset
import model.ResourcePath
import model.Values
import profile.DiagnosticsCallback
import protos.ArrayValue
import protos.Value
import reports.CrashHandler
import reports.ReportController
import reports.StreamUtils
import requests.ServiceRequest
import runtime.UnmatchedBranchException
import serverts.ServerTimestamps
import settings.AppSettings
import state.EmptyStatus
import state.FixedStatus
import state.OpenStatus
import state.RankedStatus
import state.Status
import stateflow.StateCell
import support.ParentIndex
import symbols.Symbol
import time.Timestamp
import transport.CreationContextFactory
import viewmodel.ModelCreationExtras
import viewmodel.ModelInitializer
import wrappers.DependencyWrapper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// One class serving many callback roles; `kind` selects the behaviour where a method has several.
class TaggedDispatcher : IndexManager, ActivityResultCallback<Any?>, j_2, Provider, I_2,
    Continuation<Any?, Any?>, ComponentProvider, DiagnosticsCallback, SuccessContinuation<Any?, Void?>,
    StatusCallback, c5, ResponseCallback, EventCallback {
    /**
     * Read by `get`, `r` and `then(Task)` to pick a branch; the single-purpose constructors set it
     * to a fixed constant such as 9, 10, 20, 27 or 29.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the role-specific object that methods cast on use; in this class only the constructors
     * write it.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * The middle argument is ignored; only `kind` and `delegate` are kept.
     */
    constructor(kind: Int, unused: Any?, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * `flag` is ignored and `delegate` stays null; the overlay callbacks skip such an instance,
     * and `get` returns null unless `kind` is 8 or 16.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Stores the index's contents, cast to `q_2`, under kind 4; the cast fails if the contents
     * have another type.
     */
    constructor(index: ParentIndex) {
        this.kind = 4
        this.delegate = index.contents as q_2
    }

    /**
     * Argument order is source first, then kind, unlike `(kind, flag)`; `create` uses this
     * constructor with kind 18.
     */
    constructor(source: Any?, kind: Int) {
        this.kind = kind
        this.delegate = source
    }

    constructor(eventLogger: EventLogger) {
        this.kind = 27
        // Rejects a null logger here, before `logEvent` ever runs, so the later cast in `logEvent`
        // cannot meet null.
        Objects.requireNonNull(eventLogger)
        this.delegate = eventLogger
    }

    constructor(fileStore: FileStore) {
        this.kind = 29
        // Only builds the path of the settings file inside the store's root directory; nothing is
        // created on disk until something writes it, and `readCachedSettings` treats a missing
        // file as "no cache".
        this.delegate = File(fileStore.rootDir as File, "com.crashlytics.settings.json")
    }

    constructor(flag: Boolean) {
        this.kind = 9
        // Kind 9 keeps a mutable flag that can be read and flipped atomically across threads.
        this.delegate = AtomicBoolean(flag)
    }

    constructor(initializers: Array<ModelInitializer>) {
        this.kind = 10
        // Kind 10 keeps the initializers that `j` scans by model class.
        this.delegate = initializers
    }

    /**
     * `tag` is dropped; only the handler is kept for `then(appSettingsData)`.
     */
    constructor(handler: CrashHandler, tag: String?) {
        this.kind = 20
        this.delegate = handler
    }

    /**
     * Picks a default container by kind: 2 gets the change map used by `mergeChange`, 3 a
     * `ParentIndex` used by `getListForKey` and `setListener`, 7 a state cell starting at
     * `EmptyStatus` used by `updateState` and `getState`, and 24 a concurrent map.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            2 -> {
                this.delegate = HashMap<Any?, Any?>()
            }

            3 -> {
                this.delegate = ParentIndex(4)
            }

            7 -> {
                val initial = EmptyStatus.INSTANCE
                this.delegate = StateCell(initial)
            }

            24 -> {
                this.delegate = ConcurrentHashMap<Any?, Any?>(16)
            }

            else -> {
                // Any other kind, for example 0 or 5, gets an empty `HashSet`.
                this.delegate = HashSet<Any?>()
            }
        }
    }

    companion object {
        /**
         * Volatile, so a reference written on one thread is seen by readers on other threads
         * without extra locking.
         */
        @Volatile
        @JvmField
        var instance: TaggedDispatcher? = null

        @JvmStatic
        fun create(source: Any?): TaggedDispatcher {
            // Fails fast with a clear message instead of building an instance whose later casts
            // would fail far from the cause.
            if (source == null) {
                throw NullPointerException("instance cannot be null")
            }
            // Kind 18 matches no special branch, so `get` returns `source`, `r` takes its default
            // binder path and `then(Task)` takes its app-set-ID branch.
            return TaggedDispatcher(source, 18)
        }
    }

    /**
     * Merges [newState] into the held state with a compare-and-set loop: an open or empty state is
     * replaced, a ranked state only by a higher priority, a fixed state is kept.
     */
    fun updateState(newState: Status) {
        var cell: StateCell
        var nullSymbol: Any?
        var current: Any?
        do {
            // Re-read on every pass so that a retry after a lost compare-and-set merges against
            // the fresh state.
            cell = delegate as StateCell
            nullSymbol = Symbols.NULL
            // The cell stores `Symbols.NULL` in place of a real null; it is turned back into null
            // here so the type checks below see the logical value.
            current = StateCell.STATE.get(cell)
            if (current === nullSymbol) {
                current = null
            }
            var merged = current as Status?
            if (if (merged is OpenStatus) false else merged != EmptyStatus.INSTANCE) {
                if (merged !is RankedStatus) {
                    if (merged !is FixedStatus) {
                        throw UnmatchedBranchException()
                    }
                } else {
                    // Ranked states are replaced only by a strictly higher priority: with current
                    // priority 3, a new state of priority 5 wins, but one of priority 3 or lower
                    // leaves the current state in place.
                    val priority = merged.priority
                    if (newState.priority > priority) {
                        merged = newState
                    }
                }
            } else {
                merged = newState
            }
            // Restores the stored sentinel so the compare-and-set compares against exactly what
            // was read from the cell.
            if (current == null) {
                current = nullSymbol
            }
            // `nullSymbol` now carries the value to store; if `compareAndSet` loses to another
            // thread, the whole merge runs again.
            if (merged != null) {
                nullSymbol = merged
            }
        } while (!cell.compareAndSet(current, nullSymbol))
    }

    /**
     * Forwards only when a remote callback is present; a `RemoteException` is logged, not
     * rethrown, so a failure on the remote side does not escape to the caller.
     */
    override fun onDismissed(bundle: Bundle?) {
        val callback = delegate as OverlayCallback?
        if (callback != null) {
            try {
                callback.onDismissed(bundle)
            } catch (localRemoteException: RemoteException) {
                AdLog.logException("RemoteException in onDismissed", localRemoteException)
            }
        }
    }

    override fun logEvent(origin: String?, params: Bundle?, name: String?) {
        val empty = TextUtils.isEmpty(origin)
        val eventLogger = delegate as EventLogger
        // Accepted only when `origin` is null or empty; any non-empty origin throws.
        if (!empty) {
            throw IllegalStateException("Unexpected call on client side")
        }
        // The passed `name` is ignored; the event is always logged with origin "auto" and name
        // "_err".
        eventLogger.logEvent("auto", params, "_err")
    }

    override fun onListen(event: String?, offset: IndexOffset?) {}

    /**
     * Codes 9 and anything above 11 map to an empty name but are still logged and forwarded.
     */
    override fun onInstallResult(resultCode: Int, data: Serializable?) {
        val resultName = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Codes 6 to 8 are the failure results and are logged as errors with `data` as the cause,
        // so `data` must be a `Throwable` or null for those codes.
        if (
            resultCode == 6 ||
            resultCode == 7 ||
            resultCode == 8
        ) {
            Log.e("ProfileInstaller", resultName, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultName)
        }

        val pir: ProfileInstallReceiver = delegate as ProfileInstallReceiver
        // The code is handed on to the receiver whatever it is, including unknown codes.
        pir.setResultCode(resultCode)
    }

    override fun getWeight(state: Target?): Int {
        return 1
    }

    override fun onActivityResult(result: Any?) {
        val bundle = result as ActivityResult
        val proxeeActivity = delegate as ProxyBillingActivityV2
        val intent: Intent? = bundle.data
        var extras = if (intent == null) null else intent.getExtras()
        val resultCode = bundle.resultCode
        // -1 is `Activity.RESULT_OK`; any other result code gets an error reason of 134 and a
        // detail message added to the extras, which are created if the intent carried none.
        if (resultCode != -1) {
            if (extras == null) {
                extras = Bundle()
            }

            s_2.h("ProxyBillingActivityV2", "Launch external link flow finished with resultCode: $resultCode")
            extras!!.putInt("INTERNAL_LOG_ERROR_REASON", 134)
            extras.putString(
                "INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS",
                "Launch external link flow finished with error resultCode: $resultCode"
            )
        }

        // The code sent to the receiver comes from `s_2.e(intent, ...)`, not from the activity
        // result code, so a cancelled launch can still report whatever that call yields.
        val responseCode: Int = s_2.e(intent, "ProxyBillingActivityV2").a

        // A missing receiver is only logged; the activity is finished either way, so the caller
        // never sees a result in that case.
        val receiver: ResultReceiver? = proxeeActivity.O
        if (receiver != null) {
            receiver.send(responseCode, extras)
        } else {
            s_2.h("ProxyBillingActivityV2", "Launch external link flow result receiver is null")
        }

        if (responseCode != 0) {
            s_2.h("ProxyBillingActivityV2", "Launch external link flow finished with billing responseCode: $responseCode")
        }

        proxeeActivity.finish()
    }

    /**
     * Passes every argument unchanged to the upload handler held in `delegate`.
     */
    override fun onResponse(
        requestId: String?,
        responseCode: Int,
        exception: IOException?,
        payload: ByteArray?,
        params: Map<String?, Any?>?
    ) {
        (delegate as UploadHandler).onResponse(
            requestId,
            responseCode,
            exception,
            payload,
            params
        )
    }

    /**
     * Kind 8 builds a new factory on each call from the held context and two fresh clocks; kind 16
     * unwraps a nested dispatcher's `Dependency` and wraps it again; any other kind returns
     * `delegate` as is.
     */
    override fun get(): Any? {
        when (kind) {
            8 -> {
                val eventHandler = (delegate as ContextHolder).value as Context?
                val firstOutputSelector = WallClock(11)
                val secondOutputSelector = UptimeClock(11)
                return CreationContextFactory(eventHandler, firstOutputSelector, secondOutputSelector)
            }

            16 -> {
                // Requires `delegate` to be another `TaggedDispatcher` whose own delegate is a
                // `Dependency`.
                val dispatcher = (this.delegate as TaggedDispatcher).delegate as Dependency
                return DependencyWrapper(dispatcher)
            }
        }
        return this.delegate
    }

    /**
     * Ignores the key and reports that no offset is known.
     */
    override fun getNone(key: Target?): IndexOffset? {
        return IndexOffset.NONE
    }

    override fun logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Checks every initializer against `modelClass`; any match yields a new `C_2`, and no match
     * throws `IllegalArgumentException` naming the class.
     */
    override fun j(modelClass: Class<*>, extras: ModelCreationExtras): ViewModel {
        var viewModel = null as ViewModel?
        (delegate as Array<ModelInitializer>).forEach { initializer ->
            if (initializer.modelClass == modelClass) {
                viewModel = C_2()
            }
        }

        requireNotNull(viewModel) { "No initializer set for given class " + modelClass.name }
        return viewModel!!
    }

    override fun getTag(): String? {
        return null
    }

    /**
     * Looks the key up in the index's backing map and returns a copy of its set, so callers cannot
     * change the index through the result; an unknown key yields the shared empty list.
     */
    override fun getListForKey(key: String?): List<Any?> {
        val listenerList: HashSet<Any?>? =
            ((delegate as ParentIndex).contents as HashMap<*, *>)[key] as HashSet<Any?>?
        if (listenerList != null) {
            return ArrayList<Any?>(listenerList)
        }
        return Collections.EMPTY_LIST as List<Any?>
    }

    override fun updateIndexEntries(entries: SortedEntries?) {}

    override fun getList(key: Target?): List<Any?>? {
        return null
    }

    override fun o(d5: d5_2?) {
        (delegate as sg).b(d5)
    }

    override fun getDefault(distanceUnit: String?): IndexOffset? {
        return IndexOffset.NONE
    }

    /**
     * Same forwarding pattern as `onDismissed`: skipped when there is no callback, with a
     * `RemoteException` logged.
     */
    override fun onError(arg0: Bundle?) {
        val b: OverlayCallback? = delegate as OverlayCallback?
        if (b != null) {
            try {
                b.onError(arg0)
            } catch (e: RemoteException) {
                AdLog.logException("RemoteException in onError", e)
            }
        }
    }

    /**
     * Sends `delegate` as a request over the client's binder and completes the task in `out`; the
     * kind decides the wire format and how completion happens.
     */
    override fun r(`in`: Any?, out: Any?) {
        when (this.kind) {
            6 -> {
                val step3TaskCompletionSource = out as TaskCompletionSource<Any?>
                val iInstallApkImpl: BaseProxy = (`in` as InstallClient).getService() as InstallServiceProxy
                val data = Parcel.obtain()
                data.writeInterfaceToken(iInstallApkImpl.descriptor)
                val request = this.delegate as ParcelData
                // The leading 1 marks a non-null parcelable ahead of its fields, as AIDL does.
                data.writeInt(1)
                request.writeToParcel(data, 0)
                try {
                    // Transaction code 1 with flag 1 (`FLAG_ONEWAY`) and no reply parcel, so the
                    // call does not wait for the remote side; the task is completed with null
                    // right after sending, not when the install finishes.
                    iInstallApkImpl.remote.transact(1, data, null, 1)
                } finally {
                    // Recycled even if `transact` throws; in that case the exception propagates
                    // and `setResult` is not reached.
                    data.recycle()
                }
                step3TaskCompletionSource.setResult(null)
            }

            11 -> {
                val identityClient: BaseClient = `in` as IdentityClient
                val task = out as TaskCompletionSource<Any?>
                val parcel = this.delegate as GetCredentialRequest
                val callback = CredentialCallback(task)
                val service = identityClient.getService() as IdentityService as IdentityServiceProxy
                val data = Parcel.obtain()
                data.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                // The callback binder goes in first, so the task is completed later by
                // `CredentialCallback`, not here.
                data.writeStrongBinder(callback)
                data.writeInt(1)
                parcel.writeToParcel(data, 0)
                val reply: Parcel = Parcel.obtain()
                try {
                    // Synchronous call with flag 0; `readException` rethrows any exception the
                    // service wrote into the reply before the parcels are recycled.
                    service.remote.transact(1, data, reply, 0)
                    reply.readException()
                } finally {
                    data.recycle()
                    reply.recycle()
                }
            }

            else -> {
                val serviceClient: BaseClient = `in` as ServiceClient
                val taskCompletionSource = out as TaskCompletionSource<Any?>
                // Completion again comes through the callback binder; the request is written after
                // it and sent with transaction code 3.
                val callback = ResultCallback(2, taskCompletionSource)
                val proxy: BaseProxy = serviceClient.getService() as ServiceProxy
                val request = this.delegate as ServiceRequest?
                val data = proxy.obtainData()
                data.writeStrongBinder(callback)
                ParcelCodec.writeParcelable(data, request)
                proxy.transact(data, 3)
            }
        }
    }

    /**
     * Same forwarding pattern as `onDismissed` for the shown event.
     */
    override fun onShown(arg0: Bundle?) {
        val b: OverlayCallback? = delegate as OverlayCallback?
        if (b != null) {
            try {
                b.onShown(arg0)
            } catch (e: RemoteException) {
                AdLog.logException("RemoteException in onShown", e)
            }
        }
    }

    override fun start() {}

    /**
     * Adds the path to the index that `getListForKey` reads.
     */
    override fun setListener(listener: ResourcePath?) {
        (delegate as ParentIndex).add(listener)
    }

    /**
     * Kind 12 adds an App Check token to a URI; any other kind post-processes an app-set-ID task.
     */
    override fun then(firebaseTask: Task<Any?>): Any? {
        when (kind) {
            12 -> {
                val mUri: Uri = delegate as Uri
                val fragmentBuilder = mUri.buildUpon()

                // On success the token is added as fragment `fac=<token>` even when the result
                // carries an error, which is then only logged as a warning.
                if (firebaseTask.isSuccessful) {
                    val appCheckToken = firebaseTask.result as TokenResult
                    val exception: TokenError? = appCheckToken.error
                    if (exception != null) {
                        Log.w(
                            "GenericIdpActivity",
                            "Error getting App Check token; using placeholder token instead. Error: $exception"
                        )
                    }

                    fragmentBuilder.fragment("fac=" + appCheckToken.token)
                } else {
                    // On failure the URI is returned without a fragment.
                    Log.e(
                        "GenericIdpActivity",
                        "Unexpected error getting App Check token: " + firebaseTask.exception!!.message
                    )
                }

                return fragmentBuilder.build()
            }

            else -> {
                // Successful or cancelled tasks pass through untouched.
                if (firebaseTask.isSuccessful || firebaseTask.isCanceled) {
                    return firebaseTask
                } else {
                    val exception = firebaseTask.exception
                    return when {
                        // Status codes 43001 to 43003 and 17 trigger a fresh `getAppSetIdInfo`
                        // call; 43000 and 15 become new failed tasks with readable messages, so a
                        // timeout (15) surfaces as "timed out"; any other failure is returned as
                        // is.
                        exception is ApiException -> when (exception.statusCode) {
                            43001, 43002, 43003, 17 -> ((this.delegate as mm).c_2 as AppSetClient).getAppSetIdInfo()

                            43000 -> Tasks.forException<Any?>(Exception("Failed to get app set ID due to an internal error. Please try again later."))

                            15 -> Tasks.forException<Any?>(Exception("The operation to get app set ID timed out. Please try again later."))

                            else -> firebaseTask
                        }

                        else -> firebaseTask
                    }
                }
            }
        }
    }

    /** Folds [change] into the pending changes for the same document key. */
    fun mergeChange(change: DocumentViewChange) {
        val key = change.document.key
        // Combines the pending change for this document's key with the new one. Examples: ADDED
        // then MODIFIED stays ADDED with the new document; ADDED then REMOVED deletes the entry,
        // so nothing is reported; REMOVED then ADDED becomes MODIFIED; MODIFIED then REMOVED
        // becomes REMOVED with the older document; METADATA after a non-REMOVED change keeps the
        // earlier type but takes the new document. Branch order matters: a pending METADATA is
        // overwritten by any change except ADDED.
        val existingChange =
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).get(key) as DocumentViewChange?
        if (existingChange == null) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(key, change)
        } else if (change.type != ChangeType.ADDED && existingChange.type == ChangeType.METADATA) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(key, change)
        } else if (change.type == ChangeType.METADATA && existingChange.type != ChangeType.REMOVED) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(
                key,
                DocumentViewChange(existingChange.type, change.document)
            )
        } else if (change.type == ChangeType.MODIFIED && existingChange.type == ChangeType.MODIFIED) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(
                key,
                DocumentViewChange(ChangeType.MODIFIED, change.document)
            )
        } else if (change.type == ChangeType.MODIFIED && existingChange.type == ChangeType.ADDED) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(
                key,
                DocumentViewChange(ChangeType.ADDED, change.document)
            )
        } else if (change.type == ChangeType.REMOVED && existingChange.type == ChangeType.ADDED) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).remove(key)
        } else if (change.type == ChangeType.REMOVED && existingChange.type == ChangeType.MODIFIED) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(
                key,
                DocumentViewChange(
                    ChangeType.REMOVED,
                    existingChange.document
                )
            )
        } else if (change.type == ChangeType.ADDED && existingChange.type == ChangeType.REMOVED) {
            (delegate as java.util.HashMap<DocumentKey, DocumentViewChange>).set(
                key,
                DocumentViewChange(
                    ChangeType.MODIFIED,
                    change.document
                )
            )
        } else {
            // Reached by pairs that have no rule, for example ADDED after ADDED or ADDED after
            // METADATA.
            Assert.fail(
                "Unsupported combination of changes %s after %s",
                change.type,
                existingChange.type
            )
            throw NullPointerException()
        }
    }

    /**
     * Keys, null included, are copied as they are; values go through `convertValue`, which calls
     * back here for nested maps.
     */
    fun convertMap(input: Map<String?, Value>): HashMap<String?, Any?> {
        val result = HashMap<String?, Any?>()
        for (entry in input.entries) {
            result[entry.key] = convertValue(entry.value)
        }
        return result
    }

    /**
     * Turns a Firestore `Value` proto into a plain object chosen by the type order from
     * `Values.valueTypeOf`, recursing into arrays and maps.
     */
    fun convertValue(value: Value): Any? {
        val objectValue = when (Values.valueTypeOf(value)) {
            0 -> null
            2 -> value.getBooleanValue()
            // Type orders 3 and 4 share one branch; whichever of the integer or double fields is
            // set decides between `Long` and `Double`.
            3, 4 -> if (value.isIntegerValue()) value.getIntegerValue() else value.getDoubleValue()
            5 -> {
                val timestamp: z0_2 = value.getTimestampValue()
                Timestamp(timestamp.x(), timestamp.w())
            }

            6 -> {
                // Server timestamps resolve according to the configured behaviour.
                val behavior = EnumUtil.ordinalOf(TimestampBehavior.CURRENT)
                // Behaviour ordinal 1 yields the local write time, 2 converts the stored previous
                // value (or gives null if there is none), and anything else gives null; these
                // early returns leave `convertValue` at once.
                if (behavior != 1) {
                    if (behavior != 2) {
                        return null
                    }
                    val previous = ServerTimestamps.getPreviousValue(value) ?: return null
                    return convertValue(previous)
                }
                val localWriteTime: z0_2 = ServerTimestamps.getLocalWriteTime(value)
                Timestamp(localWriteTime.x(), localWriteTime.w())
            }

            7 -> value.getStringValue()
            8 -> {
                val bytes: ByteString = value.getBytesValue()
                // Checked before wrapping, so a null payload fails here with this message rather
                // than later inside `Blob`.
                Preconditions.checkNotNull(bytes, "Provided ByteString must not be null.")
                Blob(bytes)
            }

            10 -> {
                val path: BasePath = ResourcePath.fromString(value.getReferenceValue())

                // The name must start `projects/<project>/databases/<database>/…`; for example
                // "projects/p/databases/d/documents/c/x" yields project p and database d.
                Assert.hardAssert(
                    path.segments.size > 3 && path.getSegment(0) == "projects" && path.getSegment(2) == "databases",
                    "Tried to parse an invalid resource name: %s",
                    path
                )
                val str = path.getSegment(1)
                val str2 = path.getSegment(3)
                val databaseId = DatabaseId(str, str2)
                val documentKey = DocumentKey.fromName(value.getReferenceValue())

                val firestore = delegate as FirebaseFirestore
                val currentDatabaseId = firestore.c
                // A reference into another database is not rejected; it is logged at level 2 and
                // then resolved against the current database.
                if (databaseId != currentDatabaseId) {
                    val objArr = arrayOfNulls<Any>(5)
                    objArr[0] = documentKey.path
                    objArr[1] = str
                    objArr[2] = str2
                    objArr[3] = currentDatabaseId.projectId
                    objArr[4] = currentDatabaseId.databaseName
                    Logger.log(
                        2,
                        "DocumentSnapshot",
                        "Document %s contains a document reference within a different database (%s/%s) which is not supported. It will be treated as a reference in the current database (%s/%s) instead.",
                        *objArr
                    )
                }

                return DocumentReference(
                    documentKey,
                    firestore
                )
            }

            13 -> GeoPoint(value.getGeoPointValue().w(), value.getGeoPointValue().x())
            15 -> {
                val arrayValue: ArrayValue = value.getArrayValue()
                // Pre-sized to the element count; each element is converted in turn, so nested
                // arrays and maps are handled the same way.
                val list = ArrayList<Any?>(arrayValue.getValuesCount())
                for (element in arrayValue.getValuesList()) {
                    list.add(convertValue(element))
                }
                list
            }

            16 -> {
                // A vector is a map whose "value" field holds an array of doubles; a map without
                // "value" throws at `!!`.
                val values = value.getMapValue().getFieldsMap().get("value")!!.getArrayValue().getValuesList()
                val doubles = DoubleArray(values.size)
                for (i in 0 until values.size) {
                    doubles[i] = (values[i] as Value).getDoubleValue()
                }
                VectorValue(doubles)
            }

            17 -> convertMap(value.getMapValue().getFieldsMap())
            else -> {
                // Any type order not listed above fails with the readable name of the proto's
                // case.
                Assert.fail("Unknown value type: " + ValueTypeNames.nameOf(value.getValueTypeCase()))
                throw NullPointerException()
            }
        }
        return objectValue
    }

    /**
     * Plain read with no compare-and-set, so the result may already be stale; the `Symbols.NULL`
     * sentinel comes back as null.
     */
    fun getState(): Status? {
        val cell = delegate as StateCell
        val nullSymbol: Symbol = Symbols.NULL
        val state: Any? = StateCell.STATE.get(cell)
        return (if (state === nullSymbol) null else state) as Status?
    }

    /**
     * Reads cached settings from disk. Returns null if settings have not been cached or if there is
     * an error reading them.
     */
    fun readCachedSettings(): JSONObject? {
        var fis: FileInputStream? = null
        try {
            // Logging is guarded so the message is built only when debug output is enabled for
            // this tag.
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
            }

            val settingsFile = delegate as File
            if (!settingsFile.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }

                // A missing file is a normal case: null is returned without an error log.
                return null
            }

            fis = FileInputStream(settingsFile)
            val sb: String = StreamUtils.streamToString(fis)
            // A read error or malformed JSON lands in the catch below, which logs it, and the
            // method then returns null.
            return JSONObject(sb)
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
        } finally {
            // Runs on every path, including the early return, so the stream is handed to
            // `closeOrLog` once a read was attempted; when the file is missing, `fis` is still
            // null here.
            StreamUtils.closeOrLog(fis, "Error while closing settings cache file.")
        }

        return null
    }

    override fun then(appSettingsData: Any?): Task<Void?> {
        // Without settings nothing is sent; a completed null task is returned so a chain built on
        // this result still moves on.
        if (appSettingsData as AppSettings? == null) {
            Log.w(
                "FirebaseCrashlytics",
                "Received null app settings, cannot send reports at crash time.",
                null
            )
            return Tasks.forResult(null)
        }

        // Sending pending reports and submitting to the uploader start together; `Tasks.whenAll`
        // finishes once both do and fails if either fails.
        val tasks = arrayOfNulls<Task<*>>(2)
        val controller = (delegate as CrashHandler).controller
        tasks[0] = ReportController.sendPending(controller)
        tasks[1] = controller.uploader.submit(null, controller.executors.common)
        return Tasks.whenAll(*tasks)
    }
}
