/*
 * Holds the four objects a workshop callback needs and waits to call it until invoke(). The
 * selector is never passed in; it comes from which constructor is used. So the order of arguments
 * at the call site decides whether invoke() builds the panel or returns today's text.
 */
package com.zalrezo;

// Calls one of the workshop callbacks of EventsPanelKt, chosen by selector.
public final class EventsFestivalMachineTask implements N4.a_2 {

    public final Events events;
    public final Panels panels;
    public final Festival festival;
    public final EventMachine machine;
    public final int selector;

    /**
     * Passing Panels first gives selector 0, which builds the workshop panel.
     */
    public EventsFestivalMachineTask(Panels panels, Festival festival, EventMachine eventMachine, Events events) {
        this.selector = 0;
        this.panels = panels;
        this.festival = festival;
        this.machine = eventMachine;
        this.events = events;
    }

    /**
     * Passing Events first gives selector 1, which returns today's text. Both constructors take
     * the same four types, so swapping the argument order silently swaps the callback.
     */
    public EventsFestivalMachineTask(Events events, Panels panels, Festival festival, EventMachine eventMachine) {
        this.selector = 1;
        this.events = events;
        this.panels = panels;
        this.festival = festival;
        this.machine = eventMachine;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                EventMachine eventMachine = this.machine;
                return EventsPanelKt.buildWorkshopPanel(this.events, this.panels, this.festival, eventMachine);
            default:
                Festival festival = this.festival;
                EventMachine eventMachine2 = this.machine;
                return EventsPanelKt.workshopTodayText(this.events, this.panels, festival, eventMachine2);
        }
    }
}
