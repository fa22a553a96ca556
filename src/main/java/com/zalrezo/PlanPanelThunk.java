/*
 * Defers one of three PlanPanelKt calls on a captured Panels and Plan: kind 0 calls planSignature,
 * kind 1 openPlanWindow, and any other value openChestReward.
 */
package com.zalrezo;

public final class PlanPanelThunk implements N4.a_2 {
    public final int kind;
    public final Panels panels;
    public final Plan plan;

    public PlanPanelThunk(Plan plan, Panels panels, int kind) {
        this.kind = kind;
        this.plan = plan;
        this.panels = panels;
    }

    /**
     * Two-argument form that always yields kind 1. Its order (panels, plan) is the reverse of the
     * general constructor's (plan, panels).
     */
    public PlanPanelThunk(Panels panels, Plan plan) {
        this.kind = 1;
        this.panels = panels;
        this.plan = plan;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Plan plan = this.plan;
                return PlanPanelKt.planSignature(this.panels, plan);
            case 1:
                return PlanPanelKt.openPlanWindow(this.panels, this.plan);
            default:
                return PlanPanelKt.openChestReward(this.panels, this.plan);
        }
    }
}
