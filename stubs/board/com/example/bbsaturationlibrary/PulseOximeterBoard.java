/*
 * Stand-in for the pulse-oximeter board at the far end of the Bluetooth link, for tests under
 * Robolectric. It is a named BluetoothDevice that shows up in a scan as Android reports one; once
 * the phone connects it reads the commands sent to it, answers 0x01 (StartStream) with the
 * "ir<TAB>red" lines it was given and 0x02 (StopStream) with a STOP line.
 */
package com.example.bbsaturationlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class PulseOximeterBoard {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final List<String> lines;
    /** Every command text the phone has sent, as received. */
    final StringBuffer received = new StringBuffer();

    public PulseOximeterBoard(String name, List<String> lines) throws IOException {
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // The device hands this same socket to the phone.
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        this.lines = lines;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Broadcasts that a scan found the device, this board's or another one. Robolectric gives all
     * devices one shared socket, so only one board can be served at a time.
     */
    public static void showUp(Context context, BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Makes the phone's connect fail. */
    public void refuse(IOException e) throws IOException {
        shadowOf(socket).setConnectException(e);
        socket.close();
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    /** Ends the link from the board's side. */
    public void hangUp() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    private void serve() {
        InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
        byte[] buffer = new byte[64];
        StringBuilder pending = new StringBuilder();
        try {
            int n;
            while ((n = fromPhone.read(buffer)) != -1) {
                String text = new String(buffer, 0, n);
                received.append(text);
                pending.append(text);
                int start;
                while ((start = pending.indexOf("0x0")) != -1 && pending.length() >= start + 4) {
                    String command = pending.substring(start, start + 4);
                    pending.delete(0, start + 4);
                    if (command.equals("0x01")) {
                        for (String line : lines) {
                            toPhone.write((line + "\n").getBytes());
                        }
                    } else if (command.equals("0x02")) {
                        toPhone.write("STOP\n".getBytes());
                    }
                    toPhone.flush();
                }
            }
        } catch (IOException e) {
            // The link is gone.
        }
    }
}
