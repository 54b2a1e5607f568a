/*
 * Trims a string as a Kotlin function object, with the `TRIM` instance carrying the reference
 * metadata for `StringsKt.trim`.
 */
package app.stream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TrimFunction2 extends FunctionReferenceImpl implements Function1 {
    public static final TrimFunction2 TRIM = new TrimFunction2(StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object value) {
        String text = (String) value;
        Intrinsics.checkNotNullParameter(text, "p0");
        // `trim` returns a CharSequence, so `toString()` is needed to return a String. A null
        // argument fails the parameter check.
        return StringsKt.trim(text).toString();
    }

    public TrimFunction2(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
    }
}
