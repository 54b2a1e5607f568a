/*
 * Packs many small, unrelated callbacks into one class: the constructor fixes an int mode, and
 * each interface method switches on it to choose what to do. The jobs include string and sequence
 * helpers, turning an l.b_2 into a Bundle and back, reflective lookups of optional media classes,
 * an entitlement time check, window-inset padding and player-listener notices. Modes never change
 * after construction, and one method's mode can build another instance, as mode 22 does with mode
 * 12. A mode that a method has no case for falls to that method's default branch, so the same
 * number can mean different things in different methods.
 */
package app.encoder.stats;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.WindowInsets;

import j.m0_2;
import j.t_2;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import m.d0_2;

import org.json.JSONObject;

import q.c0_2;
import q.k0_2;

import app.stream.OverlayEntitlement;
import app.stream.EncoderUtils;
import app.stream.QueryMapper;

import us.talravio.encoder.ManagementService;

/**
 * One instance can be handed out as any of these interface types, but only the method the receiver
 * calls is run, and its behavior depends on the mode chosen when the instance was made.
 */
public final class Dispatcher implements m.g_2, com.google.common.base.Function, com.google.common.base.Supplier, kotlin.jvm.functions.Function1, View.OnApplyWindowInsetsListener, m.k_2, m.l_2, kotlin.jvm.functions.Function0, java.util.function.Consumer {
    /**
     * Picks the branch in every switch below; fixed per instance, so callers must pick the mode
     * that matches the interface method they will call.
     */
    public final int mode;

    public Dispatcher(int i) {
        this.mode = i;
    }

