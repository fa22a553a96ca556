/*
 * Pairs a Panels and a Stickers object with a selector so that invoke() can run a sticker action
 * later. Every target gets panels first and stickers second, whatever the selector.
 */
package com.zalrezo;

// Calls one of the sticker callbacks of EventsPanelKt, chosen by selector.
public final class EventsPanelTask implements N4.a_2 {

    public final Panels panels;
    public final Stickers stickers;
    public final int selector;

    /**
     * The two-argument constructor always picks 1, the ad-watch action.
     */
    public EventsPanelTask(Panels panels, Stickers stickers) {
        this.selector = 1;
        this.panels = panels;
        this.stickers = stickers;
    }

    public EventsPanelTask(Stickers stickers, Panels panels, int i) {
        this.selector = i;
        this.stickers = stickers;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // 0 gives today's text and 1 the ad action. 2 or any other value, including negatives,
        // collects a sticker from a video.
        switch (this.selector) {
            case 0:
                Stickers stickers = this.stickers;
                return EventsPanelKt.stickersTodayText(this.panels, stickers);
            case 1:
                return EventsPanelKt.watchStickerAdAction(this.panels, this.stickers);
            default:
                Stickers stickers2 = this.stickers;
                return EventsPanelKt.collectStickerFromVideo(this.panels, stickers2);
        }
    }
}
