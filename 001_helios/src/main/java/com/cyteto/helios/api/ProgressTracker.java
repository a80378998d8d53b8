package com.cyteto.helios.api;

/**
 * Receives the progress of a long-running operation. A step may ask the operation to stop.
 */
public interface ProgressTracker {

    void start( int totalSteps );

    /**
     * Reports one step.
     *
     * @throws StopProgressException when the caller wants the operation to stop
     */
    void step( String message ) throws StopProgressException;

    void complete();
}
