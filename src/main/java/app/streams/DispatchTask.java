/*
 * Holds one deferred call, chosen by kind, so it can be handed to an executor or handler and run
 * later with its target, payload and int argument. Kind 0 logs a stream message and delivers it to
 * the controller. Kinds 1 to 3 call static helpers on Hud or PlayServices. Any other kind passes
 * the payload to a result handler.
 */
package app.streams;

import com.android.billingclient.api.Purchase;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.zalrezo.Hud;
import com.zalrezo.PlayServices;

import java.io.Serializable;
import java.util.Set;

import listeners.StreamListener;
import logging.Clamp;
import results.ResultHandler;
import results.ResultSource;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int arg;

    public DispatchTask(PlayServices services, Object payload, int arg, int kind) {
        this.kind = kind;
        this.target = services;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * The argument order differs from the other constructor: here the int comes second and the
     * payload third.
     */
    public DispatchTask(Object target, int payload_, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = payload_;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The listener's controller field is cast to StreamController, so a listener
                // holding any other type throws ClassCastException here.
                StreamController streamController = (StreamController) ((StreamListener) this.target).controller;
                Object[] objArr = new Object[3];
                // The identity hash serves as a per-instance id, printed in hex by the %x in the
                // format string.
                objArr[0] = System.identityHashCode(streamController);
                objArr[1] = this.arg;
                objArr[2] = this.payload;
                Clamp.log(1, streamController.getClass().getSimpleName(), "(%x) Stream received (%s): %s", objArr);
                // arg acts as a status: 1 sends the payload to onReceived, and any other value,
                // such as 0 or 2, sends it to onError.
                if (this.arg == 1) {
                    streamController.onReceived((com.google.protobuf.a_2) this.payload);
                    return;
                } else {
                    streamController.onError((com.google.protobuf.a_2) this.payload);
                    return;
                }
            }
            case 1: {
                Hud.tintRoadButton((Hud) target, arg, (Table) payload);
                return;
            }
            case 2: {
                PlayServices.subsWhenReadyRetry((PlayServices) target, (Set) payload, arg);
                return;
            }
            case 3: {
                PlayServices.deliverWhenReadyRetry((PlayServices) target, (Purchase) payload, arg);
                return;
            }
            // Covers every kind above 3 as well as negative kinds, and the payload must be
            // Serializable or the cast fails.
            default: {
                ((ResultHandler) ((ResultSource) target).handler).deliver(arg, (Serializable) payload);
                return;
            }
        }
    }
}
