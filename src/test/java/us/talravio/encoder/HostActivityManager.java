/*
 * Answers Android's memory queries with figures from the JVM. getMemoryInfo reads total and free
 * physical memory from the platform OperatingSystemMXBean and derives a low-memory flag from them.
 * getProcessMemoryInfo gives every requested pid the same figure.
 */
package us.talravio.encoder;

import android.app.ActivityManager;
import android.os.Debug;

import java.lang.management.ManagementFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's memory figures, as a phone's ActivityManager gives them: the machine's RAM and this
 * process's used heap as its PSS. Robolectric leaves both empty.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {
    @Implementation
    protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        info.totalMem = os.getTotalMemorySize();
        info.availMem = os.getFreeMemorySize();
        // The threshold is a twentieth of total RAM: with 16 GiB total it is about 819 MiB, and
        // lowMemory is true only below that.
        info.threshold = info.totalMem / 20;
        info.lowMemory = info.availMem < info.threshold;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            result[i] = new Debug.MemoryInfo();
            // Heap in use is total minus free bytes, divided by 1024 for the kB unit dalvikPss
            // carries; the pid values are not read.
            result[i].dalvikPss = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
        }
        return result;
    }
}
