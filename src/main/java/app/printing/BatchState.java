/*
 * Holds four fixed int values and one mutable list of indexed items; status and requestId copy the
 * start and end page values, and groups and items name the very same list as entries.
 */
package app.printing;

import java.util.ArrayList;

public final class BatchState extends IppAttributes {
  public final int minValue;
  public final int maxValue;
  public final int startValue;
  public final int endValue;
  public final ArrayList<IndexedItem> entries = new ArrayList<>();
  // The IPP response names: version major.minor, status, request id and the attribute groups.
  public final int status, requestId;
  public final ArrayList<IndexedItem> groups = entries, items = entries;

  public BatchState(int low, int high, int startPage, int endPage) {
    super(0);
    minValue = low;
    maxValue = high;
    startValue = startPage;
    endValue = endPage;
    status = startPage;
    requestId = endPage;
  }
}
