/*
 * Callbacks from StreamManager: the stream starts, a STOP message arrives, each parsed sample
 * comes in with the shared detector, and error text.
 */
package com.example.bbsaturationlibrary;

public interface StreamManagerInterface {
    void cleanGraphicsAndStartSendingCommand();
    void stopStream(String message, PulsOximetryCalculation pulsOximetryCalculation);
    void ppgSignals(Double ir, Double red, PulsOximetryCalculation pulsOximetryCalculation);
    void Errors(String message);
}
