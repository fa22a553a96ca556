/*
 * Deferred callback that hands its animal and panels to Panels.onAnimal for kind 0, to
 * Panels.animalState for kind 1 and to Panels.farmAnimalLabel for every other kind, and returns
 * that call's result.
 */
package com.zalrezo;

public final class AnimalPanelsThunk implements N4.a_2 {
   public final Animal animal;
   public final Panels panels;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return Panels.onAnimal(this.animal, this.panels);
         case 1:
            return Panels.animalState(this.animal, this.panels);
         default:
            return Panels.farmAnimalLabel(this.animal, this.panels);
      }
   }

   public AnimalPanelsThunk(final Animal animal, final Panels panels, final int kind) {
      super();
      this.kind = kind;
      this.animal = animal;
      this.panels = panels;
   }
}
