/*
 * Holds a busy flag and a result string in static fields, so the getters and setters on INSTANCE
 * and any direct access from this package all share one process-wide value.
 */
package com.zalrezo;

// Shared state of an account deletion request.
final class Deletion {
   static boolean busy;
   static String result;
   public static final Deletion INSTANCE = new Deletion();

   private Deletion() {
   }

   public final boolean getBusy() {
      return busy;
   }

   public final String getResult() {
      return result;
   }

   public final void setBusy(boolean busy) {
      Deletion.busy = busy;
   }

   public final void setResult(String result) {
      Deletion.result = result;
   }
}
