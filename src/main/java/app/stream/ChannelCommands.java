/*
 * Turns a channel request into infrared remote commands. parseChannel pulls a channel string out
 * of a JSON payload, trying several fields in turn, and validates it against CHANNEL_PATTERN.
 * sendChannel maps each character of such a string to a button name that exists in a profile's
 * command object and appends a confirm button if one exists. It then parses every IR signal and
 * only afterwards sends them through the queue, with pacing between them. A missing button or an
 * invalid channel is reported as IllegalArgumentException before any signal is sent.
 */
package app.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import app.encoder.stats.Dispatcher;
import app.ranges.CommandQueue;

public abstract class ChannelCommands {
    /**
     * Whole-string match of 1 to 6 digits, optionally followed by '.' or '-' and 1 to 3 more
     * digits: it accepts 206, 3.2 and 5-1 and rejects 3.2.1 and 1234567.
     */
    public static final Regex CHANNEL_PATTERN = new Regex("[0-9]{1,6}([.-][0-9]{1,3})?");

    /**
     * Sources are tried in order, each only when the previous one is blank: requested.channel,
     * channelNumber, a string channel field, then the channel object's display names and its
     * numbers_text. The chosen text is trimmed and must match CHANNEL_PATTERN.
     */
    public static String parseChannel(JSONObject jsonPayload) {
        String requestedChannel;
        String s;
        List arrayList;
        JSONObject requested = jsonPayload.optJSONObject("requested");
        String optString = requested != null ? requested.optString("channel") : null;
        String text = optString == null ? "" : optString;
        if (StringsKt.isBlank(text)) {
            text = jsonPayload.optString("channelNumber");
        }
        if (StringsKt.isBlank(text)) {
            // A channel value that is not a String, such as a nested object, counts as blank here
            // so that the object branch below can handle it.
            Object opt = jsonPayload.opt("channel");
            text = opt instanceof String ? (String) opt : null;
            if (text == null) {
                text = "";
            }
        }
        if (StringsKt.isBlank(text)) {
            JSONObject channelObject = jsonPayload.optJSONObject("channel");
            if (channelObject == null) {
                // Reached only when every string source was blank and no channel object exists.
                throw new IllegalArgumentException("Enter a channel number.");
            }
            JSONArray displayNames = channelObject.optJSONArray("display_names");
            if (displayNames != null) {
                IntRange indices = RangesKt.until(0, displayNames.length());
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator iterator = indices.iterator();
                while (iterator.hasNext()) {
                    int nextInt = ((IntIterator) iterator).nextInt();
                    String optString2 = displayNames.optString(nextInt);
                    arrayList2.add(StringsKt.trim(optString2).toString());
                }
                arrayList = arrayList2;
            } else {
                arrayList = CollectionsKt.emptyList();
            }
            // The last display name that looks like a channel number wins.
            ListIterator listIterator = arrayList.listIterator(arrayList.size());
            while (true) {
                if (!listIterator.hasPrevious()) {
                    s = null;
                    break;
                }
                String displayName = (String) listIterator.previous();
                if (CHANNEL_PATTERN.matches(displayName)) {
                    s = displayName;
                    break;
                }
            }
            if (s == null) {
                String numbersText = channelObject.optString("numbers_text");
                // Takes the text before the first '/', or the whole text when there is none, so
                // '206 / 4' becomes '206'.
                s = StringsKt.trim(StringsKt.substringBefore(numbersText, '/', numbersText)).toString();
            }
            requestedChannel = s;
        } else {
            requestedChannel = text;
        }
        String channel = StringsKt.trim(requestedChannel).toString();
        // Validation runs after all the fallbacks, so a numbers_text with no usable number is
        // rejected here as well.
        if (!CHANNEL_PATTERN.matches(channel)) {
            throw new IllegalArgumentException("Enter a channel number such as 206 or 3.2.");
        }
        return channel;
    }

