package common;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Function object that switches on kind. Kind 29 is a line filter: it keeps lines that are not
 * blank, so empty lines of a multi-line field are skipped.
 */
public final class CommonFunction implements Function1 {
    public final int kind;

    public CommonFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 29:
                return !StringsKt.isBlank((String) value);
            default:
                throw new IllegalArgumentException("Unknown function kind " + kind);
        }
    }
}
