/*
 * Binds a Panels and an OnlineClub so that invoke() can confirm leaving that online club, join it,
 * or confirm leaving a club, as chosen by kind.
 */
package com.zalrezo;

public final class OnlineClubTask implements N4.a_2 {
        public final int kind;
        public final OnlineClub club;
        public final Panels panels;

        public OnlineClubTask(Panels panels, OnlineClub onlineClub, int i) {
            this.kind = i;
            this.panels = panels;
            this.club = onlineClub;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return ClubPanelKt.confirmLeaveOnlineClub(this.panels, this.club);
                case 1:
                    return ClubPanelKt.joinClubAction(this.panels, this.club);
                // Any kind other than 0 or 1 reaches confirmLeaveClub.
                default:
                    return ClubPanelKt.confirmLeaveClub(this.panels, this.club);
            }
        }
    }
