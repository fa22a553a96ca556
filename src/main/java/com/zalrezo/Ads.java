/*
 * Decides whether returning to the app should show an app-open ad, using timestamps kept in static
 * fields. adShowing stamps adAt and fullAt, appOpenShown also stamps appOpenAt, and leaving stamps
 * flowAt. paused records the pause, counts it in leaves and marks whether a recent ad caused it.
 * onReturn consumes pausedAt, so each pause is judged once, and then applies the away, gap and
 * flow windows. stillBack tells a caller holding an earlier leaves count whether any pause has
 * happened since.
 */
package com.zalrezo;

public final class Ads {
   public static final Ads INSTANCE = new Ads();
   private static final long AD_MS = 10000L;
   public static final long SETTLE_MS = 600L;
   private static final long FLOW_MS = 15000L;
   private static volatile boolean adTrip;
   private static volatile long pausedAt;
   private static volatile long adAt;
   private static volatile long flowAt;
   private static volatile int leaves;
   private static volatile long appOpenAt;
   public static volatile long fullAt;
   public static boolean resumeOn = true;
   public static long RESUME_AWAY_MS = 240000L;
   public static long RESUME_GAP_MS = 1200000L;

   public final boolean getResumeOn() {
      return resumeOn;
   }

   public final void setResumeOn(boolean resumeOn) {
      Ads.resumeOn = resumeOn;
   }

   public final long getRESUME_AWAY_MS() {
      return RESUME_AWAY_MS;
   }

   public final void setRESUME_AWAY_MS(long value) {
      RESUME_AWAY_MS = value;
   }

   public final long getRESUME_GAP_MS() {
      return RESUME_GAP_MS;
   }

   public final void setRESUME_GAP_MS(long value) {
      RESUME_GAP_MS = value;
   }

   public final long getAppOpenAt() {
      return appOpenAt;
   }

   public final int getLeaves() {
      return leaves;
   }

   public final long getFullAt() {
      return fullAt;
   }

   // A pause within 10 s of an ad being shown is treated as caused by that ad.
   public final void paused(long t) {
      pausedAt = t;
      ++leaves;
      adTrip = adAt >= t - AD_MS;
      // Clearing adAt means the next pause counts as ad-caused only if adShowing runs again before
      // it.
      adAt = 0L;
   }

   // True when coming back to the app should show an app-open ad.
   public final boolean onReturn(long now, boolean foreground) {
      long p = pausedAt;
      pausedAt = 0L;
      if (p != 0L && !adTrip && foreground && resumeOn) {
         if (now - p < RESUME_AWAY_MS) {
            return false;
         } else {
            long flow = flowAt;
            // Example: a pause at 1,000,000 ms, now at 1,300,000 ms, appOpenAt 0 and flowAt
            // 990,000. The away time of 300,000 passes the 240,000 limit and the gap check passes.
            // But 985,000 > 990,000 and 990,000 > 1,300,000 both fail, so a leaving stamp within
            // 15 s before the pause blocks the ad.
            return now - appOpenAt < RESUME_GAP_MS ? false : p - FLOW_MS > flow || flow > now;
         }
      } else {
         return false;
      }
   }

   private Ads() {
   }

   public static void adShowing() {
      adAt = System.currentTimeMillis();
      fullAt = adAt;
   }

   public static void appOpenShown() {
      appOpenShownAt(System.currentTimeMillis());
      adShowing();
   }

   public static void appOpenShownAt(long at) {
      appOpenAt = at;
   }

   public static void leaving() {
      leavingAt(System.currentTimeMillis());
   }

   public static void leavingAt(long at) {
      flowAt = at;
   }

   public static boolean stillBack(int leaveCount) {
      boolean back;
      if (leaves == leaveCount && pausedAt == 0L) {
         back = true;
      } else {
         back = false;
      }

      return back;
   }
}
