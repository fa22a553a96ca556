/*
 * Casts its one Object argument to Boolean and forwards it, with the stored Friends, text and
 * callback, to Social.sendRequest2 when kind is 0 or to Social.sendGiftTo otherwise.
 */
package com.zalrezo;

public final class FriendsSocialCallback implements N4.l {
        public final int kind;
        public final String text;
        public final Friends friends;
        /**
         * Passed on unchanged to whichever Social method runs; this class never calls it itself.
         */
        public final N4.l callback;

        public FriendsSocialCallback(Friends friends, String str, N4.l callback, int i) {
            this.kind = i;
            this.friends = friends;
            this.text = str;
            this.callback = callback;
        }

        @Override
        public final Object invoke(Object obj) {
            switch (this.kind) {
                case 0:
                    Friends friends = this.friends;
                    String str = this.text;
                    N4.l callback = this.callback;
                    // Unboxing a null argument throws NullPointerException, and an argument that
                    // is not a Boolean throws ClassCastException.
                    boolean boolValue = ((Boolean) obj);
                    return Social.sendRequest2(friends, str, callback, boolValue);
                default:
                    Friends friends2 = this.friends;
                    String str2 = this.text;
                    return Social.sendGiftTo(friends2, str2, this.callback, ((Boolean) obj));
            }
        }
    }