    /**
     * Every button is resolved and every IR text parsed before the first send. Example: for '3.2'
     * with profile keys 3, 2, Dot and OK, the names are 3, Dot, 2 and OK, four signals are sent,
     * and the pacer runs three times.
     */
    public static void sendChannel(String channel, JSONObject commands, CommandQueue queue, Dispatcher pacer) {
        try {
            String buttonName;
            IrSignal signal;
            List candidates;
            // The profile's key names form the button set, and only membership in it is used
            // below.
            Iterator<String> keys = commands.keys();
            Iterator it = SequencesKt.asSequence(keys).iterator();
            Set buttons;
            if (!it.hasNext()) {
                buttons = Collections.emptySet();
            } else {
                Object next = it.next();
                if (!it.hasNext()) {
                    buttons = Collections.singleton(next);
                } else {
                    Set createSetBuilder = new LinkedHashSet();
                    createSetBuilder.add(next);
                    while (it.hasNext()) {
                        createSetBuilder.add(it.next());
                    }
                    buttons = createSetBuilder;
                }
            }
            if (!CHANNEL_PATTERN.matches(channel)) {
                throw new IllegalArgumentException("Enter a channel number such as 206 or 3.2.");
            }
            ArrayList buttonNames = new ArrayList(channel.length());
            for (int position = 0; position < channel.length(); position += 1) {
                char character = channel.charAt(position);
                // CHANNEL_PATTERN has already limited the string to ASCII digits, '.' and '-', so
                // every other character is a separator.
                if (Character.isDigit(character)) {
                    candidates = CollectionsKt.listOf(String.valueOf(character));
                } else {
                    // For a separator the character itself is tried first, then Dash, '.', '-' and
                    // Dot, so a '.' is sent with a Dash button when the profile has no '.' key.
                    String[] elements = new String[5];
                    elements[0] = String.valueOf(character);
                    elements[1] = "Dash";
                    elements[2] = ".";
                    elements[3] = "-";
                    elements[4] = "Dot";
                    candidates = ArraysKt.asList(elements);
                }
                Iterator iterator = candidates.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        buttonName = null;
                        break;
                    }
                    String button = (String) iterator.next();
                    if (buttons.contains(button)) {
                        buttonName = button;
                        break;
                    }
                }
                if (buttonName == null) {
                    throw new IllegalArgumentException("This profile has no button for '" + character + "'. No channel commands were sent.");
                }
                buttonNames.add(buttonName);
            }
            // The confirm key is optional: the first of Enter, OK and Select found in the profile
            // is appended, and if none is found the digits are sent alone.
            ArrayList commandNames = new ArrayList(buttonNames);
            String[] elements = new String[3];
            elements[0] = "Enter";
            elements[1] = "OK";
            elements[2] = "Select";
            Iterator confirmIterator = ArraysKt.asList(elements).iterator();
            Object confirmButton;
            while (true) {
                if (!confirmIterator.hasNext()) {
                    confirmButton = null;
                    break;
                }
                confirmButton = confirmIterator.next();
                if (buttons.contains((String) confirmButton)) {
                    break;
                }
            }
            String confirm = (String) confirmButton;
            if (confirm != null) {
                commandNames.add(confirm);
            }
            ArrayList signals = new ArrayList(CollectionsKt.collectionSizeOrDefault(commandNames, 10));
            for (Object command : commandNames) {
                // All signals are parsed into a list before the send loop, so a parse failure ends
                // the call before any command is sent.
                signal = IrCodec.parseIrText(commands.getString((String) command));
                EncoderUtils.encodeIrTimings(signal.timingsUs);
                signals.add(signal);
            }
            int index = 0;
            Iterator it2 = signals.iterator();
            while (it2.hasNext()) {
                signal = (IrSignal) it2.next();
                int nextIndex = index + 1;
                if (index >= 0) {
                    queue.send(signal);
                    // Pause between commands, but not after the last one.
                    if (index < signals.size() - 1) {
                        pacer.invoke();
                    }
                    index = nextIndex;
                } else {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException pass through sneakyThrow unchanged, so
            // callers see the original type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
