package tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.serenegiant.usb.DispatchTask;

import us.talravio.encoder.MainActivity;

/**
 * Work run on a background executor, picked by kind. Kind 9 decodes a preview JPEG and hands the
 * bitmap (null when undecodable) to the main thread, where DispatchTask 3 shows it.
 */
public final class BackgroundTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public BackgroundTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        byte[] jpeg = (byte[]) this.first;
        MainActivity activity = (MainActivity) this.second;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        activity.handler.post(new DispatchTask(activity, bitmap, jpeg, 3));
    }
}
