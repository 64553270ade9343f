/*
 * Point callback that relays each point to the current collector and drops points while the
 * collector is null; the collector field can be replaced at any time.
 */
package app.scan;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ResultForwarder implements ResultPointCallback {
    public ResultCollector collector;

    @Override
    public final void foundPossibleResultPoint(ResultPoint point) {
        ResultCollector resultCollector = this.collector;
        if (resultCollector != null) {
            resultCollector.foundPossibleResultPoint(point);
        }
    }
}
