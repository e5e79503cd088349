/*
 * Carries the two inputs of a PAdES stamp request, an InputData and a CoordinatesPadesStamp. Both
 * are set through the constructor or the setters.
 */
package pl.com.galmelix.crypto.common.utils;

import pl.com.galmelix.transport.InputData;

public class PadesStampRequest {
    private InputData inputData = null;
    private CoordinatesPadesStamp stamp = null;

    /**
     * The no-argument constructor leaves both fields null for the setters to fill.
     */
    public PadesStampRequest() {
    }

    public PadesStampRequest(InputData inputData, CoordinatesPadesStamp stamp) {
        this.inputData = inputData;
        this.stamp = stamp;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setInputData(InputData inputData) {
        this.inputData = inputData;
    }

    public CoordinatesPadesStamp getStamp() {
        return stamp;
    }

    public void setStamp(CoordinatesPadesStamp stamp) {
        this.stamp = stamp;
    }
}
