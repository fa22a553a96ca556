/*
 * Holds five untyped arguments and an integer selector behind HitAction, deferring one of several
 * board, booster, ranking, redeem or account-linking calls until invoke runs. Only the primary
 * constructor exists. The caller therefore picks the selector and must place each argument in the
 * slot that branch casts. Casts run at invoke time, so a mismatched slot fails then, not at
 * construction.
 */
package com.zalrezo

import auth.GuestRetire
import auth.LinkStep
import callbacks.HitAction
import callbacks.IconResolver
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

/** Deferred call with five captured arguments; [selector] picks the target. */
class MixedCallable(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val selector: Int,
) : HitAction {
    /**
     * Selectors outside 0 to 7 reach the else branch. Most branches pass arg0 to arg4 to their
     * parameters in order, but selector 7 passes arg0 last.
     */
    override fun invoke(): Any? = when (selector) {
        0 -> FirebaseCloudLinkGoogle1.chainRetireGuest(
            task = arg0 as Task<AuthResult>?,
            cloud = arg1 as FirebaseCloud,
            onDone = arg2 as GuestRetire<Result<Farm>>,
            onResult = arg3 as LinkStep<Result<Farm>>,
            onError = arg4 as IconResolver<String>
        )
        1 -> useBooster(
            which = arg0 as String,
            b = arg1 as Harvest,
            view = arg2 as M3View?,
            engine = arg3 as M3Board,
            pan = arg4 as Panels
        )
        // Only arg4 is cast as nullable here. A null in any other slot fails the non-null cast
        // when invoke runs.
        2 -> startBoard(
            b = arg0 as Harvest,
            pan = arg1 as Panels,
            back = arg2 as HitAction,
            world = arg3 as Group,
            orders = arg4 as LinkedHashSet<*>?
        )
        3 -> finishOrOut(
            engine = arg0 as M3Board,
            winLabel = arg1 as Panels,
            world = arg2 as Group,
            view = arg3 as M3View?,
            b = arg4 as Harvest
        )
        4 -> selectBooster(
            orders = arg0 as LinkedHashSet<*>?,
            which = arg1 as String,
            row = arg2 as Table,
            a = arg3 as Panels,
            b = arg4 as Harvest
        )
        // Both callbacks use nullable casts, so buyBoosterWithCash can receive null for either
        // one.
        5 -> buyBoosterWithCash(
            b = arg0 as Harvest,
            which = arg1 as String,
            a = arg2 as Panels,
            onBoughts = arg3 as HitAction?,
            onDeclined = arg4 as HitAction?
        )
        6 -> giveUpOutOfMoves(
            winLabel = arg0 as HitAction,
            b = arg1 as Harvest,
            a = arg2 as Panels,
            engine = arg3 as M3Board,
            world = arg4 as Group
        )
        // The friends map sits in arg0 but is passed as the last argument. arg1 to arg4 feed the
        // first four parameters in order.
        7 -> Rank.collectRow(
            mine = arg1 as String,
            bestByOwner = arg2 as kotlin.jvm.internal.t,
            chart = arg3 as String,
            docs = arg4 as ArrayList<*>,
            friendsById = arg0 as Map<String, com.google.firebase.firestore.DocumentSnapshot>
        )
        else -> Social.redeemWith(
            rewards = arg0 as Friends,
            payload = arg1 as Map<String, Any>,
            code = arg2 as String,
            detail = arg3 as String,
            onError = arg4 as IconResolver<String>
        )
    }
}
