/*
 * Reads 48 kHz stereo 16-bit audio from exactly one USB input, or generates silent blocks paced by
 * the monotonic clock when USB input is off, and sends each block to an AAC encoder and an Opus
 * encoder. start picks the mode, stores the recorder in audioRecord and launches a worker thread
 * with running set to true. captureLoop takes that recorder, or null for silence, and loops while
 * running stays true. Each block gets overlay audio mixed in, a presentation time derived from a
 * frame count plus an anchor time, and a peak-level update.
 */
package app.stream

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import app.update.task.UpdateTask
import app.uvc.DiagnosticLog
import com.serenegiant.usb.DispatchTask
import us.talravio.encoder.EncoderService

/** Captures USB audio, or paces silent frames without it, mixes in overlay audio and feeds the AAC and Opus encoders. */
class OverlayAudioCapture(
    context: EncoderService,
    val mp4Output: EncoderCallback,
    val opusOutput: EncoderCallback,
    val errorListener: (String) -> Unit,
    val mixer: AudioMixer,
    val usingUsbInput: Boolean,
) {
    val context: Context = context
    @JvmField
    @Volatile var running = false
    @JvmField
    var audioRecord: AudioRecord? = null
    @JvmField
    var thread: Thread? = null
    /**
     * Largest absolute 16-bit sample value in the most recent block, 0 to 32768.
     */
    @Volatile var peakLevel: Int = 0
    /**
     * Counts blocks handed to the encoders, not sample frames.
     */
    @Volatile var frameCount: Long = 0

    fun start() {
        if (!usingUsbInput) {
            running = true
            thread = Thread(UpdateTask(13, this), "overlay-audio").also { it.start() }
            return
        }
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE }
        // Zero or several USB inputs end the start here; no other input is selected.
        check(devices.size == 1) { "Connect exactly one USB audio input; found ${devices.size}. Microphone fallback is disabled." }
        val format = AudioFormat.Builder()
            .setSampleRate(48_000)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val minimum = AudioRecord.getMinBufferSize(
            48_000,
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the format is unsupported.
        check(minimum > 0) { "48 kHz stereo audio capture is unsupported" }
        val recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
            .setAudioFormat(format).setBufferSizeInBytes(maxOf(minimum * 4, 15_360)).build()
        audioRecord = recorder
        try {
            // If routing fails, the catch below releases the recorder and clears audioRecord
            // before rethrowing.
            check(recorder.state == AudioRecord.STATE_INITIALIZED && recorder.setPreferredDevice(devices.first())) { "USB audio routing failed" }
            running = true
            thread = Thread(DispatchTask(this, recorder, devices, 4), "usb-audio").also { it.start() }
        } catch (error: RuntimeException) {
            recorder.release(); audioRecord = null; throw error
        }
    }

    fun captureLoop(record: AudioRecord?, usbDeviceId: Int) {
        var even: AudioEncoder? = null
        var opus: AudioEncoder? = null
        try {
            even = AudioEncoder("audio/mp4a-latm", 1024, mp4Output)
            // Both encoders are started before recording, and the running check lets a stop that
            // arrives during encoder setup skip recording entirely.
            even.start(); opus = AudioEncoder("audio/opus", 960, opusOutput); opus.start(); if (!running) return; record?.startRecording()
            check(record == null || record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "USB audio recording did not start" }
            // 3840 bytes is 960 stereo frames of 4 bytes, 20 ms at 48 kHz, which matches the Opus
            // frame size of 960.
            val frameBytes = 3840
            val buffer = ByteArray(frameBytes)
            var frames = 0L
            var startUs = -1L
            val timestamp = AudioTimestamp()
            var lastCheckUs = 0L
            val fallbackBytesPerSecond = 48_000 * 2 * 2

            while (running) {
                // A blocking read returns a byte count or a negative error code, which the check
                // below rejects.
                val count = record?.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    ?: run {
                        // Without a recorder, silent frames are paced against the wall clock.
                        java.util.Arrays.fill(buffer, 0, buffer.size, 0)
                        // For example, 960 frames after a start of 5 000 000 µs gives a target of
                        // 5 020 000 µs; before any start exists, the target is now and the block
                        // goes out without waiting.
                        val target = if (startUs >= 0) 1_000_000 * frames / 48_000 + startUs
                            else System.nanoTime() / 1_000
                        val delay = target - System.nanoTime() / 1_000
                        // A delay of 12 345 µs sleeps 12 ms plus 345 000 ns.
                        if (delay > 0) Thread.sleep(delay / 1_000, (delay % 1_000 * 1_000).toInt())
                        else if (delay < -100_000L) {
                            // More than 100 ms behind, the anchor moves forward by the lag, so
                            // later targets are computed from the present instead of racing to
                            // catch up.
                            startUs -= delay
                            DiagnosticLog.INSTANCE.error("Overlay audio clock fell behind by ${-delay / 1_000} ms; resynchronizing")
                        }
                        buffer.size
                }
                if (!running) break
                // A positive multiple of 4 keeps every block made of whole stereo frames.
                check(count > 0 && count % 4 == 0) { "USB audio read failed ($count)" }
                val nowUs = System.nanoTime() / 1_000
                // Once per second, verify the routing and re-anchor the clock to the device timestamp.
                if (record != null && nowUs - lastCheckUs > 1_000_000) {
                    val routed = record.routedDevice
                    check(routed?.id == usbDeviceId) { "USB audio disconnected or rerouted; microphone fallback refused" }
                    if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) == android.media.AudioRecord.SUCCESS) {
                        // The anchor is the device time of frame 0; a framePosition of 96 000
                        // places it 2 s before the timestamp.
                        startUs = timestamp.nanoTime / 1_000 -
                            timestamp.framePosition * 1_000_000L / 48_000
                    }
                    lastCheckUs = nowUs
                }
                if (startUs < 0) {
                    // Without a device timestamp, the first block is dated back by its own length,
                    // for example 3840 bytes at 192 000 bytes per second is 20 000 µs.
                    startUs = nowUs - count.toLong() * 1_000_000L / fallbackBytesPerSecond
                }
                val presentationUs = 1_000_000L * frames / 48_000 + startUs
                mixer.mixInto(buffer, count)
                even.writeSamples(buffer, count, presentationUs)
                opus.writeSamples(buffer, count, presentationUs)
                frames += count / 4; frameCount++
                var peak = 0
                var offset = 0
                while (offset < count) {
                    // Rebuilds a little-endian signed 16-bit sample; left and right samples are
                    // both scanned.
                    val sample = ((buffer[offset].toInt() and 0xff) or (buffer[offset + 1].toInt() shl 8)).toShort().toInt()
                    peak = maxOf(peak, kotlin.math.abs(sample)); offset += 2
                }
                peakLevel = peak
            }
        } catch (exception: RuntimeException) {
            // Errors are reported only while running, so failures caused by stopping are silent;
            // the encoders are closed in every case.
            if (running) { DiagnosticLog.INSTANCE.error("Stream audio: $exception"); errorListener(exception.message ?: exception.toString()) }
        } catch (exception: InterruptedException) {
            Thread.currentThread().interrupt()
            if (running) { DiagnosticLog.INSTANCE.error("Stream audio interrupted: $exception"); errorListener("Stream audio interrupted") }
        } finally { even?.close(); opus?.close() }
    }
}
