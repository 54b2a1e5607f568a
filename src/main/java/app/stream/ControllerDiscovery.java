package app.stream;

import android.net.nsd.NsdManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import app.uvc.DiagnosticLog;
import us.talravio.encoder.ManagementService;

/**
 * Finds the controller: the controller_url setting when one is set, else the "TalraVio
 * Controller*" service last resolved on the LAN. ManagementService starts and stops the NSD
 * discovery with nsdManager and resolver.
 */
public final class ControllerDiscovery {
    public final ManagementService service;
    public final NsdManager nsdManager;
    public final ControllerDiscoveryListener resolver;
    // "http://ip:port" of the last resolved controller, empty until one is found.
    public volatile String savedAddress = "";

    public ControllerDiscovery(ManagementService service) {
        this.service = service;
        this.nsdManager = service.getSystemService(NsdManager.class);
        this.resolver = new ControllerDiscoveryListener(this);
    }

    /**
     * The configured controller URL, the discovered address and the base URL to use, which is the
     * configured one when set. The base URL is empty when neither exists.
     */
    public Triple<String, String, String> current() {
        String configured = EncoderUtils.loadSettings(service).controller;
        String discovered = savedAddress;
        return new Triple<>(configured, discovered, configured.length() > 0 ? configured : discovered);
    }

    /**
     * Asks the configured, then the discovered controller for the overlay subscription id (GET
     * /api/subscription, field subscriptionId). Empty when no controller gives one.
     */
    public String findSubscriptionId() {
        Triple<String, String, String> controllers = current();
        for (String base : new LinkedHashSet<String>(CollectionsKt.listOf(new String[]{controllers.getFirst(), controllers.getSecond()}))) {
            if (base.length() == 0) continue;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(StringsKt.trimEnd(base, new char[]{'/'}) + "/api/subscription").openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                String text;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8))) {
                    text = TextStreamsKt.readText(reader);
                } finally {
                    connection.disconnect();
                }
                String id = StringsKt.trim(new JSONObject(text).optString("subscriptionId")).toString();
                if (id.length() > 0) return id;
            } catch (IOException | JSONException e) {
                DiagnosticLog.INSTANCE.warn("Controller subscription lookup failed: " + e);
            }
        }
        return "";
    }
}
