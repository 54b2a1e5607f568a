// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** A byte array read from a position: M sets it, m reads a big-endian int, q a little-endian unsigned int. */
public final class u_2 {
    public byte[] a;
    public int position;

    public u_2(int length) {
        this.a = new byte[length];
    }

    public void M(int position) {
        this.position = position;
    }

    public int m() {
        int value = (a[position] & 0xFF) << 24 | (a[position + 1] & 0xFF) << 16 | (a[position + 2] & 0xFF) << 8 | (a[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    public long q() {
        long value = (a[position] & 0xFFL) | (a[position + 1] & 0xFFL) << 8 | (a[position + 2] & 0xFFL) << 16 | (a[position + 3] & 0xFFL) << 24;
        position += 4;
        return value;
    }
}
