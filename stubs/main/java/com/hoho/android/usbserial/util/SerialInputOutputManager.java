/* Replacement of the usb-serial library, which no registry serves, after the USB CDC ACM spec. */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    /** run() ends after its current read, and hands that to no one. */
    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int length = mPort.read(buffer, 100);
                if (length > 0 && mRunning) {
                    mListener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            mListener.onRunError(e);
        }
    }
}
