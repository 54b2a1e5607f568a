/*
 * Holds an attached picture frame under the id APIC: a MIME type, a description, a picture type
 * code and the raw image bytes. Equality and hashing use all four fields, and the picture bytes
 * are compared by content.
 */
package app.metadata.id3;

import j.c0_2;

import java.util.Arrays;
import java.util.Objects;

public final class ApicFrame extends Id3Frame {
  public final String mimeType;
  public final String description;
  public final int pictureType;
  public final byte[] pictureData;

  public ApicFrame(String mimeType, String description, int pictureType, byte[] pictureData) {
    super("APIC");
    this.mimeType = mimeType;
    this.description = description;
    this.pictureType = pictureType;
    this.pictureData = pictureData;
  }

  @Override
  public final void appendTo(c0_2 sink) {
    // Only the image bytes and the type code reach the sink; the MIME type and description are not
    // passed on.
    sink.a(pictureData, pictureType);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ApicFrame other = (ApicFrame) o;
    return pictureType == other.pictureType
        && Objects.equals(mimeType, other.mimeType)
        && Objects.equals(this.description, other.description)
        && Arrays.equals(pictureData, other.pictureData);
  }

  @Override
  public final int hashCode() {
    int result = 17;
    result = 31 * result + pictureType;
    result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    // Arrays.hashCode hashes by content, which keeps the hash consistent with equals.
    result = 31 * result + Arrays.hashCode(pictureData);
    return result;
  }

  @Override
  public final String toString() {
    // The picture bytes and type code are left out, so the output stays short for large images.
    return id + ": mimeType=" + mimeType + ", description=" + description;
  }
}
