package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test wiring: https requests for a routed host go, as plain HTTP, to a stand-in on this machine.
 * Any other https host is unknown, so no test reaches a fixed outside host. The route lives in a
 * system property, so it holds whichever class loader installed the JVM-wide factory.
 */
public final class LocalHttps extends URLStreamHandler {
    private static final String PREFIX = "talravio.test.https.";

    public static void route(int port, String... hosts) {
        for (String host : hosts) System.setProperty(PREFIX + host, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHttps() : null);
        } catch (Error alreadySet) {
            // Installed by an earlier test class; it reads the same properties.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String port = System.getProperty(PREFIX + url.getHost());
        if (port == null) throw new UnknownHostException(url.getHost());
        return new Forward(url, new URL("http://127.0.0.1:" + port + url.getFile()));
    }

    private static final class Forward extends HttpsURLConnection {
        private final URL target;
        private HttpURLConnection http;

        Forward(URL url, URL target) {
            super(url);
            this.target = target;
        }

        private HttpURLConnection http() throws IOException {
            if (http == null) {
                http = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
                http.setRequestMethod(getRequestMethod());
                http.setInstanceFollowRedirects(getInstanceFollowRedirects());
                http.setConnectTimeout(getConnectTimeout());
                http.setReadTimeout(getReadTimeout());
                http.setDoOutput(getDoOutput());
                for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                    for (String value : header.getValue()) http.addRequestProperty(header.getKey(), value);
                }
            }
            return http;
        }

        @Override public void connect() throws IOException { http().connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return http().getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return http().getInputStream(); }
        @Override public InputStream getErrorStream() { return http == null ? null : http.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return http().getResponseCode(); }
        @Override public void disconnect() { if (http != null) http.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return "TLS_STAND_IN"; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
    }
}
