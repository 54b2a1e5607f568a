/*
 * Holds a comment frame under the id COMM, made of a language, a description and the comment text,
 * with value equality over those three strings. Any of them may be null.
 */
package app.metadata.id3;

import java.util.Objects;

public final class CommentFrame extends Id3Frame {
  public final String language;
  public final String description;
  public final String text;

  public CommentFrame(String language, String description, String text) {
    super("COMM");
    this.language = language;
    this.description = description;
    this.text = text;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CommentFrame other = (CommentFrame) o;
    // Objects.equals treats two null fields as equal, so null-valued frames compare without
    // throwing.
    return Objects.equals(this.description, other.description)
        && Objects.equals(language, other.language)
        && Objects.equals(text, other.text);
  }

  @Override
  public final int hashCode() {
    // Hashes the same three fields that equals compares, treating null as 0, so equal frames
    // always share a hash.
    int result = 17;
    result = 31 * result + (language != null ? language.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (text != null ? text.hashCode() : 0);
    return result;
  }

  @Override
  public final String toString() {
    // Every field is printed, with null ones shown as "null".
    return id + ": language=" + language + ", description=" + description + ", text=" + text;
  }
}
