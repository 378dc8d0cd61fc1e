/*
 * Round-trips GIFs written by the helper gif through GifDecoder, covering colours and
 * transparency, a long image in plain and interlaced form, and broken input.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;

public class GifDecoderTest extends AppTestBase {
	/**
	 * RGB without alpha; the decoder adds an opaque alpha to each entry.
	 */
	private static final int[] PALETTE = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};

	@Test
	public void decodesColoursAndClearsTheTransparentIndex() throws Exception {
		GifDecoder decoder = new GifDecoder();
		assertEquals(0, decoder.read(new ByteArrayInputStream(gif(2, PALETTE, 2, 0, 1, 2, 3))));
		assertEquals(Bitmap.Config.ARGB_8888, decoder.getBitmap().getConfig());
		// Index 2 is transparent, so the third pixel is 0.
		assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0, 0xFFFFFFFF}, pixels(decoder.getBitmap()));
	}

	@Test
	public void decodesLongAndInterlacedImages() throws Exception {
		int[] palette = new int[256];
		int[] indices = new int[97 * 61];
		Random random = new Random(1);
		for (int i = 0; i < indices.length; i++) {
			palette[i % 256] = (i % 256) * 0x010305;
			// Runs and repeats, so that the codes grow to 12 bits and the table is cleared
			indices[i] = i > 0 && random.nextInt(4) > 0 ? indices[i - 1] : random.nextInt(256);
		}
		int[] expected = new int[indices.length];
		for (int i = 0; i < indices.length; i++) {
			// The decoder makes every palette colour opaque.
			expected[i] = 0xFF000000 | palette[indices[i]];
		}
		for (boolean interlaced : new boolean[] {false, true}) {
			GifDecoder decoder = new GifDecoder();
			assertEquals(0, decoder.read(new ByteArrayInputStream(gif(97, palette, -1, interlaced, indices))));
			assertArrayEquals(expected, pixels(decoder.getBitmap()));
		}
	}

	@Test
	public void aBrokenFileGivesAStatusAndKeepsItsBytes() throws Exception {
		byte[] page = "<html>Not Found</html>".getBytes();
		GifDecoder decoder = new GifDecoder();
		assertNotEquals(0, decoder.read(new ByteArrayInputStream(page)));
		// The failed read still leaves the page's bytes available.
		assertArrayEquals(page, decoder.getData());
		// Cut after 30 bytes, before the image data ends, so decoding runs off the end.
		byte[] cut = Arrays.copyOf(gif(2, PALETTE, -1, 0, 1, 2, 3), 30);
		assertNotEquals(0, new GifDecoder().read(new ByteArrayInputStream(cut)));
	}
}
