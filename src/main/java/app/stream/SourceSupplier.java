package app.stream;

import android.support.v4.media.session.RangeFactory;
import app.ranges.TextEncodings;
import bounds.IndexRange;
import bounds.IndexRangeIterator;
import callbacks.ActionCallback;
import collect.IntRangeUtils;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONArray;
import util.Closeables;

public final class SourceSupplier implements ActionCallback {
    public final int kind;
    public final IrController host;

    public SourceSupplier(IrController irController, int i) {
        this.kind = i;
        this.host = irController;
    }

    @Override
    public final Object call() {
        try {
            // kind 0 and 1 load code files through host.loadCodes. Any other value returns the
            // catalog asset as a list of JSONObject.
            switch (this.kind) {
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
                    // The whole asset is read as UTF-8. On a read failure the reader is closed
                    // with that failure before it is rethrown.
                    InputStream open = this.host.context.getAssets().open("ir/ir_catalog.json");
                    InputStreamReader inputStreamReader = new InputStreamReader(open, TextEncodings.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String text;
                    try {
                        text = Closeables.readText(bufferedReader);
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            Closeables.closeFinally(bufferedReader, e);
                        }
                    }
                    bufferedReader.close();
                    JSONArray jSONArray = new JSONArray(text);
                    IndexRange range = RangeFactory.until(0, jSONArray.length());
                    ArrayList arrayList = new ArrayList(IntRangeUtils.sizeOrDefault(range));
                    Iterator it = range.iterator();
                    while (true) {
                        IndexRangeIterator rangeIterator = (IndexRangeIterator) it;
                        if (!rangeIterator.hasMore) {
                            return arrayList;
                        }
                        // Every array element must be a JSON object; otherwise getJSONObject
                        // throws and call() fails.
                        arrayList.add(jSONArray.getJSONObject(rangeIterator.nextInt()));
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked IOException and JSONException propagate unwrapped, although call() does not
            // declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
