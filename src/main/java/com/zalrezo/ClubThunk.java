/*
 * Deferred club-task callback whose action is fixed by which constructor built it, not by a kind
 * argument.
 */
package com.zalrezo;

public final class ClubThunk implements N4.a_2 {
   public final ClubTask task;
   public final Panels panels;
   public final int kind;
   public final Club club;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return ClubPanelKt.finishClubTask(this.club, this.task, this.panels);
         default:
            return ClubPanelKt.takeClubTask(this.club, this.task, this.panels);
      }
   }

   /**
    * Task-first argument order sets kind 0, so invoke calls finishClubTask.
    */
   public ClubThunk(final ClubTask task, final Club club, final Panels panels) {
      super();
      this.kind = 0;
      this.task = task;
      this.club = club;
      this.panels = panels;
   }

   /**
    * Club-first argument order sets kind 1, so invoke calls takeClubTask; swapping the first two
    * arguments at a call site switches the action.
    */
   public ClubThunk(final Club club, final ClubTask task, final Panels panels) {
      super();
      this.kind = 1;
      this.club = club;
      this.task = task;
      this.panels = panels;
   }
}
