package net.mirorel.matrix.calculator;

/**
 * Callbacks from Engine2, invoked on the thread that changed the engine.
 */
public interface EngineListener
{
    public void cellUpdated(Engine2 engine2);
    /**
     * Passes the dimension, a row or a column, that the change concerns.
     */
    public void stateChanged(Resize resize);
}
