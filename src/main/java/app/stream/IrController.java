/*
 * Answers the /api/ir/ requests for a USB IR transmitter: handle routes each path to status,
 * permission, recovery, profile install, removal, selection, aliasing, import, button sends or
 * channel tuning. All profiles live as one JSON string under "profiles" in the preferences, keyed
 * by profile id, and "selected" names the active one. Every change re-reads that string, edits the
 * parsed copy and writes it back with a blocking commit that throws on failure. Sends first pass
 * requireDevice, which needs the transmitter attached and, for sending, permitted, and then go
 * through a CommandQueue over the one shared IrTransmitter.
 */
package app.stream;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.encoder.stats.Dispatcher;
import app.ranges.CommandQueue;
import app.uvc.DiagnosticLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.talravio.encoder.ManagementService;

/**
 * IR remote profiles for the USB IR transmitter: the catalog (ir/ir_catalog.json, objects with id,
 * name and codes "pronto" or "broadlink"), installed and imported profiles ({id, name, codes,
 * alias} kept in the "ir" preferences), the selected profile, button sends and channel tuning.
 */
public final class IrController {
    /** Button order for listings; buttons not named here follow in name order. */
    public static final List<String> commandNames = CollectionsKt.listOf("Power", "Power On", "Power Off", "Home", "Back",
            "Up", "Down", "Left", "Right", "Enter", "Menu", "Guide", "Info", "Exit", "List", "Settings", "Last",
            "Channel Up", "Channel Down", "Zone 1 Vol Up", "Zone 1 Vol Down", "Mute", "Play", "Pause", "Rewind",
            "Fast Forward", "Stop", "Record", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "Dash", "Dot", "TV",
            "Red", "Green", "Yellow", "Blue");

    public final ManagementService service;
    public final Context context;
    public final IrTransmitter irTransmitter;
    public final SharedPreferences prefs;
    /**
     * Each lazy value is built on its first getValue and kept afterwards, so a code table is only
     * loaded when install first needs that kind; getStatus and install treat catalog as a list of
     * JSONObject.
     */
    public final Lazy prontoCodes = LazyKt.lazy(new SourceSupplier(this, 0));
    public final Lazy broadlinkCodes = LazyKt.lazy(new SourceSupplier(this, 1));
    public final Lazy catalog = LazyKt.lazy(new SourceSupplier(this, 2));

    public IrController(ManagementService service) {
        this.service = service;
        // The service itself is the context used for assets, system services and the permission
        // broadcast.
        this.context = service;
        this.irTransmitter = new IrTransmitter(service);
        // Mode 0 is MODE_PRIVATE.
        this.prefs = service.getSharedPreferences("ir", 0);
    }

