/*
 * Immutable value pairing the probed encoder and decoder collections with an optional error
 * message. Equality, hashing and the text form all use the three fields, and CodecSelector reads
 * the encoders from one cached instance.
 */
package app.uvc;

import java.util.List;
import java.util.Objects;

public final class CodecCatalog {

    public final Object encoders;

    public final Object decoders;

    public final String error;

    public CodecCatalog(List encoders, List decoders, String error) {
        this.encoders = encoders;
        this.decoders = decoders;
        this.error = error;
    }

    @Override
    public final boolean equals(Object that) {
        if (this != that) {
            if (that instanceof CodecCatalog) {
                CodecCatalog other = (CodecCatalog) that;
                if (this.encoders.equals(other.encoders) && this.decoders.equals(other.decoders)
                        && Objects.equals(this.error, other.error)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields as (encoders*31 + decoders)*31 + error, with a null error adding 0,
        // which matches the null-tolerant error comparison in equals.
        int result = this.encoders.hashCode() * 31;
        result = (this.decoders.hashCode() + result) * 31;
        String error = this.error;
        return result + (error == null ? 0 : error.hashCode());
    }

    @Override
    public final String toString() {
        return "Catalog(encoders=" + this.encoders + ", decoders=" + this.decoders + ", error=" + this.error + ")";
    }
}
