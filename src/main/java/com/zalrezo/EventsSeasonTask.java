/*
 * Waits to make a season call until invoke(). Which of the two calls runs is fixed by the
 * constructor's parameter order, not by an argument.
 */
package com.zalrezo;

// Calls one of the season callbacks of EventsPanelKt, chosen by selector.
public final class EventsSeasonTask implements N4.a_2 {

    public final Panels panels;
    public final Season season;
    public final int selector;

    /**
     * Passing Panels first gives selector 1, which builds the panel. Passing Season first gives 0,
     * which returns the time until the season ends.
     */
    public EventsSeasonTask(Panels panels, Season season) {
        this.selector = 1;
        this.panels = panels;
        this.season = season;
    }

    public EventsSeasonTask(Season season, Panels panels) {
        this.selector = 0;
        this.season = season;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                Season season = this.season;
                return EventsPanelKt.seasonEndsIn(this.panels, season);
            default:
                return EventsPanelKt.buildSeasonPanel(this.panels, this.season);
        }
    }
}
