/*
 * Immutable capture preset that pairs a stable id and display label with a resolution and frame
 * rate; equality and hashing cover all five fields.
 */
package app.uvc;

public final class Preset {
    public final String id;
    public final String label;
    public final int width;
    public final int height;
    public final int fps;

    public Preset(String id, String label, int width, int height, int fps) {
        this.id = id;
        this.label = label;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Preset) {
                Preset other = (Preset) o;
                // id and label are dereferenced directly, so both must be non-null here and in
                // hashCode.
                if (id.equals(other.id) && label.equals(other.label) && width == other.width
                        && height == other.height && fps == other.fps) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier fold as the other value classes, seeded with id and label, then
        // width, height and fps.
        int result = (label.hashCode() + id.hashCode() * 31) * 31;
        int withWidth = (Integer.hashCode(width) + result) * 31;
        int withHeight = (Integer.hashCode(height) + withWidth) * 31;
        return Integer.hashCode(fps) + withHeight;
    }

    @Override
    public final String toString() {
        return "Preset(id=" + id + ", label=" + label + ", width=" + width + ", height=" + height + ", fps=" + fps
                + ")";
    }
}
