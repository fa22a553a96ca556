/*
 * Routes a single result value to one of twenty-three handlers, chosen by kind, that each take the
 * stored Panels plus that value. Before the call, invoke() casts the Object argument to the type
 * the chosen handler needs: String, Boolean unboxed to boolean, or byte[]. A caller must therefore
 * pair each kind with a value of the matching type.
 */
package com.zalrezo;

public final class PanelsActionRouter implements N4.l {
        /**
         * Fixed at construction; 0 to 21 name a case, and every other value runs
         * RankPanelKt.showReportResult.
         */
        public final int kind;
        public final Panels panels;

        public PanelsActionRouter(int i, Panels panels) {
            this.kind = i;
            this.panels = panels;
        }

        @Override
        public final Object invoke(Object obj) {
            switch (this.kind) {
                case 0:
                // The String kinds (0 to 2, 6, 9 to 11, 13 to 16, 18 and 19) accept null, because
                // a cast of null succeeds; an argument that is not a String throws
                // ClassCastException.
                return CloudNudgeKt.onDoorGoogleResult(this.panels, (String) obj);
                case 1:
                return CloudNudgeKt.onNudgeGoogleResult(this.panels, (String) obj);
                case 2:
                return ClubPanelKt.onSayResult(this.panels, (String) obj);
                case 3:
                    // The Boolean kinds (3 to 5, 7, 8, 12, 17, 20 and the default) unbox the
                    // argument, so a null throws NullPointerException here and never reaches the
                    // handler.
                    return ClubPanelKt.onJoinResult(this.panels, ((Boolean) obj).booleanValue());
                case 4:
                    return ClubPanelKt.onRemoveResult(this.panels, ((Boolean) obj).booleanValue());
                case 5:
                    return ClubPanelKt.onFriendAcceptResult(this.panels, ((Boolean) obj).booleanValue());
                case 6:
                return ClubPanelKt.onFriendRequestResult(this.panels, (String) obj);
                case 7:
                    // This handler is a static member of ClubPanelKt$joinOrCreate$1$1, not of
                    // ClubPanelKt.
                    return ClubPanelKt$joinOrCreate$1$1.onJoinOrCreateResult(this.panels, ((Boolean) obj).booleanValue());
                case 8:
                    return ContestPanelKt.enterResultToast(this.panels, ((Boolean) obj).booleanValue());
                case 9:
                return FriendsPanelKt.onNoteResult(this.panels, (String) obj);
                case 10:
                return FriendsPanelKt.submitFriendCode(this.panels, (String) obj);
                case 11:
                return FriendsPanelKt.onGiftResult(this.panels, (String) obj);
                case 12:
                    return FriendsPanelKt.onAcceptResult(this.panels, ((Boolean) obj).booleanValue());
                case 13:
                return FriendsPanelKt.onFriendRequestResult(this.panels, (String) obj);
                case 14:
                return FriendsPanelKt.onAskResult(this.panels, (String) obj);
                case 15:
                return FriendsPanelKt.onCodeResult(this.panels, (String) obj);
                case 16:
                return FriendsPanelKt.onNameResult(this.panels, (String) obj);
                case 17:
                    return MarketPanelKt.showMoreEnd(this.panels, ((Boolean) obj).booleanValue());
                case 18:
                return Panels.boatAction(this.panels, (String) obj);
                case 19:
                return Panels.cloudRowTapAction(this.panels, (String) obj);
                case 20:
                    return Panels.settingsToggle2(this.panels, ((Boolean) obj).booleanValue());
                case 21:
                // Kind 21 is the only case that expects a byte array.
                return ProfileKt.postPhoto(this.panels, (byte[]) obj);
                default:
                    return RankPanelKt.showReportResult(this.panels, ((Boolean) obj).booleanValue());
            }
        }
    }
