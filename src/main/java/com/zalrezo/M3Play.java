/*
 * Holds the live board, an earned counter and a covering flag in public static fields. The
 * instance getters and setters read and write those same statics, so callers share one state
 * whether they use INSTANCE or the fields directly.
 */
package com.zalrezo;

public final class M3Play {
    public static boolean covering;
    public static int earned;
    public static M3Board live;
    public static final M3Play INSTANCE = new M3Play();

    private M3Play() {
    }

    public final boolean getCovering() {
        return covering;
    }

    public final int getEarned() {
        return earned;
    }

    public final M3Board getLive() {
        return live;
    }

    public final void setCovering(boolean covering) {
        M3Play.covering = covering;
    }

    public final void setEarned(int earned) {
        M3Play.earned = earned;
    }

    public final void setLive(M3Board live) {
        M3Play.live = live;
    }
}
