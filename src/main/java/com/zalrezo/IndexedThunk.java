/*
 * Each case casts arg to the type its target expects and passes index beside it, but the argument
 * order varies. For kinds 1, 3, 4 and the default, arg comes first; for the other kinds, index
 * comes first. A cast that does not match the stored object throws ClassCastException only when
 * invoke runs, not at construction.
 */
package com.zalrezo;

import java.util.Map;

// Deferred callback that captures an index and one argument; kind picks the target.
public final class IndexedThunk implements N4.a_2 {
   public final Object arg;
   public final int index;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return ClubPanelKt.taskLine(this.index, (ClubTask)this.arg);
         case 1:
            return EventsPanelKt.seasonProgressRatio((Season)this.arg, this.index);
         case 2:
            return EventsPanelKt.onEventTask(this.index, (EventTask)this.arg);
         case 3:
            return EventsPanelKt.onEvents((Events)this.arg, this.index);
         case 4:
            return Hud.startRoadLay((Hud)this.arg, this.index);
         case 5:
            return IslePanelKt.onMission(this.index, (Mission)this.arg);
         case 6:
            // arg must be an Integer here; any other boxed type throws ClassCastException.
            return Panels.onNumber(this.index, (Integer)this.arg);
         case 7:
            return Panels.onQuest(this.index, (Quest)this.arg);
         case 8:
            return PlanPanelKt.onPlanTask(this.index, (PlanTask)this.arg);
         case 9:
            // The map is passed as a raw Map, so its key and value types are not checked here.
            return Rank.onRankEntry(this.index, (Map)this.arg);
         // Any kind from 10 up, and any negative kind, treats arg as a Farm.
         default:
            return Social.onFarm((Farm)this.arg, this.index);
      }
   }

   /**
    * Both constructors take kind explicitly and differ only in parameter order, so they build the
    * same object for the same values.
    */
   public IndexedThunk(final int index, final Object arg, final int kind) {
      super();
      this.kind = kind;
      this.index = index;
      this.arg = arg;
   }

   public IndexedThunk(final Object arg, final int index, final int kind) {
      super();
      this.kind = kind;
      this.arg = arg;
      this.index = index;
   }
}
