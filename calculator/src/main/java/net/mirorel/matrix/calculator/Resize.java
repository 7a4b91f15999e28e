package net.mirorel.matrix.calculator;

/**
 * What Engine2's sizeChange grows or moves along: a row or a column.
 */
public enum Resize {
	/**
	 * Two values only; stateChanged carries one of them to listeners.
	 */
	ROW,
	COLUMN
}
