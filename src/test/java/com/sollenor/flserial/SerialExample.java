/*
 * Runs the whole serial flow once and prints every step instead of asserting: it launches
 * MainActivity, attaches a device, sends each channel call in Dart's order, then has the device
 * answer "world" and closes the port.
 */
package com.sollenor.flserial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sollenor.flserial.device.ShadowSerialDevice;

import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start: Robolectric launches MainActivity, a device is attached, and this plays the Dart app's part. */
@RunWith(RobolectricTestRunner.class)
public class SerialExample {
    @Test
    public void run() throws InterruptedException {
        FlutterView view = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get().getFlutterView();
        // Prints each call's arguments as text, so they must be a byte array.
        view.dartHandlers.put("Serial", (call, result) -> System.out.println("Dart got: " + new String((byte[]) call.arguments)));
        ShadowSerialDevice.attach(0x1234, 0x5678, true);
        Object[][] calls = {{"getSerialList", null}, {"open", null}, {"setParameters", List.of(9600, 8, 1, 0)},
                {"changeDTR", true}, {"changeRTS", true}, {"listenPort", null}, {"write", "hello"}};
        for (Object[] c : calls) {
            view.platformHandlers.get("Serial").onMethodCall(new MethodCall((String) c[0], c[1]), r -> System.out.println(c[0] + " " + c[1] + " -> \"" + r + "\""));
        }
        ShadowSerialDevice device = ShadowSerialDevice.opened;
        System.out.println("Device got " + device.controlRequests + " and: " + device.received + "; sends: world");
        device.send("world".getBytes());
        // The sleep gives the reader time to pick up "world", and idling the main looper runs what
        // waits there before close.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        view.platformHandlers.get("Serial").onMethodCall(new MethodCall("close", null), r -> System.out.println("close -> \"" + r + "\""));
    }
}
