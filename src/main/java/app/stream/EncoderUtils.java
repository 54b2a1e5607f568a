/*
 * Static helpers for an Android encoder app: they list the device's LAN IPv4 addresses, split
 * H.264 Annex B streams into NAL units, build infrared transmitter packets, check user-entered
 * channels, colours, positions, aliases and URLs, load the saved encoder settings, report which
 * hardware H.264 output modes fit the attached USB capture inputs, and post the management
 * notification. IR sending is a chain of three calls: encodeIrTimings turns microsecond timings
 * into run bytes, buildIrPackets wraps them with repeat and carrier bytes, and buildTViewPackets
 * cuts the result into numbered packets. buildCapabilitiesJson and verifyEncoderSupport both start
 * from the stored settings and read USB modes through AppExecutors. Checked failures reach callers
 * unchecked through sneakyThrow.
 */
package app.stream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import app.encoder.stats.AppExecutors;
import app.uvc.CaptureMode;
import app.uvc.CodecSelector;
import app.uvc.EncoderInfo;
import app.uvc.VideoOutputFormat;
import us.talravio.encoder.MainActivity;
import us.talravio.encoder.ManagementService;
import us.talravio.encoder.SetupActivity;

/**
 * Holds only static members and is abstract, so it is never instantiated directly.
 */
public abstract class EncoderUtils {
  // IR carrier frequencies supported by the TView transmitter, addressed by index
  public static final int[] carrierFrequencies = new int[]{
    38000, 37900, 37917, 36000, 40000, 39700, 35750, 36400, 36700, 37000,
    37700, 38380, 38400, 38462, 38740, 39200, 42000, 43600, 44000, 33000,
    33500, 34000, 34500, 35000, 40500, 41000, 41500, 42500, 43000, 45000
  };

  /**
   * Caps the whole framed IR signal; at 56 payload bytes per packet this allows at most 19
   * packets. encodeIrTimings stops at 1017 bytes so that the 7 framing bytes added by
   * buildIrPackets still fit.
   */
  private static final int MAX_TVIEW_IR_COMMAND_BYTES = 1024;

  /**
   * Returns the dotted IPv4 strings of every up, non-loopback interface, with link-local
   * (169.254.x.x) and loopback addresses removed.
   */
  public static List getLocalIpv4Addresses() {
    // Any failure, such as a SocketException from the interface query, is rethrown unchecked
    // rather than turned into an empty list.
    try {
      Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
      ArrayList interfaces = Collections.list(enumeration);
      ArrayList arrayList = new ArrayList();
      Iterator iterator = interfaces.iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        NetworkInterface networkInterface = (NetworkInterface) element;
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          arrayList.add(element);
        }
      }

