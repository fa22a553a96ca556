package com.zalrezo

import com.badlogic.gdx.graphics.g2d.TextureRegion

/** Looks up atlas regions by name in an Assets bundle. */
internal class AssetRegionLookup(private val assets: Assets) : (String) -> TextureRegion? {
    /**
     * Passes on whatever Assets.region returns, including null.
     */
    override fun invoke(name: String): TextureRegion? = assets.region(name)
}
