/*
 * Iterates over the pages of a PdfStripRenderer. For each index from 0 up to pageCount it returns
 * a ChunkCallback that carries the renderer's strip width and page height and points back to this
 * iterator.
 */
package app.printing;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Pages through a PdfStripRenderer (kind 0).
 */
public final class ElementIterator implements Iterator {
    public final int kind;
    public final Iterable source;
    public int position;

    public ElementIterator(PdfStripRenderer source) {
        kind = 0;
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            default: {
                PdfStripRenderer sr = (PdfStripRenderer) source;
                return position < sr.pageCount;
            }
        }
    }

    @Override
    public final Object next() {
        switch (kind) {
            default: {
                if (!hasNext())
                    throw new NoSuchElementException();
                // The post-increment hands out the current index, so pages go 0, 1, 2 and position
                // ends equal to pageCount.
                int idx = position++;
                PdfStripRenderer sr = (PdfStripRenderer) source;
                return new ChunkCallback(this, sr.stripWidth, sr.pageHeight, idx);
            }
        }
    }
}
