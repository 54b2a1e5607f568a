package app.stream;

import app.ranges.LineIterator;
import app.ranges.LongParser;
import app.ranges.StringPrefixKt;
import app.ranges.StringUtil;
import base.KeyValuePair;
import collect.CollectionsUtil;
import collect.IntRangeUtils;
import collect.ListFunctions;
import collect.MapUtils;
import collect.NoItems;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import util.Closeables;

public final class IrCodec {

    public static final IrCodec INSTANCE = new IrCodec();
    // Maps lower-case key names from imported code files to the display labels used for stored codes.
    public static final Map<String, String> keyLabels = MapUtils.mapOf(new KeyValuePair("power", "Power"), new KeyValuePair("power_on", "Power On"), new KeyValuePair("power_off", "Power Off"), new KeyValuePair("up", "Up"), new KeyValuePair("down", "Down"), new KeyValuePair("left", "Left"), new KeyValuePair("right", "Right"), new KeyValuePair("ok", "Enter"), new KeyValuePair("select", "Enter"), new KeyValuePair("center", "Enter"), new KeyValuePair("back", "Back"), new KeyValuePair("return", "Back"), new KeyValuePair("home", "Home"), new KeyValuePair("tv", "TV"), new KeyValuePair("mute", "Mute"), new KeyValuePair("vol+", "Zone 1 Vol Up"), new KeyValuePair("vol_up", "Zone 1 Vol Up"), new KeyValuePair("volume_up", "Zone 1 Vol Up"), new KeyValuePair("vol-", "Zone 1 Vol Down"), new KeyValuePair("vol_down", "Zone 1 Vol Down"), new KeyValuePair("volume_down", "Zone 1 Vol Down"), new KeyValuePair("play", "Play"), new KeyValuePair("play_pause", "Play"), new KeyValuePair("pause", "Pause"), new KeyValuePair("ch+", "Channel Up"), new KeyValuePair("ch_up", "Channel Up"), new KeyValuePair("channel_up", "Channel Up"), new KeyValuePair("ch-", "Channel Down"), new KeyValuePair("ch_down", "Channel Down"), new KeyValuePair("channel_down", "Channel Down"), new KeyValuePair("rew", "Rewind"), new KeyValuePair("rewind", "Rewind"), new KeyValuePair("backward", "Rewind"), new KeyValuePair("ff", "Fast Forward"), new KeyValuePair("ffwd", "Fast Forward"), new KeyValuePair("forward", "Fast Forward"), new KeyValuePair("fast_forward", "Fast Forward"), new KeyValuePair("stop", "Stop"), new KeyValuePair("rec", "Record"), new KeyValuePair("record", "Record"), new KeyValuePair("guide", "Guide"), new KeyValuePair("menu", "Menu"), new KeyValuePair("info", "Info"), new KeyValuePair("exit", "Exit"), new KeyValuePair("list", "List"), new KeyValuePair("settings", "Settings"), new KeyValuePair("prev", "Last"), new KeyValuePair("last", "Last"), new KeyValuePair("recall", "Last"), new KeyValuePair("previous", "Last"), new KeyValuePair("red", "Red"), new KeyValuePair("green", "Green"), new KeyValuePair("yellow", "Yellow"), new KeyValuePair("blue", "Blue"));

    // NEC bit encoding: a 562us pulse, then a 1687us space for a 1 bit or a 562us space for a 0 bit, LSB first.
    public static final void appendBits(ArrayList<Integer> arrayList, int i, int i2) {
        // Each bit adds two entries, so 8 bits add 16. Value 5 with 3 bits gives 562 1687, 562
        // 562, 562 1687.
        for (int i3 = 0; i3 < i2; i3++) {
            arrayList.add(Integer.valueOf(562));
            arrayList.add(Integer.valueOf(((i >>> i3) & 1) == 1 ? 1687 : 562));
        }
    }

