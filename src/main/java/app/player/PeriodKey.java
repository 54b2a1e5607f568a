/*
 * Holds an immutable snapshot of ten values: a time, two timeline, window and period-id groups
 * each with a position, plus content and buffered positions. Equality and hashing use all ten
 * fields, so instances can serve as keys in hash-based collections.
 */
package app.player;

import j.s0_2;

import java.util.Objects;

import source.p_2;

/** Immutable value holding two timeline/period positions and their related times. */
public final class PeriodKey {
  public final long timeUs;
  public final s0_2 timeline;
  public final int windowIndex;
  public final p_2 mediaPeriodId;
  public final long positionUs;
  public final s0_2 otherTimeline;
  public final int otherWindowIndex;
  public final p_2 otherPeriodId;
  public final long contentPositionUs;
  public final long bufferedPositionUs;

  public PeriodKey(
          long timeUs,
          s0_2 timeline,
          int windowIndex,
          p_2 mediaPeriodId,
          long positionUs,
          s0_2 otherTimeline,
          int otherWindowIndex,
          p_2 otherPeriodId,
          long contentPositionUs,
          long bufferedPositionUs) {
    this.timeUs = timeUs;
    this.timeline = timeline;
    this.windowIndex = windowIndex;
    this.mediaPeriodId = mediaPeriodId;
    this.positionUs = positionUs;
    this.otherTimeline = otherTimeline;
    this.otherWindowIndex = otherWindowIndex;
    this.otherPeriodId = otherPeriodId;
    this.contentPositionUs = contentPositionUs;
    this.bufferedPositionUs = bufferedPositionUs;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // The exact class check rejects null and any object that is not a PeriodKey before the cast.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    PeriodKey otherEventTime = (PeriodKey) other;
    // Primitive fields are compared first with ==, then reference fields through Objects.equals,
    // which treats two nulls as equal; a key with a null timeline still equals another key with a
    // null timeline.
    return timeUs == otherEventTime.timeUs
            && windowIndex == otherEventTime.windowIndex
            && positionUs == otherEventTime.positionUs
            && otherWindowIndex == otherEventTime.otherWindowIndex
            && contentPositionUs == otherEventTime.contentPositionUs
            && bufferedPositionUs == otherEventTime.bufferedPositionUs
            && Objects.equals(timeline, otherEventTime.timeline)
            && Objects.equals(mediaPeriodId, otherEventTime.mediaPeriodId)
            && Objects.equals(otherTimeline, otherEventTime.otherTimeline)
            && Objects.equals(otherPeriodId, otherEventTime.otherPeriodId);
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares, so equal keys always hash alike;
    // Objects.hash boxes the primitives into a fresh varargs array on each call.
    return Objects.hash(
            timeUs,
            timeline,
            windowIndex,
            mediaPeriodId,
            positionUs,
            otherTimeline,
            otherWindowIndex,
            otherPeriodId,
            contentPositionUs,
            bufferedPositionUs);
  }
}
