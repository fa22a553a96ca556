/*
 * Packs four captured values and a kind code into one single-argument function, so several screens
 * share one callback class. On invoke, the kind picks a handler, the stored values are cast back
 * to its parameter types, and the call's argument goes last.
 */
package com.zalrezo

import com.badlogic.gdx.scenes.scene2d.Group

/** Callback shared by several screens: [kind] picks the handler that gets the captured values. */
@Suppress("UNCHECKED_CAST")
class DispatchLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : (Any?) -> Any? {

    /**
     * Stores recipe second, group third and panels fourth, with kind 1; branch 1 casts them back
     * in the constructor's order.
     */
    constructor(ref: kotlin.jvm.internal.v_2, panels: Panels, recipe: Recipe, group: Group) :
        this(ref, recipe, group, panels, 1)

    /**
     * A stored value that does not match its kind's expected type throws ClassCastException, and
     * any kind outside 0 to 5 takes the last branch.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> pickHarvest(first as M3View, second as Harvest, third as M3Board, fourth as Panels, p1 as Int)
        1 -> Panels.factoryGroupAction(
            first as kotlin.jvm.internal.v_2, fourth as Panels, second as Recipe, third as Group, p1 as Boolean)
        2 -> PlayerMarket.lotAnswered(
            first as (Any?) -> Any?, second as PlayerLot, third as Farm, fourth as (Any?) -> Any?, p1 as Boolean)
        3 -> Purchases.purchasesListed(
            first as Farm, second as CloudBackend, third as String, fourth as (Any?) -> Any?, p1 as List<*>)
        4 -> Rank.entriesRead(
            first as String, second as kotlin.jvm.internal.t, third as String, fourth as ArrayList<*>, p1 as Map<*, *>)
        5 -> Social.friendsRead(
            first as ArrayList<*>, second as kotlin.jvm.internal.t, third as String,
            fourth as LinkedHashMap<*, *>, p1 as Map<*, *>)
        else -> Social.answered(
            first as (Any?) -> Any?, second as String, third as String, fourth as String, p1 as Boolean)
    }
}
