package us.talravio.encoder;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTimestamp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The phone's audio recorder with the capture dongle's USB audio input behind it (native on a
 * device), in place of Robolectric's ShadowAudioRecord, which can't be extended: a 20 ms minimum
 * buffer, routing to the preferred device, and blocking reads that deliver a 1 kHz tone at half
 * scale, paced in real time, with timestamps to match. Registered in robolectric.properties.
 */
@Implements(AudioRecord.class)
public class HostAudioRecord {
    @RealObject AudioRecord real;
    private long startNanos;
    private long frames;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 50 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startNanos = System.nanoTime();
        frames = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() {
        return real.getPreferredDevice();
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        int channels = real.getChannelCount();
        int count = size / (2 * channels);
        long due = startNanos + (frames + count) * 1_000_000_000L / real.getSampleRate();
        long wait = due - System.nanoTime();
        if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
        for (int i = 0; i < count; i++, frames++) {
            short sample = (short) (16384 * Math.sin(2 * Math.PI * 1000 * frames / real.getSampleRate()));
            for (int c = 0; c < channels; c++) {
                data[offset++] = (byte) sample;
                data[offset++] = (byte) (sample >> 8);
            }
        }
        return count * 2 * channels;
    }

    @Implementation
    protected int native_get_timestamp(AudioTimestamp timestamp, int timebase) {
        timestamp.framePosition = frames;
        timestamp.nanoTime = startNanos + frames * 1_000_000_000L / real.getSampleRate();
        return AudioRecord.SUCCESS;
    }
}
