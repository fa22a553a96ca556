/*
 * Holds a long and, when invoked, either writes it to a preference editor under
 * HoldHandler.numberKey (kind 0) or passes it with a Map to Social.onClubRowLoaded (any other
 * kind).
 */
package app.overlay;

import app.callback.DoneListener;
import app.prefs.PreferenceEditor;

import com.zalrezo.Social;

import java.util.Map;

public final class DataDispatcher implements DoneListener {
   public final int kind;
   public final long value;

   /**
    * The arguments are value first, then kind.
    */
   public DataDispatcher(long value, int kind) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final Object invoke(Object input) {
      switch(this.kind) {
      case 0:
         PreferenceEditor editor = (PreferenceEditor)input;
         Long boxed = this.value;
         editor.set(HoldHandler.numberKey, boxed);
         return null;
      default:
         return Social.onClubRowLoaded(this.value, (Map)input);
      }
   }
}
