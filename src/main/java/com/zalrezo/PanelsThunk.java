/*
 * Deferred callback that runs one of thirty Panels actions on its stored panels, chosen only by
 * kind, and returns that action's result. Cases 0 to 28 each name one action and the default
 * covers the rest, so the kind numbers act as a fixed table shared by every caller.
 */
package com.zalrezo;

public final class PanelsThunk implements N4.a_2 {
   public final int kind;
   public final Panels panels;

   @Override
   public final Object invoke() {
      // No case takes anything but the panels, so the kind number alone decides the action;
      // renumbering or inserting a case changes what every existing caller with that number opens.
      switch (this.kind) {
         case 0:
            return Panels.visitorFarmAction(this.panels);
         case 1:
            return Panels.roadLabel(this.panels);
         case 2:
            return Panels.promoAction(this.panels);
         case 3:
            return Panels.privacyAction(this.panels);
         case 4:
            return Panels.openSettings(this.panels);
         case 5:
            return Panels.openShop(this.panels);
         case 6:
            return Panels.openFriends(this.panels);
         case 7:
            return Panels.openMail(this.panels);
         case 8:
            return Panels.openAchievements(this.panels);
         case 9:
            return Panels.openInventory(this.panels);
         case 10:
            return Panels.openOrders(this.panels);
         case 11:
            return Panels.openMap(this.panels);
         case 12:
            return Panels.openClub(this.panels);
         case 13:
            return Panels.openEvents(this.panels);
         case 14:
            return Panels.openMarket(this.panels);
         case 15:
            return Panels.openHelp(this.panels);
         case 16:
            return Panels.openProfile(this.panels);
         case 17:
            return Panels.openNews(this.panels);
         case 18:
            return Panels.openRewards(this.panels);
         case 19:
            return Panels.openDaily(this.panels);
         case 20:
            return Panels.openStorage(this.panels);
         case 21:
            return Panels.openRank(this.panels);
         case 22:
            return Panels.openSeason(this.panels);
         case 23:
            return Panels.openIsle(this.panels);
         case 24:
            return Panels.closePanel(this.panels);
         case 25:
            return Panels.closeAll(this.panels);
         case 26:
            return Panels.openPlans(this.panels);
         case 27:
            return Panels.openContest(this.panels);
         case 28:
            return Panels.openStats(this.panels);
         // Reached for kind 29 and for any value outside 0 to 28, including negatives, so an
         // out-of-range kind runs openCredits rather than throwing.
         default:
            return Panels.openCredits(this.panels);
      }
   }

   public PanelsThunk(final int kind, final Panels panels) {
      super();
      this.kind = kind;
      this.panels = panels;
   }
}
