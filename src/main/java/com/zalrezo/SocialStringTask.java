/*
 * Holds a callback, a text and a flag. On invoke() it passes them, in callback, text, flag order,
 * to Social.notifyCallback for kind 0 or to Social.relayCallback for any other kind.
 */
package com.zalrezo;

public final class SocialStringTask implements N4.a_2 {
        public final int kind;
        public final boolean flag;
        public final N4.l callback;
        public final String text;

        /**
         * The flag comes first here but last in both Social calls.
         */
        public SocialStringTask(boolean z, N4.l callback, String str, int i) {
            this.kind = i;
            this.flag = z;
            this.callback = callback;
            this.text = str;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    N4.l callback = this.callback;
                    String str = this.text;
                    return Social.notifyCallback(callback, str, this.flag);
                default:
                    N4.l callback2 = this.callback;
                    String str2 = this.text;
                    return Social.relayCallback(callback2, str2, this.flag);
            }
        }
    }
