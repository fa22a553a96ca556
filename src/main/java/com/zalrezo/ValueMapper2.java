/*
 * A one-argument N4.l that captures nothing but a selector. invoke casts its argument to the type
 * the chosen handler needs, such as String, Boolean, Map.Entry or a game type, and returns that
 * handler's result.
 */
package com.zalrezo;

import java.util.Map;

// One-argument callback that casts its argument for the handler chosen by selector.
public final class ValueMapper2 implements N4.l {
    public final int selector;

    /**
     * The caller must pair the selector with an argument of the matching type. A mismatched value
     * fails its cast with ClassCastException when invoke runs, not when the object is built.
     */
    public ValueMapper2(int selector) {
        this.selector = selector;
    }

    @Override
    public Object invoke(Object value) {
        switch (selector) {
            case 0: return AccountPanelKt.onDeleteResult((String) value);
            case 1: return Ambient.allowArt((String) value);
            case 2: return Ambient.isGone((Mover) value);
            case 3: return AndroidLauncher.toHexByte((Byte) value);
            case 4: return Assets.fontCovers((I18n.Lang) value);
            case 5: return CloudBackend.onSaveResult((Boolean) value);
            case 6: return CloudBackend.onLoadResult((Boolean) value);
            case 7: return CloudBackend.onSyncResult((Boolean) value);
            case 8: return CloudBackend.onLinkResult((Boolean) value);
            // Cases 9 to 12 all take the same A4.g_2 type, so swapping their numbers would break
            // no cast but would silently change which key is returned.
            case 9: return EndgameTown.secondKey((A4.g_2) value);
            case 10: return EndgameTown.firstKey((A4.g_2) value);
            case 11: return EndgameTown.secondKeyOf((A4.g_2) value);
            case 12: return EndgameTown.firstKeyOf((A4.g_2) value);
            case 13: return FirebaseCloud.describeWrite((Write) value);
            case 14: return FirebaseHub.formatConsentEntry((Map.Entry) value);
            case 15: return FriendsPanelKt.thanksLine((Map.Entry) value);
            case 16: return ZalreZoGame.toPuppet((String) value);
            case 17: return Life.isDone((Citizen) value);
            case 18: return Life.isCrewMember((Citizen) value);
            case 19: return Life.acceptAll((String) value);
            case 20: return Life.noPuppet((String) value);
            case 21: return M3Board.formatGoalEntry((Map.Entry) value);
            case 22: return Market.sellableCatRank((String) value);
            // Cases 22 and 23 take a String, while the neighbouring catalog cases 24 and 25 take
            // an Item, so the argument type changes within this block.
            case 23: return Market.sellableLevelRank((String) value);
            case 24: return Market.catalogCatRank((Item) value);
            case 25: return Market.catalogLevelRank((Item) value);
            case 26: return Panels.supportAction((Boolean) value);
            case 27: return Panels.categorySortKey((BuildingDef) value);
            case 28: return Panels.categorySortKeyAlt((BuildingDef) value);
            // Selector 29 and any value outside 0 to 28 treat the argument as a Map.Entry for
            // Perf.formatTime.
            default: return Perf.formatTime((Map.Entry) value);
        }
    }
}
