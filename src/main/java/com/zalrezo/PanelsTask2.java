/*
 * Holds only a Panels and a kind code; invoke() calls one of thirty static Panels methods that
 * take nothing but the panels, and returns that method's result. Kind numbers for one area sit
 * together in the switch, for example 5 to 12 for the ancient methods, 16 to 18 for the calendar
 * ones and 19 to 23 for the expand ones.
 */
package com.zalrezo;

public final class PanelsTask2 implements N4.a_2 {
        /**
         * Only 0 to 28 select a named case; 29 and any other value, negative ones too, run
         * mailActor.
         */
        public final int kind;
        public final Panels panels;

        /**
         * Kind comes before the panels in this constructor.
         */
        public PanelsTask2(int i, Panels panels) {
            this.kind = i;
            this.panels = panels;
        }

        @Override
        public final Object invoke() {
            // Kind is read on every call, but because it is final, a given task always runs the
            // same method.
            switch (this.kind) {
                case 0:
                    return Panels.exchangeActor(this.panels);
                case 1:
                    return Panels.labText(this.panels);
                case 2:
                    return Panels.labActor(this.panels);
                case 3:
                    return Panels.offerAction(this.panels);
                case 4:
                    return Panels.offerDismissAction(this.panels);
                case 5:
                    return Panels.ancientTitle(this.panels);
                case 6:
                    return Panels.ancientAction2(this.panels);
                case 7:
                    return Panels.ancientTitle2(this.panels);
                case 8:
                    return Panels.ancientTimestamp(this.panels);
                case 9:
                    return Panels.ancientResult(this.panels);
                case 10:
                    return Panels.openAncient2(this.panels);
                case 11:
                    return Panels.ancientAction(this.panels);
                case 12:
                    return Panels.ancientAction3(this.panels);
                case 13:
                    return Panels.categoryItemAction(this.panels);
                case 14:
                    return Panels.barnAction(this.panels);
                case 15:
                    return Panels.planeTitle(this.panels);
                case 16:
                    return Panels.calendarValue(this.panels);
                case 17:
                    return Panels.calendarTapAction(this.panels);
                case 18:
                    return Panels.calendarAction(this.panels);
                case 19:
                    return Panels.expandTitle(this.panels);
                case 20:
                    return Panels.expandAction(this.panels);
                case 21:
                    return Panels.expandLabel(this.panels);
                case 22:
                    return Panels.expandTime(this.panels);
                case 23:
                    return Panels.expandResult(this.panels);
                case 24:
                    return Panels.orderCloseAction(this.panels);
                case 25:
                    return Panels.barnTapAction(this.panels);
                case 26:
                    return Panels.giftsAction2(this.panels);
                case 27:
                    return Panels.mailTitle(this.panels);
                case 28:
                    return Panels.mailAction(this.panels);
                // With kind 28 mapped to mailAction, the default acts as case 29 and runs
                // mailActor.
                default:
                    return Panels.mailActor(this.panels);
            }
        }
    }
