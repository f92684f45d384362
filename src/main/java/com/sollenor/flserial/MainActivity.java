/*
 * Bridges a Flutter method channel named "Serial" to a USB serial port through the
 * usb-serial-for-android library. Flutter first calls getSerialList, which probes the attached
 * drivers and fills mEntries. open then takes the first entry, asks for USB permission if needed,
 * or else opens it into the static sPort. close, write, changeDTR, changeRTS and setParameters all
 * act on sPort. listenPort starts a SerialInputOutputManager on a single-thread executor, and its
 * listener forwards received bytes back to Flutter on the UI thread. Each known command replies
 * through result.success even when it fails; an unknown method name gets no reply.
 */
package com.sollenor.flserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends FlutterActivity {
    /**
     * The permission PendingIntent in open and the receiver's IntentFilter both use this action,
     * so the two must stay equal or the permission result is never seen.
     */
    public static final String INTENT_ACTION_GRANT_USB = "com.sollenor.flserial.GRANT_USB";

    /**
     * Static, so it is shared by every instance of the activity; null means no port is open, and
     * every command except open checks it before acting.
     */
    private static UsbSerialPort sPort = null;
    private final String TAG = MainActivity.class.getSimpleName();

    private UsbManager mUsbManager;
    /**
     * Filled only by getSerialList; open always picks index 0, so calling open before any
     * getSerialList just replies without opening anything.
     */
    private List<UsbSerialPort> mEntries = new ArrayList<>();
    private UsbSerialPort mSerialPort;
    /**
     * Runs one task at a time, so a newly submitted manager waits until the stopped one's run loop
     * has returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    SerialInputOutputManager.Listener mListener;

    private SerialInputOutputManager mSerialIoManager;

    private BroadcastReceiver mUsbReceiver;
    boolean isOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
        // Only a denial is reported, as a toast; a grant opens nothing, so Flutter must call open
        // again once permission is given.
        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(INTENT_ACTION_GRANT_USB)) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (!granted) {
                        Toast.makeText(context, "USB permission denied", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        registerReceiver(mUsbReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));

        initSerial();
    }

    void initSerial() {
        // Used only to push received data to Flutter, under an empty method name; calls from
        // Flutter arrive through the second channel created below.
        final MethodChannel methodChannel = new MethodChannel(getFlutterView(), "Serial");

        mListener = new SerialInputOutputManager.Listener() {
            @Override
            public void onRunError(Exception e) {
                // The run loop ends with this callback, for example when the port is closed under
                // it; the error is only logged.
                Log.d(TAG, "Runner stopped.");
            }

            @Override
            public void onNewData(final byte[] data) {
                // onNewData is called on the executor thread, but method channel calls must be
                // made on the platform UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.invokeMethod("", data);
                    }
                });
            }
        };

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        new MethodChannel(getFlutterView(), "Serial").setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case "open": {
                            if (!mEntries.isEmpty()) {
                                mSerialPort = mEntries.get(0);
                                UsbDevice device = mSerialPort.getDriver().getDevice();
                                // requestPermission is asynchronous, so this branch replies at
                                // once and leaves sPort unchanged.
                                if (!mUsbManager.hasPermission(device)) {
                                    // 没有权限，进行申请
                                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(MainActivity.INTENT_ACTION_GRANT_USB), 0);
                                    mUsbManager.requestPermission(device, permissionIntent);
                                } else {
                                    // 有权限，直接打开串口

                                    sPort = mSerialPort;
                                    if (sPort != null) {
                                        // openDevice gives null when the device cannot be opened;
                                        // the call then replies without setting up the port.
                                        UsbDeviceConnection connection = mUsbManager.openDevice(sPort.getDriver().getDevice());
                                        if (connection == null) {
                                            result.success("");
                                            return;
                                        }

                                        try {
                                            sPort.open(connection);
                                        } catch (IOException e) {
                                            // A failed open undoes itself: the port and the
                                            // connection are closed and sPort goes back to null,
                                            // so later commands see no open port.
                                            try {
                                                sPort.close();
                                            } catch (IOException e2) {
                                                // Ignore.
                                            }
                                            connection.close();
                                            sPort = null;
                                            result.success("");
                                            return;
                                        }
                                    }
                                }
                            }
                            // Also reached when mEntries is empty or the permission request branch
                            // was taken, so success here does not mean the port opened.
                            result.success("");
                        }
                        break;

                        case "close": {
                            if (sPort != null) {
                                try {
                                    sPort.close();
                                    sPort = null;
                                    // With sPort now null, the restart only stops the io manager
                                    // and starts none. If close throws, sPort and the running
                                    // manager are both left as they were.
                                    onDeviceStateChange();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.success("");

                        }break;

                        case "changeDTR": {
                            if (sPort != null) {
                                try {
                                    // The argument is cast to boolean, so anything other than a
                                    // Dart bool throws ClassCastException inside the handler.
                                    sPort.setDTR((boolean) call.arguments);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.success("");
                        }break;

                        case "changeRTS": {
                            if (sPort != null) {
                                try {
                                    sPort.setRTS((boolean) call.arguments);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.success("");
                        }break;

                        case "write": {
                            String arg = call.arguments.toString();
                            if (sPort != null) {
                                try {
                                    // The text comes from toString() on the argument and is
                                    // encoded with the platform default charset.
                                    sPort.write(arg.getBytes(), 0);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.success("");
                        }break;

                        case "listenPort": {
                            // Starts reading only if a port is already open; calling it again
                            // replaces the running manager rather than adding a second one.
                            onDeviceStateChange();
                            result.success("");
                        }break;


                        case "getSerialList":
                            // Each driver may expose several ports, and every port becomes one
                            // entry. The order of this list fixes which port open will use.
                            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
                            List<UsbSerialPort> entries = new ArrayList<>();
                            for (final UsbSerialDriver driver : availableDrivers) {
                                entries.addAll(driver.getPorts());
                            }
                            mEntries.clear();
                            mEntries.addAll(entries);

                            List<String> strs = new ArrayList<>();
                            for (int i = 0; i < entries.size(); i++) {
                                UsbSerialDriver driver = entries.get(i).getDriver();
                                final UsbDevice device = driver.getDevice();
                                // %4X prints hex padded to width 4 with spaces, so vendor id 0x1A2
                                // gives "Vendor  1A2". The driver's class name is then added after
                                // a colon.
                                String str = String.format("Vendor %4X Product %4X", device.getVendorId(), device.getProductId());
                                strs.add(str + ":" + driver.getClass().getSimpleName());
                            }

                            result.success(strs);
                            break;

                        case "setParameters":
                            List params = (List) call.arguments;
                            if (sPort != null) {
                                try {
                                    // The list is read in the library's setParameters order: baud
                                    // rate, data bits, stop bits, parity. It must hold at least
                                    // four Integer values, or the call throws.
                                    sPort.setParameters((int) params.get(0), (int) params.get(1), (int) params.get(2), (int) params.get(3));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.success("");
                            break;

                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        // The manager is stopped before the executor shuts down, so its run loop is told to end
        // rather than being left blocked on the port.
        stopIoManager();
        mExecutor.shutdown();
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    private void onDeviceStateChange() {
        // Stopping first makes sure at most one manager reads from the port at a time.
        stopIoManager();
        startIoManager();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (sPort != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            // The manager's run loop reads sPort and reports data through mListener until stop is
            // called or an error ends it.
            mExecutor.submit(mSerialIoManager);
        }
    }
}
