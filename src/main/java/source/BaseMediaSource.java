/*
 * Base for media sources that tracks registered callers, one owning Looper, the latest Timeline
 * and a PlayerId. prepareSource and disableSource bracket each caller's use: the first prepare
 * records the looper and calls prepareSourceInternal, and removing the last caller clears all
 * state and calls releaseSourceInternal. enableSource and releaseSource keep a separate set of
 * enabled callers, firing onEnabled when that set fills from empty and onReleased when it empties.
 * refreshSourceInfo stores each new timeline and pushes it to every registered caller.
 */
package source;

import android.os.Looper;

import alloc.Allocator;
import caller.MediaSourceCaller;
import dispatch.EventDispatcher;
import dispatch.EventListener;
import dispatch.ListenerHolder;
import media.MediaItem;
import media.Timeline;
import player.PlayerId;
import transfer.TransferListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseMediaSource {
    public Looper looper;
    public Timeline timeline;
    public PlayerId playerId;
    public final ArrayList mediaSourceListeners = new ArrayList<>(1);
    public final HashSet enabledListeners = new HashSet<>(1);
    public final EventDispatcher eventDispatcher = new EventDispatcher(new CopyOnWriteArrayList<>(), 0, null);
    public final EventDispatcher drmEventDispatcher = new EventDispatcher(new CopyOnWriteArrayList<>(), 0, null);

    public abstract MediaItem getMediaItem();

    public abstract void maybeThrowSourceError();

    public boolean isSingleWindow() {
        return true;
    }

    public abstract MediaPeriod createPeriod(MediaPeriodId mediaPeriodId, Allocator allocator, long startPositionUs);

    public abstract void prepareSourceInternal(TransferListener transferListener);

    public abstract void releasePeriod(MediaPeriod mediaPeriod);

    public abstract void releaseSourceInternal();

    public abstract void setMediaItem(MediaItem mediaItem);

    public Timeline getInitialTimeline() {
        return null;
    }

    public final void prepareSource(MediaSourceCaller caller, TransferListener transferListener, PlayerId playerId) {
        Looper looper = Looper.myLooper();
        Looper current = this.looper;
        // Every caller must prepare on the looper recorded first; a different looper fails
        // checkArgument.
        com.google.common.base.Preconditions.checkArgument(current == null || current == looper);
        this.playerId = playerId;
        Timeline timeline = this.timeline;
        this.mediaSourceListeners.add(caller);
        // The first caller is put into enabledListeners directly, so onEnabled is not called for
        // it. Later callers are enabled only once a timeline exists, and then they receive it at
        // once.
        if (this.looper == null) {
            this.looper = looper;
            this.enabledListeners.add(caller);
            this.prepareSourceInternal(transferListener);
            return;
        }
        if (timeline != null) {
            enableSource(caller);
            caller.onSourceInfoRefreshed(timeline);
        }
    }

    public final void releaseSource(MediaSourceCaller caller) {
        HashSet listeners = this.enabledListeners;
        boolean wasEmpty = listeners.isEmpty();
        listeners.remove(caller);
        // onReleased fires only on the change from some enabled callers to none; removing a caller
        // from an already empty set does nothing.
        if (!wasEmpty && listeners.isEmpty()) {
            this.onReleased();
        }
    }

    public void onReleased() {
    }

    public final void enableSource(MediaSourceCaller caller) {
        // Dereferences looper, so enabling before prepareSource fails with NullPointerException.
        this.looper.getClass();
        HashSet listeners = this.enabledListeners;
        boolean wasEmpty = listeners.isEmpty();
        listeners.add(caller);
        // onEnabled runs only when a caller joins an empty set.
        if (wasEmpty) {
            this.onEnabled();
        }
    }

    public void onEnabled() {
    }

    /**
     * Stores the new {@link Timeline} and passes it to every registered caller.
     *
     * @param timeline The new {@link Timeline}.
     */
    public final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
        ArrayList listeners = this.mediaSourceListeners;
        // The size is read once, and callers are notified in registration order.
        int size = listeners.size();
        int i = 0;
        while (i < size) {
            Object listener = listeners.get(i);
            i++;
            ((MediaSourceCaller) listener).onSourceInfoRefreshed(timeline);
        }
    }

    public final void disableSource(MediaSourceCaller caller) {
        ArrayList listeners = this.mediaSourceListeners;
        listeners.remove(caller);
        // When the last caller leaves, the source returns to its unprepared state, so a later
        // prepareSource can record a new looper; otherwise only this caller's enabled entry is
        // dropped.
        if (listeners.isEmpty()) {
            this.looper = null;
            this.timeline = null;
            this.playerId = null;
            this.enabledListeners.clear();
            this.releaseSourceInternal();
            return;
        }
        this.releaseSource(caller);
    }

    @SuppressWarnings("unchecked")
    public final void removeDrmEventListener(EventListener eventListener) {
        CopyOnWriteArrayList listeners = this.drmEventDispatcher.listeners;
        // CopyOnWriteArrayList iterators work on a snapshot, so removing during the loop neither
        // throws nor skips entries. Matching is by identity, and every holder for the listener is
        // removed.
        for (ListenerHolder holder : (CopyOnWriteArrayList<ListenerHolder>) listeners) {
            if (holder.listener == eventListener) {
                listeners.remove(holder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final void removeEventListener(MediaSourceEventListener eventListener) {
        CopyOnWriteArrayList listeners = this.eventDispatcher.listeners;
        // Same snapshot iteration and identity match as for DRM listeners.
        for (SourceSupplier holder : (CopyOnWriteArrayList<SourceSupplier>) listeners) {
            if (holder.listener == eventListener) {
                listeners.remove(holder);
            }
        }
    }
}
