/*
 * Holds a URL, a weather lookup string and a news zip string as an immutable value, with equality
 * and hashing over all three.
 */
package app.stream;

import kotlin.jvm.internal.Intrinsics;

public final class LookupQuery {
    public final String newsZip;
    public final String url;
    public final String weatherLookup;

    // Bits 2 and 4 of defaultsMask reset weatherLookup and newsZip to empty
    public LookupQuery(String url, String weatherLookup, String newsZip, int defaultsMask) {
        // Example: a mask of 6 replaces both strings with "", and a mask of 0 keeps the arguments.
        if ((defaultsMask & 2) != 0) {
            weatherLookup = "";
        }
        if ((defaultsMask & 4) != 0) {
            newsZip = "";
        }
        // The null checks run after the mask substitution, so a null argument whose bit is set is
        // accepted and stored as "".
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(weatherLookup, "weatherLookup");
        Intrinsics.checkNotNullParameter(newsZip, "newsZip");
        this.url = url;
        this.weatherLookup = weatherLookup;
        this.newsZip = newsZip;
    }

    public final String toString() {
        // The text starts with "Query(" rather than the class name.
        return "Query(url=" + this.url + ", weatherLookup=" + this.weatherLookup + ", newsZip=" + this.newsZip + ")";
    }

    public final int hashCode() {
        // Computes (url*31 + weatherLookup)*31 + newsZip, over the same three fields that `equals`
        // compares.
        return this.newsZip.hashCode() + (this.url.hashCode() * 31 + this.weatherLookup.hashCode()) * 31;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LookupQuery)) {
            return false;
        }
        LookupQuery lookupQuery = (LookupQuery) obj;
        if (!Intrinsics.areEqual(this.url, lookupQuery.url) || !Intrinsics.areEqual(this.weatherLookup, lookupQuery.weatherLookup) || !Intrinsics.areEqual(this.newsZip, lookupQuery.newsZip)) {
            return false;
        }
        return true;
    }
}
