package app.scan;

/**
 * Passes points on to collector when it is set. Points arriving while it is null are dropped.
 */
public final class ResultForwarder implements X0.p_2 {
    public ResultCollector collector;

    @Override
    public final void a(X0.o_2 point) {
        ResultCollector resultCollector = this.collector;
        if (resultCollector != null) {
            resultCollector.a(point);
        }
    }
}
