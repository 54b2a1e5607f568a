package app.encoder.stats;

import m.u_2;

public final class ChunkHeader {
    public final int id;
    public final long length;

    public ChunkHeader(long length, int id) {
        this.id = id;
        this.length = length;
    }

    // Reads an 8-byte header: an int id followed by its length.
    public static ChunkHeader read(e0.o_2 input, u_2 scratch) {
        input.o(scratch.a, 0, 8);
        // Rewinding to 0 makes the next two reads see the bytes just filled in.
        scratch.M(0);
        int id = scratch.m();
        long length = scratch.q();
        return new ChunkHeader(length, id);
    }
}
