/*
 * Binds the bounds cx0, cx1, cy0 and cy1, so render$visible needs only a point.
 */
package com.zalrezo

internal class RenderVisibleTest10(
    private val cx0: Float, private val cx1: Float,
    private val cy0: Float, private val cy1: Float
) : (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float) = WorldView.`render$visible`(cx0, cx1, cy0, cy1, x, y)
}
