/*
 * Executor that runs each submitted runnable synchronously on the calling thread, whatever its
 * mode.
 */
package app.messaging;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    /**
     * The three shared instances differ only in mode, and every mode reaches the same inline run.
     */
    public static final DirectExecutor direct = new DirectExecutor(0);
    public static final DirectExecutor immediate = new DirectExecutor(1);
    public static final DirectExecutor serial = new DirectExecutor(2);
    public final int mode;

    public DirectExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(final Runnable r) {
        switch (mode) {
            case 0:
            case 1:
            default:
                r.run();
                return;
        }
    }
}
