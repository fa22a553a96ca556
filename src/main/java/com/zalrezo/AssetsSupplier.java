/*
 * Delays one of two asset-loading calls on a shared Assets object until invoke runs, and the kind
 * chosen at construction decides which call it is.
 */
package com.zalrezo;

public final class AssetsSupplier implements functions.Action {
    public final int kind;
    public final Assets assets;

    public AssetsSupplier(final Assets assets, final int kind) {
        this.kind = kind;
        this.assets = assets;
    }

    @Override
    public Object invoke() {
        // Kind 0 loads textures, and every other value, negatives included, falls to sounds.
        switch (this.kind) {
            case 0: {
                return Assets.loadTextures(this.assets);
            }
            default: {
                return Assets.loadSounds(this.assets);
            }
        }
    }
}
