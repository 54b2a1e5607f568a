package app.stream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import us.talravio.encoder.ManagementService;

/**
 * A function reference bound to its receiver. The id picks the target: 2 IrCodec.broadlinkToIrCtl,
 * 3 IrCodec.prontoToIrCtl, 4 ManagementService.resource, 5 ManagementService.route,
 * 6 ManagementService.saveSettings. Exceptions from the target reach
 * the caller unwrapped.
 */
public final class RequestHandler extends FunctionReferenceImpl implements Function1, Function3 {
    public final int id;

    // The second flag slot is passed as 0 by every caller and is not used.
    public RequestHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int unusedFlags, int id) {
        super(arity, receiver, owner, name, signature, flags);
        this.id = id;
    }

    @Override
    public Object invoke(Object value) {
        try {
            switch (id) {
                case 2:
                    return ((IrCodec) receiver).broadlinkToIrCtl((String) value);
                case 3:
                    return ((IrCodec) receiver).prontoToIrCtl((String) value);
                case 4:
                    return ((ManagementService) receiver).resource((String) value);
                case 6:
                    ((ManagementService) receiver).saveSettings((JSONObject) value);
                    return Unit.INSTANCE;
                default:
                    throw new IllegalStateException("Function reference " + id + " takes other arguments");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Object invoke(Object path, Object method, Object body) {
        if (id != 5) throw new IllegalStateException("Function reference " + id + " takes one argument");
        try {
            return ((ManagementService) receiver).route((String) path, (NanoHTTPD.Method) method, (JSONObject) body);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
