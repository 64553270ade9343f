package app.scan;

import java.util.ArrayList;

/**
 * Keeps every point passed to a, in call order. Nothing here clears the list.
 */
public class ResultCollector implements X0.p_2 {
    public final X0.h_2 decoder;
    public final ArrayList results;

    public ResultCollector(X0.h_2 reader) {
        this.results = new ArrayList<>();
        this.decoder = reader;
    }

    @Override
    public final void a(X0.o_2 point) {
        this.results.add(point);
    }

    public X0.b createDecoder(X0.j source) {
        return new X0.b(new d1.e_2(source));
    }
}
