/*
 * Maps a pair of sides and back-side handling strings to x and y sign factors for the back page,
 * with (1, 1) as the identity DEFAULT.
 */
package print.options;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class DuplexTransform {
	/**
	 * Holds only the four combinations built below, so a lookup for any other pair returns null.
	 */
	public static final LinkedHashMap<Pair<String, String>, DuplexTransform> MAPPINGS;
	public static final DuplexTransform DEFAULT;
	public final int xFactor;
	public final int yFactor;

	static {
		@SuppressWarnings("unchecked")
		Pair<Pair<String, String>, DuplexTransform>[] entries = new Pair[4];
		// A factor of -1 negates that axis. For example, long-edge "flipped" keeps x and negates
		// y.
		entries[0] = new Pair<>(new Pair<>("two-sided-long-edge", "flipped"), new DuplexTransform(1, -1));
		entries[1] = new Pair<>(new Pair<>("two-sided-long-edge", "rotated"), new DuplexTransform(-1, -1));
		entries[2] = new Pair<>(new Pair<>("two-sided-short-edge", "flipped"), new DuplexTransform(-1, 1));
		entries[3] = new Pair<>(new Pair<>("two-sided-short-edge", "manual-tumble"), new DuplexTransform(-1, -1));
		// mapCapacity sizes the map so that four entries fit without a rehash.
		LinkedHashMap<Pair<String, String>, DuplexTransform> map = new LinkedHashMap<>(MapsKt.mapCapacity(4));
		for (int i = 0; i < 4; i++) {
			Pair<Pair<String, String>, DuplexTransform> entry = entries[i];
			map.put(entry.getFirst(), entry.getSecond());
		}
		MAPPINGS = map;
		DEFAULT = new DuplexTransform(1, 1);
	}

	public DuplexTransform(int x, int y) {
		this.xFactor = x;
		this.yFactor = y;
	}
}
