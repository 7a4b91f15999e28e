package net.mirorel.matrix.calculator;

/**
 * Direction of a fling, handed to Engine2's move.
 */
public enum Direction {
	/**
	 * Each value names the way the finger moved: an upward swipe gives TOP.
	 */
	TOP,
	RIGHT,
	BOTTOM,
	LEFT
}
