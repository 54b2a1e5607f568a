/*
 * Function object that returns Boolean true when its String argument has at least one character;
 * INSTANCE carries reference metadata naming StringsKt.isNotEmpty.
 */
package app.stream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

public final class NotEmptyPredicate extends FunctionReferenceImpl implements Function1 {
    public static final NotEmptyPredicate INSTANCE = new NotEmptyPredicate(StringsKt.class,
            "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public NotEmptyPredicate(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object value) {
        // A non-String argument fails this cast, and a null one throws on length.
        String text = (String) value;
        return Boolean.valueOf(text.length() > 0);
    }
}
