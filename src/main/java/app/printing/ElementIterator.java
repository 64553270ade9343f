package app.printing;

import java.util.Iterator;
import java.util.NoSuchElementException;

import x.Strings;

/**
 * The constructor fixes the mode: kind 0 pages through a PdfStripRenderer, and kind 1 walks the
 * elements of `source`.
 */
public final class ElementIterator implements Iterator {
    public final int kind;
    public final Iterable source;
    public int position;

    public ElementIterator(com.google.android.gms.internal.measurement.o0_2 source) {
        kind = 1;
        this.source = source;
        position = 0;
    }

    public ElementIterator(PdfStripRenderer source) {
        kind = 0;
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 0: {
                PdfStripRenderer sr = (PdfStripRenderer) source;
                return position < sr.pageCount;
            }
            default: {
                com.google.android.gms.internal.measurement.o0_2 source = (com.google.android.gms.internal.measurement.o0_2) this.source;
                return position < source.n();
            }
        }
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 0: {
                if (!hasNext())
                    throw new NoSuchElementException();
                int idx = position++;
                PdfStripRenderer sr = (PdfStripRenderer) source;
                // The page height is passed as the strip height, and each callback keeps its own
                // page index.
                return new ChunkCallback(this, sr.stripWidth, sr.pageHeight, idx);
            }
            default: {
                com.google.android.gms.internal.measurement.o0_2 source = (com.google.android.gms.internal.measurement.o0_2) this.source;
                if (position >= source.n())
                    throw new NoSuchElementException(Strings.concat(new StringBuilder(String.valueOf(position).length() + 21), "Out of bounds index: ", position));

                // The element is fetched at the old position and the position then advances.
                return source.p(position++);
            }
        }
    }
}
