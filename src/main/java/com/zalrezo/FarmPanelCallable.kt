/*
 * Packs four untyped arguments and an integer selector into a HitAction, so a call can be built
 * now and run later. invoke casts the stored arguments to the types the chosen target needs and
 * forwards them. The selector must match the slot layout the arguments were stored in, because the
 * casts only happen at invoke time. The secondary constructors fix the selector and place each
 * argument in the slot its target reads.
 */
package com.zalrezo

import callbacks.HitAction
import callbacks.IconResolver
import com.badlogic.gdx.scenes.scene2d.Group
import com.google.firebase.firestore.DocumentSnapshot

/** Deferred call with four captured arguments; [selector] picks the target. */
class FarmPanelCallable(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val selector: Int,
) : HitAction {
    /**
     * Slots are not always read in order. Selector 0 passes arg0 as the farm parameter and arg1 as
     * the event, so a caller building selector 0 must put the String first. A value of the wrong
     * type fails with a ClassCastException here, not when the object is built. Any selector other
     * than 0 to 6 falls to the else branch.
     */
    override fun invoke(): Any? = when (selector) {
        0 -> Cloud.onGoogleLinked(
            event = arg1 as Farm,
            action = arg2 as CloudBackend,
            onError = arg3 as IconResolver<String>,
            farm = arg0 as String
        )
        1 -> Contest.onPrizesQueried(
            farm = arg1 as Farm,
            backend = arg2 as CloudBackend,
            cloudId = arg0 as String?,
            docs = arg3 as List<DocumentSnapshot>
        )
        2 -> buyFestivalShopItem(
            f = arg0 as Events,
            it = arg1 as ShopItem,
            a = arg2 as Panels,
            fest = arg3 as Festival
        )
        3 -> claimInviteStep(
            inv = arg0 as Invites,
            invitee = arg1 as Invitee,
            step = arg2 as InviteStep,
            a = arg3 as Panels
        )
        4 -> leaveBoard(
            a = arg0 as M3Board,
            engine = arg1 as Harvest,
            b = arg2 as Panels,
            view = arg3 as Group
        )
        5 -> harvestBoardAction(
            a = arg0 as HitAction,
            b = arg1 as Harvest,
            view = arg2 as Panels,
            pan = arg3 as M3Board
        )
        6 -> Panels.infoPanel(
            a = arg1 as Panels,
            key = arg0 as String?,
            name = arg2 as String,
            text = arg3 as String
        )
        else -> PlayerMarket.collectLoadRows(
            out = arg2 as LinkedHashMap<String, Listing>,
            action = arg1 as Farm,
            onError = arg3 as kotlin.jvm.internal.t,
            docs = arg0 as List<DocumentSnapshot>
        )
    }

    /**
     * Example: FarmPanelCallable(farm, backend, id, docs) stores id in arg0 and farm in arg1,
     * which is the layout that selector 1 casts back.
     */
    constructor(farm: Farm?, backend: CloudBackend?, cloudId: String?, docs: List<*>?) :
        this(cloudId, farm, backend, docs, 1)

    /**
     * Puts key first and panels second, so selector 6 reads arg1 as the Panels and arg0 as the
     * nullable key.
     */
    constructor(panels: Panels?, key: String?, name: String?, text: String?) :
        this(key, panels, name, text, 6)

    /**
     * Stores docs in arg0 and the map in arg2, the slots the else branch reads; selector 7 reaches
     * that branch.
     */
    constructor(out: LinkedHashMap<*, *>?, farm: Farm?, pending: kotlin.jvm.internal.t?, docs: List<*>?) :
        this(docs, farm, out, pending, 7)
}
