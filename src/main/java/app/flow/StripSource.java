package app.flow;

/** A document: its pages in order, rendered at getDpi dots per inch. */
public abstract class StripSource implements Iterable<RenderedPage> {
    public abstract int getDpi();
}
