/*
 * Builds a table, sized to the number of InputState values, that sends slots 1, 0, 2, 4 and 3 to
 * case labels 1 through 5; any slot left unset stays 0.
 */
package app.stream;

public abstract class InputStateSwitchMap {
    public static final int[] $SwitchMap$app$stream$InputState;

    static {
        int[] map = new int[InputState.values().length];
        try {
            map[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[0] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[4] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[3] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$stream$InputState = map;
    }
}
