package app.events;

/**
 * Stand-in for the media player library's listener-set event: an action run once for each
 * registered listener. No registry serves that library; only the member ValueMapper implements is
 * declared.
 */
public interface ListenerAction {
    void accept(Object listener);
}
