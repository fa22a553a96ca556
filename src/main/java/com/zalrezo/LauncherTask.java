/*
 * Runs one of four launcher lifecycle or display steps against a stored AndroidLauncher, packaged
 * as a plain Runnable that can be posted to any thread or handler.
 */
package com.zalrezo;

public final class LauncherTask implements Runnable {
    public final int kind;
    public final AndroidLauncher launcher;

    public LauncherTask(final AndroidLauncher launcher, final int kind) {
        this.kind = kind;
        this.launcher = launcher;
    }

    @Override
    public void run() {
        // Kinds 0 and 1 call AndroidLauncher directly, kind 2 calls the resume handler, and any
        // other value calls the pause handler.
        switch (this.kind) {
            case 0: {
                AndroidLauncher.enterImmersive(this.launcher);
                return;
            }
            case 1: {
                AndroidLauncher.refreshLayout(this.launcher);
                return;
            }
            case 2: {
                AndroidLauncher$onCreate$9.onResumed(this.launcher);
                return;
            }
            default: {
                AndroidLauncher$onCreate$9.onPaused(this.launcher);
            }
        }
    }
}
