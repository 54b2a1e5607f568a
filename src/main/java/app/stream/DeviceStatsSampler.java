/*
 * Builds a JSON snapshot of CPU, memory, network, Wi-Fi, battery and thermal readings for this
 * process and device each time sample() runs, and publishes it by replacing lastSample. CPU and
 * per-UID traffic rates are deltas against the baseline time, CPU time and byte counters held in
 * the public fields, which sample() advances only after the snapshot is built. Process memory is
 * cached between calls, so the app_memory values can lag behind the other readings. The static
 * helpers turn raw readings into numbers or JSONObject.NULL so that unavailable values appear as
 * JSON null.
 */
package app.stream;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

import us.talravio.encoder.ManagementService;

public final class DeviceStatsSampler {
    public final ManagementService service;
    /**
     * Baselines start at construction, so the first sample's CPU percent covers the time since the
     * sampler was created.
     */
    public long lastElapsedMs = SystemClock.elapsedRealtime();
    public long lastCpuTime = Process.getElapsedCpuTime();
    /**
     * These stay null until the first sample stores a counter, so the first rx_mbps and tx_mbps
     * come out as null unless they are set beforehand.
     */
    public Long lastRxBytes;
    public Long lastTxBytes;
    public Double appMemoryMb;
    public Double appMemoryPercent;
    public long lastMemoryTimeMs;
    /**
     * A fresh object is assigned on each call rather than mutated, and the field is volatile, so
     * threads reading it without the lock see a fully built sample.
     */
    public volatile JSONObject lastSample = new JSONObject();

    public DeviceStatsSampler(ManagementService service) {
        this.service = service;
    }

    /**
     * Synchronized so that concurrent calls cannot interleave updates of the shared baselines;
     * wall time and CPU time are read first so that both deltas span the same interval.
     */
    public synchronized void sample() throws JSONException {
        long nowMs = SystemClock.elapsedRealtime();
        long cpuTime = Process.getElapsedCpuTime();
        long elapsedMs = nowMs - lastElapsedMs;
        int uid = Process.myUid();
        Long rxBytes = TrafficStats.getUidRxBytes(uid);
        // TrafficStats reports a negative value when per-UID counts are unsupported; null marks
        // the counter as missing both in the JSON and for the next rate.
        if (rxBytes < 0) rxBytes = null;
        Long txBytes = TrafficStats.getUidTxBytes(uid);
        if (txBytes < 0) txBytes = null;

        ActivityManager activityManager = service.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);

