/*
 * Records a name with the SystemClock.elapsedRealtime() reading taken at construction; the
 * controller and its clock are only checked for null.
 */
package app.measurement;

import android.os.SystemClock;

import java.util.Objects;

public final class ElapsedTimestamp {
    public final long elapsedRealtime;
    public final String name;

    public ElapsedTimestamp(UploadController controller, String name) {
        Objects.requireNonNull(controller);
        this.name = name;
        controller.clock().getClass();
        this.elapsedRealtime = SystemClock.elapsedRealtime();
    }
}