    @Override
    public Object invoke(Object value) {
        // Modes 10 to 26 handled here act as one-argument functions; any other mode, including
        // 11's neighbours not listed, falls to the default non-blank test.
        switch (this.mode) {
            case 10:
                {
                    kotlin.sequences.Sequence sequence = (kotlin.sequences.Sequence) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sequence, "it");
                    return sequence.iterator();
                }
            case 11:
                // Mode 11 returns its argument unchanged through the shared return at the end.
                break;
            case 12:
                // Mode 12 returns Boolean true for null input, which makes it a null filter when
                // passed to filterNot in mode 22.
                value = value == null;
                break;
            case 14:
                // Masking with 255 turns the signed byte into 0..255 before formatting, so byte -1
                // gives "ff" and byte 10 gives "0a", always two lowercase digits.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) value).byteValue() & 255)}, 1));
            case 21:
                // Same hex formatting as mode 14.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) value).byteValue() & 255)}, 1));
            case 22:
                {
                    JSONObject obj = (JSONObject) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(obj, "item");
                    // Candidate keys are tried in this order; the result is a lazy Kotlin
                    // sequence, so nothing is read from the JSON until a caller iterates it.
                    kotlin.sequences.Sequence keys = kotlin.sequences.SequencesKt.sequenceOf(new String[]{"channelNumber", "channel_number", "channel", "guideNumber"});
                    QueryMapper function = new QueryMapper(obj, 1);
                    kotlin.sequences.Sequence mappedSequence = kotlin.sequences.SequencesKt.map(keys, function);
                    Dispatcher dispatcher = new Dispatcher(12);
                    // Drops every null produced by the mapping, so the caller sees only the values
                    // QueryMapper returned for keys that gave something.
                    return kotlin.sequences.SequencesKt.filterNot(mappedSequence, dispatcher);
                }
            case 23:
                {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(match, "it");
                    String group = match.getValue();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                    // Replaces every hyphen in the matched text with a dot, for example "1-2-3"
                    // becomes "1.2.3".
                    return kotlin.text.StringsKt.replace(group, '-', '.', false);
                }
            case 24:
                {
                    Throwable error = (Throwable) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "it");
                    // Returns the next cause, or null at the end of the chain, so repeated use
                    // walks a throwable's cause chain.
                    return error.getCause();
                }
            case 26:
                {
                    String ip = (String) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ip, "it");
                    // Prefixes the http scheme and appends port 8080 with a trailing slash to the
                    // given host string.
                    return "http://" + ip + ":8080/";
                }
            default:
                {
                    String text = (String) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                    // True for any string with at least one non-whitespace character; empty or
                    // all-space strings give false.
                    return !kotlin.text.StringsKt.isBlank(text);
                }
        }
        return value;
    }

    @Override
    public void accept(Object executor) {
        ((ExecutorService) executor).shutdown();
    }

    @Override
    public Object apply(Object value) {
        // apply handles modes 1, 2, 3, 8 and 9; every other mode wraps a d0_2 in r.d_2.
        switch (this.mode) {
            case 1:
                {
                    // Restores an l.b_2 from its Bundle form.
                    Bundle bundle = (Bundle) value;
                    // With no text under this key, no spans are restored and text stays null.
                    CharSequence text = bundle.getCharSequence(l.b_2.s);
                    if (text != null) {
                        ArrayList parcelableArrayList = bundle.getParcelableArrayList(l.b_2.t);
                        if (parcelableArrayList != null) {
                            SpannableString spannableString = SpannableString.valueOf(text);
                            text = spannableString;
                            for (Object item : parcelableArrayList) {
                                Bundle spanBundle = (Bundle) item;
                                int start = spanBundle.getInt(l.d_2.a);
                                int end = spanBundle.getInt(l.d_2.b);
                                int flags = spanBundle.getInt(l.d_2.c);
                                Bundle spanData = spanBundle.getBundle(l.d_2.e);
                                // The type code is the one mode 2 writes (1 to 4); a missing code
                                // reads as -1 and any unknown code is skipped, so that span is
                                // lost rather than failing.
                                switch (spanBundle.getInt(l.d_2.d, -1)) {
                                    case 1:
                                        {
                                            // Forces a NullPointerException if a span of a type
                                            // that needs data was stored without its data Bundle;
                                            // type 3 carries no data so it skips this.
                                            spanData.getClass();
                                            l.f_2 span = new l.f_2(Objects.requireNonNull(spanData.getString(l.f_2.c)), spanData.getInt(l.f_2.d));
                                            spannableString.setSpan(span, start, end, flags);
                                            break;
                                        }
                                    case 2:
                                        {
                                            spanData.getClass();
                                            l.g_2 span = new l.g_2(spanData.getInt(l.g_2.d), spanData.getInt(l.g_2.e), spanData.getInt(l.g_2.f));
                                            spannableString.setSpan(span, start, end, flags);
                                            break;
                                        }
                                    case 3:
                                        {
                                            l.e_2 span = new l.e_2();
                                            spannableString.setSpan(span, start, end, flags);
                                            break;
                                        }
                                    case 4:
                                        {
                                            spanData.getClass();
                                            l.h_2 span = new l.h_2(Objects.requireNonNull(spanData.getString(l.h_2.b)));
                                            spannableString.setSpan(span, start, end, flags);
                                            break;
                                        }
                                }
                            }
                        }
                    }
                    Layout.Alignment alignment = (Layout.Alignment) bundle.getSerializable(l.b_2.u);
                    if (alignment == null) {
                        alignment = null;
                    }
                    Layout.Alignment storedAlignment = (Layout.Alignment) bundle.getSerializable(l.b_2.v);
                    Layout.Alignment secondAlignment = storedAlignment != null ? storedAlignment : null;
                    Bitmap bitmap = (Bitmap) bundle.getParcelable(l.b_2.w);
                    // A bitmap found here clears the text, so the restored object holds text or a
                    // bitmap, never both.
                    if (bitmap != null) {
                        text = null;
                    } else {
                        // Mode 2 writes bitmaps as PNG bytes, so this path decodes them; when
                        // neither form is present the bitmap is null and text is kept.
                        byte[] bytes = bundle.getByteArray(l.b_2.x);
                        if (bytes == null) {
                            bitmap = null;
                        } else {
                            text = null;
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                    }
                    // -3.4028235E38f is -Float.MAX_VALUE; it and Integer.MIN_VALUE mark values
                    // that were not stored.
                    float yFloat = -3.4028235E38f;
                    float bFloat = -3.4028235E38f;
                    int zInt = Integer.MIN_VALUE;
                    // These two keys are restored only as a pair; if either is missing both keep
                    // their unset markers.
                    if (bundle.containsKey(l.b_2.y) && bundle.containsKey(l.b_2.z)) {
                        float storedY = bundle.getFloat(l.b_2.y);
                        int storedZ = bundle.getInt(l.b_2.z);
                        yFloat = storedY;
                        zInt = storedZ;
                    }
                    int aInt = bundle.containsKey(l.b_2.A) ? bundle.getInt(l.b_2.A) : Integer.MIN_VALUE;
                    if (bundle.containsKey(l.b_2.B)) {
                        bFloat = bundle.getFloat(l.b_2.B);
                    }
                    int cInt = bundle.containsKey(l.b_2.C) ? bundle.getInt(l.b_2.C) : Integer.MIN_VALUE;
                    int dInt = Integer.MIN_VALUE;
                    float eFloat = -3.4028235E38f;
                    // Same pairing as above: E and D are taken only when both keys exist.
                    if (bundle.containsKey(l.b_2.E) && bundle.containsKey(l.b_2.D)) {
                        float storedE = bundle.getFloat(l.b_2.E);
                        int storedD = bundle.getInt(l.b_2.D);
                        eFloat = storedE;
                        dInt = storedD;
                    }
                    float fFloat = bundle.containsKey(l.b_2.F) ? bundle.getFloat(l.b_2.F) : -3.4028235E38f;
                    float gFloat = bundle.containsKey(l.b_2.G) ? bundle.getFloat(l.b_2.G) : -3.4028235E38f;
                    boolean hSet = bundle.containsKey(l.b_2.H);
                    // The boolean counts only when key H is present, so a stored true with no H
                    // value reads back as false.
                    boolean iFlag = bundle.getBoolean(l.b_2.I, false) & hSet;
                    int jInt = bundle.containsKey(l.b_2.J) ? bundle.getInt(l.b_2.J) : Integer.MIN_VALUE;
                    float kFloat = bundle.containsKey(l.b_2.K) ? bundle.getFloat(l.b_2.K) : 0.0f;
                    int lInt = bundle.containsKey(l.b_2.L) ? bundle.getInt(l.b_2.L) : 0;
                    int hColor = -16777216;
                    if (hSet) {
                        hColor = bundle.getInt(l.b_2.H);
                    }
                    // Argument order here must match the l.b_2 constructor; the defaults above are
                    // what a Bundle from an older or partial writer yields.
                    return new l.b_2(text, alignment, secondAlignment, bitmap, yFloat, zInt, aInt, bFloat, cInt, dInt, eFloat, fFloat, gFloat, iFlag, hColor, jInt, kFloat, lInt);
                }
            case 2:
                {
                    // Writes an l.b_2 into a Bundle.
                    l.b_2 caption = (l.b_2) value;
                    Bitmap bitmap = caption.d;
                    Bundle bundle = new Bundle();
                    // Spans are written only when text is present and is Spanned; plain text keeps
                    // just the characters.
                    if (caption.a != null) {
                        bundle.putCharSequence(l.b_2.s, caption.a);
                        if (caption.a instanceof Spanned) {
                            Spanned spanned = (Spanned) caption.a;
                            ArrayList spanBundles = new ArrayList<>();
                            // Each of the four span classes gets its own loop and type code 1 to
                            // 4, matching the codes mode 1 switches on when reading.
                            for (l.f_2 span : spanned.getSpans(0, spanned.length(), l.f_2.class)) {
                                Objects.requireNonNull(span);
                                Bundle spanData = new Bundle();
                                spanData.putString(l.f_2.c, span.a);
                                spanData.putInt(l.f_2.d, span.b);
                                spanBundles.add(l.d_2.a(spanned, span, 1, spanData));
                            }
                            for (l.g_2 span : spanned.getSpans(0, spanned.length(), l.g_2.class)) {
                                Objects.requireNonNull(span);
                                Bundle spanData = new Bundle();
                                spanData.putInt(l.g_2.d, span.a);
                                spanData.putInt(l.g_2.e, span.b);
                                spanData.putInt(l.g_2.f, span.c);
                                spanBundles.add(l.d_2.a(spanned, span, 2, spanData));
                            }
                            for (l.e_2 span : spanned.getSpans(0, spanned.length(), l.e_2.class)) {
                                spanBundles.add(l.d_2.a(spanned, span, 3, null));
                            }
                            for (l.h_2 span : spanned.getSpans(0, spanned.length(), l.h_2.class)) {
                                Objects.requireNonNull(span);
                                Bundle spanData = new Bundle();
                                spanData.putString(l.h_2.b, span.a);
                                spanBundles.add(l.d_2.a(spanned, span, 4, spanData));
                            }
                            // The span list key is left out when there are no spans, which mode 1
                            // reads as null and skips.
                            if (!spanBundles.isEmpty()) {
                                bundle.putParcelableArrayList(l.b_2.t, spanBundles);
                            }
                        }
                    }
                    bundle.putSerializable(l.b_2.u, caption.b);
                    bundle.putSerializable(l.b_2.v, caption.c);
                    // All numeric and flag fields are written every time, so mode 1 always finds
                    // both keys of each pair and never uses its unset markers for a Bundle from
                    // here.
                    bundle.putFloat(l.b_2.y, caption.e);
                    bundle.putInt(l.b_2.z, caption.f);
                    bundle.putInt(l.b_2.A, caption.g);
                    bundle.putFloat(l.b_2.B, caption.h);
                    bundle.putInt(l.b_2.C, caption.i);
                    bundle.putInt(l.b_2.D, caption.n);
                    bundle.putFloat(l.b_2.E, caption.o);
                    bundle.putFloat(l.b_2.F, caption.j);
                    bundle.putFloat(l.b_2.G, caption.k);
                    bundle.putBoolean(l.b_2.I, caption.l);
                    bundle.putInt(l.b_2.H, caption.m_3);
                    bundle.putInt(l.b_2.J, caption.p);
                    bundle.putFloat(l.b_2.K, caption.q);
                    bundle.putInt(l.b_2.L, caption.r);
                    // The bitmap is stored as compressed bytes under key x, not as a parcelable
                    // under w; a caption with both text and bitmap therefore reads back through
                    // mode 1 with its text dropped.
                    if (bitmap != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // checkState throws IllegalStateException if compression reports failure,
                        // so no partial byte array is stored.
                        com.google.common.base.Preconditions.checkState(bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream));
                        bundle.putByteArray(l.b_2.x, byteArrayOutputStream.toByteArray());
                    }
                    return bundle;
                }
            case 3:
                {
                    long time = ((b1.a_2) value).b;
                    // The value -9223372036854775807L (Long.MIN_VALUE + 1) is mapped to 0; any
                    // other time is returned boxed as it is.
                    return time == -9223372036854775807L ? 0L : Long.valueOf(time);
                }
            case 8:
                {
                    t_2 entry = (t_2) value;
                    // Joins the two entry fields as "a: b", for example key "Host" and value "x"
                    // give "Host: x".
                    return entry.a + ": " + entry.b;
                }
            case 9:
                return Integer.valueOf(((l.b_2) value).r);
            default:
                return new r.d_2((d0_2) value);
        }
    }

    @Override
    public Object invoke() {
        // Zero-argument mode: 25 pauses, 27 lists addresses, and every other mode runs the
        // entitlement time check.
        switch (this.mode) {
            case 25:
                // Blocks the calling thread for 200 ms, so this must not run on a thread that
                // cannot wait.
                SystemClock.sleep(200L);
                return kotlin.Unit.INSTANCE;
            case 27:
                {
                    boolean running = ManagementService.running;
                    // Local IPv4 addresses come first, then the two loopback names are appended at
                    // the end.
                    return kotlin.collections.CollectionsKt.plus(EncoderUtils.getLocalIpv4Addresses(), kotlin.collections.CollectionsKt.listOf(new String[]{"127.0.0.1", "localhost"}));
                }
            default:
                {
                    boolean running = ManagementService.running;
                    long currentTimeMillis = System.currentTimeMillis();
                    // True only inside the window [verifiedAt, expiresAt): with verifiedAt 1000
                    // and expiresAt 2000, time 1999 gives true and time 2000 gives false; a
                    // verifiedAt of 0 or less always gives false.
                    return OverlayEntitlement.verifiedAt > 0L && currentTimeMillis >= OverlayEntitlement.verifiedAt && currentTimeMillis < OverlayEntitlement.expiresAt;
                }
        }
    }

    /**
     * Calls f() on the listener in every mode; the flags argument is not read.
     */
    @Override
    public void c(Object listener, j.p_2 flags) {
        ((m0_2) listener).f();
    }

    // Looks up an optional extractor constructor by reflection.
    public Constructor d() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Constructor constructor = null;
        // Mode 5 resolves the FLAC extractor; any other mode resolves the MIDI extractor.
        switch (this.mode) {
            case 5:
                // Returns null when the FLAC library reports it is unavailable; asSubclass throws
                // ClassCastException if the class is not an e0.n_2, and a missing class throws
                // ClassNotFoundException to the caller.
                return Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                        .getMethod("isAvailable", null).invoke(null, null))
                        ? Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(e0.n_2.class)
                        .getConstructor(int.class) : constructor;
            default:
                // Takes the no-argument constructor; unlike mode 5 there is no availability check,
                // so a missing class surfaces as ClassNotFoundException.
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(e0.n_2.class)
                        .getConstructor(null);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        // The view is padded by the insets of the type mask passed here, on all four sides.
        android.graphics.Insets insetValues = insets.getInsets(135);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(insetValues, "getInsets(...)");
        view.setPadding(insetValues.left, insetValues.top, insetValues.right, insetValues.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    @Override
    public Object get() {
        switch (this.mode) {
            case 4:
                try {
                    // Failure to load the class is wrapped in IllegalStateException, so callers
                    // see an unchecked exception rather than ClassNotFoundException.
                    return Class.forName("androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            case 13:
                // Mode 13 always throws, so this supplier must never actually be asked for a
                // value.
                throw new IllegalStateException();
            default:
                // Each call builds a new q.g_2; nothing is cached between calls.
                return new q.g_2();
        }
    }

    /**
     * The owner argument is ignored; this constructor only fixes mode 19, which a() handles
     * through its default branch.
     */
    public Dispatcher(c0_2 owner) {
        this.mode = 19;
    }

    @Override
    public void a(Object instance) {
        m0_2 listener = (m0_2) instance;
        switch (this.mode) {
            case 18:
                {
                    k0_2 timeout = new k0_2("Player release timed out.");
                    // Mode 18 reports a release timeout to the listener by wrapping the k0_2 in a
                    // q.j_2 and passing it to d.
                    listener.d(new q.j_2(2, timeout, 1003));
                    return;
                }
            default:
                // Other modes, such as 19, only check that the listener is non-null and do nothing
                // else.
                listener.getClass();
                return;
        }
    }
}
