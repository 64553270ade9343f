/*
 * Color option with the single constant Chunky, whose getValue returns 0.
 */
package print.options;

public enum ColorMode implements ValuedOption {
	Chunky;

	@Override
	public int getValue() {
		return 0;
	}
}
