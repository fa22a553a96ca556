package com.zalrezo

import com.badlogic.gdx.graphics.g2d.TextureRegion

/** Looks up a texture region by name through [Assets.region]. */
class PuppetSheet1(private val assets: Assets) : (String) -> TextureRegion? {
    override fun invoke(p1: String): TextureRegion? {
        // A null result is passed straight back to the caller.
        return assets.region(p1)
    }

}
