package us.talravio.encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as a phone would, from the launcher, and keeps it and
 * its management server on port 8080 up until the process is stopped. The plain test run leaves
 * it out; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    @Test public void run() throws Exception {
        Host host = new Host().installMediaServer().registerEncoder();
        host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        host.attach("/dev/bus/usb/001/003", 4292, 33896, 255);
        host.irBlaster("/dev/bus/usb/001/003");
        host.describeCaptureDevices();
        host.startController(8090);
        host.audio();
        host.launch(MainActivity.class);
        System.out.println("TalraVio Encoder is running: open http://127.0.0.1:8080/ (stop with Ctrl-C)");
        while (true) {
            host.step();
            Thread.sleep(20);
        }
    }
}
