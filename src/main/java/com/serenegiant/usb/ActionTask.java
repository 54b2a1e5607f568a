/*
 * Bundles the arguments for one of two deferred jobs into a Runnable that can be posted to another
 * thread. The USB constructor sets kind 0, and run then forwards its values to
 * USBMonitor.notifyConnect. The context constructor sets kind 1, and run then builds a metrics
 * listener from a new playback session, may register it with the renderer's event player, and
 * stores its session id in the player id's holder. Both jobs reuse the same three Object fields,
 * so the casts in run must match the constructor that filled them.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;

import common.Logger;

import engine.AudioRenderer;

import metrics.SessionIdHolder;

import playback.ClockTask;
import app.player.EventPlayer;
import playback.MetricsListener;
import playback.PlayerId;

/** Either notifies a USB connection or sets up media metrics, chosen by {@code kind}. */
public final class ActionTask implements Runnable {
    /**
     * Holds the monitor for kind 0 or the Context for kind 1, so its real type is known only from
     * kind.
     */
    public final Object first;
    public final Object second;
    /**
     * For kind 0 this is the createNew value passed to notifyConnect. For kind 1 it decides
     * whether the listener is added to the renderer's event player.
     */
    public final boolean flag;
    public final Object third;
    /**
     * 0 selects the USB connect path, and any other value runs the metrics path in the default
     * branch of run.
     */
    public final int kind;

    public ActionTask(final USBMonitor monitor, final UsbDevice device, final USBMonitor.UsbControlBlock controlBlock, final boolean createNew) {
        this.kind = 0;
        this.first = monitor;
        this.second = device;
        this.third = controlBlock;
        this.flag = createNew;
    }

    public ActionTask(Context context, boolean addListener, AudioRenderer renderer, PlayerId playerId) {
        this.kind = 1;
        this.first = context;
        this.flag = addListener;
        this.second = renderer;
        this.third = playerId;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                USBMonitor.notifyConnect((USBMonitor) first, (UsbDevice) second, (USBMonitor.UsbControlBlock) third, flag);
                break;
            default:
                Context context = (Context) first;
                boolean addListener = flag;
                AudioRenderer renderer = (AudioRenderer) second;
                PlayerId playerId = (PlayerId) third;
                // The lookup returns null when the service is not available. That leaves
                // metricsListener null, so the code below only logs a warning and sets no session
                // id.
                MediaMetricsManager systemService = (MediaMetricsManager) context.getSystemService("media_metrics");
                MetricsListener metricsListener;
                if (systemService == null) {
                    metricsListener = null;
                } else {
                    metricsListener = new MetricsListener(context, systemService.createPlaybackSession());
                }
                if (metricsListener == null) {
                    Logger.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    if (addListener) {
                        EventPlayer eventPlayer = renderer.eventPlayer;
                        // Dereferences eventPlayer, so a null one throws NullPointerException
                        // before anything is added.
                        eventPlayer.getClass();
                        eventPlayer.listeners.add(metricsListener);
                    }
                    LogSessionId sessionId = metricsListener.session.getSessionId();
                    // Locks on the player id so that the check and the store of the session id
                    // happen as one step for callers that use the same lock.
                    synchronized (playerId) {
                        SessionIdHolder holder = playerId.sessionHolder;
                        holder.getClass();
                        LogSessionId oldSessionId = (LogSessionId) holder.sessionId;
                        LogSessionId none = LogSessionId.LOG_SESSION_ID_NONE;
                        // Throws IllegalStateException unless ClockTask.isNoneSession accepts the
                        // holder's current id. An id that is already set therefore stays in place,
                        // and run fails here.
                        com.google.common.base.Preconditions.checkState(ClockTask.isNoneSession(oldSessionId));
                        holder.sessionId = sessionId;
                    }
                }
                break;
        }
    }
}