      ArrayList addresses = new ArrayList();
      iterator = arrayList.iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        NetworkInterface networkInterface = (NetworkInterface) element;
        Enumeration<InetAddress> enumeration2 = networkInterface.getInetAddresses();
        ArrayList arrayList2 = Collections.list(enumeration2);
        addresses.addAll(arrayList2);
      }

      ArrayList inet4s = new ArrayList();
      iterator = addresses.iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        InetAddress address = (InetAddress) element;
        if (address instanceof Inet4Address) {
          inet4s.add(element);
        }
      }

      ArrayList arrayList3 = new ArrayList();
      iterator = inet4s.iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        Inet4Address address = (Inet4Address) element;
        if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
          arrayList3.add(element);
        }
      }

      ArrayList ips = new ArrayList();
      iterator = arrayList3.iterator();
      while (iterator.hasNext()) {
        Inet4Address address = (Inet4Address) iterator.next();
        String ip = address.getHostAddress();
        if (ip != null) {
          ips.add(ip);
        }
      }
      // Duplicates can appear when several interfaces report the same address, and only the first
      // copy is kept.
      List distinctIps = CollectionsKt.distinct(ips);
      if (distinctIps.size() <= 1) {
        return CollectionsKt.toList(distinctIps);
      }
      Comparable[] sorted = (Comparable[]) distinctIps.toArray(new Comparable[0]);
      if (sorted.length > 1) {
        Arrays.sort(sorted);
      }
      return ArraysKt.asList(sorted);
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Splits an Annex B stream at its 3- or 4-byte start codes.
  public static ArrayList splitNalUnits(byte[] data) {
    ArrayList units = new ArrayList();
    int units2 = 0;
    int start = -1;
    while (units2 < data.length) {
      int startCode = 0;
      // The 4-byte form is tested first, so 00 00 00 01 is never read as a zero byte followed by a
      // 3-byte code.
      if (units2 + 3 < data.length && data[units2] == 0 && data[units2 + 1] == 0 && data[units2 + 2] == 0 && data[units2 + 3] == 1) {
        startCode = 4;
      }
      else {
        if (units2 + 2 < data.length && data[units2] == 0 && data[units2 + 1] == 0 && data[units2 + 2] == 1) {
          startCode = 3;
        }
      }
      if (startCode > 0) {
        // Requiring units2 > start means back-to-back start codes produce no empty unit.
        if (start >= 0 && units2 > start) {
          units.add(Arrays.copyOfRange(data, start, units2));
        }
        start = units2 + startCode;
        units2 += startCode;
      } else {
        units2++;
      }
    }
    // The last unit runs to the end of the data; a trailing start code with nothing after it adds
    // nothing.
    if (start >= 0 && start < data.length) {
      units.add(Arrays.copyOfRange(data, start, data.length));
    }
    return units;
  }

  /**
   * Trims the input and turns a dash into a dot, then requires 1 to 6 digits with an optional 1 to
   * 3 digit subchannel: " 8-1 " becomes "8.1" and "8.1234" is rejected.
   */
  public static String validateChannel(String channel) {
    String value = StringsKt.replace(StringsKt.trim((CharSequence) channel).toString(), '-', '.', false);
    Pattern channelPattern = Pattern.compile("[0-9]{1,6}(?:\\.[0-9]{1,3})?");
    if (!channelPattern.matcher(value).matches()) {
      throw new IllegalArgumentException("Enter a channel such as 8.1");
    } else {
      return value;
    }
  }

  // Timings are sent in 16 microsecond units, at most 127 per byte; the high bit marks a pulse.
  public static byte[] encodeIrTimings(ArrayList timingsUs) {
    if (timingsUs.isEmpty()) {
      throw new IllegalArgumentException("IR code contains no timings");
    } else {
      ArrayList data = new ArrayList();
      int index = 0;
      Iterator iterator = ((Iterable)timingsUs).iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        int i = index++;
        if (i < 0) {
          CollectionsKt.throwIndexOverflow();
        }
        int duration = ((Number)element).intValue();
        if (new IntRange(1, 1000000).contains(duration)) {
          // For example, 560 µs gives (560+8)/16 = 35, sent as 35|128 = 163 for a pulse, while
          // 9000 µs gives 563 units, sent as bytes of 127, 127, 127, 127 and 55.
          duration = (duration + 8) / 16;
          if (duration <= 0) {
            duration = 1;
          }
          boolean burst = i % 2 == 0;
          int remaining = duration;
          while (remaining > 0) {
            int count = remaining < 127 ? remaining : 127;
            data.add(Byte.valueOf((byte)(count | (burst ? 128 : 0))));
            remaining -= count;
            // The check runs after each byte is added, so the limit applies while encoding and
            // stops it early instead of after the whole list is built.
            if (data.size() > 1017) {
              throw new IllegalArgumentException("IR command is too long for the TView transmitter. Import a shorter recording.");
            }
          }
        } else {
          throw new IllegalArgumentException("IR timing is outside the supported range");
        }
      }

      byte[] encoded = new byte[data.size()];
      for (int position = 0; position < encoded.length; position++) {
        encoded[position] = ((Number) data.get(position)).byteValue();
      }
      return encoded;
    }
  }

  /**
   * Throws JSONException when the payload is not a JSON object. A missing "logFile" is read as an
   * empty string by optString, so it matches only an empty instanceLogFile.
   */
  public static boolean isSameLogFile(String payload, String instanceLogFile) throws JSONException {
    return Objects.equals((new JSONObject(payload)).optString("logFile"), instanceLogFile);
  }

  // Splits the payload into 56-byte chunks, each prefixed with a 5-byte TView header.
  public static ArrayList buildTViewPackets(byte[] payload, int id, int command) {
    if (!new IntRange(1, 15).contains(id) || !new IntRange(1, 127).contains(command)) {
      throw new IllegalArgumentException("Invalid TView packet or command ID");
    } else if (payload.length > MAX_TVIEW_IR_COMMAND_BYTES) {
      throw new IllegalArgumentException("IR command is too long for the TView transmitter. Import a shorter recording.");
    } else {
      // Rounds up, so a 120-byte payload gives 2 full chunks and one of 8 bytes.
      int chunkCount = payload.length / 56 + (payload.length % 56 == 0 ? 0 : 1);
      ArrayList chunks = new ArrayList(chunkCount);

      for (int offset = 0; offset >= 0 && offset < payload.length; offset += 56) {
        int end = payload.length - offset;
        // Limits the chunk to 56 bytes; only the last chunk can be shorter.
        if (56 <= end) {
          end = 56;
        }

        ArrayList byteList = new ArrayList(end);

        for(int index = 0; index < end; ++index) {
          byteList.add(payload[offset + index]);
        }

        chunks.add(byteList);
      }

      ArrayList packets = new ArrayList(chunks.size());
      int chunkIndex = 0;
      Iterator iterator = chunks.iterator();

      while(iterator.hasNext()) {
        Object element = iterator.next();
        int sequence = chunkIndex++;
        if (sequence < 0) {
          CollectionsKt.throwIndexOverflow();
        }
        Collection chunk = ((Collection)element);
        // For that 120-byte payload the headers are [2,59,id,3,1], [2,59,id,3,2] and
        // [2,11,id,3,3].
        byte[] first5 = new byte[]{2, (byte)(chunk.size() + 3), (byte)id, (byte)chunks.size(), (byte)(sequence + 1)};
        byte[] chunkResult = new byte[chunk.size()];
        int limit;
        int index = 0;

        for(limit = chunkResult.length; index < limit; ++index) {
          Object item = ((List)chunk).get(index);
          chunkResult[index] = ((Number)item).byteValue();
        }

        byte[] packet = ArraysKt.plus(first5, chunkResult);
        packets.add(packet);
      }

      return packets;
    }
  }

  /**
   * Builds the signal as 'S','T', repeat byte, 'D', carrier index, the encoded timings and
   * 'E','N', then packetizes it. The repeat count is also passed as the command ID, so it must be
   * 1 to 127.
   */
  public static ArrayList buildIrPackets(int id, int repeat, int frequencyHz, byte[] timings) {
    if (timings.length == 0) {
      throw new IllegalArgumentException("IR code contains no timings");
    } else {
      int frequencyIndex;
      // Frequencies under 1000 Hz fall back to index 0 instead of being matched.
      if (frequencyHz >= 1000) {
        // Index of the supported carrier frequency closest to the requested one
        IntIterator iterator = new IntRange(0, 29).iterator();
        if (!iterator.hasNext()) {
          throw new NoSuchElementException();
        }

        int best = iterator.nextInt();
        if (iterator.hasNext()) {
          int distance = Math.abs(carrierFrequencies[best] - frequencyHz);

          do {
            int candidate = iterator.nextInt();
            int candidateDistance = Math.abs(carrierFrequencies[candidate] - frequencyHz);
            // The strict comparison keeps the lower index on ties. For example, 38200 Hz picks
            // 38380 (index 11, 180 Hz away) over 38000 and 38400, which are both 200 Hz away.
            if (distance > candidateDistance) {
              best = candidate;
              distance = candidateDistance;
            }
          } while(iterator.hasNext());
        }

        frequencyIndex = best;
      } else {
        frequencyIndex = 0;
      }

      byte repeatByte = (byte)repeat;
      byte frequencyByte = (byte)frequencyIndex;
      byte[] irSignal = ArraysKt.plus(ArraysKt.plus(new byte[]{'S', 'T', repeatByte, 'D', frequencyByte}, timings), new byte[]{'E', 'N'});
      return buildTViewPackets(irSignal, id, repeat);
    }
  }

  /**
   * Describes the input modes and hardware H.264 output modes for the current settings. Video
   * input, or no capture device, takes the fixed-candidate path. Otherwise modes advertised over
   * USB are grouped and checked. When devices exist but report no modes, the second path runs with
   * "pending" set to true.
   */
  public static JSONObject buildCapabilitiesJson(Context context) throws JSONException {
    EncoderSettings settings = loadSettings(context);
    int width = settings.width;
    int height = settings.height;
    int fps = settings.fps;
    List devices;
    if (settings.usesVideoInput()) {
      devices = Collections.emptyList();
    } else {
      devices = AppExecutors.captureDevices(context);
    }

    List modes = new ArrayList();
    for (Object d : devices) {
      modes.addAll(AppExecutors.readModes(AppExecutors.deviceKey((UsbDevice) d)));
    }

    // Distinct removes modes that more than one device advertises, so each is offered once.
    modes = CollectionsKt.distinct((Iterable) modes);
    boolean pending = settings.usesVideoInput() || devices.isEmpty();
    JSONArray outputs = new JSONArray();

    if (pending) {
      // Without advertised USB modes, offer common sizes plus the configured one
      Triple[] defaults = new Triple[]{
              new Triple(640, 360, 30),
              new Triple(1280, 720, 30),
              new Triple(1920, 1080, 30),
              new Triple(width, height, fps)
      };
      // Distinct drops the configured size when it equals one of the defaults, for example
      // 1280x720 at 30 fps.
      for (Object item : CollectionsKt.distinct(ArraysKt.asList(defaults))) {
        Triple candidate = (Triple) item;
        int candidateWidth = ((Number) candidate.getFirst()).intValue();
        int candidateHeight = ((Number) candidate.getSecond()).intValue();
        int candidateFps = ((Number) candidate.getThird()).intValue();
        EncoderInfo encoderInfo = CodecSelector.findEncoderFor(new VideoOutputFormat(candidateWidth, candidateHeight, candidateFps, "h264"));
        // Only hardware encoders are listed, and the bitrate range is clamped to 500 to 50000
        // kbps.
        if (encoderInfo != null && encoderInfo.hardware) {
          outputs.put(new JSONObject()
                  .put("resolution", candidateWidth + "x" + candidateHeight)
                  .put("fps", candidateFps)
                  .put("encoder", encoderInfo.name)
                  .put("minKbps", Math.max(500, encoderInfo.minKbps))
                  .put("maxKbps", Math.min(50000, encoderInfo.maxKbps)));
        }
      }
      return new JSONObject().put("success", true)
              .put("inputModes", new JSONArray())
              .put("outputModes", outputs)
              .put("pending", false)
              .put("message", settings.isHdHomeRun()
                      ? "Hardware H.264 output modes for HDHomeRun. Broadcast audio and video format support depends on this Android device."
                      : settings.usesVideoInput()
                      ? "Hardware H.264 output modes for video playback. Source format support depends on this Android device; primary video audio is disabled."
                      : "Hardware H.264 output modes. Connect USB HDMI capture to read its advertised input modes.");
    }

    ArrayList advertised = new ArrayList((Collection)modes);

    ArrayList newList = new ArrayList();
    Iterator iterator = ((Iterable)modes).iterator();

    while(iterator.hasNext()) {
      Object element = iterator.next();
      CaptureMode mode = (CaptureMode)element;
      // A mode with the configured size and a higher rate can also run at the configured rate. For
      // example, 1920x1080 at 60 fps with settings of 1080p30 adds a 1080p30 entry to the groups
      // below.
      if (mode.width == width && mode.height == height && mode.fps >= fps) {
        newList.add(element);
      }
    }

    Iterator iterator2 = ((Iterable)newList).iterator();

    while(iterator2.hasNext()) {
      Object element2 = iterator2.next();
      CaptureMode matching = (CaptureMode)element2;
      advertised.add(new CaptureMode(matching.width, matching.height, fps, matching.type));
    }

    // Groups modes by width, height and fps in first-seen order, so one output entry can list
    // several pixel formats.
    LinkedHashMap matchingModes = new LinkedHashMap();

    Iterator iterator3 = ((Iterable)advertised).iterator();

    while (iterator3.hasNext()) {
      Object element3 = iterator3.next();
      CaptureMode modeGroup = (CaptureMode)element3;
      Triple triple = new Triple(modeGroup.width, modeGroup.height, modeGroup.fps);
      Object bucket = matchingModes.get(triple);
      if (bucket == null) {
        ArrayList created = new ArrayList();
        matchingModes.put(triple, created);
        bucket = created;
      }

      ((Collection)bucket).add(element3);
    }

    // Orders the groups by the chain comparator before they are written, so output order follows
    // that comparator, not USB order.
    TreeMap sorted = new TreeMap((Comparator)(new ChainComparator(0, new OrderComparator(0))));
    sorted.putAll(matchingModes);

    Iterator iterator4 = sorted.entrySet().iterator();
    while(iterator4.hasNext()) {
      Map.Entry pair = (Map.Entry)iterator4.next();
      Iterable groupModes = (Iterable)pair.getValue();
      Triple key = (Triple)pair.getKey();
      Object modeWidth = key.getFirst();
      Object modeHeight = key.getSecond();
      Object modeFps = key.getThird();
      VideoOutputFormat format = new VideoOutputFormat(((Number) modeWidth).intValue(), ((Number) modeHeight).intValue(),
              ((Number) modeFps).intValue(), "h264");
      EncoderInfo encoderInfo = CodecSelector.findEncoderFor(format);
      if (encoderInfo != null && encoderInfo.hardware) {
        JSONObject encoded = new JSONObject()
                .put("resolution", modeWidth + "x" + modeHeight)
                .put("fps", ((Number)modeFps).intValue())
                .put("encoder", encoderInfo.name)
                .put("minKbps", Math.max(500, encoderInfo.minKbps))
                .put("maxKbps", Math.min(50000, encoderInfo.maxKbps));
        boolean firstIfAny = true;
        Object formats = new ArrayList();
        Iterator iterator5 = groupModes.iterator();

        while(iterator5.hasNext()) {
          Object element5 = iterator5.next();
          CaptureMode modeFormat = (CaptureMode)element5;
          firstIfAny = true;
          // Type 7 is reported as MJPEG and every other type as YUYV, the same mapping used for
          // inputModes below.
          if (modeFormat.type != 7) {
             firstIfAny = false;
          }
          ((Collection)formats).add(firstIfAny ? "MJPEG" : "YUYV");
        }

        formats = CollectionsKt.distinct((Iterable)formats);
        outputs.put(encoded.put("formats", new JSONArray((Collection)formats)));
      }
    }

    JSONObject input_modes = new JSONObject().put("success", true);
    ArrayList inputModes = new ArrayList(modes.size());
    Iterator modeIterator = ((Iterable)modes).iterator();

    while(modeIterator.hasNext()) {
      Object element = modeIterator.next();
      CaptureMode modeFormat = (CaptureMode)element;
      JSONObject put = (new JSONObject()).put("width", modeFormat.width).put("height", modeFormat.height)
              .put("fps", modeFormat.fps).put("format", modeFormat.type == 7 ? "MJPEG" : "YUYV");
      inputModes.add(put);
    }
    return input_modes.put("inputModes", new JSONArray((Collection)inputModes))
            .put("outputModes", outputs)
            .put("pending", modes.isEmpty())
            .put("message", modes.isEmpty() ? "Open capture and approve USB access to read the input's advertised modes."
                    : "USB-advertised modes supported by the hardware H.264 encoder. Choose a bitrate within its limits. These are USB modes, not HDMI-source EDID; bandwidth, overlays and heat determine sustained performance.");
  }

  /**
   * With nothing saved it returns default settings. Otherwise the keys read with get are required,
   * and a missing one throws JSONException. The keys read with opt fall back to the defaults
   * shown. Every failure, including validate(), is rethrown unchecked.
   */
  public static EncoderSettings loadSettings(Context context) {
    try {
      SharedPreferences sp =
              context.getSharedPreferences("encoder", 0);
      String saved = sp.getString("settings", null);
      if (saved == null) {
        return new EncoderSettings();
      } else {
        JSONObject json = new JSONObject(saved);
        // optString would turn a number or boolean into text, so a non-string video_url is
        // rejected first.
        if (json.has("video_url") && !(json.get("video_url") instanceof String)) {
          throw new IllegalArgumentException("video_url must be text");
        }
        String videoBitrate = json.getString("video_bitrate");
        // Accepts a bitrate stored with a trailing "k": "4000k" and "4000" both give 4000.
        String safeBitrate = videoBitrate.endsWith("k") ? videoBitrate.substring(0, videoBitrate.length() - 1) : videoBitrate;
        int bitrate = Integer.parseInt(safeBitrate);
        String productName = json.getString("product_name");
        String product_name = StringsKt.trim((CharSequence) productName).toString();

        int video_width = json.getInt("video_width");

        int video_height = json.getInt("video_height");

        boolean audioEnabled = json.getBoolean("audio_enabled");
        String overlayText = json.getString("overlay_text");

        String controllerUrl = json.getString("controller_url");
        String controller_url = StringsKt.trim((CharSequence) controllerUrl).toString();
        int framerate = json.optInt("video_framerate", 30);
        String textY = json.optString("text_y", "h-th-24");

        int fontSize = json.optInt("font_size", 28);
        String font_color = json.optString("font_color", "white");
        String text_x = json.optString("text_x", "24");

        boolean textBox = json.optBoolean("text_box", true);

        String box_color = json.optString("box_color", "0x00000099");

        String input_source = json.optString("input_source", "hdmi");
        String video_url = json.optString("video_url", "");

        EncoderSettings settings = new EncoderSettings(product_name, video_width, video_height, bitrate, audioEnabled, overlayText, controller_url, framerate, fontSize, font_color, text_x, textY, textBox, box_color, input_source, StringsKt.trim((CharSequence) video_url).toString());

        settings.validate();
        return settings;
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Each call shows notification ID 3, replacing the previous one. The tap opens SetupActivity
   * when actions is true and MainActivity otherwise.
   */
  public static void showManagementNotification(Context context, String text, boolean actions) {
    Object notificationManager = context.getSystemService("notification");
    NotificationManager manager = (NotificationManager)notificationManager;
    // Importance 2 is IMPORTANCE_LOW. Creating a channel that already exists does not reset the
    // importance the user chose.
    manager.createNotificationChannel(new NotificationChannel("management", "Encoder management", 2));
    Class activity = actions ? SetupActivity.class : MainActivity.class;
    Intent intent = new Intent(context, activity);
    // Separate request codes keep the two PendingIntents apart, so FLAG_UPDATE_CURRENT on one does
    // not overwrite the other's target.
    int requestCode = actions ? 4 : 3;
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent openIntent = PendingIntent.getActivity(context, requestCode, intent, flags);

    Notification.Builder notificationBuilder =
            new Notification.Builder(context, "management").setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("TalraVio Encoder").setContentText(text).setContentIntent(openIntent).setAutoCancel(true);

    Notification notification = notificationBuilder.build();
    int managementId = 3;
    manager.notify(managementId, notification);
  }

  /**
   * True only for a plain http URL to the controller's host, compared case-insensitively, on the
   * same port, with no user info, query or fragment and a path that is empty or "/". Parse errors
   * return false.
   */
  public static boolean isRootHttpUrl(String url, String controllerUrl) {
    try {
      URI media = new URI(url);
      // controllerUrl is stored as host[:port] without a scheme, so one is added to let URI split
      // out the host and port.
      URI controller = new URI("http://".concat(controllerUrl));
      if (!Objects.equals(media.getScheme(), "http") || media.getHost() == null || !StringsKt.equals(media.getHost(), controller.getHost(), true)) {
        return false;
      } else {
        int controllerPort = controller.getPort();
        controllerPort = controllerPort >= 0 ? controllerPort : 80;
        int mediaPort = media.getPort();
        mediaPort =  mediaPort >= 0 ? mediaPort : 80;
        if (controllerPort != mediaPort) {
          return false;
        } else if (media.getRawUserInfo() == null && media.getRawQuery() == null && media.getRawFragment() == null) {
          String path = media.getPath();
          return path == null || path.length() == 0 || Objects.equals(media.getPath(), "/");
        } else {
          return false;
        }
      }
    } catch (Exception e) {
      return false;
    }
  }

  public static String buildHdhomerunStreamUrl(String address, String tuner, String channel) {
    List parts = StringsKt.split(address, new char[]{'.'}, false, 0);

    if (parts.size() == 4) {

      if (!parts.isEmpty()) {

        Iterator iterator = parts.iterator();

        while (iterator.hasNext()) {
          Object item = iterator.next();
          String part = (String) item;
          // Leading zeros are rejected, so "010" fails, and the numeric check limits each octet to
          // 255.
          Pattern addressPattern = Pattern.compile("0|[1-9][0-9]{0,2}");
          if (!addressPattern.matcher(part).matches() || Integer.parseInt(part) > 255) {
            throw new IllegalArgumentException("Enter the HDHomeRun IPv4 address");
          }
        }
      }

      String[] tuners = new String[]{"1", "2", "3", "4"};
      if (!ArraysKt.asList(tuners).contains(tuner)) {
        throw new IllegalArgumentException("Choose HDHomeRun tuner 1 through 4");
      }

      String tunerSegment = "tuner" + (Integer.parseInt(tuner) - 1);
      String safeChannel = validateChannel(channel);
      return "http://" + address + ":5004/" + tunerSegment + "/v" + safeChannel;
    } else {
      throw new IllegalArgumentException("Enter the HDHomeRun IPv4 address");
    }
  }

  /**
   * A null alias keeps the previous alias, or an empty one if there was none. The alias is trimmed
   * and limited to 60 characters with no ISO control characters.
   */
  public static JSONObject buildDeviceJson(JSONObject previous, String id, String name, JSONObject codes, String alias) throws JSONException {
    if (alias == null) {
      alias = previous.optString("alias");
    }
    String safeAlias = StringsKt.trim((CharSequence) alias).toString();
    boolean invalidAlias = safeAlias.length() > 60;

    if (!invalidAlias) {
      char character;
      for(int index = 0; index < safeAlias.length(); ++index) {
        character = safeAlias.charAt(index);
        if (Character.isISOControl(character)) {
          invalidAlias = true;
          break;
        }
      }
    }

    if (invalidAlias) {
      throw new IllegalArgumentException("Alias must be at most 60 characters without control characters.");
    } else {
      // Copying through toString leaves previous unchanged. Keys other than the four set here
      // carry over from it.
      JSONObject put =
              (new JSONObject(previous.toString())).put("id", id).put("name", name).put("codes", codes).put("alias", safeAlias);
      return put;
    }
  }

  /**
   * Overwrites a key only if it exists, still holds its previous value and differs from the
   * replacement, so values the user changed are kept. It returns how many keys changed. For
   * example, font_color "white" with previous "white" and replacement "yellow" becomes "yellow"
   * and counts 1. Keys absent from previous never match, because optString gives "" and not null.
   */
  public static int applyReplacements(JSONObject json, Map<String, String> previous, Map<String, String> replacements) throws JSONException {
    int changed = 0;

    for (Map.Entry<String, String> entry : replacements.entrySet()) {
      String key = entry.getKey();
      String expected = entry.getValue();
      if (json.has(key) && Objects.equals(json.optString(key), previous.get(key))
              && !Objects.equals(json.optString(key), expected)) {
        json.put(key, expected);
        ++changed;
      }
    }
    return changed;
  }

  /**
   * Accepts a named colour in any case, #RRGGBB or #RRGGBBAA, or a lowercase "0x" followed by 8
   * hex digits such as the default box colour "0x00000099".
   */
  public static boolean isValidColor(String value) {
    List names = ArraysKt.asList(new String[]{"white", "black", "red", "green", "blue", "yellow", "cyan", "magenta", "gray", "transparent"});
    if (!names.contains(value.toLowerCase(Locale.ROOT))) {
      Pattern hexPattern = Pattern.compile("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?");
      if (!hexPattern.matcher(value).matches()) {
        Pattern argbPattern = Pattern.compile("0x[0-9a-fA-F]{8}");
        return argbPattern.matcher(value).matches();
      }
    }

    return true;
  }

  /**
   * After removing parentheses and spaces it accepts a signed number of up to 4 digits,
   * group-subchannel, group-subchannel/2, or group-subchannel-N. With group "h" and subchannel
   * "th", the default "h-th-24" matches the last form and "(w-tw)/2" needs group "w" with
   * subchannel "tw".
   */
  public static boolean isValidPosition(String value, String group, String subchannel) {
    String stripped = value;
    stripped = stripped.replace("(", "");
    stripped = stripped.replace(")", "");
    stripped = stripped.replace(" ", "");
    Pattern numberPattern = Pattern.compile("-?\\d{1,4}");
    // Pattern.quote makes the group and subchannel text match literally, even if it holds regex
    // symbols.
    return numberPattern.matcher(stripped).matches() || Objects.equals(stripped, group + '-' + subchannel) || Objects.equals(stripped, group + '-' + subchannel + "/2") || Pattern.compile(Pattern.quote(group + '-' + subchannel) + "-\\d{1,4}").matcher(stripped).matches();
  }

  /**
   * First requires a hardware H.264 encoder for the configured size, rate and bitrate. Then, only
   * when USB capture is used and modes are known, it requires an advertised mode of the same size
   * at the configured frame rate or higher. With no devices or modes, the encoder check alone
   * decides.
   */
  public static void verifyEncoderSupport(ManagementService context, EncoderSettings settings) {
    EncoderInfo encoderInfo = CodecSelector.findCodec(new VideoOutputFormat(settings.width, settings.height, settings.fps, "h264"), settings.kbps);
    if ((encoderInfo == null || !encoderInfo.hardware)) {
      throw new IllegalArgumentException("The hardware encoder does not support this resolution, frame rate and bitrate.");
    }

    Collection usbModes;
    if (settings.usesVideoInput()) {
      usbModes = Collections.emptyList();
    } else {
      Iterable populatedUsbDevices = AppExecutors.captureDevices(context);
      ArrayList usbModesCollection = new ArrayList();
      for (Object usbDeviceObj : populatedUsbDevices) {
        usbModesCollection.addAll(AppExecutors.readModes(AppExecutors.deviceKey((UsbDevice) usbDeviceObj)));
      }
      usbModes = usbModesCollection;
    }
    if (!settings.usesVideoInput() && !usbModes.isEmpty()) {
      if (usbModes.isEmpty()) {
        throw new IllegalArgumentException("The connected USB input does not advertise this resolution and frame rate.");
      }

      Iterator iterator = usbModes.iterator();

      do {
        if (!iterator.hasNext()) {
          throw new IllegalArgumentException("The connected USB input does not advertise this resolution and frame rate.");
        }

        Object element = iterator.next();
        CaptureMode mode = (CaptureMode)element;
        // Returns on the first match, and running out of modes throws.
        if (mode.width == settings.width && mode.height == settings.height && mode.fps >= settings.fps) {
          return;
        }
      } while(true);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
