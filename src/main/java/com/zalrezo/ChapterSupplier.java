/*
 * Captures a chapter and its index so that a later invoke can pass them to either the isle panel
 * handler or the Panels handler.
 */
package com.zalrezo;

public final class ChapterSupplier implements functions.Action {
    public final int kind;
    public final int chapterIndex;
    public final Chapter chapter;

    public ChapterSupplier(final int chapterIndex, final Chapter chapter, final int kind) {
        this.kind = kind;
        this.chapterIndex = chapterIndex;
        this.chapter = chapter;
    }

    @Override
    public Object invoke() {
        // Kind 0 goes to the isle panel's chapter selection, and every other kind goes to
        // Panels.onChapterOpened.
        switch (this.kind) {
            case 0: {
                final Chapter chapter = this.chapter;
                return IslePanelKt.onChapterSelected(this.chapterIndex, chapter);
            }
            default: {
                final Chapter chapter2 = this.chapter;
                return Panels.onChapterOpened(this.chapterIndex, chapter2);
            }
        }
    }
}
