package net.mirorel.dark.matrix.calculator;

/**
 * Carries the text of the cell being edited.
 */
public class EngineEvent
{
	/**
	 * Current edited Cell value
	 */
	public String cellText;
}
