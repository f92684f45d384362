/* Replacement of the usb-serial library, which no registry serves, after the USB CDC ACM spec. */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/** A CDC ACM port. */
public class UsbSerialPort {
    private static final int REQUEST_TYPE = 0x21; // host to device, class, interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbSerialDriver mDriver;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;
    private int mControlIndex;
    private boolean mDtr;
    private boolean mRts;

    UsbSerialPort(UsbSerialDriver driver) {
        mDriver = driver;
    }

    public UsbSerialDriver getDriver() {
        return mDriver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        UsbDevice device = mDriver.getDevice();
        mConnection = connection;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("Could not claim interface " + intf.getId());
            }
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                mControlIndex = intf.getId();
            } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = intf.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
        }
    }

    public void close() throws IOException {
        UsbDeviceConnection connection = connection();
        mConnection = null;
        UsbDevice device = mDriver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
    }

    /** Returns 0 when nothing came within timeout ms. */
    public int read(byte[] dest, int timeout) throws IOException {
        return Math.max(connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeout), 0);
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection().bulkTransfer(mWriteEndpoint, src, src.length, timeout) != src.length) {
            throw new IOException("Write failed");
        }
    }

    /** stopBits is 1 or 2; parity 0 to 4 is none, odd, even, mark, space. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // dwDTERate (little endian), bCharFormat (0: 1 stop bit, 2: 2 stop bits), bParityType, bDataBits
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        // This stub sends any stopBits other than 2, including the library's 3 for 1.5 stop bits,
        // as bCharFormat 0 and checks no argument; the library's CDC ACM driver sends 1 for 1.5
        // and rejects values it doesn't know.
        control(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean value) throws IOException {
        mDtr = value;
        setControlLines();
    }

    public void setRTS(boolean value) throws IOException {
        mRts = value;
        setControlLines();
    }

    private void setControlLines() throws IOException {
        control(SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), new byte[0]);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        if (connection().controlTransfer(REQUEST_TYPE, request, value, mControlIndex, data, data.length, 5000) < 0) {
            throw new IOException("Control request " + request + " failed");
        }
    }

    private UsbDeviceConnection connection() throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        return mConnection;
    }
}
