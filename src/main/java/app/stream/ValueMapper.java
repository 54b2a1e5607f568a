/*
 * Bundles small conversions chosen by the kind given at construction, usable both as a
 * one-argument function and as a player listener action. As a function, kinds 0 to 6 read strings
 * split on '|' or format bytes, and every other kind URL-encodes a key-value pair. An argument of
 * the wrong type for its kind throws ClassCastException. As a listener action, every kind casts
 * its argument to PlayerListener and only calls getClass on it, so a null argument throws
 * NullPointerException and anything else has no further effect.
 */
package app.stream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;


import app.events.ListenerAction;

import app.player.PlayerListener;

import java.net.URLEncoder;
import java.util.Arrays;

public final class ValueMapper implements Function1, ListenerAction {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object o) {
        // Any exception, including the checked one URLEncoder declares, leaves unchanged through
        // rethrow.
        try {
            int kind = this.kind;
            String fallback = "";
            switch (kind) {
                case 0:
                    {
                        String text = (String) o;
                        // True only when the text holds a non-whitespace character, so "" and "  "
                        // give false.
                        return !StringsKt.isBlank(text);
                    }
                case 1:
                    {
                        String text = (String) o;
                        // Takes the third '|' field, trimmed, or the empty fallback when there are
                        // fewer than three fields: "a|b| c |d" gives "c" and "a|b" gives "".
                        String part = (String) CollectionsKt.getOrNull(StringsKt.split(text, new char[]{'|'}, false, 0), 2);
                        String trimmed;
                        if (part != null) {
                            trimmed = StringsKt.trim(part).toString();
                        } else {
                            trimmed = null;
                        }
                        return trimmed != null ? trimmed : fallback;
                    }
                case 2:
                    {
                        String text = (String) o;
                        // Everything after the first '|', or "" when there is none: "a|b|c" gives
                        // "b|c".
                        return StringsKt.substringAfter(text, '|', "");
                    }
                case 3:
                    {
                        String text = (String) o;
                        // Third '|' field untrimmed, with empty fields counted: "a|| c" gives "
                        // c", and text with fewer than two bars gives "".
                        String part = (String) CollectionsKt.getOrNull(StringsKt.split(text, new char[]{'|'}, false, 0), 2);
                        return part != null ? part : fallback;
                    }
                case 4:
                    {
                        String text = (String) o;
                        // Same result as kind 3.
                        String part = (String) CollectionsKt.getOrNull(StringsKt.split(text, new char[]{'|'}, false, 0), 2);
                        return part != null ? part : fallback;
                    }
                case 5:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) o).byteValue() & 0xff)}, 1));
                case 6:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) o).byteValue() & 0xff)}, 1));
                default:
                    {
                        Pair pair = (Pair) o;
                        Object key = pair.getFirst();
                        // Only the value is encoded, as UTF-8 form data, so ("q", "a b&c") gives
                        // "q=a+b%26c"; the key is inserted as it is.
                        String encoded = URLEncoder.encode((String) pair.getSecond(), "UTF-8");
                        return key + "=" + encoded;
                    }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void accept(Object o) {
        int kind = this.kind;
        PlayerListener listener = (PlayerListener) o;
        // Kinds 8 to 28 and the default all run the same single dereference.
        switch (kind) {
            case 8:
                {
                    listener.getClass();
                    return;
                }
            case 9:
                {
                    listener.getClass();
                    return;
                }
            case 10:
                {
                    listener.getClass();
                    return;
                }
            case 11:
                {
                    listener.getClass();
                    return;
                }
            case 12:
                {
                    listener.getClass();
                    return;
                }
            case 13:
                {
                    listener.getClass();
                    return;
                }
            case 14:
                {
                    listener.getClass();
                    return;
                }
            case 15:
                {
                    listener.getClass();
                    return;
                }
            case 16:
                {
                    listener.getClass();
                    return;
                }
            case 17:
                {
                    listener.getClass();
                    return;
                }
            case 18:
                {
                    listener.getClass();
                    return;
                }
            case 19:
                {
                    listener.getClass();
                    return;
                }
            case 20:
                {
                    listener.getClass();
                    return;
                }
            case 21:
                {
                    listener.getClass();
                    return;
                }
            case 22:
                {
                    listener.getClass();
                    return;
                }
            case 23:
                {
                    listener.getClass();
                    return;
                }
            case 24:
                {
                    listener.getClass();
                    return;
                }
            case 25:
                {
                    listener.getClass();
                    return;
                }
            case 26:
                {
                    listener.getClass();
                    return;
                }
            case 27:
                {
                    listener.getClass();
                    return;
                }
            case 28:
                {
                    listener.getClass();
                    return;
                }
            default:
                {
                    listener.getClass();
                    return;
                }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
