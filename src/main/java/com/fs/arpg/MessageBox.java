/*
 * Shows a modal box for messages, timed notices, yes/no questions and list choices, centered on a
 * 240 by 320 area. Each show method sets state, text and sizes and starts an opening animation.
 * paint, called each frame, grows the box by 20 px per call before it draws any content, and onKey
 * ignores keys until the box has opened. update turns pressed inputs into key codes for onKey and
 * closes timed notices. Closing reports the result to the host's script listener, to
 * host.onConfirm or onCancel, or, when there is no host, to the menu screen.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
    private static Image cornerImg;
    /**
     * 0 closed, 1 message, 2 timed notice closed by update, 3 yes/no question, 4 list choice.
     */
    private int state = 0;
    /**
     * A digit 0 to 9 that alone closes the message, or -1 for none. While it is set, dismiss does
     * nothing.
     */
    private long waitKey = -1;
    /**
     * Counts paints in states 1 and 2. A confirm key closes a message only once this exceeds 5.
     */
    private int tick;
    int mode = 0;
    /**
     * True while the box is still growing. During that time onKey returns at once and paint draws
     * only the frame.
     */
    private boolean opening = false;
    /**
     * Height of the growing frame. It starts at 5 and is reset to 5 when the animation ends.
     */
    private int openHeight = 0;
    private int textHeight;
    private int textWidth;
    /**
     * Width of the widest list entry, used to center the entries.
     */
    private int itemWidth;
    /**
     * FrameCounter.now when the text was set. A state 2 box closes once 2000 has passed since
     * then.
     */
    private long shownTime;
    private int selected;
    private int boxX;
    private int boxY;
    private boolean yesSelected = true;
    private char[] title;
    private char[] text;
    /**
     * Lengths of consecutive runs of text. In list mode each entry also carries its measured width
     * in the upper 16 bits.
     */
    private int[] segLengths;
    private int[] segColors;
    private BitmapFont font;
    Navigator host;
    /**
     * The screen that owns the box when it is not the play scene: a MainMenuScreen or a
     * StageScene. It gets the yes/no answer (see answerMenu).
     */
    Object menu;
    private char[] gaugeLabel;
    private MusicPlayer music;
    /**
     * Moves boxes in states 1 and 2 up by this many pixels. measure resets it to 0.
     */
    int scrollY = 0;

    public MessageBox() {
        this.font = BitmapFont.getInstance();
        this.music = MusicPlayer.getInstance();
        TextTable table = TextTable.getInstance();
        this.gaugeLabel = table.get((short) 71);
        // cornerImg is static, so drawMessageFrame depends on a MessageBox having been constructed
        // first.
        cornerImg = ImageCache.getInstance().getImage((short)38);
    }

    public final void update() {
        InputState input = Game.navigator.keyState;
        // Only the first pressed input in this order is forwarded each update. Clearing held
        // stops the same press from being handled again.
        if (input.isPressed(14)) {
            this.onKey(-5);
            input.held = 0;
        } else if (input.isPressed(17)) {
            this.onKey(-6);
            input.held = 0;
        } else if (input.isPressed(18)) {
            this.onKey(-7);
            input.held = 0;
        } else if (input.isPressed(11)) {
            this.onKey(-1);
            input.held = 0;
        } else if (input.isPressed(2)) {
            this.onKey('2');
            input.held = 0;
        } else if (input.isPressed(5)) {
            this.onKey('5');
            input.held = 0;
        } else if (input.isPressed(13)) {
            this.onKey(-2);
            input.held = 0;
        } else if (input.isPressed(8)) {
            this.onKey('8');
            input.held = 0;
        } else if (input.isPressed(9)) {
            this.onKey('9');
            input.held = 0;
        } else if (input.isPressed(7)) {
            this.onKey('7');
            input.held = 0;
        } else if (input.isPressed(3)) {
            this.onKey('3');
            input.held = 0;
        }
        // The elapsed time must reach 2000: a box shown at 1000 closes on the first update at or
        // after 3000.
        if (this.state == 2 && FrameCounter.now - this.shownTime >= 2000L) {
            this.dismiss();
        }
    }

    public final boolean isActive() {
        return this.state != 0;
    }


    public final void onKey(int key) {
        if (this.opening) {
            return;
        }
        switch (this.state) {
        case 2:
        default:
            break;
        case 1: {
            // '5' arrives here as 53, so it confirms just like -5, but only after more than 5
            // paints. When waitKey is set, dismiss ignores this press.
            if (!this.opening && this.tick > 5 && (key == -5 || key == 53)) {
                this.dismiss();
            }
            // a digit key closes a message that waits for that key
            if (this.waitKey >= 0L && key - 48 == this.waitKey) {
                // For waitKey 3, the key '3' gives 51 - 48 = 3. The box is closed directly here,
                // and the listener gets 0, the same as from dismiss.
                this.waitKey = -1L;
                this.state = 0;
                this.text = null;
                this.segLengths = null;
                this.segColors = null;
                ScriptInterpreter listener;
                if (this.host != null && (listener = this.host.getListener()) != null) {
                    listener.onEvent(0, 0, null);
                }
            }
            break;
        }
        case 4: {
            switch (key) {
            // Down ('8' or -2) and up ('2' or -1) move the selection, clamped to the entries 0
            // through segLengths.length - 1.
            case -2:
            case '8':
                if (this.selected < this.segLengths.length - 1) {
                    ++this.selected;
                }
                break;
            case -1:
            case '2':
                if (this.selected > 0) {
                    --this.selected;
                }
                break;
            case 53:
            case -5:
                // Confirm closes the list and passes the selected index to the script listener as
                // the first argument.
                this.state = 0;
                this.text = null;
                this.segLengths = null;
                this.segColors = null;
                ScriptInterpreter listener;
                if (this.host != null && (listener = this.host.getListener()) != null) {
                    listener.onEvent(this.selected, 0, null);
                }
            }
            break;
        }
        case 3: {
            switch (key) {
            // Any of the four vertical keys flips between the two answers.
            case -2:
            case -1:
            case '2':
            case '8':
                this.yesSelected = !this.yesSelected;
                break;
            case 53:
            case -5:
                // In state 3, dismiss does not notify the script listener, so the answer reaches
                // the host or the menu only through the calls below.
                this.dismiss();
                if (this.host != null) {
                    if (this.yesSelected) {
                        this.host.onConfirm();
                    } else {
                        this.host.onCancel();
                    }
                } else {
                    this.answerMenu(this.yesSelected);
                }
            }
            break;
        }
        }
    }

    public final void paint(final Graphics painter) {
        if (this.state == 0) {
            return;
        }
        switch (this.state) {
        case 1:
        case 2: {
            ++this.tick;
            // The shift binds looser than the subtraction, so this is (240 - textWidth) / 2. With
            // textWidth 200, textX is 20 and the frame spans x 9 to 231, with 11 px padding on
            // each side and 7 px at top and bottom.
            final int textX = 240 - this.textWidth >> 1;
            final int textY = 320 - this.textHeight >> 1;
            int boxLeft = textX - 11;
            int boxTop = textY - 7;
            int boxWidth = this.textWidth + 22;
            int boxHeight = this.textHeight + 14;
            if (this.opening) {
                // The frame grows around the box's vertical center. Text is drawn only from the
                // paint after the frame reaches full height.
                int openTop = boxTop - this.scrollY + (boxHeight - this.openHeight >> 1);
                if (this.opening) {
                    drawMessageFrame(painter, boxLeft, openTop, boxWidth, this.openHeight);
                    this.openHeight += 20;
                    if (this.openHeight >= boxHeight) {
                        this.openHeight = 5;
                        this.opening = false;
                    }
                }
                return;
            }
            drawMessageFrame(painter, boxLeft, boxTop - this.scrollY, boxWidth, boxHeight);
            this.font.drawColoredWrappedText(painter, this.text, this.textWidth, textX, textY + 2 - this.scrollY, 16776546, 16267311, 0);
            return;
        }
        case 3: {
            final int textX = 240 - this.textWidth >> 1;
            // The text is moved up by 16 px, half of the 32 px that the two 16 px answer rows add
            // below it.
            final int textY = 320 - this.textHeight - 32 >> 1;
            int boxLeft = textX - 11;
            int boxTop = textY - 7;
            int boxWidth = this.textWidth + 22;
            int boxHeight = this.textHeight + 14 + 32 + 2;
            if (this.opening) {
                this.drawOpeningPanel(painter, boxLeft, boxTop, boxWidth, boxHeight);
                return;
            }
            drawPanel(painter, boxLeft, boxTop, boxWidth, boxHeight);
            this.font.drawColoredWrappedText(painter, this.text, this.textWidth, textX, textY + 2, 16309299, 13697294, 3942942);
            painter.setColor(16309558);
            final int yesY = textY + this.textHeight;
            final int optionWidth = this.textWidth + 16;
            // The chosen row gets a filled bar and its character is drawn in a different color.
            // The yes row comes first and the no row sits 16 px below it.
            if (this.yesSelected) {
                painter.setColor(2498353);
                painter.fillRect(boxLeft + 3, yesY, optionWidth, 16);
                painter.setColor(15555595);
            }
            final int yesWidth = this.font.getCharWidth('\u662f');
            this.font.drawChar(painter, '\u662f', 240 - yesWidth >> 1, yesY + 1);
            painter.setColor(16309558);
            final int noY = yesY + 16;
            if (!this.yesSelected) {
                painter.setColor(2498353);
                painter.fillRect(boxLeft + 3, noY, optionWidth, 16);
                painter.setColor(15555595);
            }
            final int noWidth = this.font.getCharWidth('\u5426');
            this.font.drawChar(painter, '\u5426', 240 - noWidth >> 1, noY + 1);
            return;
        }
        case 4: {
            // Entries are centered on the widest entry, while the title is centered on the full
            // text width.
            final int itemX = 240 - this.itemWidth >> 1;
            final int titleY = this.boxY + 7;
            int boxWidth = this.textWidth + 22;
            int boxHeight = this.textHeight + 14;
            if (this.opening) {
                this.drawOpeningPanel(painter, this.boxX, this.boxY, boxWidth, boxHeight);
                return;
            }
            drawPanel(painter, this.boxX, this.boxY, boxWidth, boxHeight);
            int offset = 0;
            painter.setColor(16309045);
            final int titleX = 120 - (this.textWidth >> 1);
            // The drawn height of the wrapped title is returned and added here, so the entries
            // start 16 px below the end of the title.
            int lineY = titleY + this.font.drawColoredWrappedText(painter, this.title, this.textWidth, titleX, titleY, 16309045, 16267311, 3942944);
            lineY += 16;
            final int length = this.segLengths.length;
            for (int i = 0; i < length; ++i) {
                // The low 16 bits hold the run length, because showList stored the width in the
                // high bits.
                final int segLength = this.segLengths[i] & 0xFFFF;
                int color;
                if (i == this.selected) {
                    painter.setColor(2498353);
                    painter.fillRect(titleX, lineY - 2, this.textWidth, 16);
                    color = 15425290;
                } else {
                    color = 16505910;
                }
                // offset walks through text, so each entry draws the next segLength characters.
                this.font.drawStyledText(painter, this.text, offset, segLength, itemX, lineY, color, 16267311);
                offset += segLength;
                lineY += 16;
            }
            return;
        }
        }
    }

    public final void show(final char[] text) {
        this.tick = 0;
        this.state = 1;
        this.setText(text, 16777215);
        // show clears waitKey, so showWithKey has to set it afterwards.
        this.waitKey = -1L;
    }

    public final void showText(final String text) {
        this.show(text.toCharArray());
    }

    public final void showWithKey(final char[] text, final long key) {
        this.show(text);
        this.waitKey = key;
    }

    private void setText(final char[] text, final int color) {
        this.openHeight = 5;
        this.opening = true;
        this.text = text;
        // A single run spans the whole text.
        this.segLengths = new int[1];
        this.segLengths[0] = text.length;
        this.segColors = new int[1];
        this.segColors[0] = 16777215;
        this.measure();
        this.shownTime = FrameCounter.now;
    }

    // computes the wrapped size of the text; '&' starts a new line
    private void measure() {
        this.textHeight = 0;
        this.textWidth = 0;
        this.scrollY = 0;
        int lineWidth = 0;
        for (int length = this.text.length, i = 0; i < length; ++i) {
            final char c = this.text[i];
            if (c == '&') {
                this.textHeight += 16;
                if (this.textWidth < lineWidth) {
                    this.textWidth = lineWidth;
                }
                lineWidth = 0;
            } else {
                final int charWidth = this.font.getCharWidth(c);
                // Lines wrap at 213 px, any wrap sets the width to 213, and each line adds 16 px.
                // With 12 px characters, 20 characters put 17 on the first line (204 px) and 3 on
                // the next, giving width 213 and height 32.
                if (lineWidth + charWidth > 213) {
                    this.textWidth = 213;
                    this.textHeight += 16;
                    lineWidth = charWidth;
                } else {
                    lineWidth += charWidth;
                }
            }
        }
        // The last line counts only if it has characters. A text ending in '&' has already counted
        // its break.
        if (lineWidth > 0) {
            this.textHeight += 16;
        }
        if (this.textWidth < lineWidth) {
            this.textWidth = lineWidth;
        }
    }

    public final void showWaiting(final char[] text) {
        // Keys do nothing in state 2. The box closes through the timer in update or through a
        // direct call to dismiss.
        this.state = 2;
        this.setText(text, 16777215);
        this.shownTime = FrameCounter.now;
    }

    /**
     * gained picks text 24 over 25 as the opening phrase. tick is not reset here.
     */
    public final void showItem(final boolean gained, final ItemDef item, final int quality, final int count) {
        this.shownTime = FrameCounter.now;
        this.state = 1;
        // Types 1 to 5 append the item's description, and type 6 appends the third '&'-separated
        // field of item.suffix. Any other type builds four runs: phrase, count, name and suffix.
        switch (item.type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5: {
            final InventoryItem inventoryItem = new InventoryItem(item);
            final StringBuffer buffer = new StringBuffer();
            int textId = 25;
            if (gained) {
                textId = 24;
            }
            buffer.append(TextTable.getInstance().get((short)textId));
            buffer.append(" {").append(item.name).append("}，").append(inventoryItem.describe());
            this.text = buffer.toString().toCharArray();
            this.measure();
            break;
        }
        case 6: {
            final StringBuffer buffer = new StringBuffer();
            int textId = 25;
            if (gained) {
                textId = 24;
            }
            buffer.append(TextTable.getInstance().get((short)textId));
            String suffix = new String(item.suffix);
            final String[] split = DrawUtil.split(suffix, '&');
            // item.suffix must split into at least three fields, or this index fails.
            suffix = split[2];
            buffer.append(" {").append(item.name).append("}武将卡&武将技").append(suffix);
            this.text = buffer.toString().toCharArray();
            this.measure();
            break;
        }
        default: {
            this.segLengths = new int[4];
            this.segColors = new int[4];
            final StringBuffer sb = new StringBuffer();
            int textId = 25;
            if (gained) {
                textId = 24;
            }
            sb.append(TextTable.getInstance().get((short)textId));
            // Each run length is taken as the growth of sb since the previous run, so the count
            // run includes both surrounding spaces.
            this.segLengths[0] = sb.length();
            this.segColors[0] = 7594741;
            sb.append(' ');
            sb.append(count);
            sb.append(' ');
            this.segLengths[1] = sb.length() - this.segLengths[0];
            this.segColors[1] = 16711680;
            sb.append("{");
            sb.append(item.name);
            sb.append("}");
            this.segLengths[2] = item.name.length;
            this.segColors[2] = InventoryItem.colorFor(quality);
            // Auto-used items always get the suffix and a fixed note. Otherwise the suffix is
            // added only when gained is true and the id is not 165.
            if (InventoryItem.isAutoUse(item.id)) {
                sb.append("&");
                sb.append(item.suffix);
                sb.append("&物品已自动使用");
                this.segLengths[3] += 9;
            }
            else if (gained && item.id != 165) {
                sb.append('&');
                this.segLengths[3] = 0;
                sb.append(item.suffix);
                this.segLengths[3] += item.suffix.length + 1;
            }
            this.segColors[3] = 16777215;
            this.text = sb.toString().toCharArray();
            break;
        }
        }
        // measure runs on the finished text, and it also resets scrollY.
        this.measure();
        this.opening = true;
        this.openHeight = 5;
    }

    public final void showChoice(final char[] text) {
        this.state = 3;
        this.yesSelected = true;
        this.setText(text, 16777215);
    }

    public final void showList(final char[] text, final char[] title, final int[] segLengths) {
        this.selected = 0;
        this.title = title;
        this.state = 4;
        this.text = text;
        this.segLengths = segLengths;
        // The title sets the starting width. Titles wider than 210 px are capped and wrapped,
        // while narrower ones take a single 16 px line.
        this.textWidth = this.font.measureTextRange(this.title, 0, this.title.length);
        if (this.textWidth > 210) {
            this.textWidth = 210;
            this.textHeight = this.font.wrappedHeight(this.title, this.textWidth);
        }
        else {
            this.textHeight = 16;
        }
        this.itemWidth = 0;
        int start = 0;
        // Each entry adds a 16 px row and can widen the box beyond the title. The caller's
        // segLengths array is changed in place.
        for (int length = segLengths.length, i = 0; i < length; ++i) {
            final int segLength = segLengths[i];
            final int width = this.font.measureTextRange(text, start, segLength);
            if (width > this.textWidth) {
                this.textWidth = width;
            }
            if (width > this.itemWidth) {
                this.itemWidth = width;
            }
            this.textHeight += 16;
            start += segLength;
            // the upper half keeps the measured width of the entry
            segLengths[i] |= width << 16;
        }
        this.opening = true;
        this.openHeight = 5;
        // The box is centered: with textWidth 150, boxX is (240 - 150 - 22) / 2 = 34.
        this.boxX = 240 - this.textWidth - 22 >> 1;
        this.boxY = 320 - this.textHeight - 14 >> 1;
    }

    private final void drawOpeningPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (this.opening) {
            // This grows the same way as the message frame: centered vertically, 20 px taller on
            // each paint until it reaches height.
            drawPanel(graphics, x, y + (height - this.openHeight >> 1), width, this.openHeight);
            this.openHeight += 20;
            if (this.openHeight >= height) {
                this.openHeight = 5;
                this.opening = false;
            }
        }
    }

    private static void drawMessageFrame(final Graphics g, final int x, final int y, final int width, final int height) {
        // Draws four nested outlines, a filled interior and two lines near the bottom. Then it
        // places the left half of cornerImg at the top-left corner and the same half, drawn with
        // transform 2, at the top-right corner.
        g.setColor(2429968);
        g.drawRect(x, y, width, height);
        g.setColor(7526355);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(1445904);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(4607819);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.setColor(2626321);
        g.fillRect(x + 3, y + 3, width - 5, height - 5);
        g.setColor(13112597);
        g.fillRect(x + 3, y + height - 3, width - 5, 1);
        g.setColor(7410964);
        g.fillRect(x + 3, y + height - 5, width - 5, 2);
        final int halfWidth = MessageBox.cornerImg.getWidth() >> 1;
        final int imageHeight = MessageBox.cornerImg.getHeight();
        DrawUtil.drawImageRegion(g, MessageBox.cornerImg, x - 2, y - 2, 0, 0, halfWidth, imageHeight);
        DrawUtil.drawRegion(g, MessageBox.cornerImg, 0, 0, halfWidth, imageHeight, 2, x + width - halfWidth + 3, y - 2, 0);
    }

    public static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        // Public and static, so any caller can draw the same four outlines and fill without a
        // MessageBox.
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(14662539);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(14662539);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.setColor(4881972);
        g.fillRect(x + 3, y + 3, width - 5, height - 5);
    }

    /**
     * Hands a yes/no answer to the owning screen of a box that has no play-scene host.
     */
    private void answerMenu(final boolean yes) {
        // A menu of any other type, or a null menu, receives no answer.
        if (this.menu instanceof MainMenuScreen) {
            final MainMenuScreen screen = (MainMenuScreen) this.menu;
            if (yes) {
                screen.onDialogConfirm();
            } else {
                screen.onDialogCancel();
            }
        } else if (this.menu instanceof StageScene) {
            final StageScene stage = (StageScene) this.menu;
            if (yes) {
                stage.onConfirm();
            } else {
                stage.onCancel();
            }
        }
    }

    public final void dismiss() {
        // A message that waits for a key stays open, and only the matching digit in onKey closes
        // it.
        if (this.waitKey >= 0L) {
            return;
        }
        this.text = null;
        this.segLengths = null;
        this.segColors = null;
        final int state = this.state;
        this.state = 0;
        // A yes/no question returns here, because onKey reports its answer itself.
        if (state == 3) {
            return;
        }
        if (this.host == null) {
            return;
        }
        // States 1, 2 and 4 report 0 to the script listener when a host exists.
        ScriptInterpreter listener = this.host.getListener();
        if (listener != null) {
            listener.onEvent(0, 0, null);
        }
    }

    /**
     * Draws the label at (72, 149), then five bars bottom-aligned at y 160. They start at x 102
     * and step 13 px, with heights 10, 13, 16, 19 and 22. Bars up to music.volume are filled with
     * fillColor.
     */
    public final void drawGauge(final Graphics graphics, final int labelColor, final int frameColor, final int fillColor) {
        graphics.setColor(labelColor);
        this.font.drawTextLine(graphics, this.gaugeLabel, 72, 149);
        int barX = 102;
        final int volume = this.music.volume;
        int barHeight = 10;
        for (int i = 1; i <= 5; ++i) {
            graphics.setColor(frameColor);
            graphics.drawRect(barX, 160 - barHeight, 10, barHeight);
            // A volume of 0 or less fills no bar, and 5 or more fills all five.
            if (i <= volume) {
                graphics.setColor(fillColor);
                graphics.fillRect(barX + 1, 160 - barHeight + 1, 8, barHeight - 2);
            }
            barHeight += 3;
            barX += 13;
        }
    }
}
