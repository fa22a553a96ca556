/*
 * Captures events, panels, a festival and an index when built. When invoked, it hands all four to
 * one of two EventsPanelKt functions and returns what that function returns.
 */
package com.zalrezo;

// Callback for an indexed festival reward, chosen by selector.
public final class EventsFestivalThunk implements N4.a_2 {
    public final int selector;
    public final Events events;
    public final int index;
    public final Panels panels;
    public final Festival festival;

    public EventsFestivalThunk(Events events, int index, Panels panels, Festival festival, int selector) {
        this.selector = selector;
        this.events = events;
        this.index = index;
        this.panels = panels;
        this.festival = festival;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return EventsPanelKt.claimTaskReward(events, index, panels, festival);
            // Every selector other than 0 takes this branch, negative values included, not just 1.
            default: return EventsPanelKt.claimFestivalMilestone(events, index, panels, festival);
        }
    }
}