        // Process memory is sampled at most every 10 seconds.
        if (lastMemoryTimeMs == 0 || nowMs - lastMemoryTimeMs >= 10_000L) {
            // A lastMemoryTimeMs of 0 forces a read on the first call; otherwise appMemoryMb and
            // appMemoryPercent keep the values from the last read.
            Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(new int[] {Process.myPid()});
            // One pid is requested, so exactly one entry is expected; any other length throws
            // before lastSample, the baselines or lastMemoryTimeMs change, so the next call tries
            // again.
            if (processMemoryInfo.length == 0) throw new NoSuchElementException("Array is empty.");
            if (processMemoryInfo.length != 1) throw new IllegalArgumentException("Array has more than one element.");
            Debug.MemoryInfo processMemory = processMemoryInfo[0];
            // getTotalPss is in kilobytes: multiplying by 1024 gives bytes and dividing by 1024²
            // gives megabytes, so 204800 KB becomes 200.0 MB.
            appMemoryMb = processMemory.getTotalPss() * 1024.0 / (1024.0 * 1024.0);
            // This is a percent of device RAM with totalMem in bytes: 204800 KB is 209,715,200
            // bytes, which against 4,294,967,296 bytes gives about 4.88.
            appMemoryPercent = processMemory.getTotalPss() * 1024.0 * 100.0 / memory.totalMem;
            lastMemoryTimeMs = nowMs;
        }

        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // With no usable network the capabilities are null, so wifiInfo stays null and both Wi-Fi
        // fields become JSON null.
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        WifiInfo wifiInfo = null;
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            // From Android Q the WifiInfo comes from the network's TransportInfo;
            // WifiManager.getConnectionInfo is the fallback on older releases or when the
            // transport info is not a WifiInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TransportInfo transportInfo = capabilities.getTransportInfo();
                if (transportInfo instanceof WifiInfo) {
                    wifiInfo = (WifiInfo) transportInfo;
                }
            }
            if (wifiInfo == null) {
                wifiInfo = service.getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
            }
        }

        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without registering anything; if it is null, status, level and scale default to -1.
        Intent battery = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        BatteryManager batteryManager = service.getSystemService(BatteryManager.class);
        // The value is in microamps, and Integer.MIN_VALUE means unsupported and is written as
        // null; otherwise -450000 becomes -450.0 mA.
        int currentMicroamps = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Double voltageV = null;
        if (battery != null) {
            // EXTRA_VOLTAGE is in millivolts, so 3850 becomes 3.85 V; readings of zero or less are
            // treated as missing.
            Integer mv = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            if (mv <= 0) mv = null;
            if (mv != null) voltageV = mv / 1000.0;
        }
        Double temperatureC = null;
        if (battery != null && battery.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
            // Temperature comes in tenths of a degree Celsius, so 325 becomes 32.5.
            temperatureC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
        }

        PowerManager power = service.getSystemService(PowerManager.class);
        String thermal = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A status outside the listed constants leaves thermal null, which is written as JSON
            // null.
            switch (power.getCurrentThermalStatus()) {
                case PowerManager.THERMAL_STATUS_NONE: thermal = "Normal"; break;
                case PowerManager.THERMAL_STATUS_LIGHT: thermal = "Light throttling"; break;
                case PowerManager.THERMAL_STATUS_MODERATE: thermal = "Moderate throttling"; break;
                case PowerManager.THERMAL_STATUS_SEVERE: thermal = "Severe throttling"; break;
                case PowerManager.THERMAL_STATUS_CRITICAL: thermal = "Critical"; break;
                case PowerManager.THERMAL_STATUS_EMERGENCY: thermal = "Emergency"; break;
                case PowerManager.THERMAL_STATUS_SHUTDOWN: thermal = "Shutdown imminent"; break;
            }
        }

        // Device-wide totals are reported only as raw counters with no rate, and a negative value
        // is written as null.
        long deviceRxBytes = TrafficStats.getTotalRxBytes();
        long deviceTxBytes = TrafficStats.getTotalTxBytes();

        // CPU percent is CPU milliseconds per wall milliseconds, so 1500 ms of CPU in 1000 ms
        // gives 150.0 and, with 4 processors, a capacity percent of 37.5; a zero interval yields
        // null instead of a division by zero. Battery percent is level over scale, so 45 of 100
        // gives 45.0.
        lastSample = new JSONObject()
                .put("app_cpu_percent", elapsedMs > 0 ? (cpuTime - lastCpuTime) * 100.0 / elapsedMs : JSONObject.NULL)
                .put("logical_cpu_count", Runtime.getRuntime().availableProcessors())
                .put("app_cpu_capacity_percent", elapsedMs > 0 ? (cpuTime - lastCpuTime) * 100.0 / elapsedMs / Runtime.getRuntime().availableProcessors() : JSONObject.NULL)
                .put("system_low_memory", memory.lowMemory)
                .put("available_memory_mb", memory.availMem / (1024.0 * 1024.0))
                .put("low_memory_threshold_mb", memory.threshold / (1024.0 * 1024.0))
                .put("thermal_severity", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? power.getCurrentThermalStatus() : JSONObject.NULL)
                .put("app_memory_mb", appMemoryMb == null ? JSONObject.NULL : appMemoryMb)
                .put("app_memory_percent", appMemoryPercent == null ? JSONObject.NULL : appMemoryPercent)
                .put("system_memory_percent", (memory.totalMem - memory.availMem) * 100.0 / memory.totalMem)
                .put("total_memory_kb", memory.totalMem / 1024)
                .put("rx_mbps", bitrateMbps(elapsedMs, rxBytes, lastRxBytes))
                .put("tx_mbps", bitrateMbps(elapsedMs, txBytes, lastTxBytes))
                .put("rx_bytes", rxBytes == null ? JSONObject.NULL : rxBytes)
                .put("tx_bytes", txBytes == null ? JSONObject.NULL : txBytes)
                .put("device_rx_bytes", deviceRxBytes >= 0 ? deviceRxBytes : JSONObject.NULL)
                .put("device_tx_bytes", deviceTxBytes >= 0 ? deviceTxBytes : JSONObject.NULL)
                .put("traffic_scope", "encoder_uid")
                .put("wifi_link_mbps", wifiInfo == null ? JSONObject.NULL : positiveOrNull(wifiInfo.getLinkSpeed()))
                .put("wifi_rssi_dbm", wifiInfo == null ? JSONObject.NULL : validRssiOrNull(wifiInfo.getRssi()))
                .put("battery_percent", level >= 0 && scale > 0 ? level * 100.0 / scale : JSONObject.NULL)
                .put("battery_temperature_c", temperatureC == null ? JSONObject.NULL : temperatureC)
                .put("battery_voltage_v", voltageV == null ? JSONObject.NULL : voltageV)
                .put("battery_current_ma", currentMicroamps == Integer.MIN_VALUE ? JSONObject.NULL : currentMicroamps / 1000.0)
                .put("battery_status", status == BatteryManager.BATTERY_STATUS_CHARGING ? "Charging"
                        : status == BatteryManager.BATTERY_STATUS_DISCHARGING ? "Discharging"
                        : status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ? "Not charging"
                        : status == BatteryManager.BATTERY_STATUS_FULL ? "Full" : "Unknown")
                .put("power_connected", battery == null ? JSONObject.NULL
                        : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
                .put("thermal_status", thermal == null ? JSONObject.NULL : thermal)
                .put("sampled_at_ms", nowMs);
        // Baselines advance only after the snapshot is built, so each call measures from the one
        // before; a null byte count stored here makes the next rate null as well.
        lastElapsedMs = nowMs;
        lastCpuTime = cpuTime;
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
    }

    /**
     * Bytes times 8 per millisecond gives kilobits per second, and dividing by 1000 gives
     * megabits, so 1,250,000 bytes in 1000 ms is 10.0 Mbps. A missing reading, an interval of zero
     * or less, or a counter lower than before yields JSONObject.NULL.
     */
    public static Object bitrateMbps(long elapsedMs, Long current, Long previous) {
        if (current == null || previous == null || elapsedMs <= 0 || current < previous) return JSONObject.NULL;
        double mbps = ((current - previous) * 8.0 / elapsedMs / 1000.0);
        return mbps;
    }

    /**
     * A link speed of zero or less is written as JSON null.
     */
    private static Object positiveOrNull(int value) {
        return value > 0 ? value : JSONObject.NULL;
    }

    // Accepts readings from -126 dBm up to, but not including, 0 dBm.
    private static Object validRssiOrNull(int dbm) {
        return dbm >= -126 && dbm < 0 ? dbm : JSONObject.NULL;
    }
}
