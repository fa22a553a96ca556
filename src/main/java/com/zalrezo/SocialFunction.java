/*
 * One-argument social callback whose kind is fixed by the order of six constructor parameters;
 * kind then decides how the argument is cast. Kind 0 unboxes a Boolean for Social.ack. Kinds 1 and
 * 2 cast the argument to a Map for Social.redeem2 or Social.oldPoints2, and each target receives
 * the captured values in its own order.
 */
package com.zalrezo;

import java.util.Map;

public final class SocialFunction implements N4.l {
   public final int kind;
   public final Friends friends;
   public final String name;
   public final Farm farm;
   public final String tag;
   public final N4.l next;
   public final String param;

   @Override
   public final Object invoke(final Object p1) {
      switch (this.kind) {
         case 0:
            // A null argument throws NullPointerException on unboxing.
            boolean accepted = (Boolean)p1;
            return Social.ack(this.name, this.next, this.friends, this.farm, this.tag, this.param, accepted);
         case 1:
            return Social.redeem2(this.friends, this.name, this.farm, this.tag, this.next, this.param, (Map)p1);
         default:
            return Social.oldPoints2(this.friends, this.name, this.farm, this.tag, this.next, this.param, (Map)p1);
      }
   }

   /**
    * Friends-first order sets kind 1; name, tag and param are all Strings, so swapping them still
    * compiles but changes what each target receives.
    */
   public SocialFunction(final Friends friends, final String name, final Farm farm, final String tag, final N4.l next, final String param) {
      super();
      this.kind = 1;
      this.friends = friends;
      this.name = name;
      this.farm = farm;
      this.tag = tag;
      this.next = next;
      this.param = param;
   }

   /**
    * Order starting with name then next sets kind 0.
    */
   public SocialFunction(final String name, final N4.l next, final Friends friends, final Farm farm, final String tag, final String param) {
      super();
      this.kind = 0;
      this.name = name;
      this.next = next;
      this.friends = friends;
      this.farm = farm;
      this.tag = tag;
      this.param = param;
   }

   /**
    * Order starting with name then friends sets kind 2.
    */
   public SocialFunction(final String name, final Friends friends, final String tag, final N4.l next, final Farm farm, final String param) {
      super();
      this.kind = 2;
      this.name = name;
      this.friends = friends;
      this.tag = tag;
      this.next = next;
      this.farm = farm;
      this.param = param;
   }
}
