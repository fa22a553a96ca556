/*
 * Builds threads for an executor by passing each runnable to one of three static thread builders,
 * chosen by the fixed kind.
 */
package com.zalrezo;

import java.util.concurrent.ThreadFactory;

public final class BackgroundThreadFactory implements ThreadFactory {
    public final int kind;

    public BackgroundThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        // Kind 0 uses the asset loader builder and kind 1 the background one; any other value,
        // such as 2 or -1, uses the social one.
        switch (this.kind) {
            case 0: {
                return Assets.newLoaderThread(runnable);
            }
            case 1: {
                return Background.newBackgroundThread(runnable);
            }
            default: {
                return Social.newSocialThread(runnable);
            }
        }
    }
}
