package us.talravio.encoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone's codec as Robolectric's ShadowMediaCodec gives it, plus the input surface an encoder
 * hands out after configure (native on a device). Nothing draws into it under Robolectric; frames
 * reach the codec only through its input buffers. Registered in robolectric.properties.
 */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
