/*
 * Holds one string and routes it by kind when invoked. Kind 0 stores it through a preference
 * editor, kinds 1 to 4 pass it with a typed value to a Social call, and any other kind passes it
 * with a List to Social.onNotesLoaded.
 */
package app.overlay;

import app.callback.DoneListener;
import app.prefs.PreferenceEditor;
import app.prefs.PreferenceKey;

import com.zalrezo.ClubLine;
import com.zalrezo.ClubMember;
import com.zalrezo.OnlineTown;
import com.zalrezo.Social;

import java.util.List;

public final class SocialDispatcher implements DoneListener {
   public final int kind;
   public final String argument;

   /**
    * The handler is ignored, and this constructor always yields kind 0.
    */
   public SocialDispatcher(HoldHandler handler, String argument) {
      this.kind = 0;
      this.argument = argument;
   }

   public SocialDispatcher(String argument, int kind) {
      this.kind = kind;
      this.argument = argument;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         PreferenceEditor editor = (PreferenceEditor)value;
         PreferenceKey key = HoldHandler.textKey;
         String text = this.argument;
         // The text is first written under textKey and then handed to HoldHandler.storeText with
         // the same editor.
         editor.set(key, text);
         HoldHandler.storeText(editor, text);
         return null;
      case 1:
         return Social.sayMatches(this.argument, (ClubLine)value);
      case 2:
         return Social.matchesUid(this.argument, (OnlineTown)value);
      case 3:
         return Social.matchesMember(this.argument, (ClubMember)value);
      case 4:
         return Social.removeFriend2(this.argument, (OnlineTown)value);
      default:
         return Social.onNotesLoaded(this.argument, (List)value);
      }
   }
}
