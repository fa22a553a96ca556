/*
 * Runnable that reuses its three object fields differently by mode. In mode 0, target, data and
 * callback hold the panels, offer and reward; in mode 1 they hold an i.u0_2 target, a report and a
 * tag object. Each constructor fixes its own mode, so the casts in run match what was stored.
 */
package com.zalrezo;

import android.util.Log;

// Mode 0 runs a rewarded-ad offer on the panels; mode 1 persists a non-fatal crash report.
public final class PanelsTask implements Runnable {
   public final int mode;
   public final Object target;
   public final Object callback;
   public final Object data;
   public final boolean flag;

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            Panels.watchAdThen((Panels)this.target, (String)this.data, (N4.a_2)this.callback, this.flag);
            break;
         default:
            i.u0_2 target = (i.u0_2)this.target;
            // Level 3 is Log.DEBUG, so the trace line is written only when debug logging is
            // enabled for that tag.
            boolean isLoggable = Log.isLoggable("FirebaseCrashlytics", 3);
            if (isLoggable) {
               Log.d("FirebaseCrashlytics", "disk worker: log non-fatal event to persistence", null);
            }

            // The tag string is read from the a field when the task runs, not when it is built.
            String tag = ((j3.c)this.callback).a;
            k3.R0_2 report = (k3.R0_2)this.data;
            ((n3.b_2)target.b).e(report, tag, this.flag);
            break;
      }
   }

   public PanelsTask(final Panels panels, final String offer, final N4.a_2 reward, final boolean once) {
      super();
      this.mode = 0;
      this.target = panels;
      this.flag = once;
      this.data = offer;
      this.callback = reward;
   }

   public PanelsTask(final i.u0_2 target, final k3.R0_2 report, final j3.c tag, final boolean flag) {
      super();
      this.mode = 1;
      this.target = target;
      this.data = report;
      this.callback = tag;
      this.flag = flag;
   }
}
