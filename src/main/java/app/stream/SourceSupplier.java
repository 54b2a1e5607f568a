/*
 * Loads IR code data from app assets, chosen by kind. Kind 0 and kind 1 pass an asset path and a
 * converter from IrCodec.INSTANCE (prontoToIrCtl or broadlinkToIrCtl) to host.loadCodes, and kind
 * 1 also passes the key "codes". Any other kind reads a catalog JSON array into a list of
 * JSONObjects. Every Throwable, including IOException and JSONException, is rethrown unchanged
 * even though invoke declares no checked exceptions.
 */
package app.stream;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONArray;

public final class SourceSupplier implements Function0 {
    public final int kind;
    public final IrController host;

    public SourceSupplier(IrController irController, int i) {
        this.kind = i;
        this.host = irController;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                // The RequestHandler wraps the named IrCodec.INSTANCE method so that loadCodes can
                // apply it to each code string.
                case 0: {
                    RequestHandler handler = new RequestHandler(1, IrCodec.INSTANCE, IrCodec.class, "prontoToIrCtl",
                            "prontoToIrCtl(Ljava/lang/String;)Ljava/lang/String;", 0, 0, 3);
                    return this.host.loadCodes("ir/Xumo_pronto_codes.json", handler, null);
                }
                case 1: {
                    RequestHandler handler = new RequestHandler(1, IrCodec.INSTANCE, IrCodec.class, "broadlinkToIrCtl",
                            "broadlinkToIrCtl(Ljava/lang/String;)Ljava/lang/String;", 0, 0, 2);
                    return this.host.loadCodes("ir/Xumo_ir_codes.json", handler, "codes");
                }
                default: {
                    InputStream open = this.host.context.getAssets().open("ir/ir_catalog.json");
                    InputStreamReader inputStreamReader = new InputStreamReader(open, Charsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String text;
                    // On failure, closeFinally closes the reader and attaches any close failure to
                    // the original exception before it is rethrown.
                    try {
                        text = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, e);
                        }
                    }
                    // Closes the reader on the success path, which the catch block does not cover.
                    bufferedReader.close();
                    JSONArray jSONArray = new JSONArray(text);
                    // Walks indices 0 until length; getJSONObject throws JSONException if an
                    // element is not an object.
                    IntRange range = RangesKt.until(0, jSONArray.length());
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator it = range.iterator();
                    while (true) {
                        IntIterator rangeIterator = (IntIterator) it;
                        if (!rangeIterator.hasNext()) {
                            return arrayList;
                        }
                        arrayList.add(jSONArray.getJSONObject(rangeIterator.nextInt()));
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception unwrapped, so callers see the real IOException or
            // JSONException.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
