/*
 * Feeds capture details into a ProgramOutput. The one-argument invoke stores a CaptureMode and
 * sets status text like 1920x1080@30. The two-argument invoke sets status text from a width and
 * height alone and leaves captureMode unchanged.
 */
package app.stream;

import app.uvc.CaptureMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import java.io.Serializable;

public final class FrameListener implements Function1, Function2 {
    public final ProgramOutput owner;

    public FrameListener(ProgramOutput owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object captureMode) {
        CaptureMode mode = (CaptureMode) captureMode;
        this.owner.captureMode = mode;
        this.owner.statusText = mode.width + "x" + mode.height + "@" + mode.fps;
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object width, Object height) {
        this.owner.statusText = width + "x" + height + " HDHomeRun";
        return Unit.INSTANCE;
    }
}
