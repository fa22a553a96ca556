/*
 * Routes one argument, with a captured Farm and text, to one of three Social handlers. Kinds 0 and
 * 1 expect a List, while kind 2 or any other value expects a Boolean, which fails on null during
 * unboxing.
 */
package com.zalrezo;

import java.util.List;

public final class SocialListHandler implements N4.l {
    public final int kind;
    public final Farm farm;
    public final String text;

    public SocialListHandler(Farm farm, int kind, String text) {
        this.kind = kind;
        this.farm = farm;
        this.text = text;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.kind) {
            case 0:
                result = Social.loadAssistsResult(this.farm, this.text, (List) obj);
                break;
            case 1:
                result = Social.loadClubPrizesResult(this.farm, this.text, (List) obj);
                break;
            default:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                result = Social.onClaimCode(this.farm, this.text, booleanValue);
                break;
        }
        return result;
    }

    /**
     * Shorthand for kind 0, the loadAssistsResult branch. The general constructor takes kind
     * between farm and text.
     */
    public SocialListHandler(Farm farm, String text) {
        this.kind = 0;
        this.text = text;
        this.farm = farm;
    }
}
