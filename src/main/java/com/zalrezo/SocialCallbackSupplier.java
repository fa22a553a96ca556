/*
 * Delays one of twelve calls that each take a single DoneListener, most of them Social loaders,
 * and returns that call's result when invoked.
 */
package com.zalrezo;

public final class SocialCallbackSupplier implements functions.Action {
    public final int kind;
    public final functions.DoneListener callback;

    public SocialCallbackSupplier(final int kind, final functions.DoneListener callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        // Kind 0 is the lucky wheel prize handler, not a Social call. Kinds 1 to 10 load friends,
        // requests, gifts, messages, visitors, neighbours, profile, towns, invites and ranking, in
        // that order.
        switch (this.kind) {
            case 0: {
                return LuckyWheelKt.onPrizeShown(this.callback);
            }
            case 1: {
                return Social.loadFriends(this.callback);
            }
            case 2: {
                return Social.loadRequests(this.callback);
            }
            case 3: {
                return Social.loadGifts(this.callback);
            }
            case 4: {
                return Social.loadMessages(this.callback);
            }
            case 5: {
                return Social.loadVisitors(this.callback);
            }
            case 6: {
                return Social.loadNeighbours(this.callback);
            }
            case 7: {
                return Social.loadProfile(this.callback);
            }
            case 8: {
                return Social.loadTowns(this.callback);
            }
            case 9: {
                return Social.loadInvites(this.callback);
            }
            case 10: {
                return Social.loadRanking(this.callback);
            }
            default: {
                // Kinds above 10 or below 0 load news.
                return Social.loadNews(this.callback);
            }
        }
    }
}
