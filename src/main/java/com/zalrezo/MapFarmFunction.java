/*
 * One-argument callback that casts its argument to a Map and forwards it, after the six values
 * captured at construction, to Social.cloudOldPoints, returning that result.
 */
package com.zalrezo;

import java.util.Map;

public final class MapFarmFunction implements N4.l {
   public final CloudBackend backend;
   public final String name;
   public final Farm farm;
   public final String tag;
   public final int count;
   public final boolean flag;

   @Override
   public final Object invoke(final Object p1) {
      // A non-Map argument throws ClassCastException, while null passes the cast unchanged.
      Map map = (Map)p1;
      return Social.cloudOldPoints(this.backend, this.name, this.farm, this.tag, this.count, this.flag, map);
   }

   public MapFarmFunction(final Farm farm, final String name, final String tag, final CloudBackend backend, final int count, final boolean flag) {
      super();
      this.backend = backend;
      this.name = name;
      this.farm = farm;
      this.tag = tag;
      this.count = count;
      this.flag = flag;
   }
}
