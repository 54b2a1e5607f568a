/*
 * Bundles several small, unrelated callbacks in one class, and the kind field picks which body
 * runs in each interface method. The one-argument invoke reads a file as UTF-8 text, formats a
 * capture mode label, or tests whether a device name looks camera-like. The no-argument invoke
 * either starts a dedicated handler thread or scans the platform codec list into a catalog of HEVC
 * and H.264 encoders and decoders with their bitrate ranges. apply returns a class name, a field
 * of its input, or the input itself. No state is shared beyond kind, which is fixed at
 * construction.
 */
package app.metadata.id3;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.uvc.CaptureMode;
import app.uvc.CodecCatalog;
import app.uvc.CodecFormatFilter;
import app.uvc.CodecSelector;
import app.uvc.DiagnosticLog;
import app.uvc.EncoderInfo;
import source.h0_2;
import y0.q_2;
import kotlin.Lazy;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class CodecProbe implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function0, p1.e_2, m.g_2 {
  /**
   * Switch selector: for example 1, 3 and others in invoke(Object); 2 and others in invoke(); 6,
   * 9, 10 and others in apply.
   */
  public final int kind;

  public CodecProbe(int kind) {
    this.kind = kind;
  }

  @Override
  public Object invoke(Object input) {
    try {
      Object result;
      File it;
      boolean contains;
      switch (kind) {
        case 1:
          it = (File) input;
          Intrinsics.checkNotNullParameter(it, "it");
          Charset charset = Charsets.UTF_8;
          Intrinsics.checkNotNullParameter(charset, "charset");
          InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(it), charset);
          // If reading fails, closeFinally closes the reader and keeps any close error as
          // suppressed before the original error is rethrown; on success the reader is closed
          // below.
          try {
            InputStreamReader reader = inputStreamReader;
            result = TextStreamsKt.readText(reader);
          } catch (Throwable e) {
            try {
              throw e;
            } catch (Throwable rethrown) {
              CloseableKt.closeFinally(inputStreamReader, e);
              throw rethrown;
            }
          }
          inputStreamReader.close();
          return result;
        case 3:
          CaptureMode captureMode = (CaptureMode) input;
          Intrinsics.checkNotNullParameter(captureMode, "it");
          // For example width 1920, height 1080, fps 30 and type 2 give "1920x1080@30/type2".
          String label = captureMode.width + "x" + captureMode.height + "@" + captureMode.fps + "/type" + captureMode.type;
          return label;
        default:
          // USB/UVC/JPEG camera names match, IRLDirector devices are excluded
          String name = (String) input;
          Intrinsics.checkNotNullParameter(name, "it");
          contains = false;
          // Only the exclusion is case-sensitive: "USB Camera" gives true and "IRLDirector uvc"
          // gives false, but "irldirector uvc" gives true.
          if (!StringsKt.contains(name, "IRLDirector", false) && (StringsKt.contains(name, "uvc", true) || StringsKt.contains(name, "usb", true) || StringsKt.contains(name, "jpeg", true))) {
            contains = true;
          }
          result = contains;
          return result;
      }
    } catch (Throwable undeclared) {
      // Checked exceptions, such as FileNotFoundException from opening the file, escape unwrapped
      // even though invoke declares none.
      throw sneakyThrow(undeclared);
    }
  }

  @Override
  public void accept(Object input) {
    ((h0_2) input).b.getClass();
  }

  @Override
  public Object apply(Object input) {
    switch (this.kind) {
      case 6:
        e0.n_2 node = (e0.n_2) input;
        node.getClass();
        return node.getClass().getSimpleName();
      case 9:
        b1.a_2 entry = (b1.a_2) input;
        return entry.b;
      case 10:
        return ((b1.a_2) input).c;
      default:
        q_2 sample = (q_2) input;
        return sample;
    }
  }

  @Override
  public Object invoke() {
    switch (this.kind) {
      case 2:
        // Each call creates and starts a new thread; getLooper waits until that thread's looper
        // exists, so the returned Handler posts work to it.
        HandlerThread handlerThread = new HandlerThread("usb-camera");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        return new Handler(looper);
      default:
        Lazy lazyValue = CodecSelector.catalogCache;
        ArrayList encoders = new ArrayList();
        ArrayList decoders = new ArrayList();
        try {
          // The argument 0 is MediaCodecList.REGULAR_CODECS, so only regular codecs are listed.
          for (MediaCodecInfo mediaCodecInfo : new MediaCodecList(0).getCodecInfos()) {
            // On API 29 and above, alias entries, which name another codec, are skipped; isAlias
            // cannot be called on older versions.
            if (Build.VERSION.SDK_INT < 29 || !mediaCodecInfo.isAlias()) {
              boolean hardwareAccelerated;
              if (Build.VERSION.SDK_INT >= 29) {
                hardwareAccelerated = mediaCodecInfo.isHardwareAccelerated();
              } else {
                // before API 29 software codecs are recognized by their name prefix
                String name = mediaCodecInfo.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                String lowerCase = name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                // The name is lower-cased with Locale.ROOT, so the prefix match ignores case, and
                // any name without these prefixes counts as hardware.
                hardwareAccelerated = (StringsKt.startsWith(lowerCase, "omx.google.", false) || StringsKt.startsWith(lowerCase, "c2.android.", false) || StringsKt.startsWith(lowerCase, "c2.google.", false)) ? false : true;
              }
              // HEVC is checked before H.264, so one codec can yield up to two entries, one for
              // each format.
              for (String codec : (List<String>) ArraysKt.asList(new String[]{"hevc", "h264"})) {
                Intrinsics.checkNotNullParameter(codec, "codec");
                // Any value other than "hevc" maps to video/avc.
                String mimeType = codec.equals("hevc") ? "video/hevc" : "video/avc";
                String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                Intrinsics.checkNotNullExpressionValue(supportedTypes, "getSupportedTypes(...)");
                for (String supportedType : supportedTypes) {
                  // Supported types match ignoring case, but capabilities are then requested with
                  // the lower-case constant.
                  if (StringsKt.equals(supportedType, mimeType, true)) {
                    try {
                      MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(mimeType);
                      MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
                      if (videoCapabilities != null) {
                        if (mediaCodecInfo.isEncoder()) {
                          // encoders must accept COLOR_FormatSurface input
                          int[] colorFormats = capabilitiesForType.colorFormats;
                          Intrinsics.checkNotNullExpressionValue(colorFormats, "colorFormats");
                          int length = colorFormats.length;
                          int i = 0;
                          int index = 0;
                          // The loop sets i to -1 when no entry matches and leaves it at 0 when
                          // one does, so i only serves as a found flag.
                          while (true) {
                            if (index >= length) {
                              i = -1;
                              break;
                            } else if (2130708361 == colorFormats[index]) {
                              break;
                            } else {
                              index++;
                            }
                          }
                          if ((i >= 0) == false) {
                            // This break leaves the supported-types loop, so an encoder without
                            // the format gets no entry for this codec; decoders skip the check.
                            break;
                          }
                        }
                        String codecName = mediaCodecInfo.getName();
                        Intrinsics.checkNotNullExpressionValue(codecName, "getName(...)");
                        // The minimum rounds up and the maximum rounds down, keeping the range
                        // inside what the codec accepts: a lower bound of 1 bps gives 1 kbps, and
                        // an upper bound of 64,000,500 bps gives 64,000 kbps. The long cast keeps
                        // the +999 from overflowing near Integer.MAX_VALUE.
                        int minKbps = (int) (((long) ((Number) videoCapabilities.getBitrateRange().getLower()).intValue() + 999) / 1000);
                        int maxKbps = ((Number) videoCapabilities.getBitrateRange().getUpper()).intValue() / 1000;
                        EncoderInfo encoderInfo = new EncoderInfo(codecName, codec, hardwareAccelerated, minKbps, maxKbps, new CodecFormatFilter(videoCapabilities, mediaCodecInfo, capabilitiesForType, mimeType, codec));
                        if (mediaCodecInfo.isEncoder()) {
                          encoders.add(encoderInfo);
                        } else {
                          decoders.add(encoderInfo);
                        }
                      }
                    } catch (IllegalArgumentException e) {
                      // A codec whose capabilities cannot be read is logged and left out, and the
                      // scan goes on with the next codec.
                      DiagnosticLog.INSTANCE.warn("video capabilities: " + mediaCodecInfo.getName() + " / " + codec + " could not be read: " + e);
                    }
                    // Only the first matching supported type is used, whether or not an entry was
                    // added.
                    break;
                  }
                }
              }
            }
          }
        } catch (RuntimeException e) {
          // Any runtime failure discards the partial lists and returns an empty catalog with a
          // message that a user can read.
          DiagnosticLog.INSTANCE.error("video capabilities: discovery failed: " + e);
          List emptyList = CollectionsKt.emptyList();
          return new CodecCatalog(emptyList, emptyList, "The device could not report its video capabilities.");
        }
        // A null message marks a successful scan, even when both lists are empty.
        return new CodecCatalog(encoders, decoders, null);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so it never fails, and the original exception propagates
    // unchanged.
    throw (T) thrown;
  }
}
