/*
 * Parcelable wrapper for one Intent, written as field 1 between Clamp.beginHeader and
 * Clamp.finishHeader and created back through ParcelCreator kind 22.
 */
package app.messaging;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.creator.ParcelCreator;
import app.parcel.BaseParcelable;
import app.util.Clamp;

public final class IntentHolder extends BaseParcelable {
    public static final Parcelable.Creator<IntentHolder> CREATOR = new ParcelCreator(22);
    public final Intent intent;

    public IntentHolder(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // finishHeader takes the position returned by beginHeader to close the block around the
        // written fields.
        int pos = Clamp.beginHeader(dest, 20293);
        Clamp.writeParcelable(dest, 1, this.intent, flags);
        Clamp.finishHeader(dest, pos);
    }
}
