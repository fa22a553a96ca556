/*
 * Stores Panels and an OnlineTown, and on invoke passes both to one of eight friends panel town
 * handlers chosen by kind, returning that handler's result.
 */
package com.zalrezo;

public final class OnlineTownSupplier implements functions.Action {
    public final int kind;
    public final Panels panels;
    public final OnlineTown town;

    public OnlineTownSupplier(final Panels panels, final OnlineTown town, final int kind) {
        this.kind = kind;
        this.panels = panels;
        this.town = town;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 6 map, in order, to visit, accept, decline, info, invite, chat and members.
        // Any other value, such as 7 or -1, falls to close.
        switch (this.kind) {
            case 0: {
                return FriendsPanelKt.onTownVisit(this.panels, this.town);
            }
            case 1: {
                return FriendsPanelKt.onTownAccept(this.panels, this.town);
            }
            case 2: {
                return FriendsPanelKt.onTownDecline(this.panels, this.town);
            }
            case 3: {
                return FriendsPanelKt.onTownInfo(this.panels, this.town);
            }
            case 4: {
                return FriendsPanelKt.onTownInvite(this.panels, this.town);
            }
            case 5: {
                return FriendsPanelKt.onTownChat(this.panels, this.town);
            }
            case 6: {
                return FriendsPanelKt.onTownMembers(this.panels, this.town);
            }
            default: {
                return FriendsPanelKt.onTownClose(this.panels, this.town);
            }
        }
    }
}
