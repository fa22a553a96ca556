/*
 * Deferred callback whose four constructors each fix kind by their parameter types. A game with
 * two callbacks gives kind 0, an Isle gives 1, a Market gives 2 and a Farm with a Hand gives 3.
 * invoke casts source, first and second back to those types, so the fields line up only when kind
 * came from the matching constructor.
 */
package com.zalrezo;

import java.util.Map;

public final class MixedThunk implements N4.a_2 {
   public final Object first;
   public final int kind;
   public final Object second;
   public final Object source;
   public final int index;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            N4.a_2 firstStep = (N4.a_2)this.first;
            N4.a_2 secondStep = (N4.a_2)this.second;
            // Kind 0 passes index before the game and keeps the two callbacks in first-then-second
            // order.
            return ZalreZoGame.openCloudSteps(this.index, (ZalreZoGame)this.source, firstStep, secondStep);
         case 1:
            // Here first holds the panels and second the zone string; index goes last, whereas the
            // market offer below takes it second.
            return IslePanelKt.claimChapterAction((Isle)this.source, (Panels)this.first, (String)this.second, this.index);
         case 2:
            return MarketPanelKt.onMarketOffer((Market)this.source, this.index, (Panels)this.first, (String)this.second);
         default:
            // The default branch serves kind 3: second holds the Map, and index sits between the
            // hand and the map.
            return Rank.onRankHand((Farm)this.source, (Hand)this.first, this.index, (Map)this.second);
      }
   }

   public MixedThunk(final int index, final ZalreZoGame game, final N4.a_2 first, final N4.a_2 second) {
      super();
      this.kind = 0;
      this.index = index;
      this.source = game;
      this.first = first;
      this.second = second;
   }

   public MixedThunk(final Farm farm, final Hand hand, final int index, final Map map) {
      super();
      this.kind = 3;
      this.source = farm;
      this.first = hand;
      this.index = index;
      this.second = map;
   }

   public MixedThunk(final Isle isle, final Panels panels, final String zone, final int index) {
      super();
      this.kind = 1;
      this.source = isle;
      this.first = panels;
      this.second = zone;
      this.index = index;
   }

   public MixedThunk(final Market market, final int index, final Panels panels, final String item) {
      super();
      this.kind = 2;
      this.source = market;
      this.index = index;
      this.first = panels;
      this.second = item;
   }
}
