/*
 * Carries only a selector. Each one-argument invoke casts the received value to the type the
 * chosen handler expects and returns that handler's result. Most kinds take a List; others take a
 * String, Boolean, Byte, ValuePack or Placed, and the default passes the value uncast. It holds no
 * other state, so one instance can handle many values in turn.
 */
package com.zalrezo;

import N4.l;
import java.util.List;

/** Passes the received value to the handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class SocialListMapper implements l {
    // Sets both the handler and the expected argument type; pairing a kind with the wrong value
    // type throws ClassCastException at invoke.
    public final int kind;

    public SocialListMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object info) {
        switch (kind) {
            case 0: {
                var list = (List) info;
                return Social.loadVisitors2(list);
            }
            case 1: {
                var list = (List) info;
                return Social.loadInvites2(list);
            }
            case 2: {
                // Kinds 2, 6, 13 and 18 expect a String instead of a List.
                var node = (String) info;
                return Social.onNoteSent(node);
            }
            case 3: {
                var list = (List) info;
                return Social.onFriendsLoaded(list);
            }
            case 4: {
                var list = (List) info;
                return Social.loadGiftsResult(list);
            }
            case 5: {
                var list = (List) info;
                return Social.loadHelps2(list);
            }
            case 6: {
                var node = (String) info;
                return Social.onGiftSent(node);
            }
            case 7: {
                var list = (List) info;
                return Social.onRequestsRows(list);
            }
            case 8: {
                var list = (List) info;
                return Social.onHelpsLoaded(list);
            }
            case 9: {
                var list = (List) info;
                return Social.loadClubList(list);
            }
            case 10: {
                var list = (List) info;
                return Social.loadClubBoard(list);
            }
            case 11: {
                var list = (List) info;
                return Social.loadClubMeta(list);
            }
            case 12: {
                // Kind 12 expects a Boolean; a List or any other type throws ClassCastException at
                // the cast.
                return Social.onAccepted((Boolean) info);
            }
            case 13: {
                var node = (String) info;
                return Splash.Companion.assetExists(node);
            }
            case 14: {
                // Kinds 14 and 15 both expect a Byte; an Integer such as 255 fails the cast,
                // because boxed types are not converted.
                return Store.byteToHex((Byte) info);
            }
            case 15: {
                var config = (Byte) info;
                return Track.hexByte(config);
            }
            case 16: {
                return ValuePanelsKt.packLabel((ValuePack) info);
            }
            case 17: {
                return VehicleType.accepts((Placed) info);
            }
            case 18: {
                var node = (String) info;
                return WorldView.puppetForName(node);
            }
            default: {
                // Kind 19 and every value outside 0 to 18 pass the received value uncast, so any
                // type reaches bubbleFor.
                return WorldView.bubbleFor(info);
            }
        }
    }
}