    /**
     * Reads a code file asset (button name to code, under key when given) and converts each code to
     * IR text. Codes that do not convert are logged and left out.
     */
    public JSONObject loadCodes(String asset, RequestHandler converter, String key) throws Exception {
        String text;
        // The reader is closed even when reading fails; the IOException, like a JSON error below,
        // propagates out of loadCodes.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), Charsets.UTF_8))) {
            text = TextStreamsKt.readText(reader);
        }
        JSONObject root = new JSONObject(text);
        // With a null key the codes sit directly at the root object.
        JSONObject codes = key == null ? root : root.getJSONObject(key);
        Map<String, String> converted = new LinkedHashMap<>();
        Iterator<String> names = codes.keys();
        while (names.hasNext()) {
            String name = names.next();
            try {
                // Only runtime failures skip a single code; a checked exception rethrown by the
                // converter ends the whole load instead.
                converted.put(name, (String) converter.invoke(codes.getString(name)));
            } catch (RuntimeException e) {
                DiagnosticLog.INSTANCE.warn("IR code " + name + " in " + asset + " skipped: " + e.getMessage());
            }
        }
        return sortedCodes(converted);
    }

    public static JSONObject sortedCodes(Map<String, String> codes) throws JSONException {
        // Keys are ordered by the comparator chain; keys the comparator calls equal collapse into
        // one entry, with the later value kept.
        TreeMap<String, String> sorted = new TreeMap<>(new ChainComparator(1, new OrderComparator(1)));
        sorted.putAll(codes);
        // Putting the entries in sorted order is what carries that order into the result, since
        // Android's JSONObject returns keys in insertion order.
        JSONObject result = new JSONObject();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public synchronized JSONObject profiles() throws JSONException {
        // Each call parses a fresh copy, "{}" when nothing is stored, so edits to it stay local
        // until store or save writes the string back.
        return new JSONObject(prefs.getString("profiles", "{}"));
    }

    public synchronized JSONObject selectedProfile() throws JSONException {
        // Null both when nothing is selected and when the selected id no longer has a stored
        // profile.
        return profiles().optJSONObject(prefs.getString("selected", ""));
    }

    /** The USB IR transmitter (0x10C4:0x8468), or null when none is attached. */
    public UsbDevice transmitterDevice() {
        for (UsbDevice device : context.getSystemService(UsbManager.class).getDeviceList().values()) {
            // The first matching device wins; the ids are the decimal forms of the values above.
            if (device.getVendorId() == 4292 && device.getProductId() == 33896) {
                return device;
            }
        }
        return null;
    }

    public JSONObject getStatus() {
        // Any failure, such as a malformed stored profile, is logged and answered with an empty
        // object, so the status request still gets a reply.
        try {
            UsbDevice device = transmitterDevice();
            JSONObject selected = selectedProfile();
            JSONObject profiles = profiles();
            JSONArray installed = new JSONArray();
            Iterator<String> ids = profiles.keys();
            while (ids.hasNext()) {
                JSONObject profile = profiles.getJSONObject(ids.next());
                JSONArray buttons = new JSONArray();
                Iterator<String> names = profile.getJSONObject("codes").keys();
                while (names.hasNext()) {
                    buttons.put(names.next());
                }
                installed.put(new JSONObject().put("id", profile.getString("id")).put("name", profile.getString("name"))
                        .put("alias", profile.optString("alias")).put("buttons", buttons));
            }
            JSONArray available = new JSONArray();
            // The first status call triggers the catalog's lazy load.
            for (Object entry : (List) catalog.getValue()) {
                JSONObject item = (JSONObject) entry;
                available.put(new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")));
            }
            return new JSONObject()
                    .put("enabled", selected != null)
                    .put("selected", selected == null ? JSONObject.NULL : selected.getString("id"))
                    .put("connected", device != null)
                    .put("permission", device != null && context.getSystemService(UsbManager.class).hasPermission(device))
                    .put("wedged", irTransmitter.wedged)
                    .put("profiles", installed)
                    .put("catalog", available);
        } catch (Exception e) {
            DiagnosticLog.INSTANCE.error("IR status failed: " + e);
            return new JSONObject();
        }
    }

    /** Answers the /api/ir/... paths; null for any other path. */
    public JSONObject handle(String path, JSONObject json) throws Exception {
        // Exceptions thrown by the cases, including the IllegalArgument and IllegalState messages,
        // go to the caller unchanged.
        switch (path) {
            case "/api/ir/status":
                return getStatus();
            case "/api/ir/permission": {
                // Asking for permission needs only an attached device, not an existing grant.
                UsbDevice device = requireDevice(false);
                // The explicit package limits the broadcast to this app, and the immutable flag
                // keeps the system from changing the intent.
                Intent intent = new Intent("us.talravio.encoder.IR_PERMISSION").setPackage(context.getPackageName());
                context.getSystemService(UsbManager.class).requestPermission(device,
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                return done("Approve USB access for the IR transmitter on the Android device.");
            }
            case "/api/ir/recover":
                // Recovery needs an attached transmitter that already has permission.
                irTransmitter.restore(requireDevice(true));
                return done("IR access restored.");
            case "/api/ir/install":
                return install(json.getString("id"));
            case "/api/ir/uninstall": {
                JSONObject profiles = profiles();
                profiles.remove(json.getString("id"));
                SharedPreferences.Editor editor = prefs.edit().putString("profiles", profiles.toString());
                // Removing the selected profile also clears the selection; the next stored profile
                // then becomes the selected one through store.
                if (json.getString("id").equals(prefs.getString("selected", ""))) {
                    editor.remove("selected");
                }
                save(editor);
                return done("Profile removed.");
            }
            case "/api/ir/select": {
                String id = json.getString("id");
                // Selection only accepts ids that are already installed, so "selected" never names
                // an id that select itself did not find.
                if (!profiles().has(id)) {
                    throw new IllegalArgumentException("Install this IR profile first.");
                }
                save(prefs.edit().putString("selected", id));
                return done("Profile selected.");
            }
            case "/api/ir/send":
                send(json.getString("button"));
                return done("Sent " + json.getString("button") + ".");
            case "/api/ir/tune":
                return tune(json);
            case "/api/ir/import":
                return importCodes(json.optString("name"), json.getString("text"));
            case "/api/ir/alias": {
                JSONObject profile = profiles().optJSONObject(json.getString("id"));
                if (profile == null) {
                    throw new IllegalArgumentException("Unknown IR profile.");
                }
                // isNull is true both for a missing key and for a JSON null, so either clears the
                // alias; any string, even an empty one, is passed on.
                String alias = json.isNull("alias") ? null : json.optString("alias");
                // The profile is rebuilt from its own id, name and codes, so only the alias
                // changes.
                store(EncoderUtils.buildDeviceJson(profile, profile.getString("id"), profile.getString("name"),
                        profile.getJSONObject("codes"), alias));
                return done("Alias saved.");
            }
            default:
                return null;
        }
    }

    /** Sends the channel given in json with the selected profile's buttons. */
    public JSONObject tune(JSONObject json) throws Exception {
        // The channel is parsed before the profile check, so a bad channel is reported even when
        // no profile is selected.
        String channel = ChannelCommands.parseChannel(json);
        JSONObject profile = selectedProfile();
        if (profile == null) {
            throw new IllegalStateException("Select an IR remote profile first.");
        }
        // The device check with permission happens before any button is sent.
        ChannelCommands.sendChannel(channel, profile.getJSONObject("codes"), new CommandQueue(irTransmitter, requireDevice(true)), new Dispatcher(25));
        return done("Channel " + channel + " sent by IR.").put("mode", "ir").put("channel", channel);
    }

    public void send(String button) throws Exception {
        JSONObject profile = selectedProfile();
        // A missing profile and a missing button give the same message.
        if (profile == null || !profile.getJSONObject("codes").has(button)) {
            throw new IllegalArgumentException("The selected IR profile has no button " + button + ".");
        }
        // The stored IR text is parsed into a signal before sending, so a malformed stored code
        // throws before the transmitter is used.
        new CommandQueue(irTransmitter, requireDevice(true)).send(IrCodec.parseIrText(profile.getJSONObject("codes").getString(button)));
    }

    public JSONObject install(String id) throws Exception {
        for (Object entry : (List) catalog.getValue()) {
            JSONObject item = (JSONObject) entry;
            if (item.getString("id").equals(id)) {
                // A catalog "codes" value of "broadlink" picks the broadlink table; any other
                // value, or none, picks the pronto table.
                JSONObject codes = (JSONObject) ("broadlink".equals(item.optString("codes")) ? broadlinkCodes : prontoCodes).getValue();
                JSONObject previous = profiles().optJSONObject(id);
                // Reinstalling passes the stored profile as the base to buildDeviceJson rather
                // than an empty object.
                store(EncoderUtils.buildDeviceJson(previous == null ? new JSONObject() : previous, id, item.getString("name"), codes, null));
                return done("Profile installed.");
            }
        }
        throw new IllegalArgumentException("Unknown IR catalog entry.");
    }

    /** Imports an IR signal file ("key: value" lines; "#" lines or a new name end each signal). */
    public JSONObject importCodes(String name, String text) throws Exception {
        LinkedHashMap<String, String> entry = new LinkedHashMap<>();
        LinkedHashMap<String, String> codes = new LinkedHashMap<>();
        // Splitting on an optional carriage return handles both CRLF and LF files.
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            int colon = trimmed.indexOf(':');
            // For the lines "name: Power", "type: raw", "name: Mute", the second name line finds
            // "name" already in entry, so the Power signal is handed to addIrCode before Mute's
            // name overwrites it; a "#" line hands over the pending signal the same way.
            if (trimmed.startsWith("#") || (colon > 0 && trimmed.substring(0, colon).trim().equalsIgnoreCase("name") && entry.containsKey("name"))) {
                IrCodec.addIrCode(entry, codes);
            }
            // Only the first colon splits, so values may hold colons; lines without a colon, or
            // starting with one, add nothing, and keys are lowercased with the root locale.
            if (!trimmed.startsWith("#") && colon > 0) {
                entry.put(trimmed.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT), trimmed.substring(colon + 1).trim());
            }
        }
        // Hands over the last signal, which no following "#" or name line closes.
        IrCodec.addIrCode(entry, codes);
        if (codes.isEmpty()) {
            throw new IllegalArgumentException("The file holds no usable IR codes.");
        }
        // A random id makes each import a new profile instead of replacing an earlier one.
        String id = "import-" + UUID.randomUUID();
        // A blank or missing name becomes "Imported remote".
        store(EncoderUtils.buildDeviceJson(new JSONObject(), id, name.trim().isEmpty() ? "Imported remote" : name.trim(), sortedCodes(codes), null));
        return done("Imported " + codes.size() + " buttons.").put("id", id);
    }

    private synchronized void store(JSONObject profile) throws JSONException {
        // Synchronized, so two stores cannot read the same string and each drop the other's
        // profile.
        JSONObject profiles = profiles();
        profiles.put(profile.getString("id"), profile);
        SharedPreferences.Editor editor = prefs.edit().putString("profiles", profiles.toString());
        // The first profile stored becomes the selected one.
        if (selectedProfile() == null) {
            editor.putString("selected", profile.getString("id"));
        }
        save(editor);
    }

    private static void save(SharedPreferences.Editor editor) {
        // commit blocks and reports failure, which lets every change end in an exception instead
        // of being lost silently.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not save the IR settings.");
        }
    }

    private UsbDevice requireDevice(boolean withPermission) {
        UsbDevice device = transmitterDevice();
        if (device == null) {
            throw new IllegalStateException("Connect the USB IR transmitter.");
        }
        if (withPermission && !context.getSystemService(UsbManager.class).hasPermission(device)) {
            throw new IllegalStateException("Approve USB access for the IR transmitter first.");
        }
        return device;
    }

    private static JSONObject done(String message) throws JSONException {
        return new JSONObject().put("success", true).put("message", message);
    }
}
