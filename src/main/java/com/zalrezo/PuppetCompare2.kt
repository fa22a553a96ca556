/*
 * Resolves a name to a texture region through Assets.region, so it can be passed as a function.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.g2d.TextureRegion

class PuppetCompare2(private val assets: Assets) : (String) -> TextureRegion?  {
    override fun invoke(p1: String): TextureRegion? {
        return assets.region(p1)
    }
}
