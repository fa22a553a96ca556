/*
 * Waits to run either a moves offer on the match-three board or a farm animal action until
 * invoke(). The shared Object fields take different types depending on the constructor. With the
 * animal constructor, harvest holds the Animal, board the Placed, supplier the AnimalDef and view
 * the String. With the board constructor they hold the Harvest, M3Board, N4.a_2 and M3View.
 * invoke() casts the fields back according to the selector, so the selector must match the
 * constructor that was used.
 */
package com.zalrezo;

import com.badlogic.gdx.scenes.scene2d.Group;

// Calls a board callback of HarvestPanelsKt or the farm animal action of Panels, chosen by selector.
// The Object fields hold different types depending on the selector.
public final class HarvestBoardTask implements N4.a_2 {

    public final Panels panels;
    public final Object harvest;
    public final int movesPff;
    public final Object board;
    public final Object supplier;
    public final Object view;
    public final Group group;
    public final int selector;

    /**
     * This constructor always sets selector 2, which reaches the default branch and the animal
     * action.
     */
    public HarvestBoardTask(Panels panels, Animal animal, Placed placed, int i, Group group, AnimalDef animalDef, String str) {
        this.selector = 2;
        this.panels = panels;
        this.harvest = animal;
        this.board = placed;
        this.movesPff = i;
        this.group = group;
        this.supplier = animalDef;
        this.view = str;
    }

    /**
     * Here i2 must be 0 or 1. Any other value goes to the default branch, whose casts expect an
     * Animal, Placed, AnimalDef and String, and would throw ClassCastException on these objects.
     */
    public HarvestBoardTask(Panels panels, Harvest harvest, int i, M3Board m3Board, N4.a_2 action, M3View m3View, Group group, int i2) {
        this.selector = i2;
        this.panels = panels;
        this.harvest = harvest;
        this.movesPff = i;
        this.board = m3Board;
        this.supplier = action;
        this.view = m3View;
        this.group = group;
    }

    @Override
    public final Object invoke() {
        // Cases 0 and 1 pass the same arguments in the same order; only the HarvestPanelsKt method
        // they call differs.
        switch (this.selector) {
            case 0:
                M3Board m3Board = (M3Board) this.board;
                N4.a_2 action = (N4.a_2) this.supplier;
                return HarvestPanelsKt.grantMovesVideo(this.panels, (Harvest) this.harvest, this.movesPff, m3Board, action, (M3View) this.view, this.group);
            case 1:
                M3View obj = (M3View) this.view;
                Panels panels = this.panels;
                Harvest harvest = (Harvest) this.harvest;
                M3Board m3Board2 = (M3Board) this.board;
                N4.a_2 action2 = (N4.a_2) this.supplier;
                return HarvestPanelsKt.watchMoreMovesAd(panels, harvest, this.movesPff, m3Board2, action2, obj, this.group);
            default:
                AnimalDef animalDef = (AnimalDef) this.supplier;
                String str = (String) this.view;
                Panels panels2 = this.panels;
                Animal animal = (Animal) this.harvest;
                Placed placed = (Placed) this.board;
                Group group = this.group;
                return Panels.farmAnimalAction(panels2, animal, placed, this.movesPff, group, animalDef, str);
        }
    }
}
