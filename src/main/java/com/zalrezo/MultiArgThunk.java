/*
 * Stores two untyped arguments plus a flag. invoke casts first and second to the types the
 * selected handler needs, so the selector and the argument types must be chosen together, or a
 * cast fails with ClassCastException at call time.
 */
package com.zalrezo;

// Callback holding two arguments and a flag; the selector picks the handler and how the arguments are cast.
public final class MultiArgThunk implements N4.a_2 {
    public final int selector;
    public final boolean flag;
    public final Object first;
    public final Object second;

    /**
     * General form: the caller picks a selector whose cast types match first and second. For
     * example, selector 4 needs a Farm as first and an N4.l as second.
     */
    public MultiArgThunk(int selector, Object first, Object second, boolean flag) {
        this.selector = selector;
        this.flag = flag;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return EventsPanelKt.passTabAction((Panels) second, (String) first, flag);
            case 1: return Panels.languageAction(flag, (Panels) second, (I18n.Lang) first);
            case 2: return Panels.expandActor((Panels) second, (Plot) first, flag);
            case 3: return ProfileKt.buildProfileView((Panels) second, flag, (Friends) first);
            case 4: return Social.askHelpResult((Farm) first, (N4.l) second, flag);
            // Selector 5 and every unlisted value read second as a Farm and first as a String, the
            // reverse of the Farm position used in case 4.
            default: return Social.claimCodeResult((Farm) second, (String) first, flag);
        }
    }

    /**
     * Fixes selector 2 and stores the plot as first and the panels as second, which is the layout
     * the expand-actor case casts to.
     */
    public MultiArgThunk(Panels panels, Plot plot, boolean flag) {
        this.selector = 2;
        this.second = panels;
        this.first = plot;
        this.flag = flag;
    }

    /**
     * Fixes selector 3 with friends as first and panels as second, matching the profile-view case.
     */
    public MultiArgThunk(Panels panels, boolean flag, Friends friends) {
        this.selector = 3;
        this.second = panels;
        this.flag = flag;
        this.first = friends;
    }

    // The trailing flag only sets this overload apart from the other one.
    public MultiArgThunk(boolean flag, Object second, Object first, int selector, boolean unused) {
        this.selector = selector;
        this.flag = flag;
        this.second = second;
        this.first = first;
    }
}
