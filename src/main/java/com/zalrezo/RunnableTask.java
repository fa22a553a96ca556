/*
 * Packs a selector and two untyped arguments into one Runnable, so that any of fourteen actions
 * (selectors 0 to 12 plus the default) can be posted and run later. Each case casts first and
 * second to the types its target expects. The selector and the argument types must therefore be
 * supplied together, and a mismatch only shows up as a ClassCastException inside run(). The
 * Panels-and-bytes constructor fixes selector 6, and the crash holder and Throwable constructor
 * fixes selector 10.
 */
package com.zalrezo;

import D3.n_2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.android.billingclient.api.Purchase;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

// Runs one of several actions on the two stored arguments, chosen by selector.
public final class RunnableTask implements Runnable {

    public final Object first;
    public final Object second;
    public final int selector;

    /**
     * The general constructor takes the selector first. The caller must pair it with arguments of
     * the types the matching case casts to.
     */
    public RunnableTask(int i, Object firstArg, Object secondArg) {
        this.selector = i;
        this.first = firstArg;
        this.second = secondArg;
    }

    public RunnableTask(Panels panels, byte[] bytes) {
        this.selector = 6;
        this.second = bytes;
        this.first = panels;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                HarvestPanelsKt.openStartAgain((Panels) this.first, (Group) this.second);
                return;
            case 1:
                Hud.pulseAndChime((Actor) this.first, (Hud) this.second);
                return;
            case 2:
                LuckyWheelKt.landPrize((Panels) this.first, (Farm.Prize) this.second);
                return;
            case 3:
                PlayServices.showAppOpenCheck((PlayServices) this.first, (AtomicBoolean) this.second);
                return;
            case 4:
                // The order is reversed here: first holds the Purchase and second holds the
                // PlayServices.
                PlayServices playServices = (PlayServices) this.second;
                PlayServices.deliverPurchase((Purchase) this.first, playServices);
                return;
            case 5:
                PlayServices.openPrivacyOptions((PlayServices) this.first, (N4.a_2) this.second);
                return;
            case 6:
                byte[] photo = (byte[]) this.second;
                ProfileKt.applyPhoto((Panels) this.first, photo);
                return;
            case 7:
                ((ProfileInstallerInitializer) this.first).getClass();
                // Posts to the main looper. On API 28 and later the handler comes from h0.h_2.a
                // rather than the plain constructor.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? h0.h_2.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so nextInt returns 0 to 999 and the task runs 5000 to
                // 5999 ms later. For example, a draw of 347 gives 5347 ms.
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new h0.e_2((Context) this.second, 0), nextInt + 5000);
                return;
            case 8:
                // Stores false under the key held in second.
                Boolean value = Boolean.FALSE;
                ((h3.o_2) this.first).c((String) this.second, value);
                return;
            case 9:
                h3.t crashHolder = (h3.t) this.first;
                String str = (String) this.second;
                n3.d_2 sessionStore = crashHolder.g.d;
                sessionStore.getClass();
                String truncate = j3.e_2.a(1024, str);
                AtomicMarkableReference reference = (AtomicMarkableReference) sessionStore.t;
                // The compare and the set happen under the reference's lock, so two callers cannot
                // both act on a stale value. An unchanged value, or a null when the current value
                // is also null, returns without marking or scheduling anything. A changed value is
                // stored with its mark set to true, and n_2 is then handed on.
                synchronized (reference) {
                    String current = (String) ((AtomicMarkableReference) sessionStore.t).getReference();
                    if (truncate == null) {
                        if (current == null) {
                            return;
                        }
                    } else if (truncate.equals(current)) {
                        return;
                    }
                    ((AtomicMarkableReference) sessionStore.t).set(truncate, true);
                }
                ((i3.e_2) sessionStore.d).b.a(new n_2(sessionStore, 22));
                return;
            case 10:
                h3.o_2 crashlyticsCore = ((h3.t) this.first).g;
                Thread currentThread = Thread.currentThread();
                crashlyticsCore.getClass();
                long currentTimeMillis = System.currentTimeMillis();
                h3.v_2 session = crashlyticsCore.n;
                // Records the exception only when there is no session or its e flag is false.
                // Otherwise the throwable is dropped without a log line.
                if (session == null || !session.e.get()) {
                    // The timestamp is in whole seconds; integer division turns 12345 ms into 12.
                    long timestamp = currentTimeMillis / 1000;
                    String currentSessionId = crashlyticsCore.f();
                    // With no open session id, nothing is recorded and only a warning is logged.
                    if (currentSessionId == null) {
                        Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
                        return;
                    }
                    j3.c event = new j3.c(currentSessionId, timestamp, Collections.EMPTY_MAP);
                    i.u0_2 recorder = crashlyticsCore.m;
                    recorder.getClass();
                    String message = "Persisting non-fatal event for session ".concat(currentSessionId);
                    // Level 2 is Log.VERBOSE, so the message is always built but only logged when
                    // verbose logging is enabled for the tag.
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        Log.v("FirebaseCrashlytics", message, null);
                    }
                    recorder.h((Throwable) this.second, currentThread, "error", event, false);
                    return;
                }
                return;
            case 11:
                n3.d_2 store = (n3.d_2) this.first;
                ((j3.h_2) store.c_2).i((String) store.b, (List) this.second);
                return;
            case 12:
                o3.c taskInit = (o3.c) this.first;
                taskInit.getClass();
                // Any exception from the send is swallowed, so the latch below is still counted
                // down. Otherwise a thread waiting on the latch would never be released.
                try {
                    H3.j_2 holder = taskInit.h;
                    N0.d_2 priority = N0.d_2.HIGHEST;
                    Q0.j_2 prioritized = ((Q0.j_2) holder.b).b(priority);
                    Q0.p_2.a().d.a(prioritized, 1);
                } catch (Exception e) {
                }
                ((CountDownLatch) this.second).countDown();
                return;
            // Selector 13 and any other value, including negatives, take this branch.
            default:
                ((L3.i_2) this.first).d((Typeface) this.second);
                return;
        }
    }

    /**
     * Fixes selector 10, which records the throwable against the holder's core as a non-fatal
     * error.
     */
    public RunnableTask(h3.t crashHolder, Throwable throwable) {
        this.selector = 10;
        Map map = Collections.EMPTY_MAP;
        this.first = crashHolder;
        this.second = throwable;
    }
}
