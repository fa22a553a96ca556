/*
 * Defers one of 30 calls behind HitAction, using three untyped slots and an integer selector. The
 * calls cover cloud account steps, shop, sticker, pet, friend, mission and panel actions, plus
 * analytics calls on FirebaseHub. invoke casts the slots for the chosen branch and forwards them,
 * so the meaning of arg0 to arg2 changes from one selector to the next. The secondary constructors
 * let callers pass a String at a chosen parameter position while it still lands in arg0, and one
 * of them fixes selector 8.
 */
package com.zalrezo

import callbacks.HitAction
import callbacks.IconResolver
import com.badlogic.gdx.scenes.scene2d.Group

/** Deferred call with three captured arguments; [selector] picks the target. */
class PanelsCallable(
    val selector: Int,
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
) : HitAction {
    /**
     * Slot order differs per branch. In 0 the String in arg1 becomes onDone and arg2 becomes the
     * error callback; in 6 arg0 is the pet definition id while arg1 is the owner. Any selector
     * below 0 or above 28 takes the else branch.
     */
    override fun invoke(): Any? = when (selector) {
        0 -> Cloud.onAccountDeleted(
            progressName = arg0 as String?,
            onError = arg2 as IconResolver<String>,
            onDone = arg1 as String
        )
        1 -> Cloud.onStartAccount(
            backend = arg1 as CloudBackend,
            farm = arg2 as Farm,
            name = arg0 as String?
        )
        2 -> handleFriendButtonClick(
            action = arg0 as OnlineTown,
            a = arg1 as Panels,
            anim = arg2 as ClubMember?
        )
        3 -> buySticker(
            items = arg1 as Stickers,
            cardName = arg0 as String,
            a = arg2 as Panels
        )
        4 -> claimStickerPage(
            cards = arg0 as Stickers?,
            page = arg1 as StickerPage,
            a = arg2 as Panels
        )
        5 -> petGiftText(
            owner = arg0 as Pets,
            p = arg1 as Pet,
            a = arg2 as Panels
        )
        6 -> adoptPet(
            owner = arg1 as Pets,
            defId = arg0 as String,
            a = arg2 as Panels
        )
        7 -> machineRecipeAction(
            ev = arg0 as Events,
            b = arg1 as MachineRecipe,
            a = arg2 as Panels
        )
        // The hub is cast as nullable and passed first. arg0 is the property name and arg1 its
        // value, which matches the layout built by the three-argument constructor.
        8 -> FirebaseHub.setUserProperty(
            arg2 as FirebaseHub?,
            arg0 as String,
            arg1 as String
        )
        // Unlike selector 8, the hub sits in arg1 here and the Bundle in arg2. No secondary
        // constructor builds this layout, so callers use the primary one.
        9 -> FirebaseHub.trackEvent(
            arg1 as FirebaseHub?,
            arg0 as String,
            arg2 as android.os.Bundle
        )
        10 -> buildAskActor(
            a = arg0 as Panels,
            asks = arg1 as List<Ask>,
            items = arg2 as Asks
        )
        11 -> buildStallActor(
            market = arg0 as Market,
            a = arg1 as Panels,
            stall = arg2 as TownRef
        )
        12 -> sendGiftAction(
            f = arg1 as Friends,
            a = arg2 as Panels,
            friendName = arg0 as String
        )
        13 -> openHelpGift(
            f = arg0 as Friends,
            slot = arg1 as TownRef,
            a = arg2 as Panels
        )
        14 -> giveHelpRequest(
            f = arg0 as Friends,
            ask = arg1 as HelpRequest,
            a = arg2 as Panels
        )
        15 -> claimTaskReward(
            lives = arg0 as FriendTasks,
            task = arg1 as PlanTask,
            a = arg2 as Panels
        )
        16 -> ZalreZoGame.friendButtonStep(
            action = arg0 as ZalreZoGame,
            town = arg1 as OnlineTown,
            slot = arg2 as TownRef
        )
        17 -> ZalreZoGame.onSendRequest(
            action = arg1 as ZalreZoGame,
            slot = arg2 as TownRef,
            requests = arg0 as String
        )
        18 -> wonFromFinish(
            it = arg0 as Panels,
            level = arg1 as Group,
            mode = arg2 as Harvest.Win?
        )
        19 -> openLivesOrStart(
            a = arg0 as Harvest,
            b = arg1 as Panels,
            world = arg2 as Group
        )
        // The Win mode is nullable in selector 18 but non-null here, so it must be present for
        // selector 20.
        20 -> winVideoLabel(parts = arg0 as kotlin.jvm.internal.r_2, b = arg1 as Harvest, mode = arg2 as Harvest.Win)
        21 -> claimMissionAction(
            isle = arg0 as Isle,
            mission = arg1 as Mission,
            a = arg2 as Panels
        )
        22 -> Panels.boatCrateTitle(
            a = arg1 as Panels,
            c = arg2 as Crate,
            r = arg0 as String
        )
        23 -> Panels.collectionSetAction(
            a = arg1 as Panels,
            name = arg0 as String,
            let = arg2 as RelicSet
        )
        // arg2 is cast to Int, so the caller must store an Int there; a Long would fail the cast.
        24 -> Panels.barnItemAction(
            a = arg1 as Panels,
            key = arg0 as String?,
            n = arg2 as Int
        )
        25 -> Panels.achievementsAction(
            story = arg0 as Story,
            it = arg1 as Achievement,
            a = arg2 as Panels
        )
        // arg0 carries a Result<Long>, and whether it holds a success or a failure is left for
        // onBuildCardResult to inspect.
        26 -> Panels.onBuildCardResult(
            cash = arg0 as Result<Long>,
            a = arg1 as Panels,
            m = arg2 as BuildingDef
        )
        27 -> Panels.sellItemAction(
            rewards = arg1 as Item,
            a = arg2 as Panels,
            n = arg0 as String
        )
        28 -> claimPlanTaskReward(
            event = arg0 as Plan,
            task = arg1 as PlanTask,
            a = arg2 as Panels
        )
        else -> PlayerMarket.applyMoreRows(
            action = arg1 as Farm,
            onError = arg2 as IconResolver<String>,
            data = arg0 as List<*>
        )
    }

    /**
     * Example: PanelsCallable(hub, "level", "5") stores "level" in arg0, "5" in arg1 and hub in
     * arg2, with selector 8.
     */
    constructor(hub: FirebaseHub?, name: String?, value: String?) : this(8, name, value, hub)

    /**
     * Takes the String as the third parameter and moves it into arg0, keeping arg1 and arg2 in
     * place. This suits branches such as 3 or 23 that read a String from arg0.
     */
    constructor(arg1: Any?, arg2: Any?, arg0: String?, selector: Int) : this(selector, arg0, arg1, arg2)

    /**
     * Same mapping, but with the String as the second parameter; both overloads end in the primary
     * layout of selector, arg0, arg1, arg2.
     */
    constructor(arg1: Any?, arg0: String?, arg2: Any?, selector: Int) : this(selector, arg0, arg1, arg2)
}
