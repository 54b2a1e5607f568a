/*
 * Exposes String trimming as a one-argument function object, usable wherever a Function1 from
 * String to String is expected.
 */
package app.stream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Function reference to the string trim extension.
public final class TrimFunction extends FunctionReferenceImpl implements Function1 {
    /**
     * Shared instance bound to StringsKt.trim, with arity 1 passed to the superclass.
     */
    public static final TrimFunction INSTANCE = new TrimFunction(StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object value) {
        // A null argument fails the parameter check; the trimmed CharSequence is turned back into
        // a String.
        String text = (String) value;
        Intrinsics.checkNotNullParameter(text, "p0");
        CharSequence trim = StringsKt.trim(text);
        return trim.toString();
    }

    public TrimFunction(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
    }
}
