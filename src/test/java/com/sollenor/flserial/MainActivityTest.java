/*
 * Drives MainActivity under Robolectric by calling the platform handler of its "Serial" channel
 * directly, in Dart's place, while ShadowSerialDevice plays the attached USB device. Each test
 * launches a fresh activity and gives the Dart side a handler that keeps the arguments of every
 * call it gets in toDart, ignoring the method name. What reached the device is read from the
 * opened shadow connection.
 */
package com.sollenor.flserial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sollenor.flserial.device.ShadowSerialDevice;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests copy it with new Intent(GRANT) before adding extras, so this shared intent stays bare
     * for the receiver check.
     */
    private static final Intent GRANT = new Intent(MainActivity.INTENT_ACTION_GRANT_USB);
    private MainActivity activity;
    private final List<Object> toDart = new ArrayList<>();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        activity.getFlutterView().dartHandlers.put("Serial", (call, result) -> toDart.add(call.arguments));
    }

    @After
    public void closePort() {
        // The test without permission expects close to reply "" even when nothing was opened.
        call("close", null);
    }

    private Object call(String method, Object arguments) {
        Object[] reply = {null};
        // The reply is seen only if the handler calls back before returning; otherwise call gives
        // null.
        activity.getFlutterView().platformHandlers.get("Serial").onMethodCall(new MethodCall(method, arguments), r -> reply[0] = r);
        return reply[0];
    }

    private ShadowSerialDevice open(boolean permission) {
        ShadowSerialDevice.attach(0x1234, 0xAB, permission);
        call("getSerialList", null);
        assertEquals("", call("open", null));
        // attach resets opened to null and the shadow's constructor sets it, so this stays null
        // unless a connection was created.
        return ShadowSerialDevice.opened;
    }

    private void idle(int times) throws InterruptedException {
        // Waits up to times × 50 ms and stops once Dart got anything, so idle(20) allows about a
        // second; each pass runs the tasks waiting on the main looper.
        for (int i = 0; i < times && toDart.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsFromLauncherAndUsbAttachWithTheSerialChannel() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (Intent intent : List.of(launcher, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))) {
            assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(GRANT));
        assertEquals(List.of(), call("getSerialList", null));
    }

    @Test
    public void listsEachAttachedSerialPort() {
        ShadowSerialDevice.attach(0x1234, 0xAB, true);
        // Product 0xAB appears right-aligned in four places, after the vendor id, with the driver
        // class's simple name.
        assertEquals(List.of("Vendor 1234 Product   AB:CdcAcmSerialDriver"), call("getSerialList", null));
    }

    @Test
    public void opensTheFirstListedPortWithPermission() {
        UsbDevice unplugged = ShadowSerialDevice.attach(0x1234, 0xCD, true);
        call("getSerialList", null);
        // The 0xCD device is listed and then unplugged, and open() attaches 0xAB and lists again.
        // The test expects the opened port to come from that fresh list, with interfaces 0 and 1
        // claimed, and a second open to still reply "".
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(unplugged);
        assertEquals(Set.of(0, 1), open(true).claimedInterfaces);
        assertEquals("", call("open", null));
    }

    @Test
    public void aRefusedPermissionIsShown() {
        activity.sendBroadcast(new Intent(GRANT).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setParametersSetsTheLineCoding() {
        ShadowSerialDevice device = open(true);
        assertEquals("", call("setParameters", List.of(9600, 8, 1, 0)));
        // 9600 is 0x2580, so dwDTERate is 80 25 00 00, then 00 for one stop bit, 00 for no parity
        // and 08 data bits, sent to interface 0.
        assertEquals(List.of("21 20 0000 0000 80250000000008"), device.controlRequests);
    }

    @Test
    public void controlLinesFollowDtrAndRts() {
        ShadowSerialDevice device = open(true);
        assertEquals("", call("changeDTR", true));
        assertEquals("", call("changeRTS", true));
        call("changeDTR", false);
        // Bit 1 is DTR and bit 2 RTS: DTR on gives 1, RTS on with DTR kept gives 3, and DTR off
        // leaves 2.
        assertEquals(List.of("21 22 0001 0000", "21 22 0003 0000", "21 22 0002 0000"), device.controlRequests);
    }

    @Test
    public void writeSendsTheTextsBytes() {
        ShadowSerialDevice device = open(true);
        assertEquals("", call("write", "hello"));
        assertEquals("hello", device.received.toString());
    }

    @Test
    public void listenPortHandsReceivedBytesToDart() throws InterruptedException {
        ShadowSerialDevice device = open(true);
        assertEquals("", call("listenPort", null));
        device.send(new byte[] {1, 2, 3});
        idle(20);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) toDart.get(0));
    }

    @Test
    public void closeClosesThePortAndStopsItsReader() throws InterruptedException {
        ShadowSerialDevice device = open(true);
        call("listenPort", null);
        assertEquals("", call("close", null));
        // After close both interfaces are released, and bytes the device offers during about half
        // a second of idling must not reach Dart.
        assertEquals(Set.of(), device.claimedInterfaces);
        device.send(new byte[] {1});
        idle(10);
        assertEquals(List.of(), toDart);
    }

    @Test
    public void withoutPermissionOpenAsksForItAndCallsThatNeedAPortDoNothing() {
        Object[] request = {null};
        // Each call into the USB service now goes to this proxy, which keeps its third argument;
        // the test expects the permission request to leave its PendingIntent there.
        ReflectionHelpers.setField(activity.getSystemService(UsbManager.class), "mService", Proxy.newProxyInstance(
                IUsbManager.class.getClassLoader(), new Class<?>[] {IUsbManager.class}, (p, m, args) -> request[0] = args[2]));
        assertNull(open(false));
        assertEquals(GRANT.getAction(), shadowOf((PendingIntent) request[0]).getSavedIntent().getAction());
        Object[][] calls = {{"setParameters", List.of(9600, 8, 1, 0)}, {"changeDTR", true}, {"changeRTS", true},
                {"write", "hello"}, {"listenPort", null}, {"close", null}};
        for (Object[] c : calls) {
            // Each of these calls needs an open port yet must still reply ""; the method name is
            // the failure message.
            assertEquals((String) c[0], "", call((String) c[0], c[1]));
        }
        assertNull(ShadowSerialDevice.opened);
    }
}
