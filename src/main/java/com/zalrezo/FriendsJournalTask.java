/*
 * Carries a Panels and a journal entry so that invoke() can later visit the entry, send a note on
 * it or open its note, as picked by kind.
 */
package com.zalrezo;

public final class FriendsJournalTask implements N4.a_2 {
        public final Panels panels;
        public final JournalEntry entry;
        /**
         * Kind 0 visits and kind 1 sends; any other number, such as 2 or -1, opens the note.
         */
        public final int kind;

        public FriendsJournalTask(Panels panels, JournalEntry journalEntry, int i) {
            this.kind = i;
            this.panels = panels;
            this.entry = journalEntry;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return FriendsPanelKt.visitJournalEntry(this.panels, this.entry);
                case 1:
                    return FriendsPanelKt.sendJournalNote(this.panels, this.entry);
                default:
                    return FriendsPanelKt.openJournalNote(this.panels, this.entry);
            }
        }
    }
