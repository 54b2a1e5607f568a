package app.lambdas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.stream.OverlayController;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

/**
 * Function object that switches on index. Index 13 gives the bridge script that OverlayController
 * injects into url layers: the overlay renderer from the app's assets, the same script the local
 * overlay page loads, so window.OverlayRenderer exists in any page.
 */
public final class IndexedLambda implements Function0 {
    public final int index;
    public final Object owner;

    public IndexedLambda(int index, Object owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 13: {
                OverlayController controller = (OverlayController) owner;
                try (InputStream input = controller.context.getAssets().open("overlay-render.js")) {
                    return TextStreamsKt.readText(new InputStreamReader(input, Charsets.UTF_8));
                } catch (IOException error) {
                    throw rethrow(error);
                }
            }
            default:
                throw new IllegalArgumentException("Unknown lambda index " + index);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
