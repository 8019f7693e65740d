package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: resource reading from the jar, region and digit drawing, colour-key and mask
 * image operations, and small string utilities.
 */
public final class DrawUtil {
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 320;

	private DrawUtil() {
	}

	// ---------------------------------------------------------------- resources

	/**
	 * Opens a jar resource. A missing resource throws IOException, so callers that catch errors
	 * see the same failure as a broken file.
	 */
	public static DataInputStream openStream(String name) throws IOException {
		InputStream in = DrawUtil.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		return new DataInputStream(in);
	}

	public static DataInputStream openResource(String name) throws IOException {
		return openStream(name);
	}

	public static DataInputStream openDataStream(String name) throws IOException {
		return openStream(name);
	}

	/**
	 * Reads a whole jar resource. Returns null when it is missing or cannot be read.
	 */
	public static byte[] readResource(String name) {
		InputStream in = DrawUtil.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Loose ".fs" image files hold plain PNG bytes, so this is readResource.
	 */
	public static byte[] readFile(String name) {
		return readResource(name);
	}

	/**
	 * Hidden data (/1.link, /sms.fs) goes through here. No decoder ships with the game and the
	 * files are not shipped either, so this always fails; the callers catch the exception and run
	 * without links (MainMenuScreen.loadLinks) or without the SMS product table (Menu.loadSmsTable).
	 */
	public static byte[] decode(byte[] data) throws IOException {
		throw new IOException("no decoder");
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * Copies the w x h region at (srcX, srcY) of the image to (x, y), top-left anchored. The
	 * region is cut to the image, so an oversized request draws what exists.
	 */
	public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		drawRegion(g, image, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT); // 0 = Sprite.TRANS_NONE
	}

	public static void drawClip(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		drawRegion(g, image, x, y, srcX, srcY, w, h);
	}

	public static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		drawRegion(g, image, x, y, srcX, srcY, w, h);
	}

	public static void drawAt(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		drawRegion(g, image, x, y, srcX, srcY, w, h);
	}

