/*
 * Adapts player events into status lines for an HDHomeRun tuner stream and forwards video size
 * changes to a frame listener. On a playback error it looks through the error's cause chain for
 * the first Marker and reads its X-HDHomeRun-Error header and response code. It reduces these, or
 * else the player's numeric error code, to one readable diagnostic, which it sends to statusLog
 * with an 'HDHomeRun: ' prefix. Playback state 4 also posts a reconnecting notice through
 * statusLog, and other states are ignored.
 */
package app.stream;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.encoder.stats.Dispatcher;
import app.marker.Marker;
import app.player.PlaybackError;
import app.player.PlayerListener;
import app.player.VideoDimensions;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class TunerErrorListener implements PlayerListener {
    /**
     * Receives width and height on every video size change.
     */
    public final FrameListener playerView;
    /**
     * Sink for every status message this listener produces; each call passes it a String.
     */
    public final kotlin.jvm.functions.Function1 statusLog;

    public TunerErrorListener(FrameListener playerView, kotlin.jvm.functions.Function1 statusLog) {
        this.playerView = playerView;
        this.statusLog = statusLog;
    }

    @Override
    public final void onVideoSizeChanged(VideoDimensions videoSize) {
        Integer width = videoSize.width;
        Integer height = videoSize.height;
        // Dimensions are forwarded unchanged, with no null or range check here.
        playerView.invoke(width, height);
    }

    @Override
    public final void onPlayerError(PlaybackError error) {
        // Both start null and are filled only from a Marker; null means that source gave nothing
        // usable.
        Integer httpStatus = null;
        String hdHomeRunCode = null;

        // generateSequence starts at the error itself and keeps applying nextCause until it
        // returns null; the sequence is lazy, so the walk stops at the first Marker, and the error
        // itself counts if it is one.
        final Dispatcher nextCause = new Dispatcher(24);
        Sequence suppressedCauses = SequencesKt.generateSequence(error, nextCause);
        Sequence finalCause = SequencesKt.filterIsInstance(suppressedCauses, Marker.class);
        Iterator it = finalCause.iterator();
        // Only the first Marker is used, so a deeper Marker in the chain is ignored whenever an
        // outer one exists.
        Object next = !it.hasNext() ? null : it.next();
        Marker marker = (Marker) next;

        // Without a Marker both the header code and the HTTP status stay null, and the player
        // error code decides.
        if (marker != null) {
            Map map = marker.headerFields;
            // A Marker without header fields still supplies its response code further down.
            if (map != null) {
                Object obj = null;
                Iterable iterableObj = map.entrySet();
                if (iterableObj != null) {
                    Iterator it2 = iterableObj.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        Object next2 = it2.next();
                        // Header names are compared ignoring case, and only the first matching
                        // entry is used.
                        if (StringsKt.equals((String) ((Map.Entry) next2).getKey(), "X-HDHomeRun-Error", true)) {
                            obj = next2;
                            break;
                        }
                    }
                    Map.Entry entry = (Map.Entry) obj;
                    List list;
                    String code;
                    // Only the first value of a multi-valued header is read; an empty list makes
                    // firstOrNull return null, which leaves the code null.
                    if (entry != null && (list = (List) entry.getValue()) != null
                            && (code = (String) CollectionsKt.firstOrNull(list)) != null) {
                        // Keep only the leading digits of the error header.
                        for (int i = 0; i < code.length(); i++) {
                            char charAt = code.charAt(i);
                            if (!Character.isDigit(charAt)) {
                                code = code.substring(0, i);
                                break;
                            }
                        }
                        // For example '807 No Video' becomes '807'; a value that starts with a
                        // non-digit becomes the empty string, which no case below matches, so the
                        // HTTP status decides.
                        hdHomeRunCode = code;
                    }
                }
            }
        }

        // Default text, which is also what code 801 and HTTP 404 produce.
        String diagnostic = "channel not in the tuner lineup";
        // A known HDHomeRun error code takes precedence over the HTTP status and the player error code.
        resolved:
        {
            if (hdHomeRunCode != null) {
                // Codes 803, 804 and 805 share one message; an unlisted code leaves only the
                // switch, so the HTTP status and the player code are still consulted.
                switch (hdHomeRunCode) {
                    case "801":
                        // Code 801 keeps the default lineup message and skips every later check.
                        break resolved;
                    case "803":
                    case "804":
                    case "805":
                        diagnostic = "tuner is busy";
                        break resolved;
                    case "807":
                        diagnostic = "no video from the station";
                        break resolved;
                    case "811":
                        diagnostic = "channel requires content protection";
                        break resolved;
                    default:
                        break;
                }
            }
            // httpStatus is non-null only when a Marker exists, which keeps marker.responseCode
            // readable in the generic HTTP branch.
            if (marker != null) {
                httpStatus = marker.responseCode;
            }
            // Statuses 404 and 503 get specific messages, and any other status reads like 'HTTP
            // 500'.
            if (httpStatus != null && httpStatus == 404) diagnostic = "channel not in the tuner lineup";
            else if (httpStatus != null && httpStatus == 503) diagnostic = "tuner unavailable or no signal";
            else if (httpStatus != null) diagnostic = "HTTP " + marker.responseCode;
            else {
                // With no HTTP status, the player's numeric error code is mapped to its constant
                // name, e.g. 2001 gives ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
                switch (error.errorCode) {
                    case -110:
                        diagnostic = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                        break;
                    case -109:
                        diagnostic = "ERROR_CODE_END_OF_PLAYLIST";
                        break;
                    case -108:
                        diagnostic = "ERROR_CODE_SETUP_REQUIRED";
                        break;
                    case -107:
                        diagnostic = "ERROR_CODE_SKIP_LIMIT_REACHED";
                        break;
                    case -106:
                        diagnostic = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                        break;
                    case -105:
                        diagnostic = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                        break;
                    case -104:
                        diagnostic = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                        break;
                    case -103:
                        diagnostic = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                        break;
                    case -102:
                        diagnostic = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                        break;
                    // Codes missing from this list, such as -101 or -1, reach the default branch
                    // below.
                    case -100:
                        diagnostic = "ERROR_CODE_DISCONNECTED";
                        break;
                    case -6:
                        diagnostic = "ERROR_CODE_NOT_SUPPORTED";
                        break;
                    case -4:
                        diagnostic = "ERROR_CODE_PERMISSION_DENIED";
                        break;
                    case -3:
                        diagnostic = "ERROR_CODE_BAD_VALUE";
                        break;
                    case -2:
                        diagnostic = "ERROR_CODE_INVALID_STATE";
                        break;
                    case 1000:
                        diagnostic = "ERROR_CODE_UNSPECIFIED";
                        break;
                    case 1001:
                        diagnostic = "ERROR_CODE_REMOTE_ERROR";
                        break;
                    case 1002:
                        diagnostic = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                        break;
                    case 1003:
                        diagnostic = "ERROR_CODE_TIMEOUT";
                        break;
                    case 1004:
                        diagnostic = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                        break;
                    case 2000:
                        diagnostic = "ERROR_CODE_IO_UNSPECIFIED";
                        break;
                    case 2001:
                        diagnostic = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                        break;
                    case 2002:
                        diagnostic = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                        break;
                    case 2003:
                        diagnostic = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                        break;
                    case 2004:
                        diagnostic = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                        break;
                    case 2005:
                        diagnostic = "ERROR_CODE_IO_FILE_NOT_FOUND";
                        break;
                    case 2006:
                        diagnostic = "ERROR_CODE_IO_NO_PERMISSION";
                        break;
                    case 2007:
                        diagnostic = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                        break;
                    case 2008:
                        diagnostic = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                        break;
                    case 3001:
                        diagnostic = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                        break;
                    case 3002:
                        diagnostic = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                        break;
                    case 3003:
                        diagnostic = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                        break;
                    case 3004:
                        diagnostic = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                        break;
                    case 4001:
                        diagnostic = "ERROR_CODE_DECODER_INIT_FAILED";
                        break;
                    case 4002:
                        diagnostic = "ERROR_CODE_DECODER_QUERY_FAILED";
                        break;
                    case 4003:
                        diagnostic = "ERROR_CODE_DECODING_FAILED";
                        break;
                    case 4004:
                        diagnostic = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                        break;
                    case 4005:
                        diagnostic = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                        break;
                    case 4006:
                        diagnostic = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                        break;
                    case 5001:
                        diagnostic = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                        break;
                    case 5002:
                        diagnostic = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                        break;
                    case 5003:
                        diagnostic = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                        break;
                    case 5004:
                        diagnostic = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                        break;
                    case 6000:
                        diagnostic = "ERROR_CODE_DRM_UNSPECIFIED";
                        break;
                    case 6001:
                        diagnostic = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                        break;
                    case 6002:
                        diagnostic = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                        break;
                    case 6003:
                        diagnostic = "ERROR_CODE_DRM_CONTENT_ERROR";
                        break;
                    case 6004:
                        diagnostic = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                        break;
                    case 6005:
                        diagnostic = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                        break;
                    case 6006:
                        diagnostic = "ERROR_CODE_DRM_SYSTEM_ERROR";
                        break;
                    case 6007:
                        diagnostic = "ERROR_CODE_DRM_DEVICE_REVOKED";
                        break;
                    case 6008:
                        diagnostic = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                        break;
                    case 7000:
                        diagnostic = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                        break;
                    case 7001:
                        diagnostic = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                        break;
                    default:
                        // Unlisted codes are split at 1000000: that value and above read 'custom
                        // error code', and anything lower, negatives included, reads 'invalid
                        // error code'.
                        diagnostic = error.errorCode >= 1000000 ? "custom error code" : "invalid error code";
                        break;
                }
            }
        }
        // One message is logged per error, whichever branch chose it.
        statusLog.invoke("HDHomeRun: " + diagnostic);
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Only state 4 produces a message; this listener reports the reconnect but does not
        // restart playback itself.
        if (state == 4) {
            this.statusLog.invoke("HDHomeRun stream ended; reconnecting");
        }
    }
}
