/* Stand-in for a USB CDC ACM serial device, which can't be plugged in here, on Robolectric's USB shadows. */
package com.sollenor.flserial.device;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowSerialDevice extends ShadowUsbDeviceConnection {
    /** The connection that the app opened to the device last attached, or null. */
    public static ShadowSerialDevice opened;

    public final List<String> controlRequests = new ArrayList<>();
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final Set<Integer> claimedInterfaces = new HashSet<>();
    private final LinkedBlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();

    public ShadowSerialDevice() {
        opened = this;
    }

    public static UsbDevice attach(int vendorId, int productId, boolean permission) {
        opened = null;
        UsbInterface comm = new UsbInterface(0, 0, "ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Serial", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 2, 0, 0, "Maker",
                "Serial", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public void send(byte[] bytes) {
        toSend.add(bytes);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return claimedInterfaces.add(intf.getId());
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return claimedInterfaces.remove(intf.getId());
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length);
            return length;
        }
        byte[] packet;
        try {
            // A timeout of 0 makes the read return at once here, unlike Android's bulkTransfer,
            // where 0 waits without limit.
            packet = toSend.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (packet == null) {
            return -1;
        }
        // The whole queued packet is copied whatever length asks, while Android's bulkTransfer
        // reads at most length bytes.
        System.arraycopy(packet, 0, buffer, 0, packet.length);
        return packet.length;
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
        String hex = HexFormat.of().formatHex(data, 0, length);
        controlRequests.add(String.format("%02X %02X %04X %04X %s", type, request, value, index, hex).trim());
        // Every control request reports the full length as sent, where Android's controlTransfer
        // can return a negative value on failure.
        return length;
    }
}
