/*
 * Test activity that acts as StreamManager's listener: onCreate asks StreamManager to connect to
 * the board name, the connect callback sends StartStream, each IR/red pair is recorded and timed
 * before it goes to the calculation, and the stop callback reads the results and disconnects.
 * Tests read irSamples, stopMessage, heartRate and errors to see what StreamManager delivered.
 */
package com.example.bbsaturationlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example app screen: connects to the board named BOARD_NAME, starts the stream, feeds each sample
 * to the calculation (one sample every 20 ms) and, when the board stops, logs heart rate and SpO2
 * and disconnects.
 */
public class ExampleActivity extends Activity implements StreamManagerInterface {

    static final String BOARD_NAME = "BB-Oximeter";
    private static final String TAG = "ExampleActivity";
    private static final int SAMPLE_PERIOD = 20;

    StreamManager streamManager;
    /**
     * Tests compare this list, in order, with the IR values the board sent, so a dropped or
     * reordered line shows up here.
     */
    final List<Double> irSamples = new ArrayList<>();
    String stopMessage;
    double heartRate;
    /**
     * Copy-on-write, so a test can read the list while callbacks add to it.
     */
    final List<String> errors = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        streamManager = new StreamManager(this, this, false);
        streamManager.connectingTo(BOARD_NAME);
    }

    @Override
    public void cleanGraphicsAndStartSendingCommand() {
        streamManager.sendCommand(streamManager.getComands().get("StartStream"));
    }

    @Override
    public void ppgSignals(Double ir, Double red, PulsOximetryCalculation pulsOximetryCalculation) {
        // Time comes from the count before the add: the first sample gets 0 ms and the 51st gets
        // 50 * 20 = 1000 ms, whatever the real arrival times.
        int time = irSamples.size() * SAMPLE_PERIOD;
        irSamples.add(ir);
        pulsOximetryCalculation.addSample(ir, time);
        pulsOximetryCalculation.addSampleSpO2(ir, red, time);
    }

    @Override
    public void stopStream(String message, PulsOximetryCalculation pulsOximetryCalculation) {
        stopMessage = message;
        heartRate = pulsOximetryCalculation.getHeartRate();
        Log.d(TAG, "Heart rate: " + heartRate + " SpO2: " + pulsOximetryCalculation.getSpO2());
        streamManager.disconnectDevice();
    }

    @Override
    public void Errors(String message) {
        errors.add(message);
        Log.d(TAG, "Error: " + message);
    }
}
