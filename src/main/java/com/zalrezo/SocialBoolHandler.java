/*
 * Unboxes a Boolean argument and passes it, along with the captured flag and farm, to
 * Social.onOldPoints. A null argument throws NullPointerException during unboxing.
 */
package com.zalrezo;

public final class SocialBoolHandler implements N4.l {
    public final Farm farm;
    public final boolean flag;

    public SocialBoolHandler(Farm farm, boolean flag) {
        this.flag = flag;
        this.farm = farm;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        return Social.onOldPoints(this.flag, this.farm, booleanValue);
    }
}
