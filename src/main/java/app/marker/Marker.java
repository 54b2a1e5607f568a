package app.marker;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** An HTTP response with a status other than 200, with the response's status and headers. */
public class Marker extends IOException {
    public final int responseCode;
    public final Map<String, List<String>> headerFields;

    public Marker(int responseCode, Map<String, List<String>> headerFields) {
        super("Response code: " + responseCode);
        this.responseCode = responseCode;
        this.headerFields = headerFields;
    }
}
