/*
 * Parcelable holding a Messenger built from an IBinder. Only the binder is written to the parcel,
 * and equality and hashing both go through that binder, so two instances wrapping the same binder
 * are equal and hash alike.
 */
package app.messaging;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import app.creator.ParcelCreator;

public final class MessengerParcel implements Parcelable {
    public static final Creator<MessengerParcel> CREATOR = new ParcelCreator(23);
    public final Messenger messenger;

    public MessengerParcel(IBinder bind) {
        this.messenger = new Messenger(bind);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * A null argument returns false, and an argument of another type returns false through the
     * caught ClassCastException rather than through an instanceof check.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj != null) {
            try {
                return this.messenger.getBinder().equals(((MessengerParcel) obj).messenger.getBinder());
            } catch (ClassCastException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.messenger.getBinder().hashCode();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(this.messenger.getBinder());
    }
}
