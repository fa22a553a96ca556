/*
 * Packages one club member with the Panels it acts on and a kind code, so that invoke() can later
 * run one of eleven ClubPanelKt functions on that pair without needing any arguments. The code is
 * fixed at construction and is read only in invoke's switch.
 */
package com.zalrezo;

public final class ClubMemberTask implements N4.a_2 {
        /**
         * Selects the function that invoke runs. Values 0 through 9 pick a named case, and any
         * other value, negative ones included, falls through to removeClubMember.
         */
        public final int kind;
        public final ClubMember member;
        public final Panels panels;

        /**
         * The two-argument form always sets kind 0, so invoke builds the mate profile.
         */
        public ClubMemberTask(ClubMember mem, Panels p) {
            this.kind = 0;
            this.member = mem;
            this.panels = p;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return ClubPanelKt.buildMateProfile(this.member, this.panels);
                case 1:
                    return ClubPanelKt.openChatMember(this.member, this.panels);
                case 2:
                    return ClubPanelKt.visitMemberAndClose(this.member, this.panels);
                case 3:
                    return ClubPanelKt.openMateNote(this.member, this.panels);
                case 4:
                    return ClubPanelKt.reopenMemberProfile(this.member, this.panels);
                case 5:
                    return ClubPanelKt.openMemberProfile(this.member, this.panels);
                case 6:
                    return ClubPanelKt.confirmKickMember(this.member, this.panels);
                case 7:
                    return ClubPanelKt.openMemberFromScored(this.member, this.panels);
                case 8:
                    return ClubPanelKt.openMemberCard(this.member, this.panels);
                case 9:
                    return ClubPanelKt.visitMemberPlace(this.member, this.panels);
                default:
                    return ClubPanelKt.removeClubMember(this.member, this.panels);
            }
        }

        /**
         * The three-argument form takes kind from i without checking it; for example, i = 6 makes
         * invoke call confirmKickMember.
         */
        public ClubMemberTask(Panels panels, ClubMember member, int i) {
            this.kind = i;
            this.panels = panels;
            this.member = member;
        }
    }
