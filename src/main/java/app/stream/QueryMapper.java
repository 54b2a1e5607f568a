/*
 * Maps a key to a string, using one of two behaviors chosen by mode. Mode 0 builds a URL-encoded
 * "key=value" pair from json, but only for a fixed allow-list of keys and values up to 250
 * characters. Any other mode returns the raw value when it is a String and null otherwise. Checked
 * JSON and encoding exceptions are rethrown unchecked.
 */
package app.stream;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class QueryMapper implements Function1 {

    public final int mode;
    public final JSONObject json;

    public QueryMapper(JSONObject json, int mode) {
        this.mode = mode;
        this.json = json;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            switch (mode) {
                case 0:
                    {
                        String key = (String) input;
                        List allowed = CollectionsKt.listOf(new String[]{
                                "list",
                                "lineup",
                                "hours",
                                "assoc",
                                "device_ip",
                                "encoder_ip",
                                "ip",
                                "is_ir_blaster",
                                "hdhomerun_tuner"});
                        // A key outside the list fails before json is read.
                        if (!allowed.contains(key)) {
                            String message = "Unsupported controller query: " + key;
                            throw new IllegalArgumentException(message.toString());
                        }
                        // getString throws when the key is missing and turns numbers or booleans
                        // into text. The 250-character limit applies before encoding, so the
                        // encoded text can be longer. For example, "a b" encodes as "a+b".
                        String value = json.getString(key);
                        if (value.length() > 250) {
                            String message2 = "Controller query too long: " + key;
                            throw new IllegalArgumentException(message2.toString());
                        }

                        String encodedKey = URLEncoder.encode(key, "UTF-8");
                        String encodedValue = URLEncoder.encode(value, "UTF-8");
                        return encodedKey + "=" + encodedValue;
                    }
                default:
                    {
                        Intrinsics.checkNotNullParameter((String) input, "it");
                        // opt returns null for a missing key, and a non-String value also yields
                        // null, unlike getString's conversion in mode 0.
                        Object value = json.opt((String) input);
                        if (value instanceof String)
                            return (String) value;
                        return null;
                    }
            }
        } catch (JSONException | UnsupportedEncodingException error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
