package app.stream;

// Function reference to the string trim extension.
public final class TrimFunction extends h2.e_2 implements g2.l_2 {
    /**
     * The object holds no state, so one shared instance serves every caller.
     */
    public static final TrimFunction INSTANCE = new TrimFunction(o2.h_2.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object a_4(Object value) {
        String text = (String) value;
        h2.f_2.e(text, "p0");
        CharSequence trim = o2.h_2.q0(text);
        return trim.toString();
    }

    public TrimFunction(Class owner, String name, String signature, int flags) {
        super(owner, name, signature, flags);
    }
}
