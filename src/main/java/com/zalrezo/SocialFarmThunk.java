/*
 * Captures the inputs for either a Panels confirmation dialog or a Social redemption handler and
 * replays them on invoke. The owner, subject, extra and action slots are loosely typed and hold
 * different types per kind, so each branch casts them back. Kind is fixed by which constructor is
 * used, so the stored types match the casts in each branch.
 */
package com.zalrezo;

import java.util.Map;

public final class SocialFarmThunk implements N4.a_2 {
    public final String code;
    public final String label;
    public final int kind;
    public final String name;
    public final Object owner;
    public final Object subject;
    public final Object extra;
    public final A4.a_2 action;

    /**
     * Kind 0: owner is a Panels, extra is a String and subject an N4.a_2. The values are later
     * passed to askDialog in the order name, code, label, extra, subject, action.
     */
    public SocialFarmThunk(Panels panels, String name, String code, String label, String extra, N4.a_2 subject, N4.a_2 action) {
        this.kind = 0;
        this.owner = panels;
        this.name = name;
        this.code = code;
        this.label = label;
        this.extra = extra;
        this.subject = subject;
        this.action = action;
    }

    /**
     * Kind 1: owner is a Friends, subject a Farm and extra a Map. The values are passed to
     * Social.onRedeemed in the order friends, name, farm, code, action, label, map.
     */
    public SocialFarmThunk(Friends friends, String name, Farm farm, String code, N4.l action, String label, Map map) {
        this.kind = 1;
        this.owner = friends;
        this.name = name;
        this.extra = map;
        this.subject = farm;
        this.code = code;
        this.action = action;
        this.label = label;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    N4.a_2 subject = (N4.a_2) this.subject;
                    N4.a_2 action = (N4.a_2) this.action;
                    return Panels.askDialog((Panels) this.owner, this.name, this.code, this.label, (String) this.extra, subject, action);
                }
            default:
                {
                    Farm farm = (Farm) this.subject;
                    String code = this.code;
                    Friends friends = (Friends) this.owner;
                    String name = this.name;
                    Map map = (Map) this.extra;
                    return Social.onRedeemed(friends, name, farm, code, (N4.l) this.action, this.label, map);
                }
        }
    }
}
