package pclm;

import java.util.ArrayList;

import app.flow.RenderedPage;
import app.flow.StripSource;
import kotlin.Pair;
import print.options.DuplexTransform;

/**
 * The parts of a PCLm file that need no page: kind 0 writes the catalog, 1 the page tree, 3 the
 * object that closes each strip, and kind 2 turns the back pages as pclm-raster-back-side asks.
 */
public final class PclmOperation implements java.util.function.Function<Object, Object> {
    public final PclmWriter writer;
    public final int kind;

    public PclmOperation(PclmWriter writer, int kind) {
        this.writer = writer;
        this.kind = kind;
    }

    @Override
    public Object apply(Object argument) {
        switch (kind) {
            case 0:
                return "/Type /Catalog\n/Pages 2 0 R\n";
            case 1: {
                StringBuilder kids = new StringBuilder();
                for (int page : writer.pageRefs) kids.append(page).append(" 0 R ");
                return "/Type /Pages\n/Count " + writer.pageRefs.size() + "\n/Kids [ " + kids + "]\n";
            }
            case 2: {
                String sides = writer.layout.settings.sides;
                String back = writer.layout.backSide;
                ArrayList<RenderedPage> pages = new ArrayList<>();
                // Back pages turn as PWG raster's sheet back does for the same keywords.
                DuplexTransform turn = DuplexTransform.MAPPINGS.getOrDefault(new Pair<>(sides, back), DuplexTransform.DEFAULT);
                for (RenderedPage page : (StripSource) argument) {
                    pages.add(pages.size() % 2 == 1 ? page.transform(turn.xFactor, turn.yFactor) : page);
                }
                return pages;
            }
            default:
                writer.stream = new byte[0];
                return "/Length 0\n";
        }
    }
}
