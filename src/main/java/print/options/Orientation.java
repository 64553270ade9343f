/*
 * Page orientation option codes 0 to 3: portrait and landscape, then their reversed forms.
 */
package print.options;

public enum Orientation implements ValuedOption {
	Portrait(0),
	Landscape(1),
	ReversePortrait(2),
	ReverseLandscape(3);

	public final int value;

	Orientation(int v) {
		value = v;
	}

	@Override
	public int getValue() {
		return value;
	}
}
