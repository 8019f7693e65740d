/*
 * Draws text on a 240x320 screen from a bitmap font read from "/font.dat", and falls back to the
 * platform font for any character the font lacks. A single shared instance loads the glyph table
 * in its constructor, and every drawing method ends up in drawChar, which finds the glyph, unpacks
 * its bits into a reused 12x12 ARGB buffer and hands that buffer to DrawUtil.drawRgb. The text
 * methods share a small markup: '&' (and in some methods '|') forces a line break, '{' and '}'
 * switch between the base and highlight colors, and '$' ends drawFormattedText. Several fields
 * persist between calls, so scrolling and paging advance a little each frame: alpha, scrollOffset,
 * pageCount and arrowToggle.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The class is final and its constructor is private, so it is only obtained through getInstance.
 */
public final class BitmapFont {
    
    /**
     * Platform font used by drawWrappedTextFast and drawPagedText for character widths and line
     * heights, in place of the bitmap glyphs.
     */
    public static final Font smallFont;
    
    
    static {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    /**
     * Created on the first getInstance call and kept for later calls.
     */
    private static BitmapFont instance;
    
    /**
     * Number of entries in glyphChars and glyphOffsets; drawChar searches indices 0 to
     * glyphCount-1.
     */
    private int glyphCount;
    
    private int narrowGlyphHeight;
    private int baseline;
    private int descent;
    /**
     * Pixel columns per glyph row for characters up to 0x7F; the horizontal advance adds a 2-pixel
     * gap to this.
     */
    int narrowCharWidth;
    
    /**
     * Wide metrics apply to characters above 0x7F, as tested by isWide.
     */
    private int wideGlyphHeight;
    private int wideCharWidth;
    
    /**
     * Character codes in file order; drawChar's search relies on them rising in value.
     * glyphOffsets[i] is the index in glyphData where glyph i's bytes begin.
     */
    private char[] glyphChars;
    private int[] glyphOffsets;
    private byte[] glyphData;
    
    /**
     * Scratch cell of GLYPH_WIDTH*GLYPH_HEIGHT pixels, overwritten by each drawChar call.
     */
    private int[] pixelBuffer;
    
    private static final int GLYPH_WIDTH = 12;
    private static final int GLYPH_HEIGHT = 12;
    
    /**
     * Placed in the top byte of every set pixel in drawChar; resetAlpha restores 255, fully
     * opaque.
     */
    int alpha;
    
    /**
     * Vertical shift applied by drawScrollingText, decreased by one pixel per call and kept
     * between frames.
     */
    private int scrollOffset;
    
    private static final int SCROLL_BAR_COLOR = 0x404F66;
    
    /**
     * The four diagonal neighbours; shadowed drawing paints the character once at each offset in
     * the shadow color before painting it in place.
     */
    private int[] shadowDx = {1, 1, -1, -1};
    private int[] shadowDy = {1, -1, 1, -1};
    
    /**
     * Set by drawPagedText only when the text overflows its window, otherwise it keeps its
     * previous value.
     */
    int pageCount;
    private boolean arrowToggle;
    
    public static BitmapFont getInstance() {
        if (instance == null) {
            instance = new BitmapFont();
        }
        return instance;
    }
    
    /**
     * loadFont runs before the buffer is allocated. If reading fails before the glyph count is
     * read, glyphCount stays 0 and drawChar uses the platform font for every character.
     */
    private BitmapFont() {
        alpha = 255;
        scrollOffset = 0;
        loadFont("/font.dat");
        pixelBuffer = new int[GLYPH_WIDTH * GLYPH_HEIGHT];
    }
    
    public final void resetAlpha() {
        alpha = 255;
    }
    
    /**
     * The same advance getCharWidth gives for a character above 0x7F.
     */
    public final int getWideWidth() {
        return wideCharWidth + 2;
    }
    
    /**
     * Reads the header in this order: a short glyph count, a byte wide width, a byte baseline, a
     * short wide height, a byte narrow width, a byte descent, a short narrow height and a skipped
     * int. Then, for each glyph, a short character code is followed by one byte per row. Any
     * exception ends loading quietly and leaves the fields already set in place.
     */
    public final void loadFont(String fontFile) {
        try {
            DataInputStream dis = DrawUtil.openStream(fontFile);
            
            glyphCount = dis.readShort();
            glyphChars = new char[glyphCount];
            glyphOffsets = new int[glyphCount];
            
            wideCharWidth = dis.read();
            baseline = dis.read();
            wideGlyphHeight = dis.readShort();
            
            narrowCharWidth = dis.read();
            descent = dis.read();
            narrowGlyphHeight = dis.readShort();
            
            // Sized as if every glyph used the wide height, for example 300 glyphs with 12 rows
            // give 3600 bytes; it is trimmed to the bytes actually used once all glyphs are read.
            byte[] tempData = new byte[glyphCount * wideGlyphHeight];
            // The four bytes here are read and discarded.
            dis.readInt();
            int dataOffset = 0;
            
            for (int i = 0; i < glyphCount; i++) {
                char c = (char) dis.readShort();
                glyphChars[i] = c;
                
                // Whether a glyph has the narrow or the wide byte count depends only on its
                // character code.
                int bytesPerGlyph = narrowGlyphHeight;
                if (isWide(glyphChars[i])) {
                    bytesPerGlyph = wideGlyphHeight;
                }
                // If a read fails for one glyph it is ignored; the offset is still recorded and
                // advanced, so that glyph keeps whatever bytes are in tempData at that range.
                try {
                    dis.readFully(tempData, dataOffset, bytesPerGlyph);
                } catch (Exception ignored) {
                }
                glyphOffsets[i] = dataOffset;
                dataOffset += bytesPerGlyph;
            }
            
            try {
                dis.close();
            } catch (Exception ignored) {}
            
            // Copies only the dataOffset bytes that were filled.
            glyphData = new byte[dataOffset];
            System.arraycopy(tempData, 0, glyphData, 0, dataOffset);
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Any non-ASCII character uses the wide metrics; measureTextRange repeats this test inline.
     */
    private static boolean isWide(char c) {
        return c > 0x7F;
    }
    
    /**
     * Draws one row with no line breaks. Each character advances by getCharWidth, so '+' and '\\'
     * take 6 pixels; braces neither draw nor advance.
     */
    public final void drawStyledText(Graphics g, char[] chars, int offset, int length, int x, int y, int baseColor, int highlightColor) {
        int curX = x;
        g.setColor(baseColor);
        int currentColor = baseColor;
        
        // '{' starts highlighted text, '}' returns to the base color
        for (int i = offset; i < offset + length; i++) {
            char c;
            if ((c = chars[i]) == '{') {
                currentColor = highlightColor;
            } else if (c == '}') {
                currentColor = baseColor;
            } else {
                g.setColor(currentColor);
                drawChar(g, c, curX, y);
                curX += getCharWidth(c);
            }
        }
    }
    
    /**
     * Draws one row with no markup, so braces and '&' are drawn as ordinary characters. The
     * advance is chosen per character in the branches below.
     */
    public final void drawTextLines(Graphics g, char[] chars, int offset, int length, int x, int y) {
        int curX = x;
        for (int i = 0; i < length; i++) {
            char c = chars[i + offset]; 
            drawChar(g, c, curX, y);
            
            // Every digit '0' to '9' gets the same 8-pixel advance, regardless of narrowCharWidth.
            if (c >= 0x30 && c <= 0x39) {
                curX += 8;
            } else if (isWide(c)) {
                curX += wideCharWidth + 2;
            } else {
                curX += narrowCharWidth + 2;
            }
        }
    }
    
    public final void drawTextLine(Graphics g, char[] chars, int x, int y) {
        drawTextLines(g, chars, 0, chars.length, x, y);
    }
    
    /**
     * The x argument is ignored, and the text is centered on x = 120, half the 240-pixel screen;
     * for example, a width of 60 starts the text at 90.
     */
    public final void drawCenteredLine(Graphics g, char[] chars, int ignored, int y) {
        int textWidth = measureText(chars);
        drawTextLines(g, chars, 0, chars.length, 0x78 - (textWidth >> 1), y);
    }
    
    /**
     * Like drawCenteredLine, but measures and draws only the first length characters.
     */
    public final void drawCenteredLines(Graphics g, char[] chars, int ignored1, int length, int ignored2, int y) {
        int textWidth = measureTextRange(chars, 0, length);
        drawTextLines(g, chars, 0, length, 0x78 - (textWidth >> 1), y);
    }
    
    /**
     * Computes the height drawWrappedText's wrapping would take, at 16 pixels per line, without
     * drawing. For example, with maxWidth 100 and 25 characters 10 pixels wide, the 11th and 21st
     * characters wrap, so the result is 2*16+16 = 48. Empty text still counts one line.
     */
    public final int wrappedHeight(char[] chars, int maxWidth) {
        int lineWidth = 0;
        int totalHeight = 0;
        
        for (int i = 0; i < chars.length; i++) {
            char c;
            if ((c = chars[i]) == '&' || c == '|') {
                lineWidth = 0;
                totalHeight += 16;
            } else if (c != '{' && c != '}') {
                int charWidth = getCharWidth(c);
                if (lineWidth + charWidth > maxWidth) {
                    lineWidth = 0;
                    totalHeight += 16;
                }
                lineWidth += charWidth;
            }
        }
        return totalHeight + 16;
    }
    
    public final void resetScroll() {
        scrollOffset = 0;
    }
    
    /**
     * Clips drawing to a full-width band of clipHeight rows starting at y, then restores the full
     * 240x320 clip. Text that fits is drawn still and its height is returned. Longer text moves up
     * one pixel per call and, once it has moved fully out (offset <= -textHeight), restarts at
     * clipHeight from below. For example, with textHeight 80 and clipHeight 48, the offset runs 0,
     * -1, ... -80 and then jumps to 48.
     */
    public final int drawScrollingText(Graphics g, char[] text, int x, int y, int maxWidth, int clipHeight, int maxScroll) {
        g.setClip(0, y, 240, clipHeight);
        
        int textHeight = drawWrappedText(g, text, x, y + scrollOffset, maxWidth);
        g.setClip(0, 0, 240, 320);
        
        if (textHeight <= clipHeight) {
            return textHeight;
        }
        
        // Decreased after drawing, so this frame shows the offset that was current when the call
        // started.
        scrollOffset--;
        
        // Callers switching to new text should call resetScroll, because the offset carries over.
        if (scrollOffset <= -textHeight) {
            scrollOffset = clipHeight;
        }
        return clipHeight;
    }
    
    /**
     * Breaks a line when the next character would push the line past maxWidth, or on '&' or '|'.
     * Returns the pixels from startY down to the bottom of the last 16-pixel line.
     */
    public final int drawWrappedText(Graphics g, char[] chars, int startX, int startY, int maxWidth) {
        int lineWidth = 0;
        int curX = startX;
        int curY = startY;
        
        for (int i = 0; i < chars.length; i++) {
            char c;
            if ((c = chars[i]) == '&' || c == '|') {
                lineWidth = 0;
                curX = startX;
                curY += 16;
            } else {
                int charWidth = getCharWidth(c);
                if (lineWidth + charWidth > maxWidth) {
                    lineWidth = 0;
                    curY += 16;
                    curX = startX;
                }
                drawChar(g, c, curX, curY);
                lineWidth += charWidth;
                curX += charWidth;
            }
        }
        return curY + 16 - startY;
    }
    
    /**
     * Same wrapping as drawWrappedText but static and drawn with smallFont, so widths and line
     * height come from the platform font.
     */
    public static int drawWrappedTextFast(Graphics g, char[] chars, int startX, int startY, int maxWidth) {
        int lineWidth = 0;
        int curX = startX;
        int curY = startY;
        
        for (int i = 0; i < chars.length; i++) {
            char c;
            if ((c = chars[i]) == '&' || c == '|') {
                lineWidth = 0;
                curX = startX;
                curY += smallFont.getHeight();
            } else {
                int charWidth = smallFont.charWidth(c);
                if (lineWidth + charWidth > maxWidth) {
                    lineWidth = 0;
                    curY += smallFont.getHeight();
                    curX = startX;
                }
                // In MIDP an anchor of 0 is treated as TOP|LEFT.
                g.drawChar(c, curX, curY, 0);
                lineWidth += charWidth;
                curX += charWidth;
            }
        }
        return curY + smallFont.getHeight() - startY;
    }
    
    /**
     * startY is the top of the whole text and clipY the top of the visible window; the scroll
     * position is (clipY - startY) / line height. The wrap width is fixed at 200 pixels. The main
     * page shows a scroll bar at x = 220, while other pages are indented 5 pixels and get left and
     * right arrows. Returns the full text height.
     */
    public final int drawPagedText(Graphics g, char[] text, int startX, int clipY, int clipHeight, int startY, int ignored, int textColor, int shadowColor, boolean isMainPage) {
        if (!isMainPage) {
            startX += 5;
        }
        
        // Rounds the window down to whole lines; for example, with a 13-pixel font a clipHeight of
        // 100 gives 7 lines, or 91 pixels.
        int actualClipHeight = clipHeight / smallFont.getHeight() * smallFont.getHeight();
        g.setClip(0, clipY, 240, actualClipHeight);
        
        int lineWidth = 0;
        int x = startX;
        int y = startY;
        
        for (int i = 0; i < text.length; i++) {
            char c;
            if ((c = text[i]) == '&' || c == '|') {
                lineWidth = 0;
                x = startX;
                y += smallFont.getHeight();
            } else {
                int charWidth = smallFont.charWidth(c);
                if (lineWidth + charWidth > 200) {
                    lineWidth = 0;
                    y += smallFont.getHeight();
                    x = startX;
                }
                int shadowCount = shadowDx.length;
                g.setColor(shadowColor);
                for (int s = 0; s < shadowCount; s++) {
                    g.drawChar(c, x + shadowDx[s], y + shadowDy[s], 0);
                }
                g.setColor(textColor);
                g.drawChar(c, x, y, 0);
                lineWidth += charWidth;
                x += charWidth;
            }
        }
        
        g.setClip(0, 0, 240, 320);
        
        int totalHeight = y + smallFont.getHeight() - startY;
        
        if (totalHeight > actualClipHeight) {
            // One position per overflowing line plus the first; for example, a total of 130 pixels
            // in a 91-pixel window with 13-pixel lines gives 39/13+1 = 4 positions, 0 to 3.
            pageCount = (totalHeight - actualClipHeight) / smallFont.getHeight() + 1;
            
            if (pageCount * smallFont.getHeight() < totalHeight - actualClipHeight) {
                pageCount++;
            }
            
            if (isMainPage) {
                // The bar's length is inset 10 pixels at each end of the window.
                drawScrollBarDefault(g, 220, clipY + 10, actualClipHeight - 20, (clipY - startY) / smallFont.getHeight(), pageCount);
            } else {
                int currentPage = (clipY - startY) / smallFont.getHeight();
                if (pageCount != 1) {
                    // The arrows sit 10 pixels outside the 200-pixel text column.
                    int leftX = startX - 10;
                    int rightX = startX + 200 + 10;
                    // arrows shift outwards on every other frame
                    if (arrowToggle) {
                        rightX += 2;
                        leftX -= 2;
                        arrowToggle = false;
                    } else {
                        arrowToggle = true;
                    }
                    g.setColor(0);
                    int midY = clipY + (actualClipHeight >> 1);
                    // The left arrow, tip at leftX, appears only after the first position; the
                    // right arrow, tip at rightX+9, appears only while more positions remain.
                    if (currentPage > 0) {
                        g.drawLine(leftX, midY, leftX + 9, midY - 9);
                        g.drawLine(leftX, midY, leftX + 9, midY + 9);
                        g.drawLine(leftX + 9, midY - 9, leftX + 9, midY + 9);
                    }
                    if (currentPage < pageCount - 1) {
                        g.drawLine(rightX, midY - 9, rightX + 9, midY);
                        g.drawLine(rightX, midY + 9, rightX + 9, midY);
                        g.drawLine(rightX, midY - 9, rightX, midY + 9);
                    }
                }
            }
        }
        
        return totalHeight;
    }
    
    /**
     * Draws from startIdx for up to count+1 positions, because the loop bound is inclusive. It
     * returns the current index when it stops early, at the end of the text, at '$', or when the
     * next character would fall below maxHeight. Otherwise it returns curY - y, the offset of the
     * last line.
     */
    public final int drawFormattedText(Graphics g, char[] text, int startIdx, int count, int maxWidth, int maxHeight, int x, int y, int baseColor, int highlightColor, int backgroundColor, int extraSpacing) {
        int beforeOffset = startIdx;
        int currentColor = baseColor;
        
        // find whether startIdx lies inside a highlighted section
        while (beforeOffset >= 0) {
            char c;
            if ((c = text[beforeOffset]) == '{') {
                currentColor = highlightColor;
                break;
            }
            if (c == '}') {
                currentColor = baseColor;
                break;
            }
            beforeOffset--;
        }
        
        int curX = x;
        int curY = y;
        int lineWidth = 0;
        g.setColor(baseColor);
        
        // The color found above carries into the first drawn character.
        for (int i = startIdx; i <= startIdx + count; i++) {
            if (i >= text.length) {
                return i;
            }
            
            char c;
            // Only '&' breaks a line here; '|' is drawn like any other character.
            if ((c = text[i]) == '&') {
                lineWidth = 0;
                curX = x;
                curY += 16;
            } else if (c == '{') {
                currentColor = highlightColor;
            } else if (c == '}') {
                currentColor = baseColor;
            } else if (c == '$') {
                return i;
            } else {
                g.setColor(currentColor);
                // extraSpacing widens every character for both wrapping and advance.
                int charWidth = getCharWidth(c) + extraSpacing;
                if (lineWidth + charWidth > maxWidth) {
                    lineWidth = 0;
                    curY += 16;
                    curX = x;
                }
                // Checked after wrapping and before drawing, so the returned i is the first
                // character that was not drawn.
                if (curY - y > maxHeight) {
                    return i;
                }
                
                // A negative backgroundColor means no shadow.
                if (backgroundColor < 0) {
                    drawChar(g, c, curX, curY);
                } else {
                    drawShadowedChar(g, c, curX, curY, currentColor, backgroundColor);
                }
                
                curX += getCharWidth(c) + extraSpacing;
                lineWidth += getCharWidth(c) + extraSpacing;
            }
        }
        return curY - y;
    }
    
    /**
     * Right-aligns digits in a field of digitCount*6 pixels starting at x, drawing from the units
     * digit leftwards in 6-pixel steps. For example, if digitCount gives 3 for 305, then '5' lands
     * at x+18-narrowCharWidth, and '0' and '3' land 6 and 12 pixels left of it.
     */
    public final void drawNumber(Graphics g, int number, int x, int y) {
        int totalDigits = DrawUtil.digitCount(number);
        int curX = x + totalDigits * 6;
        int curY = y;
        
        curX -= narrowCharWidth;
        
        if (number == 0) {
            drawChar(g, '0', curX, curY);
            return;
        }
        
        int remaining = number;
        while (remaining != 0) {
            drawChar(g, (char) ('0' + remaining % 10), curX, curY);
            remaining /= 10;
            curX -= 6;
        }
    }
    
    public final void drawScrollBarDefault(Graphics g, int x, int y, int totalHeight, int currentPage, int totalPages) {
        drawScrollBar(g, x, y, totalHeight, currentPage, totalPages, SCROLL_BAR_COLOR);
    }
    
    /**
     * Returns early for one page or fewer, which also keeps totalPages-1 from being zero below.
     * The track runs from y+9 for totalHeight-18 pixels, with triangles at both ends. The 8-pixel
     * thumb moves linearly from the top at page 0 to the bottom at the last page. For example,
     * y=10, totalHeight=100, page 2 of 4 gives thumbY = 19+1+74*2/3 = 69.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int totalHeight, int currentPage, int totalPages, int borderColor) {
        if (totalPages <= 1) {
            return;
        }
        
        int barY = y + 7 + 2;
        int barHeight = totalHeight - 14 - 4;
        int thumbY = barY + 1 + (barHeight - 8) * currentPage / (totalPages - 1);
        
        // The top triangle points up, apex (x+3, y) over a base at y+7; the bottom one points
        // down, apex at y+totalHeight-2 under a base at y+totalHeight-7.
        int[] borderCoords = {x + 3, y, x, y + 7, x + 7, y + 7, x + 3, y + totalHeight - 2, x, y - 7 + totalHeight, x + 7, y - 7 + totalHeight};
        
        g.setColor(borderColor);
        g.fillRect(x, barY, 7, barHeight);
        
        DrawUtil.fillTriangle(g, borderCoords[0], borderCoords[1], borderCoords[2], borderCoords[3], borderCoords[4], borderCoords[5]);
        DrawUtil.fillTriangle(g, borderCoords[6], borderCoords[7], borderCoords[8], borderCoords[9], borderCoords[10], borderCoords[11]);
        
        // The thumb uses this fixed color, whatever borderColor is.
        g.setColor(0x679E7F);
        g.fillRect(x, thumbY, 7, 8);
    }
    
    /**
     * Every argument after chars is ignored. Text starts at (74, 180), wraps at 90 pixels, and is
     * drawn shadowed in fixed colors. Returns the height below y = 180.
     */
    public final int drawDialogText(Graphics g, char[] chars, int ignored1, int ignored2, int ignored3, int ignored4, int ignored5) {
        int lineWidth = 0;
        int startX = 0;
        int curX = startX + 74;
        int curY = 180;
        
        for (int i = 0; i < chars.length; i++) {
            char c;
            if ((c = chars[i]) == '&' || c == '|') {
                lineWidth = startX;
                curX = startX + 74;
                curY += 16;
            } else {
                int charWidth = getCharWidth(c);
                if (lineWidth + charWidth > 90) {
                    lineWidth = startX;
                    curY += 16;
                    curX = startX + 74;
                }
                drawShadowedChar(g, c, curX, curY, 0x61CCEC, 0);
                lineWidth += charWidth;
                curX += charWidth;
            }
        }
        return curY + 16 - 180;
    }
    
    /**
     * Draws the whole single line five times with drawTextLines: four diagonal copies in
     * shadowColor, then the text itself.
     */
    final void drawShadowedText(Graphics g, char[] chars, int x, int y, int textColor, int shadowColor) {
        int shadowCount = shadowDx.length;
        g.setColor(shadowColor);
        
        for (int i = 0; i < shadowCount; i++) {
            drawTextLines(g, chars, 0, chars.length, x + shadowDx[i], y + shadowDy[i]);
        }
        
        g.setColor(textColor);
        drawTextLines(g, chars, 0, chars.length, x, y);
    }
    
    /**
     * Leaves the Graphics color set to textColor afterwards.
     */
    private void drawShadowedChar(Graphics g, char c, int x, int y, int textColor, int shadowColor) {
        int shadowCount = shadowDx.length;
        g.setColor(shadowColor);
        
        for (int i = 0; i < shadowCount; i++) {
            drawChar(g, c, x + shadowDx[i], y + shadowDy[i]);
        }
        
        g.setColor(textColor);
        drawChar(g, c, x, y);
    }
    
    /**
     * Spaces return at once, drawing nothing; the caller still advances past them.
     */
    public final void drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return;
        }
        
        // glyph table is sorted; each step checks both ends and the middle
        int glyphOffset = -1;
        int left = 0;
        int right = glyphCount - 1;
        
        while (left <= right) {
            if (glyphChars[left] == c) {
                glyphOffset = glyphOffsets[left];
                break;
            }
            if (glyphChars[right] == c) {
                glyphOffset = glyphOffsets[right];
                break;
            }
            
            int mid = left + right >> 1;
            char midChar = glyphChars[mid];
            
            if (midChar == c) {
                glyphOffset = glyphOffsets[mid];
                break;
            }
            
            if (midChar > c) {
                // After the two ends are checked, both move inward, so the range shrinks on every
                // pass and the loop ends.
                left++;
                right = mid - 1;
            } else {
                left = mid + 1;
                right--;
            }
        }
        
        if (glyphOffset < 0) {
            // Characters missing from the table are drawn with the platform font at the same
            // top-left point.
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        
        int glyphWidth = narrowCharWidth;
        int glyphHeight = narrowGlyphHeight;
        
        if (isWide(c)) {
            glyphWidth = wideCharWidth;
            glyphHeight = wideGlyphHeight;
        }
        
        // Set bits take the current color with alpha in the top byte; clear bits are written as
        // 0xFFFFFF, whose top byte is 0.
        int rgbColor = g.getColor() | (alpha << 24);
        int column = 0;
        int rowEnd = 0;
        int pos = 0;
        
        // unpack 1-bit glyph rows into a 12x12 ARGB buffer, padding each row with transparent pixels
        for (int rowIndex = 0; rowIndex < glyphHeight; rowIndex++) {
            // The bytes form one continuous bit stream, most significant bit first, laid out
            // glyphWidth pixels per buffer row. For example, with a width of 10, one byte gives
            // pixels 0 to 7, the next byte's top two bits finish the row, slots 10 and 11 are
            // padded, and its last six bits start the next row.
            int row = glyphData[glyphOffset + rowIndex] & 0xFF;
            
            for (int bit = 7; bit >= 0; bit--) {
                if ((row >> bit & 1) != 0) {
                    pixelBuffer[pos] = rgbColor;
                } else {
                    pixelBuffer[pos] = 0xFFFFFF;
                }
                pos++;
                
                if (++column >= glyphWidth) {
                    column = 0;
                    rowEnd += GLYPH_WIDTH;
                    
                    for (int k = pos; k < rowEnd; k++) {
                        pixelBuffer[k] = 0xFFFFFF;
                    }
                    pos = rowEnd;
                }
            }
        }
        
        DrawUtil.drawRgb(g, pixelBuffer, 0, GLYPH_WIDTH, x, y, GLYPH_WIDTH, GLYPH_HEIGHT, true);
    }
    
    /**
     * The advance includes a 2-pixel gap; '+' and '\\' are fixed at 6 pixels.
     */
    public final int getCharWidth(char c) {
        if (isWide(c)) {
            return wideCharWidth + 2;
        }
        
        switch(c) {
            case '+':
            case '\\':
                return 6;
            default:
                return narrowCharWidth + 2;
        }
    }
    
    /**
     * Moves the start point so the measured single line meets the Graphics anchor; bottom anchors
     * lift it one 16-pixel line. TOP|LEFT and any other combination leave the point as given. For
     * example, TOP|HCENTER at x 120 with a width of 60 starts the text at 90.
     */
    public final void drawAlignedText(Graphics g, char[] text, int startX, int startY, int alignment) {
        int textWidth = measureTextRange(text, 0, text.length);
        
        switch (alignment) {
            case Graphics.TOP | Graphics.HCENTER:
                startX -= textWidth >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                startX -= textWidth;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                startX -= textWidth >> 1;
                startY -= 16;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                startY -= 16;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                startX -= textWidth;
                startY -= 16;
                break;
            default:
                break;
        }
        drawTextLines(g, text, 0, text.length, startX, startY);
    }
    
    /**
     * Draws the string with its top-left at (startX, startY), using the same five-pass shadow as
     * drawShadowedText.
     */
    public final void drawShadowedString(Graphics g, String str, int startX, int startY, int alignment, int textColor, int shadowColor) {
        char[] chars = str.toCharArray();
        drawShadowedText(g, chars, startX, startY, textColor, shadowColor);
    }
    
    /**
     * String form of drawAlignedText, with the same anchor handling.
     */
    public final void drawAlignedString(Graphics g, String str, int startX, int startY, int alignment) {
        char[] chars = str.toCharArray();
        int textWidth = measureTextRange(chars, 0, chars.length);
        
        switch (alignment) {
            case Graphics.TOP | Graphics.HCENTER:
                startX -= textWidth >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                startX -= textWidth;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                startX -= textWidth >> 1;
                startY -= 16;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                startY -= 16;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                startX -= textWidth;
                startY -= 16;
                break;
            default:
                break;
        }
        drawTextLines(g, chars, 0, chars.length, startX, startY);
    }
    
    public final int measureString(String str) {
        char[] chars = str.toCharArray();
        return measureTextRange(chars, 0, chars.length);
    }
    
    public final int measureText(char[] text) {
        return measureTextRange(text, 0, text.length);
    }
    
    /**
     * Adds width+2 for each character other than '{' and '}', ignoring line breaks. For example,
     * "ab{c}" with a narrow width of 6 measures 3*8 = 24.
     */
    public final int measureTextRange(char[] text, int offset, int length) {
        int totalWidth = 0;
        
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = text[i + offset]) != '{' && c != '}') {
                int charWidth;
                if (c > 0x7F) {
                    charWidth = 2 + wideCharWidth;
                } else {
                    charWidth = 2 + narrowCharWidth;
                }
                totalWidth += charWidth;
            }
        }
        return totalWidth;
    }
    
    /**
     * Combines color markup, '&' breaks and width wrapping; a non-negative shadowColor draws each
     * character shadowed. Returns curY - startY, which is 0 for text on a single line.
     */
    public final int drawColoredWrappedText(Graphics g, char[] chars, int maxWidth, int startX, int startY, int baseColor, int highlightColor, int shadowColor) {
        int curX = startX;
        int curY = startY;
        int lineWidth = 0;
        g.setColor(baseColor);
        int currentColor = baseColor;
        
        for (char c : chars) {
            if (c == '&') {
                lineWidth = 0;
                curX = startX;
                curY += 16;
            } else if (c == '{') {
                currentColor = highlightColor;
            } else if (c == '}') {
                currentColor = baseColor;
            } else {
                g.setColor(currentColor);
                if (lineWidth + getCharWidth(c) > maxWidth) {
                    lineWidth = 0;
                    curY += 16;
                    curX = startX;
                }
                
                if (shadowColor >= 0) {
                    drawShadowedChar(g, c, curX, curY, currentColor, shadowColor);
                } else {
                    drawChar(g, c, curX, curY);
                }
                
                lineWidth += getCharWidth(c);
                curX += getCharWidth(c);
            }
        }
        return curY - startY;
    }
}
