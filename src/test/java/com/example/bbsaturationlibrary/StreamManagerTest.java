/*
 * Robolectric tests that drive StreamManager through ExampleActivity against a PulseOximeterBoard.
 * A test announces devices with scan broadcasts, the board answers the commands it receives with
 * its lines, and waitFor runs the main looper until the activity's fields show the outcome.
 * Between them they check which device gets connected, the command text sent, the IR samples and
 * heart rate delivered, the red-signal file, error reporting, and the storage permission request.
 */
package com.example.bbsaturationlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {

    /**
     * Runs before every test, so a test that needs the folder missing must delete it itself.
     */
    @Before
    public void createDownloadFolder() {
        // Every phone has a Download folder; Robolectric's external storage has none.
        new File(Constants.WRITE_DEFAULT_PATH).getParentFile().mkdirs();
    }

    @Test
    public void streamsTheNamedBoardToTheListenerAndTheRedFile() throws Exception {
        // A beat every 50 samples of 20 ms, that is 60 beats a minute, and one malformed line.
        List<String> lines = new ArrayList<>();
        List<Double> ir = new ArrayList<>();
        List<String> red = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            // A pulse every 50 samples at 20 ms is 1000 ms between beats, which the assert on
            // heartRate expects as 60 per minute.
            ir.add(i % 50 == 0 ? 1000.0 : 0.0);
            // Red values 500.0, 501.0 and so on are all distinct, so the file check also proves
            // their order.
            red.add(String.valueOf(500.0 + i));
            lines.add(ir.get(i) + "\t" + red.get(i));
            // The header line goes in after sample 250; the equality of irSamples with ir and the
            // empty errors list show it is dropped without an error.
            if (i == 250) {
                lines.add("ir\tred");
            }
        }
        PulseOximeterBoard board = new PulseOximeterBoard(ExampleActivity.BOARD_NAME, lines);
        // A device under another name shows up first, so exactly one "is connected" log entry
        // proves only the named board was picked.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        PulseOximeterBoard.showUp(activity, headset);
        PulseOximeterBoard.showUp(activity, board.device);
        // Waits for all 500 samples, which arrive only after StartStream reaches the board.
        waitFor(() -> activity.irSamples.size() >= ir.size());

        assertTrue(board.isConnected());
        List<String> connected = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StreamManager")) {
            if (item.msg.endsWith(" is connected")) {
                connected.add(item.msg);
            }
        }
        assertEquals(Collections.singletonList("Device " + ExampleActivity.BOARD_NAME + " is connected"), connected);
        // The board has received only StartStream, sent once by
        // cleanGraphicsAndStartSendingCommand after the connect.
        assertEquals("0x01", board.received.toString());
        assertEquals(ir, activity.irSamples);

        // The board answers StopStream with a STOP line, which is expected to reach stopStream as
        // its message.
        activity.streamManager.sendCommand(activity.streamManager.getComands().get("StopStream"));
        waitFor(() -> activity.stopMessage != null);

        assertEquals("STOP", activity.stopMessage);
        assertEquals(60.0, activity.heartRate, 0.1);
        assertFalse(board.isConnected());
        // The test expects the stop to also turn the Bluetooth adapter off.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Only files named with the BadBoys_RedSignal prefix count; exactly one must exist,
        // holding each valid red value on its own line.
        File[] files = new File(Constants.WRITE_DEFAULT_PATH).listFiles((dir, name) -> name.startsWith("BadBoys_RedSignal"));
        assertEquals(1, files.length);
        assertEquals(red, Files.readAllLines(files[0].toPath()));
        assertTrue(activity.errors.isEmpty());
        // Closing the board's feeder ends the reading loop on the phone side.
        board.hangUp();
    }

    @Test
    public void streamsAndReportsWhenTheRedFileCannotBeCreated() throws Exception {
        // Without the Download folder, the red-signal file cannot be created on connect.
        try (Stream<Path> paths = Files.walk(new File(Constants.WRITE_DEFAULT_PATH).getParentFile().toPath())) {
            // Reverse order deletes each file before the folder that holds it, so the walk's root
            // goes last.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        PulseOximeterBoard board = new PulseOximeterBoard(ExampleActivity.BOARD_NAME, Collections.singletonList("1000.0\t500.0"));

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        PulseOximeterBoard.showUp(activity, board.device);
        waitFor(() -> !activity.irSamples.isEmpty());

        // Streaming still delivers the sample even though the file could not be created.
        assertEquals(Collections.singletonList(1000.0), activity.irSamples);
        assertEquals(1, activity.errors.size());
        // The single error comes from the connect step, prefixed "onConnect: ".
        assertTrue(activity.errors.get(0).startsWith("onConnect: "));
        board.hangUp();
    }

    @Test
    public void failedConnectReachesErrors() throws Exception {
        PulseOximeterBoard board = new PulseOximeterBoard(ExampleActivity.BOARD_NAME, Collections.<String>emptyList());
        // The connect now throws IOException("refused"), which is expected to arrive prefixed
        // exactly as "onConntectError: ".
        board.refuse(new IOException("refused"));

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        PulseOximeterBoard.showUp(activity, board.device);
        waitFor(() -> !activity.errors.isEmpty());

        assertEquals(Collections.singletonList("onConntectError: refused"), activity.errors);
    }

    @Test
    public void asksForStoragePermissionOnlyWhenNotGranted() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // On a first launch, both read and write storage permissions are requested together.
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting only the write permission is enough to suppress the request on the next launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Runs the main looper, where StreamManager posts each line, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s, failing with "timed out" instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives the background reading thread time to post more lines before the
            // looper runs them.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
