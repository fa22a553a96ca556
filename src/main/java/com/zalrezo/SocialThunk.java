/*
 * Has no state besides kind: 0 and 1 return Social.onClubEmpty and Social.onHelpsEmpty, and any
 * other kind returns Ui.watchVideoText.
 */
package com.zalrezo;

public final class SocialThunk implements N4.a_2 {
    public final int kind;

    public SocialThunk(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Social.onClubEmpty();
            case 1:
                return Social.onHelpsEmpty();
            default:
                return Ui.watchVideoText();
        }
    }
}
