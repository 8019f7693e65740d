/*
 * Draws and drives the title menu: a scrolling multi-layer background, a carousel of menu items,
 * pop-up panels for settings, help, about, login and rankings, and a full-screen browser of links
 * read from a bundled resource. Resources are built in stages over successive update calls, and
 * render reads the images those stages create. Keys go first to the MessageBox if it is active,
 * then to the link list, then to an open panel, and otherwise move or pick the item held in
 * menuState. Starting or loading a game releases the menu images and hands the frame counter a
 * Navigator, and resetScene arms the staged loading again.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主菜单界面。
 * 负责绘制主菜单、推荐链接列表、设置、帮助和排行榜等界面。
 *
 */
public final class MainMenuScreen extends BaseScreen implements GameState {

    /** 背景滚动层参数，每层包含{x偏移, y, 间距, 滚动速度} */
    private int[][] scrollLayers = { { 13, 244, 210, 3 }, { 127, 242, 210, 3 }, { 16, 134, 205, 4 }, { 60, 155, 230, 4 }, { 43, 185, 85, 1 }, { 7, 218, 126, 2 }, { 69, 208, 119, 2 } };

    /** 向左切换动画状态 */
    private boolean animLeft;

    /** 向右切换动画状态 */
    private boolean animRight;

    /** 当前菜单选项索引 */
    private int menuState;

    /** 图标精灵表的帧数 */
    private int iconFrameCount = 6;

    /** 链接列表中当前选中项索引 */
    private int selectedIndex;

    /** 是否处于链接列表浏览模式 */
    private boolean inLinkList;

    /** 链接列表是否处于退出确认模式 */
    private boolean isExitMode;

    /** 快捷链接是否已成功加载 */
    private boolean linksLoaded;

    /** 快捷链接标题数组 */
    private String[] titles;

    /** 快捷链接URL数组 */
    private String[] urls;

    /** 左软键显示字符 */
    private char[] softKeyLeft;

    /** 右软键显示字符 */
    private char[] softKeyRight;

    /** 是否有对话框正在显示 */
    private boolean inDialog;

    /** 背景滚动层图像宽度缓存数组 */
    private int[] imageWidths;

    /** 图标精灵表 */
    private Image iconSheet;

    /** 背景滚动层图像数组 */
    private Image[] layerImages;

    /** 滚动背景图像 */
    private Image scrollBg;

    /** 滚动背景条带图像 */
    private Image scrollBgStrip;

    /** 背景装饰层动画 */
    private Animation backgroundLayer;

    /** 按钮箭头动画层 */
    private Animation buttonLayer;

    /** 背景滚动偏移量 */
    private int scrollOffset;

    /** 文字渲染器 */
    private BitmapFont textRenderer;

    /** 对话框面板当前高度（用于展开动画） */
    private int panelHeight = 10;

    /** 音乐播放控制 */
    private MusicPlayer musicPlayer;

    /** 对话框文字滚动Y偏移 */
    private int listScrollY;

    /** 对话框文字总高度 */
    private int listHeight;

    /** 是否需要分步初始化资源 */
    private boolean needsInit = true;

    /** 当前初始化步骤 */
    private int initStep = 0;

    /** 选择确认对话框UI组件 */
    private MessageBox dialog;

    /** 左箭头动画帧 */
    private int arrowLeftFrame;

    /** 右箭头动画帧 */
    private int arrowRightFrame;

    /** 是否有桌面快捷方式链接 */
    private boolean hasDesktopLink = false;

    /** 登录确认对话框显示文字 */
    private char[] dialogText = null;

    /** 链接名称 */
    private String linkName = null;

    /** 链接名称渲染图像（带描边效果） */
    private Image linkNameImage = null;

    /** 图标帧高度 */
    private int iconFrameHeight;

    /** 链接列表图标数组 */
    private Image[] linkIcons;

    /** 右下角快捷图标 */
    private Image cornerIcon;

    /** 左右切换箭头图像 */
    private Image arrowImage;

    /** 页面指示条图像 */
    private Image indicatorStrip;

    /** 页面指示点图像 */
    private Image indicatorDot;

    /** 进度条当前宽度 */
    private int progressWidth;

    /** 左箭头偏移量 */
    private int arrowOffsetLeft = 0;

    /** 右箭头偏移量 */
    private int arrowOffsetRight = 0;

    /** 排行榜数据二维数组 */
    private String[][] rankings;

    /** 创建主菜单界面 */
    public MainMenuScreen() {
        this.enabled = true;
        this.dialog = new MessageBox();
        // Gives the dialog a reference back to this screen; the dialog mode checked in
        // onDialogConfirm and onDialogCancel is set here in keyPressed.
        this.dialog.menu = this;
    }

    @Override
    public final void resetScene() {
        LoadingScreen loading = new LoadingScreen();
        loading.init();
        FrameCounter.setScreen(loading);
        // Makes the following update calls run the staged loading again, from its first step and
        // with the frame count that step 3 divides by as it starts.
        this.needsInit = true;
        this.initStep = 0;
        this.iconFrameCount = 6;
    }

    /** 对话框确认回调 */
    public final void onDialogConfirm() {
        // Mode 120 is only set when the overwrite-save choice is shown for menu item 0, so other
        // dialog modes do nothing here.
        if (this.dialog.mode == 120) {
            // 开始新游戏
            this.inDialog = false;
            // Must run before Game.navigator is read below, because releaseImages stores a fresh
            // Navigator there and the new game starts on that one.
            this.releaseImages();
            AchievementTracker.getInstance().reset();
            MusicPlayer.getInstance().stop();
            FrameCounter.reset();
            // This reads the Navigator that releaseImages just created, not the one built during
            // loading.
            Navigator navigator = Game.navigator;
            FrameCounter.setScreen(Game.navigator);
            navigator.startNewGame();
            return;
        }
    }

