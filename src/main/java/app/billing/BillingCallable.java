/*
 * Runs one of several unrelated jobs chosen by an integer kind, each taking its input from the
 * single payload object. Kind 0 probes a bound billing service for the highest subscription and
 * in-app API levels it accepts, stores capability flags on the client and reports the outcome to
 * the request. Kind 1 runs a prioritized task at background priority and marks it finished whether
 * or not it throws. Kind 2 resolves a Uri, kind 3 wraps an event bundle, and kind 4 connects and
 * disconnects a measurement service and then throws. Any other kind returns view signals.
 */
package app.billing;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import app.ads.ViewSignalSource;
import app.core.AppContainer;
import app.measurement.EventRecord;
import app.measurement.MeasurementClient;
import app.measurement.MeasurementConnection;
import app.measurement.MeasurementOptions;
import app.measurement.MeasurementUtils;
import app.policy.Gates;
import app.task.PriorityTask;
import app.uri.UriHolder;
import app.uri.UriResolver;

import com.google.android.gms.internal.measurement.T4_2;
import com.google.android.gms.internal.play_billing.a1_2;
import com.google.android.gms.internal.play_billing.a_2;
import com.google.android.gms.internal.play_billing.c;
import com.google.android.gms.internal.play_billing.c1_2;
import com.google.android.gms.internal.play_billing.n0_2;
import com.google.android.gms.internal.play_billing.r1_2;
import com.google.android.gms.internal.play_billing.s_2;
import com.google.android.gms.internal.play_billing.t1_2;
import com.google.android.gms.internal.play_billing.u1_2;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * The payload's runtime type must match the kind given at construction, because call() casts it
 * without checking and a mismatch throws ClassCastException.
 */
public final class BillingCallable implements Callable {
    public final int kind;
    public final Object payload;

    public BillingCallable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                // Connects to the billing service and probes the highest supported API levels.
                BillingRequest request = (BillingRequest) payload;
                BillingClientImpl client = request.client;

                boolean errorWasNull;

                // The lock guards state and service. State 3 ends the job with no work, and
                // errorWasNull is true only when the state was 1 here; it later picks which log
                // event is built and is passed on to every report call.
                synchronized (client.lock) {
                    if (client.state == 3) {
                        return null;
                    }

                    errorWasNull = client.state == 1;
                }

                Bundle callerIds = null;
                if (!TextUtils.isEmpty(null)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("accountName", null);
                    String accountType = client.accountType;
                    String accountName = client.accountName;
                    s_2.b(client.extrasBuilder, bundle, accountType, accountName);
                    callerIds = bundle;
                }

                c service;
                // The service reference is read under the lock but used outside it, so the lock is
                // not held during the remote probe calls below.
                synchronized (client.lock) {
                    service = client.service;
                }

                // With no bound service the client goes back to state 0, failure code 107 is sent
                // with the request code, and the request ends with SERVICE_DISCONNECTED.
                if (service == null) {
                    client.setState(0);
                    client.sendFailure(107, request.requestCode, BillingResponse.SERVICE_DISCONNECTED);
                    request.finish(BillingResponse.SERVICE_DISCONNECTED);
                    return null;
                }

                String packageName = client.context.getPackageName();
                // Both loops always run at least once and overwrite serviceResponse, so the value
                // left after them is the in-app loop's last reply, which decides the final branch.
                int serviceResponse = 3;
                int subsVersion;
                int inAppVersion;
                int clientCode;

