package app.stream;

import app.ranges.StringUtil;
import functions.Filter;
import runtime.FunctionBase;

/**
 * Accepts only strings with at least one character. A null or non-String argument throws instead
 * of returning false.
 */
public final class NotEmptyPredicate extends FunctionBase implements Filter {
    public static final NotEmptyPredicate INSTANCE = new NotEmptyPredicate(StringUtil.class,
            "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public NotEmptyPredicate(Class cls, String str, String str2, int i2) {
        super(cls, str, str2, i2);
    }

    @Override
    public final Object accepts(Object p0) {
        String p02 = (String) p0;
        return Boolean.valueOf(p02.length() > 0);
    }
}
