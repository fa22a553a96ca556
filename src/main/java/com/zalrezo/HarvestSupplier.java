/*
 * Stores up to six arguments for one of four harvest or friends-panel handlers and replays them
 * when invoke runs. Each constructor sets its own kind and writes values of different types into
 * the same generic fields, so invoke must cast each field back to the type that constructor
 * stored. The constructors differ by parameter types, so the overload picked at the call site
 * fixes the kind.
 */
package com.zalrezo;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.LinkedHashSet;

public final class HarvestSupplier implements functions.Action {
    public final int kind;
    /**
     * These Object fields are shared across kinds. For example, board holds an M3Board for kind 3,
     * a LinkedHashSet for kind 1, a String for kind 0 and an M3View for kind 2.
     */
    public final Object label;
    public final Panels panels;
    public final Object board;
    public final Object callback;
    public final Object view;
    public final Object group;

    /**
     * Kind 3: label holds the Harvest, view the M3View and callback the Action, and the default
     * branch passes them to onBoardStarted.
     */
    public HarvestSupplier(final Harvest instance, final Panels panels, final M3Board board, final functions.Action callback, final M3View view, final Group group) {
        this.kind = 3;
        this.label = instance;
        this.panels = panels;
        this.board = board;
        this.callback = callback;
        this.view = view;
        this.group = group;
    }

    /**
     * Kind 1: board is the set, view is the Harvest, and callback is the Table passed last to
     * onHarvestCollected.
     */
    public HarvestSupplier(final LinkedHashSet board, final String s, final Harvest view, final Panels panels, final Group group, final Table callback) {
        this.kind = 1;
        this.board = board;
        this.label = s;
        this.view = view;
        this.panels = panels;
        this.group = group;
        this.callback = callback;
    }

    /**
     * Kind 0: group holds the Asks object, and board and view both hold strings, all used by
     * onAskSent.
     */
    public HarvestSupplier(final Panels panels, final String label, final String board, final Asks group, final String view, final functions.Action callback) {
        this.kind = 0;
        this.panels = panels;
        this.label = label;
        this.board = board;
        this.group = group;
        this.view = view;
        this.callback = callback;
    }

    /**
     * Kind 2: board is the M3View, view is the M3Board and group is the Harvest. invoke puts them
     * back into the order onBoardFinished expects.
     */
    public HarvestSupplier(final M3View board, final M3Board view, final String label, final Harvest group, final Panels panels, final Group callback) {
        this.kind = 2;
        this.board = board;
        this.view = view;
        this.label = label;
        this.group = group;
        this.panels = panels;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        // The fields are final and only the constructors set kind, so each cast below matches the
        // stored types. Kind 3 is handled by the default branch.
        switch (this.kind) {
            case 0: {
                final String s = (String)this.view;
                final functions.Action action = (functions.Action)this.callback;
                return FriendsPanelKt.onAskSent(this.panels, (String)this.label, (String)this.board, (Asks)this.group, s, action);
            }
            case 1: {
                final Table table = (Table)this.callback;
                final LinkedHashSet set = (LinkedHashSet)this.board;
                final Harvest harvest = (Harvest)this.view;
                final Panels panels = this.panels;
                return HarvestPanelsKt.onHarvestCollected(set, (String)this.label, harvest, panels, (Group)this.group, table);
            }
            case 2: {
                final Panels panels2 = this.panels;
                final Group group = (Group)this.callback;
                final M3View m3View = (M3View)this.board;
                final M3Board m3Board = (M3Board)this.view;
                final Harvest harvest2 = (Harvest)this.group;
                return HarvestPanelsKt.onBoardFinished(m3View, m3Board, (String)this.label, harvest2, panels2, group);
            }
            default: {
                final M3View m3View2 = (M3View)this.view;
                return HarvestPanelsKt.onBoardStarted((Harvest)this.label, this.panels, (M3Board)this.board, (functions.Action)this.callback, m3View2, (Group)this.group);
            }
        }
    }
}
