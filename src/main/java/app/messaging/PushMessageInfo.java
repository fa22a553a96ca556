/*
 * Parcelable carrying the strings of a push message plus a priority and a version tag, written as
 * numbered fields 1 to 7 inside one Clamp header block and created back through ParcelCreator kind
 * 24. The five-argument constructor leaves priority at 0 and fills version with a fixed tag; the
 * seven-argument constructor takes both from its caller.
 */
package app.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import app.creator.ParcelCreator;
import app.parcel.BaseParcelable;
import app.util.Clamp;

public final class PushMessageInfo extends BaseParcelable {
    public static final Parcelable.Creator<PushMessageInfo> CREATOR = new ParcelCreator(24);
    public final String from;
    public final String messageId;
    public final String messageType;
    /**
     * priority is the only non-final field, so it can be set after construction and before the
     * object is written.
     */
    public int priority;
    public final String category;
    public final String token;
    public final String version;

    public PushMessageInfo(String from, String messageId, String messageType, String category, String token) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.category = category;
        this.token = token;
        this.version = "fcm-25.1.3";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int pos = Clamp.beginHeader(dest, 20293);
        Clamp.writeString(dest, 1, this.from);
        Clamp.writeString(dest, 2, this.messageId);
        Clamp.writeString(dest, 3, this.messageType);
        Clamp.writeString(dest, 4, this.category);
        Clamp.writeString(dest, 5, this.token);
        // Unlike the string fields, field 6 gets its header from writeHeader and its int is
        // written straight to the parcel.
        int n = this.priority;
        Clamp.writeHeader(dest, 6, 4);
        dest.writeInt(n);
        Clamp.writeString(dest, 7, this.version);
        Clamp.finishHeader(dest, pos);
    }

    public PushMessageInfo(String from, String messageId, String messageType, String category, String token, int priority, String version) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.category = category;
        this.token = token;
        this.priority = priority;
        this.version = version;
    }
}
