/*
 * Runs one scheduled action against its StreamController. Mode 0 is the restart after backoff,
 * which checks the state both before and after restarting. Any other mode promotes the stream to
 * Healthy.
 */
package app.streams;

import checks.Preconditions;

/**
 * Mode 0 restarts a stream that is waiting in backoff; any other mode marks a stream healthy if it still is.
 */
public final class StreamRestarter implements Runnable {
    public final int mode;
    public final StreamController owner;

    public StreamRestarter(StreamController streamController, int i) {
        this.mode = i;
        this.owner = streamController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                StreamController streamController = this.owner;
                StreamState streamState = streamController.state;
                StreamState streamState2 = StreamState.Backoff;
                Preconditions.checkState(streamState == streamState2, "State should still be backoff but was %s", streamState);
                // The state must go from Backoff to Initial before restart(), and restart() is
                // then expected to leave the stream started, or the second checkState fails.
                streamController.state = StreamState.Initial;
                streamController.restart();
                Preconditions.checkState(streamController.isStarted(), "Stream should have started");
                return;
            default:
                StreamController streamController2 = this.owner;
                // Health is evaluated when this runs, not when it was created, and an unhealthy
                // stream keeps whatever state it has.
                if (streamController2.isHealthy()) {
                    streamController2.state = StreamState.Healthy;
                    return;
                }
                return;
        }
    }
}
