/*
 * Binds a FirebaseHub and a name string so that invoke can later pass them to the hub's topic
 * subscribe or unsubscribe handler and return its result.
 */
package com.zalrezo;

public final class FirebaseHubSupplier implements functions.Action {
    public final int kind;
    public final FirebaseHub hub;
    public final String name;

    public FirebaseHubSupplier(final FirebaseHub instance, final String string, final int kind) {
        this.kind = kind;
        this.hub = instance;
        this.name = string;
    }

    @Override
    public Object invoke() {
        // Only kind 0 subscribes, and all other kinds unsubscribe.
        switch (this.kind) {
            case 0: {
                return FirebaseHub.onTopicSubscribe(this.hub, this.name);
            }
            default: {
                return FirebaseHub.onTopicUnsubscribe(this.hub, this.name);
            }
        }
    }
}