    // Converts one collected entry (name, type, frequency, data or protocol fields) to IR text,
    // stores it under its display label and clears the entry.
    public static final void addIrCode(LinkedHashMap<String, String> linkedHashMap, LinkedHashMap<String, String> map) {
        String name;
        String irText;
        // The entry map is always cleared at the end, even when it yields no code, so the caller
        // can fill it again for the next entry.
        String str = linkedHashMap.get("name");
        if (str == null) {
            name = null;
        } else {
            name = StringUtil.trim(str).toString();
        }
        if (name == null) {
            name = "";
        }
        irText = null;
        // A missing or blank name drops the entry without converting it.
        if (name.length() == 0) {
            irText = null;
        } else {
            String str2 = linkedHashMap.get("type");
            if (str2 == null) {
                irText = null;
            } else {
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps "raw"/"parsed" matching independent of the device language.
                String lowerCase = str2.toLowerCase(locale);
                String str3 = linkedHashMap.get("frequency");
                // 38000 Hz is used when frequency is missing, not an integer, or outside
                // 20000..60000. This is the same range parseIrText accepts, so stored text parses
                // back.
                int parseCarrier = 38000;
                if (str3 != null) {
                    Integer frequency = LongParser.toIntOrNull(str3);
                    Integer num = frequency != null && 20000 <= frequency.intValue() && frequency.intValue() < 60001 ? frequency : null;
                    if (num != null) {
                        parseCarrier = num.intValue();
                    }
                }
                ArrayList<Integer> parseBroadlink = null;
                boolean equals = lowerCase.equals("raw");
                if (equals) {
                    String str4 = linkedHashMap.get("data");
                    if (str4 != null) {
                        // Unlike parseHexBytes, empty tokens from leading or trailing whitespace
                        // are not filtered here; each one goes to toIntOrNull as is.
                        Pattern compile = Pattern.compile("\\s+");
                        Matcher matcher = compile.matcher(str4);
                        Iterable tokens;
                        if (!matcher.find()) {
                            tokens = Closeables.singletonList(str4.toString());
                        } else {
                            ArrayList arrayList = new ArrayList(10);
                            int i = 0;
                            do {
                                arrayList.add(str4.subSequence(i, matcher.start()).toString());
                                i = matcher.end();
                            } while (matcher.find());
                            arrayList.add(str4.subSequence(i, str4.length()).toString());
                            tokens = arrayList;
                        }
                        ArrayList<Integer> values = new ArrayList<>(IntRangeUtils.sizeOrDefault(tokens));
                        boolean parsed = true;
                        // One unparsable token rejects the whole raw entry; there is no partial
                        // result.
                        for (Object token : tokens) {
                            Integer value = LongParser.toIntOrNull((String) token);
                            if (value == null) {
                                parsed = false;
                                break;
                            }
                            values.add(value);
                        }
                        // These limits (1..4096 timings, each 1..1000000 us) match parseIrText, so
                        // any text produced here can be read back.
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
                                parseBroadlink = values;
                            }
                        }
                    }
                } else if (lowerCase.equals("parsed")) {
                    String str5 = linkedHashMap.get("protocol");
                    if (str5 != null) {
                        String str6 = str5.toUpperCase(locale);
                        // Only NEC and NECEXT, in any case, are converted; other protocols produce
                        // no code.
                        if (str6.equals("NEC") || str6.equals("NECEXT")) {
                            String address = linkedHashMap.get("address");
                            // A missing address becomes "", which parses to an empty list, so the
                            // entry is dropped at the isEmpty check below.
                            List<Integer> parseHexBytes = parseHexBytes(address == null ? "" : address);
                            String command = linkedHashMap.get("command");
                            // Only the first command byte is used; any further bytes are ignored.
                            Integer num2 = (Integer) ListFunctions.firstOrNull(parseHexBytes(command != null ? command : ""));
                            if (num2 != null) {
                                if (!parseHexBytes.isEmpty()) {
                                    int intValue = parseHexBytes.get(0).intValue();
                                    Integer num3 = (Integer) ListFunctions.getOrNull(1, parseHexBytes);
                                    // The first byte is the low byte and the second the high byte,
                                    // with 0 if absent. "04 10" gives 0x1004.
                                    int intValue2 = intValue | ((num3 == null ? 0 : num3.intValue()) << 8);
                                    boolean extended = str6.equals("NECEXT");
                                    // Leader: 9000 us pulse, then 4500 us space.
                                    ArrayList<Integer> timings = CollectionsUtil.arrayListOf(9000, 4500);
                                    if (extended) {
                                        appendBits(timings, intValue2, 16);
                                    } else {
                                        // Plain NEC sends the low address byte and its inverse; a
                                        // second address byte has no effect here.
                                        appendBits(timings, intValue2 & 255, 8);
                                        appendBits(timings, (~intValue2) & 255, 8);
                                    }
                                    // Command and its inverse are sent in both modes.
                                    appendBits(timings, num2.intValue() & 255, 8);
                                    appendBits(timings, (~num2.intValue()) & 255, 8);
                                    // Trailing stop pulse: 2 + 32*2 + 1 = 67 entries. The count is
                                    // odd, so toIrText keeps every timing.
                                    timings.add(Integer.valueOf(562));
                                    parseBroadlink = timings;
                                }
                            }
                        }
                    }
                }
                if (parseBroadlink != null) {
                    irText = toIrText(new IrSignal(parseCarrier, parseBroadlink));
                }
            }
        }
        if (irText != null) {
            String str7 = name;
            Locale locale2 = Locale.ROOT;
            String lowerCase2 = name.toLowerCase(locale2);
            // Label lookup ignores case; names with no label keep their trimmed form.
            String str8 = keyLabels.get(lowerCase2);
            if (str8 == null) {
                str8 = str7;
            }
            // If the label is free it is used. If the label is taken but the raw name is free, the
            // raw name is used. Otherwise " 2", " 3", … is appended to the raw name. A second
            // "power" after "Power" is stored as "power", and a third as "power 2".
            if (!map.containsKey(str8)) {
                name = str8;
            } else if (map.containsKey(name)) {
                int i2 = 2;
                while (map.containsKey(name + " " + i2)) {
                    i2++;
                }
                name = name + ' ' + i2;
            }
            map.put(name, irText);
        }
        linkedHashMap.clear();
    }

    // Parses whitespace-separated hex bytes (optionally 0x-prefixed); returns an empty list if any token is invalid.
    public static List<Integer> parseHexBytes(String str) {
        // A blank or empty input splits to empty tokens only, so the result is an empty list.
        Pattern compile = Pattern.compile("\\s+");
        Matcher matcher = compile.matcher(str);
        Iterable list;
        if (!matcher.find()) {
            list = Closeables.singletonList(str.toString());
        } else {
            ArrayList arrayList = new ArrayList(10);
            int i = 0;
            do {
                arrayList.add(str.subSequence(i, matcher.start()).toString());
                i = matcher.end();
            } while (matcher.find());
            arrayList.add(str.subSequence(i, str.length()).toString());
            list = arrayList;
        }
        final ArrayList<String> arrayList2 = new ArrayList<>();
        for (Object element : list) {
            if (((String) element).length() > 0) {
                arrayList2.add((String) element);
            }
        }
        final ArrayList<Integer> arrayList3 = new ArrayList<>(IntRangeUtils.sizeOrDefault(arrayList2));
        for (String token : arrayList2) {
            Integer value = LongParser.toIntOrNullWithRadix(16, StringUtil.removePrefix(StringUtil.removePrefix(token, "0x"), "0X"));
            if (value == null) {
                // One bad token discards all bytes, so a partly valid address or command is never
                // used.
                return NoItems.INSTANCE;
            }
            arrayList3.add(Integer.valueOf(value.intValue()));
        }
        return arrayList3;
    }

    // Parses IR text made of "carrier <hz>" and alternating "pulse <us>" / "space <us>" lines.
    public static IrSignal parseIrText(String str) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        Iterator iterator = StringUtil.lineSequence(str).iterator();
        // 38000 Hz applies when the text has no carrier line.
        int i = 38000;
        // true while the next timing must be a pulse.
        boolean z = true;
        while (true) {
            LineIterator lines = (LineIterator) iterator;
            if (!lines.hasNext()) {
                break;
            }
            String line = StringUtil.trim((String) lines.next()).toString();
            Pattern compile = Pattern.compile("\\s+");
            Matcher matcher = compile.matcher(line);
            Iterable tokens = matcher.find() ? null : Closeables.singletonList(line.toString());
            if (tokens == null) {
                ArrayList arrayList2 = new ArrayList(10);
                int i2 = 0;
                do {
                    arrayList2.add(line.subSequence(i2, matcher.start()).toString());
                    i2 = matcher.end();
                } while (matcher.find());
                arrayList2.add(line.subSequence(i2, line.length()).toString());
                tokens = arrayList2;
            }
            final ArrayList arrayList3 = new ArrayList();
            for (Object element : tokens) {
                if (((String) element).length() > 0) {
                    arrayList3.add(element);
                }
            }
            if (!arrayList3.isEmpty()) {
                String str3 = (String) arrayList3.get(0);
                Locale locale = Locale.ROOT;
                String lowerCase = str3.toLowerCase(locale);
                // A carrier line may appear anywhere and more than once; the last one wins. It
                // does not affect pulse/space alternation.
                if (lowerCase.equals("carrier")) {
                    if (arrayList3.size() != 2) {
                        throw new IllegalArgumentException("Invalid carrier line");
                    }
                    Integer carrier = LongParser.toIntOrNull((String) arrayList3.get(1));
                    if (carrier == null) {
                        throw new IllegalArgumentException("Invalid carrier frequency");
                    }
                    i = carrier.intValue();
                    if (!(20000 <= i && i < 60001)) {
                        throw new IllegalArgumentException("Carrier frequency must be between 20000 and 60000 Hz");
                    }
                    continue;
                }
                // Keywords are matched case-insensitively; any other first word is rejected.
                if (!lowerCase.equals("pulse") && !lowerCase.equals("space")) {
                    throw new IllegalArgumentException("Unsupported IR code line: " + arrayList3.get(0));
                }
                if (arrayList3.size() != 2) {
                    throw new IllegalArgumentException("Invalid IR timing line");
                }
                if (StringPrefixKt.equalsIgnoreCase((String) arrayList3.get(0), "pulse") != z) {
                    throw new IllegalArgumentException("IR timings must alternate pulse and space, starting with pulse");
                }
                Integer num = LongParser.toIntOrNull((String) arrayList3.get(1));
                if (num == null) {
                    throw new IllegalArgumentException("Invalid IR timing");
                }
                int intValue = num.intValue();
                if (1 > intValue || intValue >= 1000001) {
                    throw new IllegalArgumentException("IR timing is outside the supported range");
                }
                arrayList.add(num);
                // The check runs after adding, so 4096 timings are accepted and the 4097th throws.
                if (arrayList.size() > 4096) {
                    throw new IllegalArgumentException("IR code has too many timings");
                }
                z = !z;
            }
        }
        // A text with a valid carrier but no timings still fails.
        if (arrayList.isEmpty()) {
            throw new IllegalArgumentException("IR code contains no timings");
        }
        return new IrSignal(i, arrayList);
    }

    /**
     * Writes the format parseIrText reads, e.g. "carrier 38000\npulse 9000\nspace 4500\n…". An
     * empty timing list yields only the carrier line, which parseIrText rejects.
     */
    public static String toIrText(IrSignal irSignal) {
        StringBuilder sb = new StringBuilder();
        sb.append("carrier ");
        sb.append(irSignal.carrierHz);
        sb.append('\n');
        List<Integer> timingsUs = irSignal.timingsUs;
        // An even count ends with a space; drop it so the text ends on a pulse.
        if (timingsUs.size() % 2 == 0) {
            timingsUs = ListFunctions.take(Math.max(0, timingsUs.size() - 1), timingsUs);
        }
        Iterator<Integer> it = timingsUs.iterator();
        int i = 0;
        while (it.hasNext()) {
            int i2 = i + 1;
            // Guards the counter against wrapping past Integer.MAX_VALUE.
            if (i < 0) {
                CollectionsUtil.throwIndexOverflow();
                throw null;
            }
            int intValue = ((Number) it.next()).intValue();
            // Even indexes are pulses, matching parseIrText's requirement to start with a pulse.
            sb.append(i % 2 == 0 ? "pulse " : "space ");
            sb.append(intValue);
            sb.append('\n');
            i = i2;
        }
        return sb.toString();
    }
}
