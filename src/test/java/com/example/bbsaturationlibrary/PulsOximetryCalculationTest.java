package com.example.bbsaturationlibrary;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PulsOximetryCalculationTest {

    private static PulsOximetryCalculation newCalculation(boolean isMAX30102) {
        return new PulsOximetryCalculation(PulsOximetryCalculation.BeatDetectorState.BEATDETECTOR_STATE_INIT,
                PulsOximetryCalculation.BEATDETECTOR_MIN_THRESHOLD, 0, 0, 0, isMAX30102);
    }

    /** Feeds 10 s of samples every 20 ms with a pulse every 800 ms; returns the beats found. */
    private static int feedPulses(PulsOximetryCalculation calculation) {
        int beats = 0;
        for (int time = 0; time < 10000; time += 20) {
            if (calculation.addSample(time % 800 == 0 ? 1000 : 0, time)) {
                beats++;
            }
        }
        return beats;
    }

    @Test
    public void pulsesAtAKnownIntervalGiveTheirHeartRate() {
        PulsOximetryCalculation calculation = newCalculation(false);
        int beats = feedPulses(calculation);

        // The detector holds off the first 2 s, so the pulses from 2400 ms on are beats.
        assertEquals(10, beats);
        assertEquals(beats, calculation.getPicksTime().size());
        assertEquals(75.0, calculation.getHeartRate(), 0.01);
        List<Double> rrIntervals = calculation.getRrIntervals();
        assertEquals(800.0, rrIntervals.get(rrIntervals.size() - 1), 0.1);

        PulsOximetryCalculation max30102 = newCalculation(true);
        feedPulses(max30102);
        assertEquals(37.5, max30102.getHeartRate(), 0.01);
        rrIntervals = max30102.getRrIntervals();
        assertEquals(1600.0, rrIntervals.get(rrIntervals.size() - 1), 0.2);
    }

    @Test
    public void maxHeartRateFallsWithAge() {
        assertEquals(190.0, newCalculation(false).getMaxHeartRate(40), 1e-9);
    }

    @Test
    public void spO2ComesFromTheLastFullBlockAlone() {
        PulsOximetryCalculation calculation = newCalculation(false);
        assertEquals(109.0, calculation.getSpO2(), 1e-9);

        // IR and red both alternating 1 and 3: AC 1 over DC 2 in each, so the ratio is 1.
        for (int i = 0; i < 1500; i++) {
            calculation.addSampleSpO2(i % 2 == 0 ? 1 : 3, i % 2 == 0 ? 1 : 3, i * 20);
        }
        assertEquals(97.7, calculation.getSpO2(), 1e-9);

        // IR as before (AC/DC 1/2), red alternating 3 and 5 (AC/DC 1/4): the ratio is 0.5.
        for (int i = 0; i < 1500; i++) {
            calculation.addSampleSpO2(i % 2 == 0 ? 1 : 3, i % 2 == 0 ? 3 : 5, (1500 + i) * 20);
        }
        assertEquals(109 - 11.3 * 0.5, calculation.getSpO2(), 1e-9);
    }
}
