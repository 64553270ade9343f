/*
 * Pairs a ZXing Reader with a store of the possible result points reported during decoding, and
 * builds the binarized bitmap that a decode works on from a luminance source.
 */
package app.scan;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;

/**
 * Keeps every point passed to foundPossibleResultPoint, in call order. Nothing here clears the list.
 */
public class ResultCollector implements ResultPointCallback {
    public final Reader decoder;
    public final ArrayList results;

    public ResultCollector(Reader reader) {
        this.results = new ArrayList<>();
        this.decoder = reader;
    }

    @Override
    public final void foundPossibleResultPoint(ResultPoint point) {
        this.results.add(point);
    }

    public BinaryBitmap createDecoder(LuminanceSource source) {
        // A fresh binarizer and bitmap are made on each call, so decodes share no binarization
        // state.
        return new BinaryBitmap(new HybridBinarizer(source));
    }
}