	public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		drawRegion(g, image, x, y, srcX, srcY, w, h);
	}

	/**
	 * Graphics.drawRegion with the same argument order (transform is a Sprite.TRANS_* value,
	 * anchor a Graphics anchor). Null images and empty regions draw nothing.
	 */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x,
			int y, int anchor) {
		if (image == null) {
			return;
		}
		if (srcX < 0) {
			w += srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			h += srcY;
			srcY = 0;
		}
		if (srcX + w > image.getWidth()) {
			w = image.getWidth() - srcX;
		}
		if (srcY + h > image.getHeight()) {
			h = image.getHeight() - srcY;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
	}

	public static void drawTransformed(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform,
			int x, int y, int anchor) {
		drawRegion(g, image, srcX, srcY, w, h, transform, x, y, anchor);
	}

	/**
	 * Navigator uses this to put a mirrored copy of a panel edge next to the original.
	 */
	public static void drawTiled(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x,
			int y, int anchor) {
		drawRegion(g, image, srcX, srcY, w, h, transform, x, y, anchor);
	}

	/**
	 * Graphics.drawRGB, drawn as an RGB image: MicroEmulator's drawRGB copies the pixels into the
	 * screen as they are (no alpha blending, no translation or clip), which showed the clear
	 * background of every font glyph as a white box.
	 */
	public static void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w, int h,
			boolean processAlpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] pixels = rgb;
		if (offset != 0 || scanLength != w || rgb.length != w * h) {
			pixels = new int[w * h];
			for (int row = 0; row < h; row++) {
				System.arraycopy(rgb, offset + row * scanLength, pixels, row * w, w);
			}
		}
		g.drawImage(Image.createRGBImage(pixels, w, h, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawPixels(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w, int h,
			boolean processAlpha) {
		drawRgb(g, rgb, offset, scanLength, x, y, w, h, processAlpha);
	}

	/**
	 * Draws a number from a strip of ten digit cells (0-9 left to right, digitWidth each, full
	 * image height), right-aligned: rightX is the right edge of the last digit. gap adds space
	 * between digits. Negative values are drawn without a sign.
	 */
	public static void drawDigits(Graphics g, int value, Image digits, int digitWidth, int gap, int rightX, int y) {
		if (digits == null) {
			return;
		}
		if (value < 0) {
			value = -value;
		}
		int x = rightX - digitWidth;
		do {
			drawRegion(g, digits, x, y, value % 10 * digitWidth, 0, digitWidth, digits.getHeight());
			value /= 10;
			x -= digitWidth + gap;
		} while (value != 0);
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Fills the whole 240x320 screen; the clip is reset to the screen first.
	 */
	public static void fillBackground(Graphics g, int color) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * The highlight bar behind a selected row: a w x h bar in the colour, rounded at the corners.
	 */
	public static void fillSelection(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, 6, 6);
	}

	// ---------------------------------------------------------------- images

	/**
	 * Returns a copy in which every pixel of the given RGB colour (alpha ignored) is fully
	 * transparent. A null image gives null.
	 */
	public static Image makeTransparent(Image image, int color) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		color &= 0xFFFFFF;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == color) {
				pixels[i] = 0;
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * The same colour key as makeTransparent (ImageCache uses it for images 150 and 157).
	 */
	public static Image replaceColor(Image image, int color) {
		return makeTransparent(image, color);
	}

	/**
	 * The same colour key as makeTransparent (StageScene's rock image loses its white ground).
	 */
	public static Image tint(Image image, int color) {
		return makeTransparent(image, color);
	}

	/**
	 * Builds an image from PNG bytes whose alpha comes from a second PNG of the same size: the
	 * mask's grey level (its red channel) is the alpha, so white is opaque and black transparent.
	 * Pixels outside the mask stay opaque. Without mask bytes the plain image is returned; without
	 * image bytes the result is null.
	 */
	public static Image createMaskedImage(byte[] imageBytes, byte[] maskBytes) {
		if (imageBytes == null) {
			return null;
		}
		Image image = Image.createImage(imageBytes, 0, imageBytes.length);
		if (maskBytes == null) {
			return image;
		}
		Image mask = Image.createImage(maskBytes, 0, maskBytes.length);
		int w = image.getWidth();
		int h = image.getHeight();
		int mw = mask.getWidth() < w ? mask.getWidth() : w;
		int mh = mask.getHeight() < h ? mask.getHeight() : h;
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		int[] alpha = new int[mw * mh];
		mask.getRGB(alpha, 0, mw, 0, 0, mw, mh);
		for (int row = 0; row < mh; row++) {
			for (int col = 0; col < mw; col++) {
				int i = row * w + col;
				pixels[i] = (pixels[i] & 0xFFFFFF) | ((alpha[row * mw + col] >> 16 & 0xFF) << 24);
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	// ---------------------------------------------------------------- strings and numbers

	/**
	 * Splits on every separator and keeps empty pieces, but no empty piece after a closing
	 * separator: "|a||b|" gives "", "a", "" and "b" (CharacterScreen ends every detail line with
	 * '|' and reads each piece as "label value").
	 */
	public static String[] split(String text, char separator) {
		int count = 1;
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
			count++;
		}
		if (text.length() == 0 || text.charAt(text.length() - 1) == separator) {
			count--;
		}
		String[] parts = new String[count];
		int start = 0;
		for (int k = 0; k < count; k++) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			parts[k] = text.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	/**
	 * Replaces every occurrence of target; an empty target changes nothing.
	 */
	public static String replace(String text, String target, String replacement) {
		if (target.length() == 0) {
			return text;
		}
		int index = text.indexOf(target);
		if (index < 0) {
			return text;
		}
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		while (index >= 0) {
			buffer.append(text.substring(start, index)).append(replacement);
			start = index + target.length();
			index = text.indexOf(target, start);
		}
		buffer.append(text.substring(start));
		return buffer.toString();
	}

	/**
	 * Decimal digits of the value, sign ignored; 0 has one digit.
	 */
	public static int digitCount(int value) {
		int count = 1;
		while (value >= 10 || value <= -10) {
			value /= 10;
			count++;
		}
		return count;
	}
}
