/*
 * Defers a short-box step for a captured Panels, Placed and Recipe. Kind 0 calls
 * Panels.shortBoxAction and every other kind calls shortBoxResult, with the arguments in the same
 * order.
 */
package com.zalrezo;

public final class PanelsRecipeThunk implements N4.a_2 {
    public final int kind;
    public final Panels panels;
    public final Placed placed;
    public final Recipe recipe;

    public PanelsRecipeThunk(Panels panels, Placed placed, Recipe recipe, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.placed = placed;
        this.recipe = recipe;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Panels.shortBoxAction(this.panels, this.placed, this.recipe);
            default:
                return Panels.shortBoxResult(this.panels, this.placed, this.recipe);
        }
    }
}
