/*
 * Converts infrared remote codes into one text form: a carrier line followed by alternating pulse
 * and space lines in microseconds. addIrCode handles imported entries (raw timing lists or parsed
 * protocol fields), and prontoToIrCtl and broadlinkToIrCtl handle two packet formats. Each of them
 * builds an IrSignal and writes it through toIrText. parseIrText reads that text back and rejects
 * carriers outside 20000..60000 Hz, timings outside 1..1000000 us, more than 4096 timings and
 * broken pulse/space alternation. addIrCode stores its results in a caller-owned map keyed by the
 * display labels in keyLabels.
 */
package app.stream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IrCodec {

    /**
     * Shared instance through which the two instance-method converters are reached.
     */
    public static final IrCodec INSTANCE = new IrCodec();
    // Maps lower-case key names from imported code files to the display labels used for stored codes.
    public static final Map<String, String> keyLabels = MapsKt.mapOf(new Pair("power", "Power"), new Pair("power_on", "Power On"), new Pair("power_off", "Power Off"), new Pair("up", "Up"), new Pair("down", "Down"), new Pair("left", "Left"), new Pair("right", "Right"), new Pair("ok", "Enter"), new Pair("select", "Enter"), new Pair("center", "Enter"), new Pair("back", "Back"), new Pair("return", "Back"), new Pair("home", "Home"), new Pair("tv", "TV"), new Pair("mute", "Mute"), new Pair("vol+", "Zone 1 Vol Up"), new Pair("vol_up", "Zone 1 Vol Up"), new Pair("volume_up", "Zone 1 Vol Up"), new Pair("vol-", "Zone 1 Vol Down"), new Pair("vol_down", "Zone 1 Vol Down"), new Pair("volume_down", "Zone 1 Vol Down"), new Pair("play", "Play"), new Pair("play_pause", "Play"), new Pair("pause", "Pause"), new Pair("ch+", "Channel Up"), new Pair("ch_up", "Channel Up"), new Pair("channel_up", "Channel Up"), new Pair("ch-", "Channel Down"), new Pair("ch_down", "Channel Down"), new Pair("channel_down", "Channel Down"), new Pair("rew", "Rewind"), new Pair("rewind", "Rewind"), new Pair("backward", "Rewind"), new Pair("ff", "Fast Forward"), new Pair("ffwd", "Fast Forward"), new Pair("forward", "Fast Forward"), new Pair("fast_forward", "Fast Forward"), new Pair("stop", "Stop"), new Pair("rec", "Record"), new Pair("record", "Record"), new Pair("guide", "Guide"), new Pair("menu", "Menu"), new Pair("info", "Info"), new Pair("exit", "Exit"), new Pair("list", "List"), new Pair("settings", "Settings"), new Pair("prev", "Last"), new Pair("last", "Last"), new Pair("recall", "Last"), new Pair("previous", "Last"), new Pair("red", "Red"), new Pair("green", "Green"), new Pair("yellow", "Yellow"), new Pair("blue", "Blue"));

    // NEC bit encoding: a 562us pulse, then a 1687us space for a 1 bit or a 562us space for a 0 bit, LSB first.
    public static final void appendBits(ArrayList<Integer> timings, int value, int bitCount) {
        // Each bit adds two timings, so bitCount bits add 2 * bitCount entries; value 5 with 3
        // bits adds 562,1687, 562,562, 562,1687.
        for (int bit = 0; bit < bitCount; bit++) {
            timings.add(562);
            timings.add(((value >>> bit) & 1) == 1 ? 1687 : 562);
        }
    }

    // Converts one collected entry (name, type, frequency, data or protocol fields) to IR text,
    // stores it under its display label and clears the entry.
    public static final void addIrCode(LinkedHashMap<String, String> entry, LinkedHashMap<String, String> codes) {
        String name;
        String irText;
        // A missing or blank name produces no code; the entry is still cleared at the end.
        String rawName = entry.get("name");
        if (rawName == null) {
            name = null;
        } else {
            name = StringsKt.trim(rawName).toString();
        }
        if (name == null) {
            name = "";
        }
        irText = null;
        if (name.length() == 0) {
            irText = null;
        } else {
            String type = entry.get("type");
            if (type == null) {
                irText = null;
            } else {
                String typeName = type.toLowerCase(Locale.ROOT);
                String frequencyText = entry.get("frequency");
                // The default 38000 Hz is kept when the frequency is absent, not an integer or
                // outside 20000..60000; "56000" is used, while "70000" falls back to 38000.
                int carrierHz = 38000;
                if (frequencyText != null) {
                    Integer frequency = StringsKt.toIntOrNull(frequencyText);
                    Integer carrier = frequency != null && 20000 <= frequency.intValue() && frequency.intValue() < 60001 ? frequency : null;
                    if (carrier != null) {
                        carrierHz = carrier.intValue();
                    }
                }
                ArrayList<Integer> timingsUs = null;
                if (typeName.equals("raw")) {
                    String data = entry.get("data");
                    if (data != null) {
                        // Splits the data on runs of whitespace; each piece must then parse as a
                        // decimal integer.
                        Matcher matcher = Pattern.compile("\\s+").matcher(data);
                        Iterable tokens;
                        if (!matcher.find()) {
                            tokens = CollectionsKt.listOf(data);
                        } else {
                            ArrayList arrayList = new ArrayList(10);
                            int i = 0;
                            do {
                                arrayList.add(data.subSequence(i, matcher.start()).toString());
                                i = matcher.end();
                            } while (matcher.find());
                            arrayList.add(data.subSequence(i, data.length()).toString());
                            tokens = arrayList;
                        }
                        ArrayList<Integer> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tokens, 10));
                        boolean parsed = true;
                        for (Object token : tokens) {
                            Integer value = StringsKt.toIntOrNull((String) token);
                            if (value == null) {
                                parsed = false;
                                break;
                            }
                            values.add(value);
                        }
                        // Raw timings are accepted only if every token parsed, there are 1..4096
                        // of them and each lies in 1..1000000 us, the same limits parseIrText
                        // applies. Otherwise timingsUs stays null and nothing is stored.
                        if (parsed && !values.isEmpty() && values.size() <= 4096) {
                            boolean inRange = true;
                            for (Integer timing : values) {
                                int timingUs = timing.intValue();
                                if (1 > timingUs || timingUs >= 1000001) {
                                    inRange = false;
                                    break;
                                }
                            }
                            if (inRange) {
                                timingsUs = values;
                            }
                        }
                    }
                } else if (typeName.equals("parsed")) {
                    String protocol = entry.get("protocol");
                    if (protocol != null) {
                        String protocolName = protocol.toUpperCase(Locale.ROOT);
                        if (protocolName.equals("NEC") || protocolName.equals("NECEXT")) {
                            String address = entry.get("address");
                            // An absent, empty or invalid hex field yields an empty list, which
                            // drops the entry below.
                            List<Integer> addressBytes = parseHexBytes(address == null ? "" : address);
                            String command = entry.get("command");
                            Integer commandByte = CollectionsKt.firstOrNull(parseHexBytes(command != null ? command : ""));
                            if (commandByte != null) {
                                if (!addressBytes.isEmpty()) {
                                    int lowByte = addressBytes.get(0).intValue();
                                    Integer highByte = CollectionsKt.getOrNull(addressBytes, 1);
                                    // The first address byte is the low byte and an optional
                                    // second one is the high byte, so "04 FB" gives 0xFB04 and
                                    // "04" alone gives 0x0004.
                                    int addressWord = lowByte | ((highByte == null ? 0 : highByte.intValue()) << 8);
                                    boolean extended = protocolName.equals("NECEXT");
                                    // A 9000 us leading pulse and a 4500 us space open the frame,
                                    // ahead of 32 encoded bits.
                                    ArrayList<Integer> timings = CollectionsKt.arrayListOf(9000, 4500);
                                    // The extended form sends all 16 address bits. The standard
                                    // form sends the low address byte and then its bitwise
                                    // inverse, so address 0x04 sends 0x04 then 0xFB.
                                    if (extended) {
                                        appendBits(timings, addressWord, 16);
                                    } else {
                                        appendBits(timings, addressWord & 255, 8);
                                        appendBits(timings, (~addressWord) & 255, 8);
                                    }
                                    appendBits(timings, commandByte.intValue() & 255, 8);
                                    appendBits(timings, (~commandByte.intValue()) & 255, 8);
                                    // The closing 562 us pulse ends the last bit's space, giving 2
                                    // + 64 + 1 = 67 timings. This odd count ends on a pulse, so
                                    // toIrText keeps every timing.
                                    timings.add(562);
                                    timingsUs = timings;
                                }
                            }
                        }
                    }
                }
                if (timingsUs != null) {
                    // Stored codes go through toIrText, so they are text that parseIrText can read
                    // back.
                    irText = toIrText(new IrSignal(carrierHz, timingsUs));
                }
            }
        }
        if (irText != null) {
            // The lookup lower-cases the name, so "POWER" and "power" both map to "Power"; unknown
            // names are used as written.
            String label = keyLabels.get(name.toLowerCase(Locale.ROOT));
            if (label == null) {
                label = name;
            }
            // The label is used while it is free. If it is taken, the raw name is used instead,
            // and if that is taken too, a suffix from 2 upward is appended: a second "Power" entry
            // becomes "Power 2", a third "Power 3".
            if (!codes.containsKey(label)) {
                name = label;
            } else if (codes.containsKey(name)) {
                int suffix = 2;
                while (codes.containsKey(name + " " + suffix)) {
                    suffix++;
                }
                name = name + ' ' + suffix;
            }
            codes.put(name, irText);
        }
        // The caller reuses this map for the next entry, so it is emptied whether or not a code
        // was stored.
        entry.clear();
    }

    // Parses whitespace-separated hex bytes (optionally 0x-prefixed); returns an empty list if any token is invalid.
    public static List<Integer> parseHexBytes(String text) {
        // Empty pieces from leading or trailing whitespace are filtered out below, so "" and "   "
        // give an empty list.
        Matcher matcher = Pattern.compile("\\s+").matcher(text);
        Iterable words;
        if (!matcher.find()) {
            words = CollectionsKt.listOf(text);
        } else {
            ArrayList pieces = new ArrayList(10);
            int i = 0;
            do {
                pieces.add(text.subSequence(i, matcher.start()).toString());
                i = matcher.end();
            } while (matcher.find());
            pieces.add(text.subSequence(i, text.length()).toString());
            words = pieces;
        }
        final ArrayList<String> tokens = new ArrayList<>();
        for (Object element : words) {
            if (((String) element).length() > 0) {
                tokens.add((String) element);
            }
        }
        final ArrayList<Integer> bytes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tokens, 10));
        for (String token : tokens) {
            // Strips one 0x or 0X prefix and parses in base 16, so "0x20 df" gives [32, 223].
            Integer value = StringsKt.toIntOrNull(StringsKt.removePrefix(StringsKt.removePrefix(token, "0x"), "0X"), 16);
            if (value == null) {
                return CollectionsKt.emptyList();
            }
            bytes.add(value);
        }
        return bytes;
    }

    // Parses IR text made of "carrier <hz>" and alternating "pulse <us>" / "space <us>" lines.
    public static IrSignal parseIrText(String text) {
        // Lines are read in order, and the first bad line throws IllegalArgumentException with a
        // message naming the problem.
        ArrayList<Integer> timings = new ArrayList<>();
        Iterator iterator = StringsKt.lineSequence(text).iterator();
        int carrierHz = 38000;
        // Flips after each timing, so timings must go pulse, space, pulse and so on. Carrier lines
        // may appear anywhere without affecting the alternation, and the last one wins.
        boolean expectPulse = true;
        while (iterator.hasNext()) {
            String line = StringsKt.trim((String) iterator.next()).toString();
            Matcher matcher = Pattern.compile("\\s+").matcher(line);
            Iterable tokens = matcher.find() ? null : CollectionsKt.listOf(line);
            if (tokens == null) {
                ArrayList pieces = new ArrayList(10);
                int start = 0;
                do {
                    pieces.add(line.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                pieces.add(line.subSequence(start, line.length()).toString());
                tokens = pieces;
            }
            final ArrayList words = new ArrayList();
            for (Object element : tokens) {
                if (((String) element).length() > 0) {
                    words.add(element);
                }
            }
            // Blank or whitespace-only lines are skipped.
            if (!words.isEmpty()) {
                String keyword = (String) words.get(0);
                // Keywords are matched case-insensitively, so "Pulse 562" is accepted.
                String keywordName = keyword.toLowerCase(Locale.ROOT);
                if (keywordName.equals("carrier")) {
                    if (words.size() != 2) {
                        throw new IllegalArgumentException("Invalid carrier line");
                    }
                    Integer carrier = StringsKt.toIntOrNull((String) words.get(1));
                    if (carrier == null) {
                        throw new IllegalArgumentException("Invalid carrier frequency");
                    }
                    carrierHz = carrier.intValue();
                    if (!(20000 <= carrierHz && carrierHz < 60001)) {
                        throw new IllegalArgumentException("Carrier frequency must be between 20000 and 60000 Hz");
                    }
                    continue;
                }
                if (!keywordName.equals("pulse") && !keywordName.equals("space")) {
                    throw new IllegalArgumentException("Unsupported IR code line: " + words.get(0));
                }
                if (words.size() != 2) {
                    throw new IllegalArgumentException("Invalid IR timing line");
                }
                if (StringsKt.equals((String) words.get(0), "pulse", true) != expectPulse) {
                    throw new IllegalArgumentException("IR timings must alternate pulse and space, starting with pulse");
                }
                Integer timing = StringsKt.toIntOrNull((String) words.get(1));
                if (timing == null) {
                    throw new IllegalArgumentException("Invalid IR timing");
                }
                int timingUs = timing.intValue();
                if (1 > timingUs || timingUs >= 1000001) {
                    throw new IllegalArgumentException("IR timing is outside the supported range");
                }
                timings.add(timing);
                // The limit is checked after adding, so 4096 timings pass and the 4097th throws.
                if (timings.size() > 4096) {
                    throw new IllegalArgumentException("IR code has too many timings");
                }
                expectPulse = !expectPulse;
            }
        }
        // Text holding only carrier lines, or nothing at all, is rejected. A text ending on a
        // space line is kept as is.
        if (timings.isEmpty()) {
            throw new IllegalArgumentException("IR code contains no timings");
        }
        return new IrSignal(carrierHz, timings);
    }

    /**
     * Even indices are written as pulse lines and odd indices as space lines. Carrier 38000 with
     * [9000, 4500, 562] gives "carrier 38000", "pulse 9000", "space 4500", "pulse 562", each
     * followed by a newline. An empty timing list writes only the carrier line.
     */
    public static String toIrText(IrSignal irSignal) {
        StringBuilder sb = new StringBuilder();
        sb.append("carrier ");
        sb.append(irSignal.carrierHz);
        sb.append('\n');
        List<Integer> timingsUs = irSignal.timingsUs;
        // An even count ends with a space; drop it so the text ends on a pulse.
        if (timingsUs.size() % 2 == 0) {
            timingsUs = CollectionsKt.take(timingsUs, Math.max(0, timingsUs.size() - 1));
        }
        Iterator<Integer> it = timingsUs.iterator();
        int index = 0;
        while (it.hasNext()) {
            int nextIndex = index + 1;
            // Guards the running index against int overflow; it can only throw after
            // Integer.MAX_VALUE elements.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            int timing = it.next();
            sb.append(index % 2 == 0 ? "pulse " : "space ");
            sb.append(timing);
            sb.append('\n');
            index = nextIndex;
        }
        return sb.toString();
    }

    /**
     * Converts a Pronto hex code ("0000 FREQ ONCE REPEAT timings...") to the text toIrText
     * writes. The once sequence is used, or the repeat sequence when there is none.
     */
    public final String prontoToIrCtl(String pronto) {
        List<String> words = new ArrayList<>();
        // Trims first so that surrounding whitespace adds no empty words.
        for (String word : StringsKt.trim(pronto).toString().split("\\s+")) {
            words.add(word);
        }
        // Needs the four header words plus at least one pair, and the first word must be "0000".
        if (words.size() < 6 || !words.get(0).equals("0000")) {
            throw new IllegalArgumentException("Unsupported Pronto code");
        }
        // Integer.parseInt throws NumberFormatException, an IllegalArgumentException, for any word
        // that is not hex.
        int divisor = Integer.parseInt(words.get(1), 16);
        int once = Integer.parseInt(words.get(2), 16);
        int repeat = Integer.parseInt(words.get(3), 16);
        // The declared pair counts must fit in the words present: 4 header words plus 2 per pair.
        if (divisor == 0 || 4 + 2 * (once + repeat) > words.size()) {
            throw new IllegalArgumentException("Invalid Pronto code");
        }
        // Each Pronto unit lasts divisor * 0.241246 us; the carrier is the inverse of that.
        double unitUs = divisor * 0.241246;
        int first = 4;
        // Only one sequence is converted, starting at word 4: the once pairs, or the repeat pairs
        // when once is 0, since the once section is then empty.
        int count = once > 0 ? once : repeat;
        ArrayList<Integer> timings = new ArrayList<>();
        for (int i = first; i < first + 2 * count; i++) {
            // Each word is scaled to microseconds, rounded and clamped to 1..1000000. With divisor
            // 0x6D (109), unitUs is 26.2958, so word 0x0156 (342) becomes 8993 us and the carrier
            // line below is 38029 Hz.
            timings.add((int) Math.min(1000000L, Math.max(1L, Math.round(Integer.parseInt(words.get(i), 16) * unitUs))));
        }
        return toIrText(new IrSignal((int) Math.round(1000000.0 / unitUs), timings));
    }

    /**
     * Converts a Broadlink IR packet, base64 or hex, to the text toIrText writes. A timing byte
     * counts 2^-15 s (8192/269 us); a 0 byte means the next two bytes hold the count, big-endian.
     */
    public final String broadlinkToIrCtl(String code) {
        String trimmed = StringsKt.trim(code).toString();
        // A string made only of hex digit pairs is read as hex. Anything else goes to the Base64
        // decoder, which throws IllegalArgumentException on invalid input.
        byte[] packet = trimmed.matches("([0-9a-fA-F]{2})+") ? new byte[trimmed.length() / 2] : Base64.getDecoder().decode(trimmed);
        if (trimmed.matches("([0-9a-fA-F]{2})+")) {
            for (int i = 0; i < packet.length; i++) {
                packet[i] = (byte) Integer.parseInt(trimmed.substring(2 * i, 2 * i + 2), 16);
            }
        }
        if (packet.length < 4 || (packet[0] & 0xff) != 0x26) {
            throw new IllegalArgumentException("Not a Broadlink IR code");
        }
        // Bytes 2 and 3 give the timing section length, little-endian, after the 4-byte header.
        // The end is clamped to the packet size, so 0x10 0x00 makes end = min(length, 20).
        int end = Math.min(packet.length, 4 + ((packet[2] & 0xff) | ((packet[3] & 0xff) << 8)));
        ArrayList<Integer> timings = new ArrayList<>();
        for (int i = 4; i < end; i++) {
            int ticks = packet[i] & 0xff;
            if (ticks == 0) {
                // A zero marker needs both count bytes inside the section; otherwise decoding
                // stops.
                if (i + 2 >= end) {
                    break;
                }
                ticks = ((packet[i + 1] & 0xff) << 8) | (packet[i + 2] & 0xff);
                i += 2;
            }
            // 0x0d 0x05 ends the timings.
            if (ticks == 0x0d && i + 1 < end && (packet[i + 1] & 0xff) == 0x05) {
                break;
            }
            // Ticks reach at most 65535, so ticks * 8192 stays within int range. 18 ticks gives
            // 147456 / 269 = 548.2, which rounds to 548 us.
            timings.add((int) Math.min(1000000L, Math.max(1L, Math.round(ticks * 8192 / 269.0))));
        }
        // This format carries no carrier value, so 38000 Hz is always written.
        return toIrText(new IrSignal(38000, timings));
    }
}
