/*
 * Finds which known media period id matches the player's current position, and keeps a map from
 * period ids to the timeline each belongs to. After the q0_2 constructor, the untyped fields hold
 * a list of ids in format, the id-to-timeline map in decoder, and single ids in surface,
 * mediaCrypto and listener. rebuildPeriods replaces the map through addPeriod, which falls back to
 * the previous map for ids that the new timeline lacks.
 */
package app.player;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.input.HdHomeRunPlayer;

import j.o0_2;
import j.q0_2;
import j.r_2;
import j.s0_2;

import java.util.Objects;

import com.google.common.collect.ImmutableMap;

import m.k0_2;

import com.google.common.collect.UnmodifiableListIterator;
import com.google.common.collect.ImmutableList;

import v.p_2;

/** Tracks media period ids and the timelines they belong to. */
public final class PeriodTracker {
   public final Object player;
   public Object format;
   public Object decoder;
   public Object surface;
   public Object mediaCrypto;
   public Object listener;


   public PeriodTracker(q0_2 player) {
      this.player = player;
      UnmodifiableListIterator immutableCollectionBuilder = ImmutableList.of().listIterator();
      // The list and map start empty so that rebuildPeriods can cast and read them before any id
      // is set.
      this.format = ImmutableList.of();
      this.decoder = ImmutableMap.of();
   }

   public PeriodTracker(p_2 player, MediaFormat format, r_2 decoder, Surface surface, MediaCrypto mediaCrypto, HdHomeRunPlayer listener) {
      this.player = player;
      this.format = format;
      this.decoder = decoder;
      this.surface = surface;
      this.mediaCrypto = mediaCrypto;
      this.listener = listener;
   }

   public static x.p_2 findMatchingPeriod(o0_2 player, ImmutableList activeMediaPeriodIds, x.p_2 readingMediaPeriodId, q0_2 period) {
      q.c0_2 playerImpl = (q.c0_2)player;
      s0_2 timeline = playerImpl.i();
      int periodIndex = playerImpl.f();
      Object periodUid = null;
      // periodUid stays null when timeline.p() is true; isPeriodMatch then rejects every id whose
      // uid does not equal null.
      if (!timeline.p()) {
         periodUid = timeline.l(periodIndex);
      }

      int nextWindowSequenceNumber = -1;
      if (!playerImpl.o() && !timeline.p()) {
         // The position from k0_2.A is offset by the period's e field before period.b maps it to
         // an index; the index stays -1 when o() is true or the timeline check fails.
         long positionUs = k0_2.A(playerImpl.g()) - timeline.f(periodIndex, period, false).e;
         nextWindowSequenceNumber = period.b(positionUs);
      }

      // The first matching active id wins, so list order decides between several matches.
      for(int i = 0; i < activeMediaPeriodIds.size(); ++i) {
         x.p_2 periodId = (x.p_2)activeMediaPeriodIds.get(i);
         if (isPeriodMatch(periodId, periodUid, playerImpl.o(), playerImpl.c(), playerImpl.d(), nextWindowSequenceNumber)) {
            return periodId;
         }
      }

      // readingMediaPeriodId is tried only when there are no active ids; a non-empty list with no
      // match returns null.
      if (activeMediaPeriodIds.isEmpty() && readingMediaPeriodId != null && isPeriodMatch(readingMediaPeriodId, periodUid, playerImpl.o(), playerImpl.c(), playerImpl.d(), nextWindowSequenceNumber)) {
         return readingMediaPeriodId;
      } else {
         return null;
      }
   }

   public static boolean isPeriodMatch(x.p_2 periodId, Object periodUid, boolean isBeforeAds, int requestedAdGroup, int requestedAdIndex,  int nextWindowSequenceNumber) {
      Object uid = periodId.a;
      int adGroup = periodId.b;
      if (!uid.equals(periodUid)) {
         return false;
      }
      // uid must be non-null, since equals is called on it. With the flag set, b and c must equal
      // the requested pair; otherwise b must be -1 and e must equal the computed index (for
      // example, b = -1, e = 3 and index 3 match).
      return isBeforeAds && adGroup == requestedAdGroup && periodId.c == requestedAdIndex
            || !isBeforeAds && adGroup == -1 && periodId.e == nextWindowSequenceNumber;
   }

   public void addPeriod(ImmutableMap.Builder immutableCollectionBuilder, x.p_2 youngestPeriodIds, s0_2 timeline) {

         if (youngestPeriodIds != null) {
            // An id whose uid timeline.b finds gets the new timeline. Otherwise its previous
            // timeline from decoder is reused, and an id found in neither is dropped.
            if (timeline.b(youngestPeriodIds.a) != -1) {
               immutableCollectionBuilder.put(youngestPeriodIds, timeline);
            } else {
               s0_2 cachedTimeline = (s0_2)((ImmutableMap) this.decoder).get(youngestPeriodIds);
               if (cachedTimeline != null) {
                  immutableCollectionBuilder.put(youngestPeriodIds, cachedTimeline);
               }
            }
         }

      }

      public void rebuildPeriods(s0_2 timeline) {
         ImmutableMap.Builder builder = ImmutableMap.builderWithExpectedSize(4);
         if (((ImmutableList)this.format).isEmpty()) {
            this.addPeriod(builder, (x.p_2)this.mediaCrypto, timeline);
            // The duplicate checks matter because buildOrThrow throws IllegalArgumentException
            // when the same key is put twice.
            if (!Objects.equals((x.p_2)this.listener, (x.p_2)this.mediaCrypto)) {
               this.addPeriod(builder, (x.p_2)this.listener, timeline);
            }

            if (!Objects.equals((x.p_2)this.surface, (x.p_2)this.mediaCrypto) && !Objects.equals((x.p_2)this.surface, (x.p_2)this.listener)) {
               this.addPeriod(builder, (x.p_2)this.surface, timeline);
            }
         } else {
            for(int i = 0; i < ((ImmutableList)this.format).size(); ++i) {
               this.addPeriod(builder, (x.p_2)((ImmutableList)this.format).get(i), timeline);
            }

            if (!((ImmutableList)this.format).contains((x.p_2)this.surface)) {
               this.addPeriod(builder, (x.p_2)this.surface, timeline);
            }
         }

         // decoder is replaced only after every addPeriod call, so the fallback lookups above
         // still read the previous map.
         this.decoder = builder.buildOrThrow();
      }

}