                try {
                    // Probes from version 27 downward and stops at the first version the service
                    // answers with 0. If none succeeds the loop exits with subsVersion 2; for
                    // example, a service that accepts versions up to 9 is asked 27, 26, … 10 and
                    // breaks at 9.
                    for (subsVersion = 27; subsVersion >= 3; subsVersion--) {
                        s_2.g("BillingClient", "trying subs apiVersion: " + subsVersion);
                        // Without caller extras the request is written by hand as a parcel of
                        // version, package name and type and sent as transaction 1; with extras
                        // the bundle-taking call is used instead.
                        if (callerIds == null) {
                            Parcel request27 = ((a_2) service).Y1();
                            request27.writeInt(subsVersion);
                            request27.writeString(packageName);
                            request27.writeString("subs");
                            Parcel response = ((a_2) service).e2(request27, 1);
                            serviceResponse = response.readInt();
                            response.recycle();
                        } else {
                            serviceResponse = ((a_2) service).y3(subsVersion, packageName, "subs", callerIds);
                        }

                        if (serviceResponse == 0) {
                            s_2.g("BillingClient", "highestLevelSupportedForSubs: " + subsVersion);
                            break;
                        }
                    }

                    // subsVersion is 2 only when every probe failed, so at least 3 means a level
                    // was found. clientCode 9 records missing subscription support and is only
                    // reported if the in-app check later fails.
                    boolean supportsSubscriptions = subsVersion >= 3;
                    client.subscriptionsSupported = supportsSubscriptions;
                    if (subsVersion < 3) {
                        s_2.g("BillingClient", "In-app billing API does not support subscription on this device.");
                        clientCode = 9;
                    } else {
                        clientCode = 1;
                    }

                    // highestInAppLevel is written only on a successful probe, so after a loop
                    // with no success it keeps whatever value the client already held.
                    for (inAppVersion = 27; inAppVersion >= 3; inAppVersion--) {
                        s_2.g("BillingClient", "trying inapp apiVersion: " + inAppVersion);
                        if (callerIds == null) {
                            Parcel inAppRequest = ((a_2) service).Y1();
                            inAppRequest.writeInt(inAppVersion);
                            inAppRequest.writeString(packageName);
                            inAppRequest.writeString("inapp");
                            Parcel inAppResponse = ((a_2) service).e2(inAppRequest, 1);
                            serviceResponse = inAppResponse.readInt();
                            inAppResponse.recycle();
                        } else {
                            serviceResponse = ((a_2) service).y3(inAppVersion, packageName, "inapp", callerIds);
                        }

                        if (serviceResponse == 0) {
                            client.highestInAppLevel = inAppVersion;
                            s_2.g("BillingClient", "mHighestLevelSupportedForInApp: " + inAppVersion);
                            break;
                        }
                    }

                    inAppVersion = client.highestInAppLevel;
                    client.highestInAppLevel = inAppVersion;
                    // Each supportsApiN flag is true when the stored in-app level is at least N;
                    // for example, a level of 17 sets the flags for 17, 16, 15, 14, 9 and 6 and
                    // leaves 19 through 26 false.
                    client.supportsApi26 = inAppVersion >= 26;
                    client.supportsApi24 = inAppVersion >= 24;
                    client.supportsApi21 = inAppVersion >= 21;
                    client.supportsApi20 = inAppVersion >= 20;
                    client.supportsApi19 = inAppVersion >= 19;
                    client.supportsApi17 = inAppVersion >= 17;
                    client.supportsApi16 = inAppVersion >= 16;
                    client.supportsApi15 = inAppVersion >= 15;
                    client.supportsApi14 = inAppVersion >= 14;
                    client.supportsApi9 = inAppVersion >= 9;
                    client.supportsApi6 = inAppVersion >= 6;
                    // A stored level below 3 replaces the earlier clientCode with 36.
                    if (inAppVersion < 3) {
                        s_2.h("BillingClient", "In-app billing API version 3 is not supported on this device.");
                        clientCode = 36;
                    }

                    BillingClientImpl.checkSupport(client, serviceResponse);
                } catch (Exception exception) {
                    s_2.i("BillingClient", "Exception while checking if billing is supported; try to reconnect", exception);
                    boolean recoverable = exception instanceof DeadObjectException;
                    int failureCode;
                    // DeadObjectException extends RemoteException, so it must be tested first to
                    // get its own failure code; it is the only case that ends with
                    // SERVICE_DISCONNECTED, while remote, security and other exceptions end with
                    // SERVICE_UNAVAILABLE.
                    if (recoverable) {
                        failureCode = 91;
                    } else if (exception instanceof RemoteException) {
                        failureCode = 90;
                    } else if (exception instanceof SecurityException) {
                        failureCode = 92;
                    } else {
                        failureCode = 42;
                    }

                    String supportDebugMessage = null;
                    // A debug message is formatted from the exception only when Gates.allows
                    // accepts this failure code; otherwise null is reported.
                    if (Gates.allows(failureCode, 42)) {
                        supportDebugMessage = ExceptionFormatter.format(exception);
                    }

                    client.setState(0);
                    BillingResult silentFailure = recoverable ? BillingResponse.SERVICE_DISCONNECTED : BillingResponse.SERVICE_UNAVAILABLE;
                    request.report(silentFailure, failureCode, supportDebugMessage, errorWasNull);
                    BillingResult failure = recoverable ? BillingResponse.SERVICE_DISCONNECTED : BillingResponse.SERVICE_UNAVAILABLE;
                    request.finish(failure);
                    return null;
                }

