/*
 * Holds a Club, the Panels and a kind code; invoke() passes the club and panels to one of four
 * ClubPanelKt functions chosen by that code and returns its result.
 */
package com.zalrezo;

public final class ClubTask2 implements N4.a_2 {
        public final int kind;
        public final Club club;
        public final Panels panels;

        /**
         * The two-argument form defaults kind to 1, not 0, so invoke builds the club window.
         */
        public ClubTask2(Club club, Panels panels) {
            this.kind = 1;
            this.panels = panels;
            this.club = club;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return ClubPanelKt.clubStateKey(this.club, this.panels);
                case 1:
                    return ClubPanelKt.buildClubWindow(this.club, this.panels);
                case 2:
                    return ClubPanelKt.claimLastReward(this.club, this.panels);
                // Reached by kind 3 and by any value outside 0 to 2.
                default:
                    return ClubPanelKt.weekEndsText(this.club, this.panels);
            }
        }

        public ClubTask2(Club club, Panels panels, int i) {
            this.kind = i;
            this.club = club;
            this.panels = panels;
        }
    }
