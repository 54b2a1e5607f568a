package us.talravio.encoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does what Android and the phone would do for the app under Robolectric: the media-server binary
 * in the native-library folder, a hardware H.264 encoder, the attached USB devices, the Wi-Fi
 * network, starting and stopping the services and activities the app asks for, the clock, and the
 * surfaces of the TextureViews in its windows.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<TextureView, SurfaceTexture> textures = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long stepNanos = System.nanoTime();
    private int startId;

    /** The phone's Wi-Fi network carries this machine's IPv4 address in its link properties. */
    public Host() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkInfo info = connectivity.getNetworkInfo(network);
            if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) continue;
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            LinkProperties link = new LinkProperties();
            try {
                for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InterfaceAddress address : device.getInterfaceAddresses()) {
                        if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                            link.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
                        }
                    }
                }
            } catch (SocketException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(connectivity).setLinkProperties(network, link);
        }
    }

    /** Points nativeLibraryDir at a folder holding the media-server stand-in as libmediamtx.so. */
    public Host installMediaServer() throws Exception {
        File lib = new File(app.getFilesDir().getParentFile(), "native-lib");
        lib.mkdirs();
        File binary = new File(lib, "libmediamtx.so");
        Files.copy(Paths.get("stubs/mediamtx/mediamtx.py"), binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        binary.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        return this;
    }

    /** Registers a hardware H.264 encoder, as a phone's codec list has (HostMediaCodec encodes). */
    public Host registerEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel41)})
                .build();
        // Buffers for access units of up to 256 KiB: 50 Mb/s, the most the app sets, at 30 fps.
        ShadowMediaCodec.addEncoder("c2.host.avc.encoder", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.avc.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setIsVendor(true).setCapabilities(capabilities).build());
        return this;
    }

    private static MediaCodecInfo.CodecProfileLevel profile(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel result = new MediaCodecInfo.CodecProfileLevel();
        result.profile = profile;
        result.level = level;
        return result;
    }

    /** Attaches a USB device with the given interface classes, permission granted. */
    public UsbDevice attach(String name, int vendorId, int productId, int... interfaceClasses) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        Parcelable[] interfaces = new Parcelable[interfaceClasses.length];
        for (int i = 0; i < interfaceClasses.length; i++) {
            UsbInterface usbInterface = new UsbInterface(i, 0, "if" + i, interfaceClasses[i], 0, 0);
            usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
            interfaces[i] = usbInterface;
        }
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Host", name, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, interfaceClasses[0] == 14).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0001"; }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Unplugs the device: UsbManager no longer lists it and the system broadcasts its detachment. */
    public void detach(UsbDevice device) {
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * Starts what the app started and stops what it stopped, runs the main looper with its clock
     * moved on by the real time since the last step, hands the TextureViews their surfaces, and
     * has the encoders encode what their displays composed.
     */
    @SuppressWarnings("unchecked")
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent());
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) load(intent), intent).create();
                services.put(intent.getComponent(), controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent());
            if (controller != null) controller.destroy();
        }
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) services.remove(entry.getKey()).destroy();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                activities.add(Robolectric.buildActivity((Class<? extends Activity>) load(intent), intent).setup());
            }
        }
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - stepNanos));
        stepNanos = now;
        textures();
        HostMediaCodec.compose();
    }

    /**
     * As the phone's renderer does: each TextureView in a shown window gets a SurfaceTexture of its
     * size once laid out, each frame a producer posts into that texture reaches the view's listener
     * as onSurfaceTextureUpdated, and a view that leaves its window has its texture destroyed.
     */
    private void textures() {
        for (Map.Entry<TextureView, SurfaceTexture> entry : new ArrayList<>(textures.entrySet())) {
            TextureView view = entry.getKey();
            if (view.isAttachedToWindow()) continue;
            textures.remove(view);
            ReflectionHelpers.setField(view, "mSurface", null);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener == null || listener.onSurfaceTextureDestroyed(entry.getValue())) entry.getValue().release();
        }
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : new ArrayList<>(windows)) show(window);
    }

    private void show(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        }
        if (!(view instanceof TextureView) || textures.containsKey(view) || !view.isAttachedToWindow()
                || view.getWidth() == 0 || view.getHeight() == 0 || ((TextureView) view).getSurfaceTextureListener() == null) return;
        TextureView textureView = (TextureView) view;
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
        ReflectionHelpers.setField(textureView, "mSurface", texture);
        textures.put(textureView, texture);
        texture.setOnFrameAvailableListener(updated -> {
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            if (textures.get(textureView) == updated && listener != null) listener.onSurfaceTextureUpdated(updated);
        }, main);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup().windowFocusChanged(true);
        activities.add(controller);
        return controller;
    }

    /** Runs steps until the condition holds or the time is up. */
    public boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    private static Class<?> load(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the IR blaster stand-in behind the attached USB device of that name. */
    public tview.IrBlaster irBlaster(String deviceName) {
        tview.IrBlaster blaster = new tview.IrBlaster();
        ShadowIrBlasterConnection.blasters.put(deviceName, blaster);
        return blaster;
    }

    /**
     * Gives each attached video-class device the descriptors an HDMI capture dongle reports:
     * MJPEG 1920x1080 and 1280x720 at 30 or 60 fps, YUYV 640x480 at 30, and a camera terminal
     * with auto-exposure priority.
     */
    public Host describeCaptureDevices() {
        java.io.ByteArrayOutputStream d = new java.io.ByteArrayOutputStream();
        d.writeBytes(new byte[]{9, 4, 0, 0, 1, 14, 1, 0, 0});
        d.writeBytes(new byte[]{18, 0x24, 2, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0x0e, 0, 0});
        d.writeBytes(new byte[]{9, 4, 1, 0, 1, 14, 2, 0, 0});
        frame(d, 7, 1920, 1080, 30, 60);
        frame(d, 7, 1280, 720, 30, 60);
        frame(d, 5, 640, 480, 30);
        for (UsbDevice device : app.getSystemService(UsbManager.class).getDeviceList().values()) {
            if (device.getInterface(0).getInterfaceClass() == 14) HostUsbConnection.descriptors.put(device.getDeviceName(), d.toByteArray());
        }
        return this;
    }

    private static void frame(java.io.ByteArrayOutputStream d, int subtype, int width, int height, int... rates) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(26 + 4 * rates.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) b.capacity()).put((byte) 0x24).put((byte) subtype).put((byte) 1).put((byte) 0).putShort((short) width).putShort((short) height);
        b.putInt(0).putInt(0).putInt(width * height * 2).putInt(10_000_000 / rates[0]).put((byte) rates.length);
        for (int rate : rates) b.putInt(10_000_000 / rate);
        d.writeBytes(b.array());
    }

    /** Starts the controller stand-in on this machine; the controller_url setting points at it. */
    public Process startController(int port) throws Exception {
        Process controller = new ProcessBuilder("python3", "stubs/controller/controller.py", String.valueOf(port)).inheritIO().start();
        for (int i = 0; i < 100 && !reachable(port); i++) Thread.sleep(50);
        return controller;
    }

    private static boolean reachable(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * The phone's audio side: AAC and Opus encoders taking 8 KiB input buffers, and a USB audio
     * input listed for each attached device with an audio-class interface (HostAudioRecord
     * records from it).
     */
    public Host audio() {
        for (String mime : new String[]{MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_OPUS}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        }
        for (UsbDevice device : app.getSystemService(UsbManager.class).getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() != 1) continue;
                android.media.AudioDeviceInfo input = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_USB_DEVICE).build();
                // An input's port is a source, which the builder leaves unset.
                org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(input, "mPort"), "mRole", android.media.AudioPort.ROLE_SOURCE);
                shadowOf(app.getSystemService(android.media.AudioManager.class)).addInputDevice(input, true);
                break;
            }
        }
        return this;
    }

    /** One HTTP request to the management server; returns the status code and the body. */
    public static String[] request(String method, String path, String token, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Connection", "close");
        if (token != null) connection.setRequestProperty("X-TalraVio-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        return new String[]{String.valueOf(code), bytes.toString(StandardCharsets.UTF_8)};
    }

    /** The request token the management page carries. */
    public static String token() throws Exception {
        String page = request("GET", "/", null, null, null)[1];
        int start = page.indexOf("TALRAVIO_TOKEN='") + 16;
        return page.substring(start, page.indexOf('\'', start));
    }
}
