/*
 * Routes one callback object to a handler chosen by the int type fixed at construction, and
 * separately supplies random URL-safe id strings through get(). Types 25 to 28 take an h0_2 and
 * act through its m0_2 runner. Types 0 to 23 take an h_2, and every other type, including 24,
 * takes a g0_2. Types 25 and 26 do not deliver on the calling thread: they post a q_2 task to the
 * Handler of the o0_2 listener's I0 dispatcher, and drop the delivery when that Handler is null.
 */
package app.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import app.update.task.l0_2;

import java.io.IOException;

import m.k0_2;
import m.k_2;

import p1.n_2;

import q.f0_2;

import s.g0_2;
import s.h0_2;
import s.m0_2;
import s.n0_2;
import s.o0_2;
import s.q_2;

import source.m_2;

import z.p_2;

/**
 * Listener callbacks selected by type, and a supplier of random URL-safe ids.
 */
public final class EventDispatcher implements k_2, n_2 {
  public final int type;

  public EventDispatcher(int type) {
    this.type = type;
  }

  @Override
  public void a(Object object) {
    // Arrow cases do not fall through, so exactly one branch runs per call; an argument of the
    // wrong type throws ClassCastException at the cast.
    switch (type) {
      case 28 -> {
        h0_2 callbackState = (h0_2) object;
        m0_2 runner = callbackState.b;
        // Only the state the runner currently holds in j_3 may set the flag, so callbacks from a
        // replaced state are ignored.
        if (callbackState.equals(runner.j_3)) {
          runner.N = true;
        }

      }
      case 27 -> {
        h0_2 callbackState = (h0_2) object;
        m0_2 runner = callbackState.b;
        if (callbackState.equals(runner.j_3)) {
          a0.d_2 onFirstSwitchFrameRendered = runner.n;
          // Notification also needs the runner's O flag and a non-null K listener; if either is
          // missing the call is dropped silently.
          if (onFirstSwitchFrameRendered != null && runner.O) {
            f0_2 decoderListener = ((o0_2) onFirstSwitchFrameRendered.c).K;
            if (decoderListener != null) {
              decoderListener.a();
            }

          }

        }
      }
      case 26 -> {
        h0_2 callbackState = (h0_2) object;
        m0_2 runner = callbackState.b;
        if (callbackState.equals(runner.j_3)) {
          a0.d_2 onFirstSwitchFrameRendered = runner.n;
          if (onFirstSwitchFrameRendered != null) {
            long audioTrackPositionUsNoContext;
            int sampleRate = runner.p.d;
            // When d is -1, a fixed sentinel position is used instead of dividing. Otherwise
            // integer division runs first: f = 96000 and d = 48000 give 2, which is passed to
            // k0_2.E with t.a's sample rate.
            if (sampleRate != -1) {
              audioTrackPositionUsNoContext =
                      k0_2.E(
                              runner.p.e.f / sampleRate,
                              runner.t.a.getSampleRate());
            } else {
              audioTrackPositionUsNoContext = -9223372036854775807L;
            }

            long elapsedRealtimeMs = SystemClock.elapsedRealtime();
            // Both times come from the elapsedRealtime clock, so the difference is not affected by
            // wall-clock changes.
            long elapsedSinceMs = elapsedRealtimeMs - runner.W;
            int id = runner.p.e.f;
            long positionMs = k0_2.J(audioTrackPositionUsNoContext);
            l0_2 eventDispatcher = ((o0_2) onFirstSwitchFrameRendered.c).I0;
            Handler handler = eventDispatcher.a;
            if (handler != null) {
              handler.post(new q_2(eventDispatcher, id, positionMs, elapsedSinceMs));
            }
          }

        }
      }
      case 25 -> {
        h0_2 callbackState = (h0_2) object;
        // The shared static counter is decremented before the listener check, so it drops even
        // when no listener is attached.
        m0_2.c0.getAndDecrement();
        m0_2 runner = callbackState.b;
        a0.d_2 listener = runner.n;
        if (listener != null) {
          int id = callbackState.a.a;
          n0_2 event = new n0_2();
          l0_2 eventDispatcher = ((o0_2) listener.c).I0;
          Handler handler = eventDispatcher.a;
          if (handler != null) {
            handler.post(new q_2(eventDispatcher, event, 0));
          }
        }

      }
      case 23 -> {
        h_2 callbackState = (h_2) object;
        // getClass() only forces a NullPointerException on a null argument; apart from that, these
        // branches do nothing.
        callbackState.getClass();
      }
      case 22 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 21 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 20 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 19 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 18 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 17 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 16 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
        // Type 16 is the only h_2 branch with an effect, setting w to 1; the PeriodKey constructor
        // below builds exactly this type.
        callbackState.w = 1;
      }
      case 15 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 14 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 13 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 12 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 11 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 10 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 9 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 8 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 7 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 6 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 5 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 4 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 3 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 2 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 1 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      case 0 -> {
        h_2 callbackState = (h_2) object;
        callbackState.getClass();
      }
      default -> {
        g0_2 callbackState = (g0_2) object;
        a0.d_2 listener = callbackState.a.n;
        if (listener != null) {
          q.a_2 callback = (o0_2) listener.c;
          p_2 callbackHandler;
          // t_3 is read under the lock on callback.c. That lock is released before the handler's
          // own lock is taken, so the two are never held together.
          synchronized (callback.c) {
            callbackHandler = callback.t_3;
          }

          if (callbackHandler != null) {
            Object lock = callbackHandler.c;
            synchronized (lock) {
              callbackHandler.f.getClass();
            }

          }

        }

      }
    }
  }

  @Override
  public Object get() {
    // Twelve random bytes encode to exactly 16 Base64 characters with no padding, since 12 is a
    // multiple of 3. Flag 10 is URL_SAFE plus NO_WRAP, which gives '-' and '_' instead of '+' and
    // '/' and no trailing newline.
    byte[] bytes = new byte[12];
    f_2.i.nextBytes(bytes);
    return Base64.encodeToString(bytes, 10);
  }

  /**
   * Produces a type-16 dispatcher; none of the arguments are read or stored.
   */
  public EventDispatcher(PeriodKey eventTime, x.h_2 loadEventInfo, m_2 mediaLoadData, IOException error, boolean wasCanceled) {
    this(16);
  }
}
