/*
 * Two callbacks: one receives a State, the other the matrices, a cell value and two indices.
 */
package net.mirorel.dark.matrix.calculator;

import java.util.List;

public interface EngineListener
{
    public void stateChanged(State state);
    public void cellUpdated(List<Matrix> matrices, String value, int currentCell, int currentMatrix);
}
