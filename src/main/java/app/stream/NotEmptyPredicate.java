package app.stream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

/**
 * Accepts only strings with at least one character. A null or non-String argument throws instead
 * of returning false.
 */
public final class NotEmptyPredicate extends FunctionReferenceImpl implements Function1 {
    public static final NotEmptyPredicate INSTANCE = new NotEmptyPredicate(StringsKt.class,
            "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public NotEmptyPredicate(Class cls, String str, String str2, int i2) {
        super(1, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object p0) {
        String p02 = (String) p0;
        return Boolean.valueOf(p02.length() > 0);
    }
}
