/*
 * Robolectric tests of the IR remote through ManagementService's HTTP API. Before each test, a
 * device with the vendor and product ids that UsbDetachReceiver checks is attached at
 * /dev/bus/usb/001/003 with a fake IrBlaster, and the service is created and started; afterwards
 * it is destroyed. GETs go without a token and POST bodies go as JSON with it. Assertions read the
 * replies, the profiles held by the service's deviceSession, and the frames and per-send signals
 * the blaster records.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbManager;

import tview.IrBlaster;
import us.talravio.encoder.Host;
import us.talravio.encoder.ManagementService;

@RunWith(RobolectricTestRunner.class)
public class IrControllerTest {
    private final Host host = new Host();
    private IrBlaster blaster;
    private ServiceController<ManagementService> controller;
    private String token;

    @Before public void start() throws Exception {
        host.attach("/dev/bus/usb/001/003", 4292, 33896, 255);
        blaster = host.irBlaster("/dev/bus/usb/001/003");
        controller = Robolectric.buildService(ManagementService.class).create().startCommand(0, 1);
        token = Host.token();
    }

    @After public void stop() {
        controller.destroy();
    }

    private String call(String method, String path, JSONObject body) throws Exception {
        // A null body means no token or content type is sent; any other body is sent as JSON with
        // the token.
        return body == null ? Host.request(method, path, null, null, null)[1]
                : Host.request(method, path, token, "application/json", body.toString())[1];
    }

    private JSONObject post(String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(call("POST", path, body));
    }

    private JSONObject status() throws Exception {
        return new JSONObject(call("GET", "/api/info", null)).getJSONObject("ir_remote");
    }

    private JSONObject codes(String id) throws Exception {
        return controller.get().deviceSession.profiles().getJSONObject(id).getJSONObject("codes");
    }

    /** What the blaster gets for an IR text: each timing in whole 16 us units. */
    private static List<Integer> onWire(String irText) {
        List<Integer> timings = new ArrayList<>();
        // Rounds to the nearest 16 us with a floor of one unit: 9000 gives (9000+8)/16 = 563
        // units, so 9008 us, and 5 gives 0, raised to 1, so 16 us.
        for (int us : IrCodec.parseIrText(irText).timingsUs) timings.add(Math.max(1, (us + 8) / 16) * 16);
        return timings;
    }

    @Test public void installsAndSelectsProfiles() throws Exception {
        assertEquals("Profile installed.", post("/api/ir/install", "id", "xumo-pronto").getString("message"));
        assertEquals("Profile installed.", post("/api/ir/install", "id", "xumo-broadlink").getString("message"));
        // Installing a second profile does not move the selection off the first.
        assertEquals("xumo-pronto", status().getString("selected"));
        assertEquals("Profile selected.", post("/api/ir/select", "id", "xumo-broadlink").getString("message"));
        JSONObject status = status();
        assertEquals("xumo-broadlink", status.getString("selected"));
        assertTrue(status.getBoolean("enabled") && status.getBoolean("connected") && status.getBoolean("permission"));
        assertEquals(2, status.getJSONArray("catalog").length());
        // Both encodings carry the same 45 buttons.
        assertEquals(45, codes("xumo-pronto").length());
        assertEquals(45, codes("xumo-broadlink").length());
        // A Pronto "0000 006D" leader is 0x156 units of 26.3 us, near 9000 us.
        assertEquals(9000, IrCodec.parseIrText(codes("xumo-pronto").getString("Power")).timingsUs.get(0), 30);
        // The Broadlink form of the same Power code decodes to the same leader within 30 us.
        assertEquals(9000, IrCodec.parseIrText(codes("xumo-broadlink").getString("Power")).timingsUs.get(0), 30);
        assertEquals("Profile removed.", post("/api/ir/uninstall", "id", "xumo-broadlink").getString("message"));
        // Removing the selected profile leaves nothing selected, reported as JSON null.
        assertEquals(JSONObject.NULL, status().get("selected"));
    }

    @Test public void sendsAKeyAsFrames() throws Exception {
        post("/api/ir/install", "id", "xumo-pronto");
        assertEquals("Sent Power.", post("/api/ir/send", "button", "Power").getString("message"));
        // A first send gives frames L, S, D; the next send adds only S, D.
        assertEquals(List.of("L", "S", "D"), blaster.frames);
        // signals holds one timing list per send, in order, compared after the 16 us rounding.
        assertEquals(onWire(codes("xumo-pronto").getString("Power")), blaster.signals.get(0));
        post("/api/ir/send", "button", "Mute");
        assertEquals(List.of("L", "S", "D", "S", "D"), blaster.frames);
        assertEquals(onWire(codes("xumo-pronto").getString("Mute")), blaster.signals.get(1));
    }

    @Test public void tunesAChannelWithPausesBetweenKeys() throws Exception {
        post("/api/ir/install", "id", "xumo-pronto");
        long before = SystemClock.elapsedRealtime();
        // "3-2" goes out as 3, Dash, 2 and Enter.
        JSONObject result = post("/api/ir/tune", "channelNumber", "3-2");
        assertEquals("Channel 3-2 sent by IR.", result.getString("message"));
        // The Robolectric clock advances exactly 600 ms, the total of the pauses between keys.
        assertEquals(600, SystemClock.elapsedRealtime() - before);
        JSONObject codes = codes("xumo-pronto");
        List<List<Integer>> expected = new ArrayList<>();
        for (String button : new String[]{"3", "Dash", "2", "Enter"}) expected.add(onWire(codes.getString(button)));
        assertEquals(expected, blaster.signals);
        // The controller's tune goes by IR while no tuner address is set.
        JSONObject controllerTune = new JSONObject(call("POST", "/api/controller/tune", new JSONObject().put("channel", "206")));
        assertEquals("ir", controllerTune.getString("mode"));
        // The controller's tune adds four more signals to the earlier four.
        assertEquals(8, blaster.signals.size());
    }

    @Test public void importsCodesAndKeepsAlias() throws Exception {
        // Three entries go in, but only two are imported: the NEC Power and the raw vol+. The RC5
        // zap is absent from the result.
        String file = "Filetype: IR signals file\n#\nname: Power\ntype: parsed\nprotocol: NEC\naddress: 04 00 00 00\ncommand: 08 00 00 00\n"
                + "#\nname: vol+\ntype: raw\nfrequency: 36000\nduty_cycle: 0.33\ndata: 9000 4500 560 560 560\n#\nname: zap\ntype: parsed\nprotocol: RC5\naddress: 00\ncommand: 01\n";
        JSONObject result = post("/api/ir/import", "name", "Den TV", "text", file);
        assertEquals("Imported 2 buttons.", result.getString("message"));
        String id = result.getString("id");
        JSONObject codes = codes(id);
        // vol+ is stored under the name "Zone 1 Vol Up".
        assertEquals(List.of("Power", "Zone 1 Vol Up"), List.of(codes.names().getString(0), codes.names().getString(1)));
        // Raw data becomes a carrier line, then one pulse or space line per timing, alternating.
        assertEquals("carrier 36000\npulse 9000\nspace 4500\npulse 560\nspace 560\npulse 560\n", codes.getString("Zone 1 Vol Up"));
        // The NEC Power expands to 67 timings.
        assertEquals(67, IrCodec.parseIrText(codes.getString("Power")).timingsUs.size());
        // The alias " Den " is saved trimmed, as "Den".
        assertEquals("Alias saved.", post("/api/ir/alias", "id", id, "alias", " Den ").getString("message"));
        post("/api/ir/install", "id", "xumo-pronto");
        // A null alias leaves "Den" in place, and installing xumo-pronto keeps the imported
        // profile selected.
        post("/api/ir/alias", "id", id, "alias", JSONObject.NULL);
        JSONObject profile = status().getJSONArray("profiles").getJSONObject(0);
        assertEquals("Den", profile.getString("alias"));
        assertEquals(id, status().getString("selected"));
    }

    @Test public void listsButtonsInRemoteOrder() throws Exception {
        // An empty name falls back to "Imported remote".
        JSONObject result = post("/api/ir/import", "name", "", "text",
                "name: zoom\ntype: raw\ndata: 500\nname: 1\ntype: raw\ndata: 500\nname: Aspect\ntype: raw\ndata: 500\nname: power\ntype: raw\ndata: 500\n");
        JSONArray buttons = status().getJSONArray("profiles").getJSONObject(0).getJSONArray("buttons");
        // Buttons come back in remote order, not file order, with power listed as Power.
        assertEquals("[\"Power\",\"1\",\"Aspect\",\"zoom\"]", buttons.toString());
        assertEquals("Imported remote", controller.get().deviceSession.profiles().getJSONObject(result.getString("id")).getString("name"));
    }

    @Test public void servesThePages() throws Exception {
        // Both pages embed the session token in a script variable.
        assertTrue(call("GET", "/ir", null).contains("window.TALRAVIO_TOKEN='" + token + "'"));
        assertTrue(call("GET", "/remote", null).contains("window.TALRAVIO_TOKEN='" + token + "'"));
    }

    @Test public void parserErrorsComeBackAsMessages() throws Exception {
        assertEquals("Unknown IR catalog entry.", post("/api/ir/install", "id", "nope").getString("error"));
        assertEquals("Install this IR profile first.", post("/api/ir/select", "id", "nope").getString("error"));
        // The data "1 x" holds a non-number, so no usable code remains.
        assertEquals("The file holds no usable IR codes.", post("/api/ir/import", "name", "x", "text", "name: a\ntype: raw\ndata: 1 x\n").getString("error"));
        post("/api/ir/install", "id", "xumo-pronto");
        // "3..2" has an empty part and is rejected.
        assertEquals("Enter a channel number such as 206 or 3.2.", post("/api/ir/tune", "channelNumber", "3..2").getString("error"));
        assertEquals("The selected IR profile has no button Zoom.", post("/api/ir/send", "button", "Zoom").getString("error"));
        assertEquals("Alias must be at most 60 characters without control characters.",
                post("/api/ir/alias", "id", "xumo-pronto", "alias", "a\tb").getString("error"));
        // A profile with only button 1 fails channel 12 on its second digit before any key is
        // sent.
        String bad = post("/api/ir/import", "name", "x", "text", "name: 1\ntype: raw\ndata: 500\n").getString("id");
        post("/api/ir/select", "id", bad);
        assertEquals("This profile has no button for '2'. No channel commands were sent.", post("/api/ir/tune", "channelNumber", "12").getString("error"));
        assertTrue(blaster.frames.isEmpty());
        // A first Pronto word other than 0000 is unsupported, and a declared pair count of 0002
        // with only one pair present is invalid.
        try { IrCodec.INSTANCE.prontoToIrCtl("0100 006D 0001 0000 0010 0010"); throw new AssertionError(); } catch (IllegalArgumentException e) { assertEquals("Unsupported Pronto code", e.getMessage()); }
        try { IrCodec.INSTANCE.prontoToIrCtl("0000 006D 0002 0000 0010 0010"); throw new AssertionError(); } catch (IllegalArgumentException e) { assertEquals("Invalid Pronto code", e.getMessage()); }
        try { IrCodec.INSTANCE.broadlinkToIrCtl("b20001000a"); throw new AssertionError(); } catch (IllegalArgumentException e) { assertEquals("Not a Broadlink IR code", e.getMessage()); }
        // Each pair is IR text and the exact error message it must raise.
        for (String[] text : new String[][]{{"space 500", "IR timings must alternate pulse and space, starting with pulse"},
                {"carrier 10000\npulse 5", "Carrier frequency must be between 20000 and 60000 Hz"}, {"pulse 0", "IR timing is outside the supported range"},
                {"mark 5", "Unsupported IR code line: mark"}, {"carrier 38000", "IR code contains no timings"}}) {
            try { IrCodec.parseIrText(text[0]); throw new AssertionError(text[0]); } catch (IllegalArgumentException e) { assertEquals(text[1], e.getMessage()); }
        }
    }

    @Test public void transmitterErrorsComeBackAsMessages() throws Exception {
        post("/api/ir/install", "id", "xumo-pronto");
        post("/api/ir/send", "button", "Power");
        // A power cycle unlinks the blaster: the send is refused and sending pauses until recovery.
        blaster.reset();
        // The first send after the reset reports that the link is not ready and marks the
        // transmitter wedged; the next send is refused until recovery.
        assertEquals("IR connection is not ready. Select Restore IR access.", post("/api/ir/send", "button", "Power").getString("error"));
        assertEquals("Sending is paused. Select Restore IR access before sending again.", post("/api/ir/send", "button", "Power").getString("error"));
        assertTrue(status().getBoolean("wedged"));
        assertEquals("IR access restored.", post("/api/ir/recover").getString("message"));
        post("/api/ir/send", "button", "Power");
        // The whole frame trail since the first send is checked, including the frames from the
        // failed attempt and from recovery.
        assertEquals(List.of("L", "S", "D", "S", "L", "S", "S", "D"), blaster.frames);
        ShadowUsbManager usb = shadowOf(host.app.getSystemService(UsbManager.class));
        UsbDevice device = host.app.getSystemService(UsbManager.class).getDeviceList().get("/dev/bus/usb/001/003");
        // Revoked permission and a removed device each give their own error, and the status
        // reports permission as false.
        usb.revokePermission(device, host.app.getPackageName());
        assertEquals("Approve USB access for the IR transmitter first.", post("/api/ir/send", "button", "Power").getString("error"));
        assertFalse(status().getBoolean("permission"));
        usb.removeUsbDevice(device);
        assertEquals("Connect the USB IR transmitter.", post("/api/ir/tune", "channelNumber", "5").getString("error"));
    }
}