    /** 释放所有图像资源以节省内存 */
    private void releaseImages() {
        // After this method the menu images are null, so render would fail; each caller switches
        // the frame counter to a Navigator right away.
        ImageCache cache = ImageCache.getInstance();
        Game.navigator = new Navigator();
        // The old game's hero goes too: a new game creates its own (script op 2 keeps an existing
        // one) and loading a save makes one when there is none.
        Game.player = null;
        // ImageCache.releaseImage is given the sheet that step 1 fetched from the cache; the other
        // images here were built locally or read from the link resource, so they are simply
        // dropped.
        cache.releaseImage(this.iconSheet);
        cache.releaseImage(this.iconSheet);
        this.scrollBgStrip = null;
        this.scrollBg = null;
        this.linkIcons = null;
        this.cornerIcon = null;
        this.indicatorStrip = null;
        this.indicatorDot = null;
        this.arrowImage = null;
        this.iconSheet = null;
        // Both animations are created in update step 1, so this method needs that step to have
        // run.
        this.backgroundLayer.release();
        this.buttonLayer.release();
        this.linkNameImage = null;
    }

    @Override
    public final void render(Graphics graphics) {
        // Full-screen link browser; it returns at the end so the menu below is not drawn.
        if (this.inLinkList) {
            int dotWidth = this.indicatorDot.getWidth();
            // The dot image holds two stacked states of equal height; the top half marks the
            // selected link and the bottom half the others.
            int dotHeight = this.indicatorDot.getHeight() >> 1;
            // Dots start at the left edge of the centred icon, so they line up under it.
            int left = 120 - (this.linkIcons[this.selectedIndex].getWidth() >> 1);
            // Spreads the dots across the icon width; for example a 200 px icon, a 10 px dot and 5
            // links gives (200 - 10) / 4 = 47 px apart. Math.max keeps a single link from dividing
            // by zero.
            int spacing = (this.linkIcons[this.selectedIndex].getWidth() - dotWidth) / Math.max(1, this.linkIcons.length - 1);
            // The strip image is cut into one equal slice per link, and slice i is drawn under dot
            // i.
            int stripWidth = this.indicatorStrip.getWidth() / this.linkIcons.length;
            int stripHeight = this.indicatorStrip.getHeight();
            graphics.setColor(0);
            // Clears the whole 240 by 320 screen since no background is drawn in this mode.
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(this.linkIcons[this.selectedIndex], 120, 20, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(16777215);
            // Text starts at the icon's left edge and is wrapped to the width left after equal
            // margins on both sides.
            this.textRenderer.drawWrappedText(graphics, this.titles[this.selectedIndex].toCharArray(), left, 20 + this.linkIcons[this.selectedIndex].getHeight() + 10, 240 - (left << 1));
            // The arrow offsets are set to 2 by a left or right key press and cleared right after
            // drawing, so each press nudges its arrow outward for one frame.
            graphics.drawImage(this.arrowImage, 10 - this.arrowOffsetLeft, 214, 0);
            // The right arrow reuses the same image through DrawUtil.drawRegion with transform 2,
            // placed with its right edge at 230 plus the offset.
            DrawUtil.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 230 + this.arrowOffsetRight, 214, 24);
            this.arrowOffsetLeft = 0;
            this.arrowOffsetRight = 0;
            graphics.setColor(14423575);
            // The fill grows inside this 182 px outline, starting 2 px in.
            graphics.drawRect(29, 263, 182, 13);
            graphics.setColor(10921638);
            graphics.fillRect(31, 265, this.progressWidth, 9);
            // The bar grows 4 px per frame and wraps once it reaches 178, which happens after 45
            // frames (45 * 4 = 180), so each link is shown for 45 frames before the next one comes
            // up.
            this.progressWidth += 4;
            // 进度条走满后自动切换到下一个链接
            if (this.progressWidth >= 178) {
                this.progressWidth = 0;
                this.selectedIndex++;
                // Wraps back to the first link after the last.
                if (this.selectedIndex >= this.linkIcons.length) {
                    this.selectedIndex = 0;
                }
            }

            int count = this.linkIcons.length;

            for (int index = 0; index < count; index++) {
                // Each strip slice is drawn 6 px right of its dot's x.
                DrawUtil.drawClip(graphics, this.indicatorStrip, left + 6 + spacing * index, 216, index * stripWidth, 0, stripWidth, stripHeight);
                if (this.selectedIndex == index) {
                    DrawUtil.drawClip(graphics, this.indicatorDot, left + spacing * index, 212, 0, 0, dotWidth, dotHeight);
                }
                else {
                    DrawUtil.drawClip(graphics, this.indicatorDot, left + spacing * index, 212, 0, dotHeight, dotWidth, dotHeight);
                }
            }

            graphics.setColor(16777215);
            // In exit mode the right soft key clears the canvas running flag instead of going
            // back, so its label differs.
            if (this.isExitMode) {
                this.textRenderer.drawAlignedString(graphics, "\u9000\u51fa", 240, 320, 40);
            }
            else {
                this.textRenderer.drawAlignedString(graphics, "\u8fd4\u56de", 240, 320, 40);
            }

            this.textRenderer.drawAlignedString(graphics, "\u514d\u8d39\u4e0b\u8f7d", 0, 320, 36);
            return;
        }

        // The strip sits directly below the top copy of the scrolling background.
        graphics.drawImage(this.scrollBgStrip, 0, this.scrollBg.getHeight(), 0);
        // The 240 px wide background is drawn at the top and against the bottom edge, each twice.
        // One copy has its left edge at scrollOffset and the other its right edge there, so the
        // second copy fills the gap the shift opens. Anchor 0 is TOP|LEFT.
        graphics.drawImage(this.scrollBg, this.scrollOffset, 0, 0);
        graphics.drawImage(this.scrollBg, this.scrollOffset, 320, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(this.scrollBg, this.scrollOffset, 0, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(this.scrollBg, this.scrollOffset, 320, Graphics.RIGHT | Graphics.BOTTOM);
        // Moves 4 px per frame and wraps at 240, the width of scrollBg, so the two copies join
        // without a visible jump.
        this.scrollOffset += 4;
        if (this.scrollOffset >= 240) {
            this.scrollOffset = 0;
        }

        // Layers are painted back to front in this order; layers 2 and 3 come after the background
        // animation and so appear over it.
        this.drawScrollLayer(graphics, 0);
        this.drawScrollLayer(graphics, 1);
        this.drawScrollLayer(graphics, 5);
        this.drawScrollLayer(graphics, 6);
        this.drawScrollLayer(graphics, 4);
        // The animation is drawn with a fixed negative offset.
        this.backgroundLayer.draw(graphics, -125, -174);
        this.drawScrollLayer(graphics, 2);
        this.drawScrollLayer(graphics, 3);

        // The menu bar is 10 px wider than the icon sheet on each side.
        int barWidth = this.iconSheet.getWidth() + 20;
        // Subtraction binds tighter than the shift, so this is (240 - barWidth) / 2, which centres
        // the bar.
        int barX = 240 - barWidth >> 1;
        // Three fills, each 1 px smaller on top and bottom than the last, give the bar a two-line
        // border over a 16 px tall body.
        graphics.setColor(1245778);
        graphics.fillRect(barX, 283, barWidth, 20);
        graphics.setColor(10663140);
        graphics.fillRect(barX, 284, barWidth, 18);
        graphics.setColor(1376851);
        graphics.fillRect(barX, 285, barWidth, 16);

        // A left press starts sprite action 1 from frame 0; it plays frames 0 to 8 (9 frames) and
        // then the idle action 0 is drawn again.
        if (this.animLeft) {
            this.buttonLayer.sprite.drawFrame(graphics, 1, this.arrowLeftFrame, barX + 10, 294, this.buttonLayer);
            this.arrowLeftFrame++;
            if (this.arrowLeftFrame >= 9) {
                this.arrowLeftFrame = 0;
                this.animLeft = false;
            }
        }
        else {
            this.buttonLayer.sprite.drawFrame(graphics, 0, 0, barX + 10, 294, this.buttonLayer);
        }

        // The right arrow follows the same pattern with action 3 playing and action 2 as idle.
        if (this.animRight) {
            this.buttonLayer.sprite.drawFrame(graphics, 3, this.arrowRightFrame, barX + barWidth - 10, 294, this.buttonLayer);
            this.arrowRightFrame++;
            if (this.arrowRightFrame >= 9) {
                this.arrowRightFrame = 0;
                this.animRight = false;
            }
        }
        else {
            this.buttonLayer.sprite.drawFrame(graphics, 2, 0, barX + barWidth - 10, 294, this.buttonLayer);
        }

        // The corner icon only exists when the link resource loaded.
        if (this.linksLoaded) {
            graphics.drawImage(this.cornerIcon, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // For item 6 the outlined link name built in step 2 replaces the icon-sheet frame, centred
        // in the 20 px bar.
        if (this.linkNameImage != null && this.menuState == 6) {
            graphics.drawImage(this.linkNameImage, 240 - this.linkNameImage.getWidth() >> 1, 283 + (20 - this.linkNameImage.getHeight() >> 1), 0);
        }
        else {
            // The menu item index is used directly as the icon-sheet frame, each iconFrameHeight
            // tall.
            int frame = this.menuState;
            DrawUtil.drawClip(graphics, this.iconSheet, barX + 12, 286, 0, this.iconFrameHeight * frame, this.iconSheet.getWidth(), this.iconFrameHeight);
        }

        // Panels open over the menu for the selected item; items without a case here draw no
        // panel.
        if (this.inDialog) {
            switch (this.menuState) {
            case 2:
                this.drawPanelBorder(graphics);
                // The panel grows from 10 px by 30 px per frame, clamped to 200 (10, 40, ..., 190,
                // then 220 clamped), and its contents are skipped until that frame is reached.
                if (this.panelHeight < 200) {
                    this.panelHeight += 30;
                    if (this.panelHeight >= 200) {
                        this.panelHeight = 200;
                    }
                    break;
                }

                // Content for the settings panel; volume is changed through the left and right
                // keys in keyPressed.
                this.dialog.drawGauge(graphics, 0, 0, 4208452);
                this.drawSoftKeys(graphics, null, this.softKeyRight);
                break;
            case 3:
                this.drawDialogText(graphics, Game.helpText);
                break;
            case 4:
                this.drawDialogText(graphics, Game.aboutText);
                break;
            case 6:
                this.drawPanelBorder(graphics);
                if (this.panelHeight < 200) {
                    this.panelHeight += 30;
                    if (this.panelHeight >= 200) {
                        this.panelHeight = 200;
                    }
                    break;
                }

                graphics.setColor(0);
                BitmapFont.drawWrappedTextFast(graphics, this.dialogText, 20, 70, 196);
                // Without a desktop link the right soft key gets a fixed label, because in that
                // case it clears the canvas running flag rather than only closing the panel.
                if (this.hasDesktopLink) {
                    this.drawSoftKeys(graphics, this.softKeyLeft, this.softKeyRight);
                    break;
                }

                this.drawSoftKeys(graphics, this.softKeyLeft, "\u53d6\u6d88".toCharArray());
                break;
            case 8:
                this.drawPanelBorder(graphics);
                // The rankings panel grows to 240 px instead of 200, taking 8 frames (10 + 8 * 30
                // = 250, clamped).
                if (this.panelHeight < 240) {
                    this.panelHeight += 30;
                    if (this.panelHeight >= 240) {
                        this.panelHeight = 240;
                    }
                    break;
                }

                // Rows start 3 px below the header baseline at y 67.
                int rowY = 70;
                graphics.setColor(0);
                String[] headers = new String[] { "\u6392\u540d", "\u5206\u6570", "\u6635\u79f0" };
                graphics.drawString(headers[0], 4, 67, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(headers[1], 60, 67, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(headers[2], 237, 67, Graphics.RIGHT | Graphics.BOTTOM);
                // Until setRankings stores a table, a placeholder message is shown.
                if (this.rankings == null) {
                    graphics.drawString("\u83b7\u53d6\u6570\u636e\u4e2d", 120, 160, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    int rowCount = this.rankings.length;

                    // Only the first 10 rows are drawn, whatever the table holds; columns 0 to 2
                    // of each row are read.
                    for (int row = 0; row < rowCount && row < 10; row++) {
                        graphics.drawString(this.rankings[row][0], 4, rowY, 20);
                        graphics.drawString(this.rankings[row][1], 60, rowY, 20);
                        // 昵称只在右半屏内显示
                        graphics.setClip(120, 0, 120, 320);
                        graphics.drawString(this.rankings[row][2], 237, rowY, Graphics.RIGHT | Graphics.TOP);
                        // The clip goes back to the full screen so later drawing is not cut to the
                        // right half.
                        graphics.setClip(0, 0, 240, 320);
                        // Row spacing follows the current font height plus 1 px.
                        rowY += graphics.getFont().getHeight() + 1;
                    }
                }

                // The buttons use fixed positions for the left and right soft keys.
                this.drawBottomButtons(graphics, 258);
                break;
            default:
                break;
            }
        }

        // The message box is drawn last so it sits over every panel.
        if (this.dialog.isActive()) {
            this.dialog.paint(graphics);
        }
    }

    /**
     * 绘制对话框边框面板。
     *
     * @param graphics 图形上下文
     */
    private final void drawPanelBorder(Graphics graphics) {
        // Precedence makes this (318 - panelHeight) / 2, so the panel is centred vertically; a 200
        // px panel starts at y 59.
        int top = 318 - this.panelHeight >> 1;
        graphics.setColor(0);
        graphics.drawRect(0, top, 240, this.panelHeight);
        graphics.setColor(9395514);
        graphics.drawRect(1, top + 1, 238, this.panelHeight - 2);
        graphics.setColor(2103569);
        graphics.drawRect(2, top + 2, 236, this.panelHeight - 4);
        graphics.setColor(11261628);
        // The fill starts 3 px in, inside the three outline rectangles drawn above.
        graphics.fillRect(3, top + 3, 235, this.panelHeight - 5);
    }

    /**
     * 绘制底部按钮栏（QQ社区和返回按钮）。
     *
     * @param graphics   图形上下文
     * @param yPosition  Y坐标位置
     */
    private final void drawBottomButtons(Graphics graphics, int yPosition) {
        drawButtonBox(graphics, 7, 258, 55);
        drawButtonBox(graphics, 193, 258, 40);
        BitmapFont.getInstance().drawShadowedText(graphics, "QQ\u793e\u533a".toCharArray(), 13, 263, 16777215, 0);
        BitmapFont.getInstance().drawShadowedText(graphics, "\u8fd4\u56de".toCharArray(), 199, 263, 16777215, 0);
    }

    /**
     * 绘制左右软键。
     *
     * @param graphics  图形上下文
     * @param leftText  左软键文字
     * @param rightText 右软键文字
     */
    private final void drawSoftKeys(Graphics graphics, char[] leftText, char[] rightText) {
        // A null label leaves that soft key's box undrawn.
        if (leftText != null) {
            drawButtonBox(graphics, 7, 235, 41);
            BitmapFont.getInstance().drawShadowedText(graphics, leftText, 13, 240, 16777215, 0);
        }

        if (rightText != null) {
            drawButtonBox(graphics, 192, 235, 41);
            BitmapFont.getInstance().drawShadowedText(graphics, rightText, 198, 240, 16777215, 0);
        }
    }

    /**
     * 绘制绿色按钮框。
     *
     * @param graphics 图形上下文
     * @param x        X坐标
     * @param y        Y坐标
     * @param width    宽度
     */
    private static void drawButtonBox(Graphics graphics, int x, int y, int width) {
        // Fill first and outline after, so the outline stays visible over the fill.
        graphics.setColor(1376851);
        graphics.fillRect(x, y, width, 18);
        graphics.setColor(10663140);
        graphics.drawRect(x, y, width, 18);
    }

    @Override
    public final void update() {
        // Each call runs the step held in initStep and then advances it, so the loading work is
        // spread over several frames.
        if (this.needsInit) {
            // Cleared on every staged call, before the step runs.
            LoadingScreen.menuStepCounted = false;
            switch (this.initStep) {
            case 0:
                // Registers this screen with the platform and stops any music before the images
                // are loaded.
                Game.platform.setMenu(this);
                MusicPlayer.getInstance().stop();
                FrameCounter.clear();
                // 继续执行第1步
            case 1: {
                ImageCache cache = ImageCache.getInstance();
                // A fresh Navigator is stored so Game.navigator is set while the menu is up;
                // releaseImages replaces it again.
                Game.navigator = new Navigator();
                cache.getImage((short) 415);
                this.backgroundLayer = new Animation();
                SpriteLoader.getInstance().loadAnimation((short) 138, this.backgroundLayer);
                this.backgroundLayer.init();
                this.buttonLayer = new Animation();
                SpriteLoader.getInstance().loadAnimation((short) 139, this.buttonLayer);
                this.buttonLayer.init();
                // Seven layers match the seven rows of scrollLayers.
                this.imageWidths = new int[7];
                this.layerImages = new Image[7];
                short imageId = 245;

                // Builds layers 0 to 4 from image ids 245 down to 241, turning white pixels
                // transparent; each cached source is evicted once its transparent copy and width
                // are kept.
                for (int index = 0; index < 5; index++) {
                    this.layerImages[index] = DrawUtil.makeTransparent(cache.getImage(imageId), 16777215);
                    cache.evict(imageId);
                    this.imageWidths[index] = this.layerImages[index].getWidth();
                    imageId--;
                }

                // Layers 5 and 6 share layer 1's image and width; only their positions and speeds
                // in scrollLayers differ.
                this.layerImages[5] = this.layerImages[1];
                this.layerImages[6] = this.layerImages[1];
                this.imageWidths[5] = this.imageWidths[1];
                this.imageWidths[6] = this.imageWidths[1];
                this.iconSheet = cache.getImage((short) 247);
                Image bgTile = cache.getImage((short) 248);
                // The background is pre-rendered once at screen width so render can blit it in a
                // single call per copy.
                this.scrollBg = Image.createImage(240, bgTile.getHeight());
                cache.evict((short) 248);

                // 将背景图块横向平铺满一屏
                Graphics bgGraphics = this.scrollBg.getGraphics();
                int tileX = 0;
                // One extra tile covers any remainder; a 100 px tile gives 240 / 100 + 1 = 3
                // tiles, filling 300 px.
                int tileCount = 240 / bgTile.getWidth() + 1;

                for (int index = 0; index < tileCount; index++) {
                    bgGraphics.drawImage(bgTile, tileX, 0, 0);
                    tileX += bgTile.getWidth();
                }

                Image stripTile = cache.getImage((short) 250);
                this.scrollBgStrip = Image.createImage(240, stripTile.getHeight());
                Graphics stripGraphics = this.scrollBgStrip.getGraphics();

                // The strip tile is drawn at every x from 0 to 239, so a tile one pixel wide fills
                // the full width.
                for (int x = 0; x < 240; x++) {
                    stripGraphics.drawImage(stripTile, x, 0, 0);
                }

                cache.evict((short) 250);
                // The two soft-key labels come from the text table and are reused by every panel.
                this.softKeyLeft = TextTable.getInstance().getText((short) 27);
                this.softKeyRight = TextTable.getInstance().getText((short) 28);
                break;
            }
            case 2: {
                // The default name is used unless the link provider reports a desktop link.
                this.linkName = Game.defaultLinkName;
                this.hasDesktopLink = Game.linkProvider.isDesktopLink();
                if (this.hasDesktopLink) {
                    // A desktop link adds one icon frame, which step 3 relies on when it divides
                    // the sheet.
                    this.iconFrameCount++;
                    this.linkName = Game.linkProvider.desktopLinkName();
                }

                // The prompt text is built once here and drawn in the item 6 panel.
                StringBuffer buffer = new StringBuffer();
                buffer.append("\u662f\u5426\u767b\u5f55\u201c");
                buffer.append(this.linkName);
                buffer.append("\u201d\uff1f\u4f1a\u81ea\u52a8\u6253\u5f00\u7f51\u7edc\u94fe\u63a5\uff0c");
                buffer.append("\u662f\u5426\u786e\u5b9a\uff1f");
                this.dialogText = buffer.toString().toCharArray();
                // A separate name image is only built for a non-empty desktop link name other than
                // the listed default.
                if (this.hasDesktopLink && this.linkName != null && !this.linkName.equals("QQ\u6e38\u620f\u4e2d\u5fc3") && !this.linkName.equals("")) {
                    char[] chars = this.linkName.toCharArray();
                    // Each character gets 2 px more than its font width, room for the 1 px outline
                    // offsets; the height adds 2 px above and below.
                    int width = BitmapFont.smallFont.charsWidth(chars, 0, chars.length) + (chars.length << 1);
                    int height = BitmapFont.smallFont.getHeight() + 4;
                    int charX = 0;
                    // Paired offsets (1,0), (0,1) and (1,1) draw black copies right, below and
                    // diagonally, giving a shadow-style outline under the white text.
                    int[] outlineX = new int[] { 1, 0, 1 };
                    int[] outlineY = new int[] { 0, 1, 1 };
                    this.linkNameImage = Image.createImage(width, height);
                    Graphics nameGraphics = this.linkNameImage.getGraphics();
                    nameGraphics.setFont(BitmapFont.smallFont);
                    nameGraphics.setColor(65535);
                    // The image is filled with cyan so those pixels can be found and cleared
                    // afterwards.
                    nameGraphics.fillRect(0, 0, width, height);

                    // 逐字绘制黑色描边和白色文字
                    for (int index = 0; index < chars.length; index++) {
                        nameGraphics.setColor(0);

                        for (int offset = 0; offset < outlineX.length; offset++) {
                            nameGraphics.drawChar(chars[index], charX + outlineX[offset], 2 + outlineY[offset], 0);
                        }

                        nameGraphics.setColor(16777215);
                        nameGraphics.drawChar(chars[index], charX, 2, 0);
                        // The advance matches the 2 px per character added to width, so the last
                        // character still fits.
                        charX += BitmapFont.smallFont.charWidth(chars[index]) + 2;
                    }

                    // 将青色背景替换为透明
                    int[] pixels = new int[width * height];
                    // Pixels are read back so the cyan fill can be turned into full transparency.
                    this.linkNameImage.getRGB(pixels, 0, width, 0, 0, width, height);

                    for (int index = 0; index < pixels.length; index++) {
                        // Only the RGB part is compared, so any pixel whose colour is exactly the
                        // cyan fill becomes 0, which is transparent in the alpha image made below.
                        if ((pixels[index] & 16777215) == 65535) {
                            pixels[index] = 0;
                        }
                    }

                    // createRGBImage with processAlpha true keeps the zeroed pixels see-through.
                    this.linkNameImage = Image.createRGBImage(pixels, width, height, true);
                }

                // Reads the link resource; failures only leave linksLoaded false.
                this.loadLinks();
                this.textRenderer = BitmapFont.getInstance();
                this.musicPlayer = MusicPlayer.getInstance();
                break;
            }
            case 3:
                // Save data is loaded here so the end of loading can pick the starting menu item.
                Game.loadSaveData();
                this.iconFrameCount += 2;
                if (Game.saveData != null && Game.saveData.length > 0) {
                    try {
                        new DataInputStream(new ByteArrayInputStream(Game.saveData)).readInt();
                    }
                    catch (Exception e) {
                    }
                }

                // iconFrameCount starts at 6, gains 1 in step 2 when a desktop link exists, and
                // gains 2 here. The icon sheet is therefore cut into 8 or 9 equal frames, and step
                // 2 must run before this line. Example: a 144 px tall sheet with a desktop link
                // gives 144 / 9 = 16 px per frame.
                this.iconFrameHeight = this.iconSheet.getHeight() / this.iconFrameCount;
                break;
            default:
                break;
            }

            // initStep runs 0, 1, 2, 3 and then 4, where no case applies and loading ends, so it
            // finishes on the fifth call.
            if (this.initStep < 4) {
                this.initStep++;
                return;
            }

            // With saved data present the cursor starts on item 1 instead of item 0.
            if (Game.saveData != null && Game.saveData.length > 0) {
                this.menuState = 1;
            }

            // Only after this flag clears do later calls pass through to the dialog update below.
            this.needsInit = false;
            MusicPlayer.getInstance().play("main.mid");
            FrameCounter.reset();
            return;
        }

        // The message box only updates when loading has finished.
        if (this.dialog.isActive()) {
            this.dialog.update();
        }
    }

    /**
     * 绘制对话框中的文字内容，支持滚动。
     *
     * @param graphics 图形上下文
     * @param text     对话框文字内容
     */
    private final void drawDialogText(Graphics graphics, char[] text) {
        // The help and about panels share the same grow-then-show behaviour as the other panels.
        this.drawPanelBorder(graphics);
        if (this.panelHeight < 200) {
            this.panelHeight += 30;
            if (this.panelHeight >= 200) {
                this.panelHeight = 200;
            }
            return;
        }

        // With no text only the close key is drawn.
        if (text == null) {
            this.drawSoftKeys(graphics, null, this.softKeyRight);
            return;
        }

        // Text is clipped to a 196 by 160 window starting at y 70, so scrolled lines outside it
        // stay hidden.
        graphics.setClip(20, 70, 196, 160);
        graphics.setColor(0);
        // The value returned by the text renderer is stored as listHeight, which scrollList reads
        // to limit scrolling.
        this.listHeight = this.textRenderer.drawWrappedText(graphics, text, 20, 70 - this.listScrollY, 196);
        graphics.setClip(0, 0, 240, 320);
        // The scroll range passed to the bar is listHeight - 32, matching the limit in scrollList.
        this.textRenderer.drawScrollBarDefault(graphics, 226, 70, 160, this.listScrollY, this.listHeight - 32);
        this.drawSoftKeys(graphics, null, this.softKeyRight);
    }

    @Override
    public final void keyPressed(int key) {
        // An active message box takes every key before any other state.
        if (this.dialog.isActive()) {
            this.dialog.onKey(key);
            return;
        }

        // The link browser comes before panels and the menu.
        if (this.inLinkList) {
            switch (key) {
            // Right soft key: in exit mode it clears the canvas running flag, otherwise it closes
            // the browser.
            case -7:
                if (this.isExitMode) {
                    Game.canvas.running = false;
                    return;
                }
                this.inLinkList = false;
                return;
            case -6:
            case -5:
            case 53:
                try {
                    // Opens the selected link's URL; any failure is ignored and the browser stays
                    // open.
                    Game.midlet.platformRequest(this.urls[this.selectedIndex]);
                    return;
                }
                catch (Exception e) {
                    return;
                }
            // Digit 6 (code 54) or right steps forward and wraps from the last link to the first.
            case -4:
            case 54:
                if (this.selectedIndex < this.linkIcons.length - 1) {
                    this.selectedIndex++;
                }
                else {
                    this.selectedIndex = 0;
                }

                // Restarting the progress bar gives the newly chosen link its full 45 frames.
                this.progressWidth = 0;
                // Nudges the right arrow for one frame in render.
                this.arrowOffsetRight = 2;
                break;
            case -3:
            case 52:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                }
                else {
                    this.selectedIndex = this.linkIcons.length - 1;
                }

                this.progressWidth = 0;
                // Nudges the left arrow for one frame in render.
                this.arrowOffsetLeft = 2;
                return;
            default:
                break;
            }
            return;
        }

        if (this.inDialog) {
            if (this.dialog.isActive()) {
                this.dialog.onKey(key);
                return;
            }

            // Keys in an open panel are handled by the item that opened it.
            switch (this.menuState) {
            case 2:
                switch (key) {
                // Right soft key closes the settings panel.
                case -7:
                    this.inDialog = false;
                    break;
                case -4:
                case 54:
                    // Right and left keys change the music volume while this panel is open.
                    this.musicPlayer.volumeUp();
                    break;
                case -3:
                case 52:
                    this.musicPlayer.volumeDown();
                    break;
                default:
                    break;
                }
                return;
            case 3:
                // Help and about panels share the same scrolling.
                this.scrollList(key);
                return;
            case 4:
                this.scrollList(key);
                return;
            case 6:
                switch (key) {
                case -7:
                    // Without a desktop link, closing this panel clears the canvas running flag
                    // instead of returning to the menu.
                    if (this.hasDesktopLink) {
                        this.inDialog = false;
                    }
                    else {
                        Game.canvas.running = false;
                    }
                    break;
                case -6:
                    // The left soft key follows the link.
                    this.openLink();
                    break;
                default:
                    break;
                }
                return;
            case 8:
                switch (key) {
                case -7:
                    this.inDialog = false;
                    break;
                case -6:
                    // The panel closes before the community page is requested.
                    this.inDialog = false;
                    Game.platform.openCommunity(2, 10);
                    return;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            return;
        }

        // Main menu keys.
        switch (key) {
        case -7:
            // The right soft key opens the link browser only when the link resource loaded.
            if (!this.linksLoaded) {
                return;
            }

            this.inLinkList = true;
            this.isExitMode = false;
            this.selectedIndex = 0;
            return;
        case -5:
        case 53:
            // Every pick resets the panel height so its grow animation plays from the start.
            this.panelHeight = 10;
            switch (this.menuState) {
            case 0:
                // With an existing save, a confirm dialog with mode 120 is shown and
                // onDialogConfirm starts the game; without one the game starts at once.
                if (Game.hasSave()) {
                    this.inDialog = true;
                    this.dialog.showChoice("\u5f00\u59cb\u65b0\u6e38\u620f\u5c06\u4f1a\u8986\u76d6\u539f\u6709\u6570\u636e\u3002\u662f\u5426\u91cd\u65b0\u5f00\u59cb?".toCharArray());
                    this.dialog.mode = 120;
                    return;
                }

                // Same start path as onDialogConfirm: images released first, then the Navigator
                // created by releaseImages is used.
                this.releaseImages();
                AchievementTracker.getInstance().reset();
                MusicPlayer.getInstance().stop();
                FrameCounter.reset();
                Navigator newGame = Game.navigator;
                FrameCounter.setScreen(Game.navigator);
                newGame.startNewGame();
                return;
            case 1:
                // Continue needs a save; otherwise a message is shown and nothing changes.
                if (!Game.hasSave()) {
                    this.dialog.show("\u60a8\u6ca1\u6709\u5b58\u6863".toCharArray());
                    return;
                }

                // Here a separate Navigator is made after releaseImages and stored in
                // Game.navigator before it loads the game.
                this.releaseImages();
                FrameCounter.reset();
                Navigator navigator = new Navigator();
                MusicPlayer.getInstance().stop();
                // Music is stopped, then its saved state restored, before the loaded game takes
                // over.
                MusicPlayer.getInstance().restoreState();
                FrameCounter.setScreen(navigator);
                Game.navigator = navigator;
                navigator.loadGame();
                return;
            case 2:
                this.inDialog = true;
                return;
            case 3:
                this.inDialog = true;
                return;
            case 4:
                this.inDialog = true;
                return;
            case 5:
                // With links loaded, item 5 opens the browser in exit mode, where the right soft
                // key clears the running flag.
                if (this.linksLoaded) {
                    this.inLinkList = true;
                    this.isExitMode = true;
                    this.selectedIndex = 0;
                    return;
                }

                // The URL is compared with the text "null" as well as null; either way, without a
                // usable URL the running flag is cleared.
                if (Game.loginUrl != null && !Game.loginUrl.equals("null")) {
                    this.menuState = 6;
                    this.inDialog = true;
                    break;
                }

                Game.canvas.running = false;
                break;
            case 6:
                this.menuState = 6;
                this.inDialog = true;
                return;
            case 7:
                Game.platform.openCommunity(2, 10);
                return;
            // Opens the rankings panel and sends request 2005; the panel shows a placeholder until
            // rankings is set.
            case 8:
                this.menuState = 8;
                this.inDialog = true;
                Game.platform.sendRequest(2005);
                return;
            default:
                break;
            }
            return;
        case -4:
        case 54:
            // The chain maps the incremented value to the next shown item, giving the order 0, 1,
            // 7, 8, 2, 3, 4, 6, 5 and back to 0; for example 1 becomes 2, then 7.
            this.menuState++;
            if (this.menuState == 5) {
                this.menuState = 6;
            }
            else if (this.menuState == 7) {
                this.menuState = 5;
            }
            else if (this.menuState == 6) {
                this.menuState = 0;
            }
            else if (this.menuState == 7) {
                this.menuState = 5;
            }
            else if (this.menuState == 2) {
                this.menuState = 7;
            }
            else if (this.menuState == 8) {
                this.menuState = 8;
            }
            else if (this.menuState == 9) {
                this.menuState = 2;
            }
            else if (this.menuState >= 6) {
                this.menuState = 0;
            }

            this.animRight = true;
            this.arrowRightFrame = 0;
            return;
        case -3:
        case 52:
            // Left walks the same ring in reverse: 0, 5, 6, 4, 3, 2, 8, 7, 1 and back to 0; for
            // example 0 drops to -1 and becomes 5.
            this.menuState--;
            if (this.menuState == 4) {
                this.menuState = 6;
            }
            else if (this.menuState == 5) {
                this.menuState = 4;
            }
            else if (this.menuState == 1) {
                this.menuState = 8;
            }
            else if (this.menuState == 7) {
                this.menuState = 7;
            }
            else if (this.menuState == 6) {
                this.menuState = 1;
            }
            else if (this.hasDesktopLink && this.menuState == 5) {
                this.menuState = 4;
            }
            else if (this.menuState < 0) {
                this.menuState = 5;
            }

            this.animLeft = true;
            this.arrowLeftFrame = 0;
            return;
        default:
            return;
        }
    }

    /**
     * 处理对话框文字的滚动操作。
     *
     * @param key 按键代码
     */
    private final void scrollList(int key) {
        // Closing resets the scroll so the next panel opens at the top.
        switch (key) {
        case -7:
            this.inDialog = false;
            this.listScrollY = 0;
            return;
        case -2:
        case 56:
            // Text of 170 px or less is not scrolled at all.
            if (this.listHeight <= 170) {
                return;
            }
            // Scrolls 16 px per press, clamped so at most listHeight - 32 is hidden above.
            this.listScrollY += 16;
            if (this.listScrollY >= this.listHeight - 32) {
                this.listScrollY = this.listHeight - 32;
            }
            return;
        case -1:
        case 50:
            if (this.listHeight <= 170) {
                return;
            }
            // Scrolling up is clamped at 0.
            this.listScrollY -= 16;
            if (this.listScrollY < 0) {
                this.listScrollY = 0;
            }
            return;
        default:
            return;
        }
    }

    /** 对话框取消回调 */
    public final void onDialogCancel() {
        // Only the mode-120 choice closes the panel on cancel.
        if (this.dialog.mode == 120) {
            this.inDialog = false;
        }
    }

    /** 打开登录链接 */
    private final void openLink() {
        try {
            // With a desktop link the canvas keeps running; otherwise the running flag is cleared
            // before the login URL is requested.
            if (this.hasDesktopLink) {
                Game.midlet.platformRequest(Game.linkProvider.desktopLink());
                return;
            }

            Game.canvas.running = false;
            Game.midlet.platformRequest(Game.loginUrl);
        }
        catch (Exception e) {
        }
    }

    /** 加载快捷链接图标和信息 */
    private void loadLinks() {
        try {
            // The resource bytes go through DrawUtil.decode before they are parsed.
            byte[] data = DrawUtil.decode(DrawUtil.readResource("/1.link"));
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // Layout: an unsigned byte count, then for each link an unsigned 16-bit image length,
            // the image bytes, a UTF title and a UTF URL.
            int count = input.readByte() & 255;
            this.linkIcons = new Image[count];
            this.titles = new String[count];
            this.urls = new String[count];

            for (int index = 0; index < count; index++) {
                // The length is masked to read it as unsigned, so up to 65535 bytes.
                byte[] imageData = new byte[input.readShort() & 0xFFFF];
                input.read(imageData);
                this.linkIcons[index] = Image.createImage(imageData, 0, imageData.length);
                this.titles[index] = input.readUTF();
                this.urls[index] = input.readUTF();
                // On channel 2 the app property "Term" is appended to every URL.
                if (Game.channel == 2) {
                    this.urls[index] = (new StringBuffer()).append(this.urls[index]).append(Game.midlet.getAppProperty("Term")).toString();
                }
            }

            // An empty list leaves linksLoaded false, so neither the browser nor the corner icon
            // is used.
            if (count <= 0) {
                this.linksLoaded = false;
                return;
            }

            Hashtable images = new Hashtable();
            // One 16-bit value between the two sections is read and skipped.
            input.readShort();
            // Then an unsigned byte count of named images, each a UTF name, an unsigned 16-bit
            // length and the bytes.
            int imageCount = input.readByte() & 255;

            for (int index = 0; index < imageCount; index++) {
                String name = input.readUTF();
                byte[] bytes = new byte[input.readShort() & 0xFFFF];
                input.read(bytes);
                images.put(name, Image.createImage(bytes, 0, bytes.length));
            }

            // Four named images are picked for the corner icon, arrow, strip and dot; a missing
            // name leaves that field null.
            this.cornerIcon = (Image) images.get("0.png");
            this.arrowImage = (Image) images.get("1.png");
            this.indicatorStrip = (Image) images.get("3.png");
            this.indicatorDot = (Image) images.get("2.png");
            this.linksLoaded = true;
        }
        catch (Exception e) {
            // Any read or decode failure leaves linksLoaded false.
            this.linksLoaded = false;
        }
    }

    /**
     * 绘制背景滚动层。
     *
     * @param graphics 图形上下文
     * @param layer    层索引
     */
    private void drawScrollLayer(Graphics graphics, int layer) {
        // Each layer row holds x offset, y, repeat spacing and speed.
        int y = this.scrollLayers[layer][1];
        int x = this.scrollLayers[layer][0];
        int step = this.scrollLayers[layer][2];
        graphics.drawImage(this.layerImages[layer], x, y, 0);

        // Copies repeat every step px to the right until x reaches 240.
        for (int drawX = x + step; drawX < 240; drawX += step) {
            graphics.drawImage(this.layerImages[layer], drawX, y, 0);
        }

        // Copies also repeat to the left while any part of the image is still on screen.
        for (int drawX = x - step; drawX > -this.imageWidths[layer]; drawX -= step) {
            graphics.drawImage(this.layerImages[layer], drawX, y, 0);
        }

        // Advances the layer by its speed each frame.
        this.scrollLayers[layer][0] += this.scrollLayers[layer][3];
        if (this.scrollLayers[layer][0] > 240) {
            // Past 240 the offset drops by whole steps until it is no more than one step; for
            // layer 4 (step 85), 241 becomes 156, then 71, a 170 px shift, so the repeated row
            // looks unchanged.
            while (this.scrollLayers[layer][0] > this.scrollLayers[layer][2]) {
                this.scrollLayers[layer][0] -= this.scrollLayers[layer][2];
            }
        }
    }

    /**
     * 设置排行榜数据。
     *
     * @param data   数据字符串
     * @param type   请求类型ID
     */
    public final void setRankings(String data, int type) {
        // Only request type 12 is handled; other types are ignored.
        if (type == 12) {
            // A "|" is prepended to the data before it is split into rows on '#'.
            String[] rows = DrawUtil.split((new StringBuffer()).append("|").append(data).toString(), '#');
            // The last piece after the split is not kept as a row.
            String[][] table = new String[rows.length - 1][3];
            int count = table.length;

            for (int index = 0; index < count; index++) {
                // Each row is replaced by its '|' fields, and column 0 is then overwritten with
                // the 1-based rank.
                table[index] = DrawUtil.split(rows[index], '|');
                // 第一列替换为名次
                table[index][0] = (new StringBuffer()).append(index + 1).append("").toString();
            }

            // render picks up the new table on the next frame and shows up to 10 rows.
            this.rankings = table;
        }
    }
}