                // A nonzero last in-app reply ends the request with FEATURE_NOT_SUPPORTED and the
                // clientCode chosen above, which is 1, 9 or 36.
                if (serviceResponse != 0) {
                    BillingResult unsupported = BillingResponse.FEATURE_NOT_SUPPORTED;
                    request.report(unsupported, clientCode, null, errorWasNull);
                    request.finish(unsupported);
                } else {
                    // Logging has its own try so that a failure while building or sending the
                    // event is only logged and the request still finishes with OK.
                    try {
                        Long elapsedMs = request.elapsedMillis(errorWasNull);
                        // When errorWasNull holds, a session event carrying the request code,
                        // flagged as set when it is positive, goes to logEvent; otherwise a
                        // response event with code 0 goes to eventLogger. In both forms the
                        // elapsed time is added only when it is not null.
                        if (errorWasNull) {
                            n0_2 eventBuilder = a1_2.q();
                            eventBuilder.c();
                            a1_2.p((a1_2) eventBuilder.b, 6);
                            t1_2 sessionBuilder = u1_2.p();
                            int resultId = request.requestCode;
                            sessionBuilder.d(resultId > 0);
                            sessionBuilder.e(resultId);
                            sessionBuilder.c();
                            u1_2.t((u1_2) sessionBuilder.b);
                            if (elapsedMs != null) {
                                long elapsedValue = elapsedMs;
                                sessionBuilder.c();
                                u1_2.s((u1_2) sessionBuilder.b, elapsedValue);
                            }
                            eventBuilder.c();
                            a1_2.u((a1_2) eventBuilder.b, (u1_2) sessionBuilder.a());
                            client.logEvent((a1_2) eventBuilder.a());
                        } else {
                            n0_2 eventBuilder = r1_2.p();
                            n0_2 responseBuilder = c1_2.q();
                            responseBuilder.c();
                            c1_2.p((c1_2) responseBuilder.b, 0);
                            responseBuilder.c();
                            c1_2.t((c1_2) responseBuilder.b);
                            eventBuilder.c();
                            r1_2.q((r1_2) eventBuilder.b, (c1_2) responseBuilder.a());
                            if (elapsedMs != null) {
                                long elapsedValue = elapsedMs;
                                eventBuilder.c();
                                r1_2.r((r1_2) eventBuilder.b, elapsedValue);
                            }
                            client.eventLogger.log((r1_2) eventBuilder.a());
                        }
                    } catch (Throwable loggingFailure) {
                        s_2.i("BillingClient", "Unable to log.", loggingFailure);
                    }

                    request.finish(BillingResponse.OK);
                }

                return null;
            }
            case 1: {
                // started is set before the runnable runs, and finish(null) is reached on both the
                // normal and the throwing path.
                PriorityTask workTask = (PriorityTask) payload;
                workTask.started.set(true);

                try {
                    // Priority 10 is the platform's background thread priority, applied to the
                    // thread running call().
                    Process.setThreadPriority(10);
                    workTask.runnable.run();
                    Binder.flushPendingCommands();
                } catch (Throwable throwable) {
                    // A throwing runnable sets failed before finish runs in the finally block, and
                    // the same throwable then propagates out of call().
                    try {
                        workTask.failed.set(true);
                        throw throwable;
                    } finally {
                        workTask.finish(null);
                    }
                }

                workTask.finish(null);
                return null;
            }
            case 2:
                UriHolder holder = UriResolver.instance;
                UriResolver resolver = AppContainer.components.resolver;
                // resolve is static and takes the payload cast to a Uri.
                return UriResolver.resolve((Uri) payload);
            case 3:
                return new T4_2(((EventRecord) payload).bundle);
            case 4:
                ((MeasurementClient) payload).service.connect();
                MeasurementConnection connection = ((MeasurementClient) payload).service.connection;
                MeasurementUtils.check(connection);
                connection.disconnect();
                throw new IllegalStateException("Unexpected call on client side");
            default:
                // Every kind above 4, and any negative kind, lands here and expects a
                // ViewSignalSource payload.
                return ((ViewSignalSource) payload).getViewSignals();
        }
    }

    /**
     * Fixes kind to 4 and requires a non-null client, which becomes the payload; a null client
     * throws NullPointerException.
     */
    public BillingCallable(MeasurementClient client, MeasurementOptions options, String value) {
        this.kind = 4;
        Objects.requireNonNull(client);
        this.payload = client;
    }
}
