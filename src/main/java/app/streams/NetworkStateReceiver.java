/*
 * Turns connectivity broadcasts into change events, keeping the previous state in connected so
 * that repeated identical broadcasts are ignored. Mode 0 asks the owner for the current state
 * through m() and calls p(true) or p(false) only when that state changes. Other modes read
 * ConnectivityManager instead and report only a change from disconnected to connected, to the
 * ConnectivityWatcher's listener.
 */
package app.streams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import network.ConnectivityWatcher;

/**
 * Broadcast receiver for changes in network availability.
 */
public final class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Whether the network was connected the last time a broadcast was received.
     */
    public boolean connected = false;
    public final Object owner;
    public final int mode;

    public NetworkStateReceiver(Object activity, int mode) {
        super();
        this.mode = mode;
        this.owner = activity;
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                com.google.firebase.messaging.u_2 tmp = (com.google.firebase.messaging.u_2) owner;
                boolean nowConnected = tmp.m();
                // m() is called twice: this second result decides the true branch, while
                // nowConnected decides the false branch and the stored state.
                if (tmp.m() && !this.connected) {
                    tmp.p(true);
                } else if (!nowConnected && this.connected) {
                    tmp.p(false);
                }
                this.connected = nowConnected;
                return;
            default:
        }

        // A null active network counts as disconnected, and losing the connection only updates the
        // flag without any callback.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        boolean wasConnected = this.connected;
        boolean nowConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        this.connected = nowConnected;
        if (nowConnected && !wasConnected) {
            ((ConnectivityWatcher) owner).listener.onConnected();
        }
    }
}
