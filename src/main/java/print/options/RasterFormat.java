/*
 * Describes a raster by bits per pixel and rowCount units per line. encode compresses lines read
 * from a stream into groups: one byte for the repeat count, then the line's units as
 * PackBits-style runs and literal sequences. It drives a PackBitsEncoder and swaps the encoder's
 * two buffers, so a line that ended one group starts the next without being read again.
 */
package print.options;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import print.geometry.Size;

public final class RasterFormat {

	/**
	 * Only kind 1 changes toString, which then gives the bracketed "<bits rows>" form.
	 */
	public final int kind;
	public int bitsPerPixel;
	public int rowCount;

	public RasterFormat() {
		kind = 4;
	}

	public RasterFormat(int r) {
		kind = 2;
		bitsPerPixel = 2;
		rowCount = r;
	}

	public RasterFormat(int b, int r, int k) {
		kind = k;
		bitsPerPixel = b;
		rowCount = r;
	}

	public Size toSize() {
		return new Size(bitsPerPixel, rowCount);
	}

	public void encode(ByteArrayInputStream input, OutputStream output) throws IOException {
		// Unit size is bits per pixel rounded up to whole bytes: 1 bit gives 1, and 24 bits give
		// 3.
		var packBits = new PackBitsEncoder(input, output, (int) Math.ceil(bitsPerPixel / 8.0), rowCount);
		while (true) {
			packBits.lineReused = false;
			// The differing line that ended the last group sits in curLine. Swapping makes it
			// prevLine so it is not read a second time.
			if (packBits.linesDiffer) {
				var tmp = packBits.prevLine;
				packBits.prevLine = packBits.curLine;
				packBits.curLine = tmp;
				packBits.linesDiffer = false;
				packBits.lineReused = true;
			}
			// Read the first line, unless already in curLine before the switch
			if (!packBits.lineReused && !packBits.readRow(packBits.prevLine)) {
				return;
			}
			// A group holds at most 256 identical lines, which keeps the header repeatCount - 1
			// within 0..255.
			for (packBits.repeatCount = 1; packBits.repeatCount < 256; packBits.repeatCount++) {
				// Read the current line in curLine
				if (!packBits.readRow(packBits.curLine)) {
					// At end of input no line is pending, so the next pass reads again and returns
					// on end of stream.
					packBits.linesDiffer = false;
					break;
				}
				// Continue until a line is different from prevLine
				if (!Arrays.equals(packBits.prevLine, packBits.curLine)) {
					packBits.linesDiffer = true;
					break;
				}
			}
			// Write the line count header byte
			output.write(packBits.repeatCount - 1);
			// Write the lines, as runs and sequences
			for (packBits.offset = 0; packBits.offset < packBits.prevLine.length; ) {
				var nextOffset = packBits.offset + packBits.rowSize;
				// A lone final unit is written as a run of one.
				if (nextOffset == packBits.prevLine.length) {
					packBits.runLength = 1;
					packBits.writeRun();
					continue;
				}
				// Two equal adjacent units start a repeat run, which is extended while units
				// match, up to 128.
				if (PackBitsEncoder.regionsEqual(packBits.offset, packBits.rowSize, nextOffset, packBits.prevLine, packBits.prevLine)) {
					packBits.runLength = 2;
					nextOffset = packBits.offset + 2 * packBits.rowSize;
					for (; packBits.runLength < 128 && nextOffset < packBits.prevLine.length; packBits.runLength += 1, nextOffset += packBits.rowSize) {
						if (!PackBitsEncoder.regionsEqual(packBits.offset, packBits.rowSize, nextOffset, packBits.prevLine, packBits.prevLine)) {
							break;
						}
					}
					packBits.writeRun();
					continue;
				}
				// Otherwise a literal sequence grows until it reaches 128 units or two
				// neighbouring units are equal. The decrement leaves the first unit of an equal
				// pair to begin the following run.
				packBits.runLength = 2;
				nextOffset = packBits.offset + 2 * packBits.rowSize;

				for (; nextOffset < packBits.prevLine.length && packBits.runLength < 128; packBits.runLength += 1, nextOffset += packBits.rowSize) {
					if (PackBitsEncoder.regionsEqual(nextOffset - packBits.rowSize, packBits.rowSize, nextOffset, packBits.prevLine, packBits.prevLine)) {
						packBits.runLength--;
						break;
					}
				}
				// A sequence that shrank to one unit is written as a run of one instead.
				if (packBits.runLength == 1) {
					packBits.writeRun();
				} else { // Write a sequence instead
					// The header 257 - n gives 255 down to 129 for n from 2 to 128, which keeps it
					// apart from run headers 0..127.
					output.write(257 - packBits.runLength);
					output.write(packBits.prevLine, packBits.offset, packBits.runLength * packBits.rowSize);
					packBits.offset += packBits.runLength * packBits.rowSize;
				}
			}
		}
	}

	@Override
	public String toString() {
		switch (kind) {
			case 1:
				return "<" + bitsPerPixel + " " + rowCount + ">";
			default:
				return super.toString();
		}
	}
}
