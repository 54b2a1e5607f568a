/*
 * Holds a JSON object together with its expiry value, compared and hashed as a value type on both
 * fields.
 */
package app.stream;

import org.json.JSONObject;

public final class CacheEntry {
    public final long expires;
    public final JSONObject value;

    public CacheEntry(long expires, JSONObject value) {
        this.expires = expires;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheEntry)) {
            return false;
        }
        CacheEntry other = (CacheEntry) o;
        if (expires != other.expires) {
            return false;
        }
        if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the expiry's hash times 31 plus the JSON object's hash, built from the same
        // two fields that equals checks.
        int result = Long.hashCode(expires) * 31;
        return value.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Cached(expires=" + expires + ", value=" + value + ")";
    }
}
