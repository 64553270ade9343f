/*
 * Checks that repeatCoroutine yields the given items in order, once per count, by collecting each
 * sequence into a list with Kotlin's toList.
 */
package app.flow;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.sequences.SequencesKt;
import org.junit.Test;

public class RepeatCoroutineTest {
    @Test
    public void repeatsAllItemsTimesAndNothingForZero() {
        List<String> items = Arrays.asList("a", "b");
        assertEquals(Arrays.asList("a", "b", "a", "b", "a", "b"),
                SequencesKt.toList(RepeatCoroutineKt.repeatCoroutine(3, items)));
        // A count of zero yields no items, so the collected list is empty.
        assertEquals(new ArrayList<String>(), SequencesKt.toList(RepeatCoroutineKt.repeatCoroutine(0, items)));
    }
}
