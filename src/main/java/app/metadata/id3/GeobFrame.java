/*
 * Holds a frame whose id is chosen by the caller, with raw bytes as the payload; equality and
 * hashing use the id and the byte content.
 */
package app.metadata.id3;

import java.util.Arrays;

public final class GeobFrame extends Id3Frame {
  public final byte[] data;

  public GeobFrame(String id, byte[] data) {
    super(id);
    this.data = data;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GeobFrame other = (GeobFrame) o;
    // Bytes are compared by content, not by array identity.
    return id.equals(other.id) && Arrays.equals(data, other.data);
  }

  @Override
  public final int hashCode() {
    int result = 17;
    result = 31 * result + id.hashCode();
    // Hashes the array by content to match equals.
    result = 31 * result + Arrays.hashCode(data);
    return result;
  }
}
