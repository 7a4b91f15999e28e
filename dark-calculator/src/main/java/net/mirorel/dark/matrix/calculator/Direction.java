/*
 * Four swipe directions that the activity's fling handler passes to the engine.
 */
package net.mirorel.dark.matrix.calculator;

public enum Direction {
	TOP,
	RIGHT,
	BOTTOM,
	LEFT
}
