/*
 * Tests whether a string is non-empty, returning a boxed Boolean, with the `IS_NOT_EMPTY` instance
 * carrying the reference metadata for `StringsKt.isNotEmpty`.
 */
package app.stream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IsNotEmptyFunction extends FunctionReferenceImpl implements Function1 {
    public static final IsNotEmptyFunction IS_NOT_EMPTY = new IsNotEmptyFunction(StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    @Override
    public final Object invoke(Object value) {
        String text = (String) value;
        Intrinsics.checkNotNullParameter(text, "p0");
        // A null argument fails the parameter check. "" gives false and " " gives true, because
        // whitespace counts.
        return Boolean.valueOf(text.length() > 0);
    }

    public IsNotEmptyFunction(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
    }
}
