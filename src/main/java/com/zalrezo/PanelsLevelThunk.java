/*
 * Defers one of three Panels level-up calls, each given the same panels, level number and
 * LevelDef. Kind 0 gives the row action, kind 1 the tap action, and any other value levelUpAction.
 * Nothing here checks that level matches def's own level.
 */
package com.zalrezo;

public final class PanelsLevelThunk implements N4.a_2 {
    public final LevelDef def;
    public final int kind;
    public final int level;
    public final Panels panels;

    public PanelsLevelThunk(Panels panels, int level, LevelDef levelDef, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.level = level;
        this.def = levelDef;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Panels.levelUpRowAction(this.panels, this.level, this.def);
            case 1:
                return Panels.levelUpTapAction(this.panels, this.level, this.def);
            default:
                return Panels.levelUpAction(this.panels, this.level, this.def);
        }
    }
}
