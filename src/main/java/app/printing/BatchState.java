package app.printing;

import java.util.ArrayList;

/**
 * Page bounds and the chosen start and end are fixed at construction; only entries changes.
 */
public final class BatchState extends IppAttributes {
  public final int minValue;
  public final int maxValue;
  public final int startValue;
  public final int endValue;
  public final ArrayList entries = new ArrayList<>();

  public BatchState(int low, int high, int startPage, int endPage) {
    super(0);
    minValue = low;
    maxValue = high;
    startValue = startPage;
    endValue = endPage;
  }
}
