/*
 * Tests NativeAlgorithm on byte buffers laid out as R,G,B,A per pixel, with rows LINE bytes long.
 * setPicture loads a buffer, process applies whiten, smooth and warmth, and getPicture copies the
 * result out. The tests expect spots added by addAcneAndProcess to survive later calls to process
 * until undone or until a new picture is set. After each test release() frees the loaded picture.
 */
package com.norromex.picbeauty.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native rules on R,G,B,A buffers, as a device's bitmaps give them. */
@RunWith(RobolectricTestRunner.class)
public class NativeAlgorithmTest {
	/**
	 * LINE = 40*4 + 8 = 168 bytes, so each row has 8 bytes after its 160 pixel bytes, and a buffer
	 * holds 168*30 = 5040 bytes.
	 */
	static final int W = 40, H = 30, LINE = W * 4 + 8;
	final NativeAlgorithm algorithm = new NativeAlgorithm();

	@After
	public void release() {
		algorithm.releasePicture();
	}

	/** A W x H picture of one colour; rows carry 8 padding bytes. */
	static byte[] picture(int r, int g, int b) {
		byte[] buf = new byte[LINE * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// For pixel (5, 5) this gives 5*168 + 5*4 = 860.
				int i = y * LINE + x * 4;
				buf[i] = (byte) r;
				buf[i + 1] = (byte) g;
				buf[i + 2] = (byte) b;
				buf[i + 3] = (byte) 255;
			}
		}
		return buf;
	}

	int[] run(byte[] pic, int whiten, int smooth, float warmth, int x, int y) {
		algorithm.setPicture(pic, W, H, LINE);
		algorithm.process(whiten, smooth, warmth);
		byte[] out = new byte[pic.length];
		algorithm.getPicture(out);
		int i = y * LINE + x * 4;
		// Java bytes are signed, so each channel is masked back to 0..255.
		return new int[] { out[i] & 0xff, out[i + 1] & 0xff, out[i + 2] & 0xff, out[i + 3] & 0xff };
	}

	@Test
	public void neutralSettingsGiveThePictureBack() {
		byte[] pic = new byte[LINE * H];
		// Random bytes fill the padding too; the whole-buffer comparison shows that padding passes
		// through unchanged.
		new Random(1).nextBytes(pic);
		algorithm.setPicture(pic, W, H, LINE);
		algorithm.process(60, 70, 90);
		// Neutral settings after a strong pass return the input exactly, so each process starts
		// from the loaded picture and not from the last result.
		algorithm.process(0, 0, 50.0f);
		byte[] out = new byte[pic.length];
		algorithm.getPicture(out);
		assertArrayEquals(pic, out);
	}

	@Test
	public void warmthMovesRedAgainstBlueOnly() {
		// Warmth 80, above the neutral 50, raises red and lowers blue, while green and alpha stay
		// put; warmth 20 does the reverse.
		int[] warm = run(picture(100, 110, 120), 0, 0, 80, 5, 5);
		assertTrue(warm[0] > 100 && warm[2] < 120);
		assertEquals(110, warm[1]);
		assertEquals(255, warm[3]);
		int[] cool = run(picture(100, 110, 120), 0, 0, 20, 5, 5);
		assertTrue(cool[0] < 100 && cool[2] > 120);
	}

	@Test
	public void whitenBrightensAndSmoothEvensOutNoiseButKeepsEdges() {
		assertTrue(run(picture(128, 128, 128), 100, 0, 50, 5, 5)[0] > 150);

		byte[] noisy = picture(150, 150, 150);
		Random random = new Random(2);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// The left half's red is noisy, 140..160, and the right half's is 0, giving a
				// sharp edge at x = 20.
				noisy[y * LINE + x * 4] = (byte) (x < W / 2 ? 140 + random.nextInt(21) : 0);
			}
		}
		algorithm.setPicture(noisy, W, H, LINE);
		algorithm.process(0, 100, 50);
		byte[] out = new byte[noisy.length];
		algorithm.getPicture(out);
		int before = 0, after = 0;
		for (int y = 2; y < H - 2; y++) {
			// Columns 2..16 leave two pixels of border and three pixels before the edge out of the
			// noise measure.
			for (int x = 2; x < W / 2 - 3; x++) {
				before += Math.abs((noisy[y * LINE + x * 4] & 0xff) - 150);
				after += Math.abs((out[y * LINE + x * 4] & 0xff) - 150);
			}
			// Column 20 must stay 0, so smoothing does not carry the bright side across the edge.
			assertEquals(0, out[y * LINE + (W / 2) * 4]);
		}
		// The summed deviation from 150 must drop by more than half.
		assertTrue(after * 2 < before);
	}

	@Test
	public void spotIsFilledFromAroundItAndUndoBringsItBack() {
		byte[] pic = picture(220, 200, 190);
		// A dark 3x3 block of red centred on (20, 15).
		for (int y = 14; y < 17; y++) {
			for (int x = 19; x < 22; x++) {
				pic[y * LINE + x * 4] = 30;
			}
		}
		algorithm.setPicture(pic, W, H, LINE);
		algorithm.process(0, 0, 50);
		algorithm.addAcneAndProcess(20, 15);
		byte[] out = new byte[pic.length];
		algorithm.getPicture(out);
		// The spot's centre is filled from the 220 around it.
		assertEquals(220, out[15 * LINE + 20 * 4] & 0xff);
		// a new process keeps the spot; undo drops it
		algorithm.process(0, 0, 50);
		algorithm.getPicture(out);
		assertEquals(220, out[15 * LINE + 20 * 4] & 0xff);
		algorithm.delLastAcneAndProcess();
		algorithm.getPicture(out);
		// Undoing the only spot restores the input exactly.
		assertArrayEquals(pic, out);
		// a new picture forgets the spots
		algorithm.addAcneAndProcess(20, 15);
		// Loading the picture again drops the spot added just before.
		algorithm.setPicture(pic, W, H, LINE);
		algorithm.process(0, 0, 50);
		algorithm.getPicture(out);
		assertArrayEquals(pic, out);
	}
}
