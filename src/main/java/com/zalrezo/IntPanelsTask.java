/*
 * Pairs an int index with a Panels and a kind code; invoke() hands both to one of fifteen static
 * handlers spread over ClubPanelKt, EventsPanelKt, FriendsPanelKt, MarketPanelKt and Panels,
 * always passing the index first. The two constructors differ only in the order of their first two
 * arguments, and kind is the last argument in both.
 */
package com.zalrezo;

public final class IntPanelsTask implements N4.a_2 {
        public final int kind;
        /**
         * Passed as is to the chosen handler; nothing in this class checks its range.
         */
        public final int index;
        public final Panels panels;

        /**
         * Index-first form: IntPanelsTask(3, p, 4) stores index 3 and kind 4, so invoke calls
         * increaseAskQty(3, p).
         */
        public IntPanelsTask(int i, Panels panels, int i2) {
            this.kind = i2;
            this.index = i;
            this.panels = panels;
        }

        /**
         * Panels-first form: IntPanelsTask(p, 3, 4) builds the same task as the index-first call
         * with those numbers.
         */
        public IntPanelsTask(Panels panels, int i, int i2) {
            this.kind = i2;
            this.panels = panels;
            this.index = i;
        }

        @Override
        public final Object invoke() {
            // Kind is final, so every call on one task runs the same handler.
            switch (this.kind) {
                case 0:
                    return ClubPanelKt.setNoteSayIndex(this.index, this.panels);
                case 1:
                    return ClubPanelKt.setNoteEmoji(this.index, this.panels);
                case 2:
                    return EventsPanelKt.selectStickerPage(this.index, this.panels);
                case 3:
                    return FriendsPanelKt.decreaseAskQty(this.index, this.panels);
                case 4:
                    return FriendsPanelKt.increaseAskQty(this.index, this.panels);
                case 5:
                    return FriendsPanelKt.setNoteSayAction(this.index, this.panels);
                case 6:
                    return FriendsPanelKt.setNoteEmoAction(this.index, this.panels);
                case 7:
                    return MarketPanelKt.repriceSlot(this.index, this.panels);
                case 8:
                    return MarketPanelKt.collectSlotCallback(this.index, this.panels);
                case 9:
                    return MarketPanelKt.collectSlotAction(this.index, this.panels);
                case 10:
                    return MarketPanelKt.startRepriceSlot(this.index, this.panels);
                case 11:
                    return Panels.ordersResult(this.index, this.panels);
                case 12:
                    return Panels.ordersAction(this.index, this.panels);
                case 13:
                    return Panels.mailItemAction(this.index, this.panels);
                // Kind 14 and any value outside 0 to 13 end here.
                default:
                    return Panels.levelUpActor(this.index, this.panels);
            }
        }
    }
