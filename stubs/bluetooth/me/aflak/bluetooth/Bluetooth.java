/*
 * Stand-in for the Bluetooth helper library that StreamManager was written against (package
 * me.aflak.bluetooth); the release served by Maven Central has another API. It holds only what
 * StreamManager calls and does the work through android.bluetooth: scanning, an RFCOMM link to the
 * serial-port service, and line-by-line reading.
 */
package me.aflak.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps android.bluetooth for one device at a time. scanDevices registers a receiver on the given
 * activity and passes found devices, the end of discovery and bond changes to the discovery
 * callback. connectToDevice opens the link on a thread of its own and passes the connect, each
 * received line and the disconnect to the communication callback. The matching callback must be
 * set before these calls, and send and disconnect use the socket that is stored only once a
 * connect succeeds.
 */
public class Bluetooth {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity activity;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private DiscoveryCallback discoveryCallback;
    private CommunicationCallback communicationCallback;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    public interface DiscoveryCallback {
        void onFinish();
        void onDevice(BluetoothDevice device);
        void onPair(BluetoothDevice device);
        void onUnpair(BluetoothDevice device);
        void onError(String message);
    }

    public interface CommunicationCallback {
        void onConnect(BluetoothDevice device);
        void onDisconnect(BluetoothDevice device, String message);
        void onMessage(String message);
        void onError(String message);
        void onConnectError(BluetoothDevice device, String message);
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                discoveryCallback.onDevice(found);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryCallback.onFinish();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED) {
                    discoveryCallback.onPair(found);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                    discoveryCallback.onUnpair(found);
                }
            }
        }
    };

    public Bluetooth(Activity activity) {
        this.activity = activity;
    }

    public void setDiscoveryCallback(DiscoveryCallback discoveryCallback) {
        this.discoveryCallback = discoveryCallback;
    }

    public void setCommunicationCallback(CommunicationCallback communicationCallback) {
        this.communicationCallback = communicationCallback;
    }

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    public void scanDevices() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(scanReceiver, filter);
        if (!adapter.startDiscovery()) {
            discoveryCallback.onError("Discovery could not start");
        }
    }

    public List<BluetoothDevice> getPairedDevices() {
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public void connectToDevice(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket link;
                try {
                    link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    link.connect();
                } catch (IOException e) {
                    communicationCallback.onConnectError(device, e.getMessage());
                    return;
                }
                Bluetooth.this.device = device;
                socket = link;
                communicationCallback.onConnect(device);
                String message = "Connection closed";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        communicationCallback.onMessage(line);
                    }
                } catch (IOException e) {
                    message = e.getMessage();
                }
                // A link closed by disconnect() has been reported there already.
                if (link.isConnected()) {
                    communicationCallback.onDisconnect(device, message);
                }
            }
        }).start();
    }

    public void send(String message) {
        try {
            socket.getOutputStream().write(message.getBytes());
        } catch (IOException e) {
            communicationCallback.onError(e.getMessage());
        }
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            communicationCallback.onError(e.getMessage());
        }
        communicationCallback.onDisconnect(device, "Disconnected");
    }
}
