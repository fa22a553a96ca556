/*
 * Waits to run one of two festival queries until invoke(), and always passes the stored events,
 * panels and festival in that order.
 */
package com.zalrezo;

// Calls one of the festival callbacks of EventsPanelKt, chosen by selector.
public final class EventsFestivalTask implements N4.a_2 {

    public final Events events;
    public final Panels panels;
    public final Festival festival;
    public final int selector;

    /**
     * The selector is used exactly as given. 0 asks for the workshop state key, and any other
     * value, including negatives, asks how long until the festival ends.
     */
    public EventsFestivalTask(Events events, int i, Panels panels, Festival festival) {
        this.selector = i;
        this.events = events;
        this.panels = panels;
        this.festival = festival;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                Panels panels = this.panels;
                Festival festival = this.festival;
                return EventsPanelKt.workshopStateKey(this.events, panels, festival);
            default:
                Panels panels2 = this.panels;
                Festival festival2 = this.festival;
                return EventsPanelKt.festivalEndsIn(this.events, panels2, festival2);
        }
    }
}
