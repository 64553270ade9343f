/*
 * Immutable copy of parallel label and weight arrays that stores the weight sum as total and total
 * minus offset as span. For example, weights {2,3,5} with offset 4 give a total of 10 and a span
 * of 6. Both arrays are cloned, so later changes to the caller's arrays do not affect it.
 */
package app.printing;

public final class TimedSequence {
    public final int total;
    public final int offset;
    public final int span;
    public final int[] weights;
    public final String[] labels;

    public TimedSequence(int offset, String[] labels, int[] weights) {
        this.weights = weights.clone();
        this.labels = labels.clone();
        int sum = 0;
        for (int weight : this.weights) {
            sum += weight;
        }
        this.total = sum;
        this.offset = offset;
        this.span = this.total - offset;
    }

}
