/*
 * Holds a listener and text. Each one-argument invoke hands them, with the received value, to one
 * of three handlers chosen by kind and returns that handler's result.
 */
package com.zalrezo;

import N4.l;

/** Passes the captured listener and text plus the received value to the
 *  handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class CloudStringMapper implements l {
    public final int kind;
    public final l mapper;
    public final String text;

    // The two-argument constructor fixes kind at 0, so instances built here can only reach
    // onDeleteReply.
    public CloudStringMapper(l mapper, String text) {
        kind = 0;
        this.text = text;
        this.mapper = mapper;
    }

    public CloudStringMapper(int kind, l mapper, String text) {
        this.kind = kind;
        this.mapper = mapper;
        this.text = text;
    }

    @Override
    public final Object invoke(Object info) {
        switch (kind) {
            case 0: {
                return Cloud.onDeleteReply(text, mapper, (String) info);
            }
            case 1: {
                // Unboxing throws NullPointerException on null, so kinds 1 and above need a real
                // Boolean argument.
                boolean flag = (Boolean) info;
                return Social.say2(mapper, text, flag);
            }
            default: {
                boolean flag = (Boolean) info;
                return Social.removeMember2(mapper, text, flag);
            }
        }
    }
}
