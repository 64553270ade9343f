/*
 * Print quality option codes: Default is 0, and Draft, Normal and High use 3, 4 and 5.
 */
package print.options;

public enum PrintQuality implements ValuedOption {
	Default(0),
	Draft(3),
	Normal(4),
	High(5);

	public final int value;

	PrintQuality(int v) {
		value = v;
	}

	@Override
	public int getValue() {
		return value;
	}
}
