/*
 * Notification timing option codes, running from Never at 0 up to AfterPage at 4.
 */
package print.options;

public enum NotifyTiming implements ValuedOption {

	Never(0),
	AfterDocument(1),
	AfterJob(2),
	AfterSet(3),
	AfterPage(4);

	public final int value;

	NotifyTiming(int v) {
		value = v;
	}

	@Override
	public int getValue() {
		return value;
	}
}
