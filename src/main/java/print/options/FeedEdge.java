/*
 * Paper feed direction option: ShortEdgeFirst is 0 and LongEdgeFirst is 1, both read through
 * getValue.
 */
package print.options;

public enum FeedEdge implements ValuedOption {
	ShortEdgeFirst(0),
	LongEdgeFirst(1);

	public final int value;

	FeedEdge(int v) {
		value = v;
	}

	@Override
	public int getValue() {
		return value;
	}
}
