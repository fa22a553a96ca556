/*
 * Stores two strings and a callback. When invoked with one result value, it forwards them to
 * Social.onMapLoaded with the value cast to Map for kind 0, or to Social.onWriteResult with the
 * value unboxed to boolean for any other kind.
 */
package com.zalrezo;

import java.util.Map;

public final class SocialCallback implements N4.l {
        public final int kind;
        public final String firstText;
        public final String secondText;
        public final N4.l callback;

        public SocialCallback(String str, String str2, N4.l callback, int i) {
            this.kind = i;
            this.firstText = str;
            this.secondText = str2;
            this.callback = callback;
        }

        @Override
        public final Object invoke(Object obj) {
            // Both branches pass firstText, secondText and the callback in that order; only the
            // handling of the argument differs.
            switch (this.kind) {
                case 0:
                    N4.l callback = this.callback;
                    String str = this.secondText;
                    // The cast is to a raw Map, so a null argument passes the cast, and an
                    // argument that is not a Map throws ClassCastException.
                    Map map = (Map) obj;
                    String str2 = this.firstText;
                    return Social.onMapLoaded(str2, str, callback, map);
                default:
                    // A null argument throws NullPointerException on unboxing.
                    boolean boolValue = ((Boolean) obj);
                    String str3 = this.secondText;
                    N4.l callback2 = this.callback;
                    return Social.onWriteResult(this.firstText, str3, callback2, boolValue);
            }
        }
    }
