/*
 * Connects to a Bluetooth pulse-oximetry device by name, turns each incoming text message into IR
 * and red samples, and passes them to the listener together with one shared
 * PulsOximetryCalculation. The order of calls is fixed by the callbacks: connectingTo stores the
 * name and starts a scan, onDevice connects when a discovered name matches, onConnect opens the
 * red-signal file and tells the listener to start, onMessage parses samples or handles STOP, and
 * onDisconnect closes the file. The detector and the file writer are created once in the
 * constructor, so their state carries over between connections.
 */
package com.example.bbsaturationlibrary;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;

public class StreamManager implements Bluetooth.DiscoveryCallback, Bluetooth.CommunicationCallback {

    private String TAG = "StreamManager";
    private Bluetooth bluetooth;
    private StreamManagerInterface streamManagerInterface;
    private String name;
    private List<BluetoothDevice> devices = new LinkedList<>();
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    private PulsOximetryCalculation pulsOximetryCalculation;
    private WriteToFile writeToFile;
    private Activity activity;
    /**
     * Filled only when getComands is called; later calls put the same two keys again and return
     * this same map.
     */
    private HashMap<String, String> comands = new HashMap<>();

    public StreamManager(Activity activity, StreamManagerInterface streamManagerInterface, boolean isMAX30102) {
        this.streamManagerInterface = streamManagerInterface;

        bluetooth = new Bluetooth(activity);
        bluetooth.setDiscoveryCallback(this);
        bluetooth.setCommunicationCallback(this);

        writeToFile = new WriteToFile();
        WriteToFile.verifyStoragePermissions(activity);

        // The detector starts in INIT with the minimum threshold and zero period, peak value and
        // last-beat time, so its hold-off and interval timing count from time 0.
        pulsOximetryCalculation =
                new PulsOximetryCalculation(PulsOximetryCalculation.BeatDetectorState.BEATDETECTOR_STATE_INIT,
                        PulsOximetryCalculation.BEATDETECTOR_MIN_THRESHOLD, 0, 0, 0, isMAX30102);
        this.activity = activity;
    }


    /**
     * The name must be stored before the scan starts, because onDevice compares each discovered
     * device against it.
     */
    public void connectingTo(String name) {
        this.name = name;
        bluetooth.enableBluetooth();
        bluetooth.scanDevices();
    }

    public void sendCommand(String command) {
        bluetooth.send(command);
    }


    public void disconnectDevice() {
        bluetooth.disconnect();
        bluetooth.disableBluetooth();
    }

    /**
     * Callers get the internal map itself, so changes they make to it remain visible on later
     * calls.
     */
    public HashMap<String, String> getComands() {
        comands.put("StartStream", "0x01");
        comands.put("StopStream", "0x02");

        return comands;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onDevice(BluetoothDevice device) {
        devices.add(device);
        // With no name set, discovered devices are only collected. Each device whose name matches
        // exactly starts a connect attempt.
        if (name != null && name.equals(device.getName())) {
            bluetooth.connectToDevice(device);
        }
        Log.d(TAG, "BluetoothDevice: " + device.getName());
    }

    @Override
    public void onPair(BluetoothDevice device) {
        bluetooth.getPairedDevices();
    }

    @Override
    public void onUnpair(BluetoothDevice device) {
        Log.d(TAG, "OnUnPaired");
    }

    @Override
    public void onConnect(BluetoothDevice device) {
        try {
            Log.d(TAG, "Device " + device.getName().toString() + " is connected");

            // Creates a .txt file in the default directory, named with this prefix and the connect
            // time. The extension is added by createFile.
            writeToFile.createFile("BadBoys_RedSignal" + sdf.format(new Date()));

        } catch (IOException e) {
            e.printStackTrace();
            streamManagerInterface.Errors("onConnect: " + e.getMessage());
        }
        // The stream starts even without the red-signal file.
        streamManagerInterface.cleanGraphicsAndStartSendingCommand();
    }

    @Override
    public void onDisconnect(BluetoothDevice device, String message) {
        Log.d(TAG, "Bluetooth device " + device.getName().toString() + " is disconnected. Message: " + message);
        // Flushes the red-signal file opened in onConnect.
        writeToFile.close();
    }

    @Override
    public void onMessage(final String message) {
        // Parsing and listener calls run on the UI thread, so the listener can update views
        // directly, and the detector is only touched from that thread.
        activity.runOnUiThread(new Runnable() {
            public void run( ) {
                try {
                    Log.d(TAG, "Message: " + message);
                    // Any message that contains STOP ends the stream, and the listener gets the
                    // detector so it can read the final results.
                    if (message.contains("STOP")) {
                        streamManagerInterface.stopStream(message, pulsOximetryCalculation);
                    } else {
                        // Expects "ir<TAB>red". For example, "51234.0\t48765.0" gives ir 51234.0
                        // and red 48765.0, and any further fields are ignored. A missing tab or a
                        // bad number throws, and the empty catch drops that message.
                        String[] msg = message.split("\t");
                        Double ir = Double.valueOf(msg[0]);
                        Double red = Double.valueOf(msg[1]);

                        streamManagerInterface.ppgSignals(ir, red, pulsOximetryCalculation);

                        // Only the red channel is written to the file; with no file the write
                        // throws after the listener has the sample.
                        writeToFile.writeString(red.toString() + "\n");
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onError(String message) {
        streamManagerInterface.Errors(message);
    }

    /**
     * Connect failures are reported through the same Errors callback, with a prefix.
     */
    @Override
    public void onConnectError(final BluetoothDevice device, String message) {
        streamManagerInterface.Errors("onConntectError: " + message);
    }
}
