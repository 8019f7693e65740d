package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterScreen {
    private RoleManager gameState;
    private Lifecycle host;
    public String[] labels;
    private boolean browsing = true;
    private int categoryId = 0;
    private int selectedIndex = 0;
    private int bagOffset = 0;
    public boolean animating = false;

    private int animStep;

    private InventoryItem[] items = null;
    private int scrollOffset;

    BitmapFont textRenderer;

    // --- 节点图 ---
    // 节点编号
    short[] itemIds;
    // 节点名称
    char[][] equipSlots;
    // 节点中心坐标
    short[] mapNodeWidths;
    short[] mapNodeHeights;
    // 节点方框的宽和高
    int mapOriginX;
    int mapOriginY;
    // 节点间连线拓扑(节点索引对)
    short[] edgeFrom;
    short[] edgeTo;

    // 边类型: 0=直线 1/2=两种直角折线
    byte[] edgeKinds;
    // 节点图向右的滚动偏移量，单位是像素
    private int budget;
    // 节点图向下的滚动偏移量，单位是像素
    private int cursorY;
    // 以 frameImage 标记的节点编号
    private int equippedIndex;
    private int craftId;

    int state = 1;

    // --- 资源 ---
    Image frameImage;
    Image buttonImage;
    private Image arrowImage;
    private Image headerImage;
    // --- 界面资源 ---
    private Image sideImageC; // 图标集
    private Image sideImageD;
    private Image barImage;
    private Image barEmpty;
    private Image cursorImage;
    private Animation panel;
    private Animation effectPanel;// 特效动画面板
    private Image nameFrame;
    private Image badgeImage;         // 已装备标记

    private int listScroll; // 顶部可见行下标
    private int listIndex;         // 选中行下标
    /**
     * Field initialisers run during construction, while craftId is still 0, so this list always
     * starts with category 0's ids. Its values index claimed, titles and pointValues.
     */
    private int[] recipeCounts = Achievements.getInstance().getSortedIds(craftId);
    private boolean bookListActive = true;

    private int activeScroll;

    private InventoryItem craftResult;
    boolean dirty = false;
    private boolean active2;

    char[] titleText2;
    char[] helpText;
    char[] healthText;
    char[] maxLevelText;
    char[] firstPaneText;
    char[] footerText2;
    char[] closeText2;

    private int equipX;
    private int equipY;
    private int page;
    private boolean active3;
    private boolean confirmPending;

    private byte[] costs = {
            1, 1, 1, 1, 1,
            40, 40,
            50, 50
    };

    private final void drawSkillTree(Graphics g) {
        // 视口裁剪：仅处理可见区域的节点
        final int vpL = 0;
        final int vpT = 45;
        final int vpW = 240, vpH = 240;
        int offX = budget;
        int offY = cursorY;
        g.setClip(vpL, vpT, vpW, vpH);

        // 画线 (0=直线 1/2=直角折线)
        g.setColor(0x686949);
        for (int ei = 0, ne = edgeFrom.length; ei < ne; ei++) {
            int ai = edgeFrom[ei];
            int bi = edgeTo[ei];
            // Node coordinates are centres in map space. Subtracting the scroll offsets and adding
            // the viewport top gives screen positions.
            int x1 = mapNodeWidths[ai] - offX, y1 = mapNodeHeights[ai] - offY + vpT;
            int x2 = mapNodeWidths[bi] - offX, y2 = mapNodeHeights[bi] - offY + vpT;
            switch (edgeKinds[ei]) {
                case 0: g.drawLine(x1, y1, x2, y2); break;
                case 1:
                    // Style 1 puts the corner at the lower end's x and the upper end's y,
                    // whichever end is listed first.
                    if (y1 < y2) { g.drawLine(x1, y1, x2, y1); g.drawLine(x2, y1, x2, y2); }
                    else { g.drawLine(x1, y1, x1, y2); g.drawLine(x1, y2, x2, y2); }
                    break;
                case 2:
                    // Style 2 is the mirror of style 1: the corner sits at the upper end's x and
                    // the lower end's y.
                    if (y1 < y2) { g.drawLine(x1, y1, x1, y2); g.drawLine(x1, y2, x2, y2); }
                    else { g.drawLine(x1, y1, x2, y1); g.drawLine(x2, y1, x2, y2); }
                    break;
            }
        }

        // 画格子
        final int BW = mapOriginX, BH = mapOriginY;
        final int hbw = BW >> 1, hbh = BH >> 1;
        int selId = Game.currentScene.id;
        int nc = itemIds.length;
        Image icon = null;
        // icon is cleared after every node, so only the node matching the current scene id gets
        // buttonImage.
        for (int ni = 0; ni < nc; ni++, icon=null) {
            int sid = itemIds[ni];
            // mapOriginX and mapOriginY act as box width and height here. Halving them moves from
            // the centre to the top-left corner.
            int sL = mapNodeWidths[ni] - hbw, sT = mapNodeHeights[ni] - hbh;
            int dx = sL - offX, dy = sT - offY;
            // Skip boxes that lie wholly left of or above the view, or that start past x 240 or y
            // 320. Partial overlap is trimmed by the clip.
            if (dx + BW < 0 || dy + BH < 0 || dx > vpW || dy > 320) continue;
            if (sid == selId) {
                icon = buttonImage;
                g.setColor(0xD5FF6F);
            }else {
                g.setColor(0x3D212F);
            }
            g.fillRect(dx, dy + vpT, BW, BH);
            g.setColor(0x686949);
            g.drawRect(dx, dy + vpT, BW, BH);

            char[] aa;
            if (sid == selId) {
                g.setColor(0x692C00);
            } else {
                g.setColor(0xCCD103);
            }

            final int ary=dy+vpT;
            // Names under 3 chars take one centred line. Longer names put the first 3 chars on top
            // and the rest below, each centred by (BW - width) >> 1; for example, BW 40 and width
            // 24 give an 8 pixel indent.
            if((aa=equipSlots[ni]).length<3){
                textRenderer.drawTextLine(g,aa,dx+((BW-(textRenderer.measureText(aa)))>>1),ary+14);
            }else{
                textRenderer.drawTextLine(g,aa,0,3,dx+((BW-(textRenderer.measureText(aa,0,3)))>>1),ary+2);
                textRenderer.drawTextLine(g,aa,3,aa.length-3,dx+((BW-(textRenderer.measureText(aa,3,aa.length-3)))>>1),ary+16);
            }
            if (icon != null) {
                // 当前节点同时也是标记节点
                if(sid==equippedIndex){
                    g.drawImage(icon, dx + BW-15, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(frameImage, dx + BW-4, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
                }else
                    g.drawImage(icon, dx + BW-7, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
            }else if (sid == equippedIndex)
                // 仅为标记节点
                g.drawImage(frameImage, dx + BW-7, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The clip must be widened back to the full screen. Otherwise the bottom bar at y 297
        // falls outside the 45..285 viewport and is not drawn.
        g.setClip(vpL, 0, 240, 320);
        // 绘制底部菜单组件
        g.setColor(0xCDD100);
        g.drawImage(buttonImage,45,297,0);
        textRenderer.drawTextLine(g, healthText,63,300);
        g.drawImage(frameImage,119,298,0);
        textRenderer.drawTextLine(g, maxLevelText,130,300);
        if (!dirty) {
            drawDialog(g, true, true);
        }else{
            drawDialog(g, false, true);
        }
    }

    private void drawMainMenu(Graphics g) {
        // 右侧面板
        drawFilledPanel(g,     65,  42, 170, 240, -1);

        String[] menuItems={"成长","收集","任务","行动","记录"};
        final int menuLen = menuItems.length;
        for(int i=0;i<menuLen;i++){
            int itemY=50+i*16;
            boolean selected=(craftId==i)&&dirty;
            g.setColor(selected ? 0x5D2C63 : 0x1D2D4E);//深色
            g.fillRect(15,itemY,30,15);
            if(craftId==i){
                g.setColor(0x5B2C62);//浅色
                g.fillRect(15,itemY,30,15);
                g.setColor(0xFFFFFF);
                // Anchor 24 is TOP|RIGHT, so the header image ends at x 13, just left of the tab.
                g.drawImage(headerImage, 13, itemY +1, 24);
                DrawUtil.drawRegion(g,headerImage,0,0,headerImage.getWidth(),headerImage.getHeight(),2,47,itemY+1,0);
            }else {
                g.setColor(0x1E2D4C);
                g.fillRect(15,itemY,30,15);
                g.setColor(0x5575A8);
            }
            BitmapFont.getInstance().drawAlignedString(g,menuItems[i],17, itemY+1,0);
        }
        drawTwoLabels(g, firstPaneText, footerText2);
        g.setColor(0xE2A018);
        BitmapFont.getInstance().drawAlignedString(g,"成就点",15,250,0);
        g.setColor(0xFDF1A5);
        BitmapFont.getInstance().drawAlignedString(g,""+Achievements.getInstance().points,15,266,0);
        // With no achievement ids the stats table is drawn instead. The early return also stops
        // recipeCounts[listIndex] below from being read.
        if (recipeCounts == null || recipeCounts.length == 0) {
            drawStatsList(g);
            return;
        }
        int n2=recipeCounts.length;
        int quarterW = arrowImage.getWidth() / 10;
        // Six rows are drawn from listScroll, 24 px apart from y 55. Indices past the end are
        // skipped.
        for (int ri=listScroll; ri < listScroll + 6;ri++) {
            if (ri < n2) {
                Achievements rei = Achievements.getInstance();
                int rel = ri - listScroll; // 相对列表中的位置
                boolean achievementClaimed=rei.claimed[recipeCounts[ri]];
                g.setColor(achievementClaimed?0xE0A018:0x2F354D);
                // 背景
                int rY = 55 + rel * 24;
                if(achievementClaimed){
                    g.setColor(0x3D236A);
                    g.fillRect(69, rY + 1, 150, 22);
                    g.setColor(0x28134C);
                    g.fillRect(69, rY + 1+11, 150, 11);
                    g.setColor(0xF59638);
                    g.drawRect(69, rY + 1, 150, 22);
                    g.setColor(0xDEF54D);
                }else {
                    g.setColor(0x474747);
                    g.fillRect(69, rY + 1, 150, 22);
                    g.setColor(0x2F2F2F);
                    g.fillRect(69, rY + 1+11, 150, 11);
                    g.setColor(0x969696);
                    g.drawRect(69, rY + 1, 150, 22);
                    g.setColor(0xB8B8B8);
                }
                BitmapFont.getInstance().drawAlignedString(g,rei.titles[recipeCounts[ri]],148,rY+6,17);

                short pv = rei.pointValues[recipeCounts[ri]];

                DrawUtil.drawNumber(g,pv,achievementClaimed?arrowImage:barEmpty,quarterW,0,pv==100?215:213,rY+11);
                // 选中行标记
                if (ri == listIndex && bookListActive == false) {
                    g.drawImage(cursorImage, 222, rY + 22, 40);
                }
            }
        }
        // 滚动条
        BitmapFont.getInstance().drawScrollBar(g, 224, 52, 144, listIndex, n2, 0x404F66);
        // listIndex must lie within recipeCounts here, or this lookup throws.
        char[] cheng2=Achievements.getInstance().getDescription(recipeCounts[listIndex]);

        g.setColor(0x3B3B3B);
        g.fillRect(65, 205, 170, 1);

        g.setColor(0xF4390E);
        BitmapFont.getInstance().drawWrappedText(g, cheng2, 74, 211, 159);
    }

    private static void drawStatsList(Graphics g) {
        String[] leftLabels = {
                "最高伤害", "最高财富", "最高等级", "杀死敌人数量",
                "击败巨妖时间", "击败虎头狮身兽时间", "击败摆渡人时间",
                "击败冥将时间", "击败火狐时间"
        };
        // getStatTexts must return at least 9 entries to pair with the left labels.
        String[] rightLabels = Achievements.getInstance().getStatTexts();
        final int n = leftLabels.length;
        for (int i = 0; i < n; i++) {
            // 背景
            g.setColor(0x2D5442);
            g.fillRect(69, 49 + i * 20, 157, 15);
            g.setColor(0xFFE085);
            BitmapFont.getInstance().drawAlignedString(g,leftLabels[i],75,49 + i * 20+2,0);
            BitmapFont.getInstance().drawAlignedString(g,rightLabels[i],226,49 + i * 20+2,24);
        }

    }

    private void drawEmptyState(Graphics g) {
        panel.paint(g, 0, 0);
        panel.nextFrame();
        // Only the top quarter of barImage is used as the row strip.
        final int tH = barImage.getHeight() / 4;
        final int tW = barImage.getWidth();
        for (int i = 0; i < 9; i++) {
            DrawUtil.drawClip(g, barImage, 19, 115 + 20 * i, 0, 0, tW, tH);
        }
        g.setColor(0x61CCEC);
        textRenderer.drawAlignedString(g, "还未获得仙剑", 74, 185, 0);
    }

    private void drawRefineAnimation(Graphics g) {
        effectPanel.paint(g, 0, 0);
        effectPanel.nextFrame();
        panel.paint(g, 0, 0);
        panel.nextFrame();
        if(animating){
            drawDetailText(g, 74, 185, 100);
            g.setColor(0xFFFFFF);
            // The sequence advances one step per repaint. Steps 0, 1, 3, 5 and 12 are idle frames
            // that only pace it.
            switch (animStep){
                case 0:
                case 3:
                case 5:
                case 12:
                    animStep++;
                    break;
                case 2:
                    for (int i = 0; i < 4; i++){
                        int x = 90 + Game.random(0, 18);
                        if(i>=2)x+=42;
                        int y = 70 + Game.random(0, 12);
                        // Each streak runs from y down to 180 minus a random amount. The last two
                        // streaks are shifted 42 px right.
                        g.drawLine(x, y, x, y + (180 - y - Game.random(0, 18)));
                    }
                    animStep++;
                    break;
                case 1:
                    animStep++;
                    break;
                case 4:
                    // Step 4 flashes the whole screen white and switches both panels to their
                    // refine actions.
                    g.fillRect(0, 0, 240, 320);
                    panel.action=2;
                    panel.restart();
                    effectPanel.action= typeToFlag(items[selectedIndex].level);
                    effectPanel.restart();
                    animStep++;
                    break;
                case 6:
                case 7:
                    g.fillRect(107,100,26, 104);
                    g.setColor(0xFEA698);
                    g.drawLine(106,100,106,204);
                    g.drawLine(133,100,133,204);
                    g.setColor(0xEB1725);
                    g.drawLine(105,100,105,203);
                    g.drawLine(134,100,134,203);
                    g.setColor(0x6D050A);
                    g.drawLine(104,100,104,202);
                    g.drawLine(135,100,135,202);
                    animStep++;
                    break;
                case 8:
                    for(int i2=0;i2<3;i2++){
                        int x=97+Game.random(0,44);
                        g.drawLine(x-1,100,x-1,204);
                    }
                    for(int i2=0;i2<6;i2++){
                        int asdx=Game.random(0,46);
                        int asdy=Game.random(0,40);
                        g.fillRoundRect(92+asdx,136+asdy,4,4,2,2);
                    }
                    animStep++;
                    break;
                case 9:
                    g.drawLine(104,155,104,187);g.drawLine(105,154,105,187);
                    g.drawLine(125,162,126,187);g.drawLine(126,163,126,187);
                    g.drawLine(134,156,134,187);
                    animStep++;
                    break;
                case 10:
                    g.drawLine(104,118,104,150);g.drawLine(105,116,105,153);
                    g.drawLine(125,111,126,150);g.drawLine(126,114,126,151);
                    g.drawLine(134,120,134,145);
                    for(int i2=0;i2<16;i2++){g.fillRect(85+Game.random(0,70),90+Game.random(0,60),1,1);}
                    animStep++;
                    break;
                case 11:
                    g.drawLine(104,84,104,110);
                    g.drawLine(126,87,126,103);
                    g.drawLine(134,84,134,109);
                    animStep++;
                    break;
                // Step 13 does not advance. Clearing animating ends the sequence, and the message
                // reads the level after applyItemInfo has run.
                case 13:
                    panel.action=0;
                    panel.restart();
                    applyItemInfo(items[selectedIndex]);
                    // 动画结束
                    animating = false;
                    StringBuffer storyText2 = new StringBuffer();
                    storyText2.append("炼化成功，{离天}进阶到" + items[selectedIndex].level + "级。");
                    Game.hud.messageBox.show(storyText2.toString());
                    break;
            }
        }else {
            drawDetailText(g,74,185,100);
        }
    }

    private void drawRefineHint(Graphics g) {
        // 顶部栏
        drawTopBar(g,84);
        for(int bi=0;bi<2;bi++){g.drawImage(nameFrame,200,182+bi*45,0);}
        final int tH = barImage.getHeight() / 4;
        final int tW = barImage.getWidth();
        for(int n=0;n<3;n++) {
            DrawUtil.drawClip(g, barImage, 19, 180+n*20, 0, 0, tW, tH);
        }
        // Only type 7 items are refined here. Any other item shows the fallback text.
        if(items[selectedIndex].definition.type==7){
            drawItemGrid(g,84,items[selectedIndex]);
            textRenderer.drawDialogText(g, items[selectedIndex].definition.name, 74, 180, 90, 0x61CCEC, 0);
        }else{
            textRenderer.drawDialogText(g, "没有可炼化的物品".toCharArray(), 74, 180, 90, 0x61CCEC, 0);
        }
    }
    private void drawRefineResult(Graphics g) {
        // 顶部栏
        drawTopBar(g,84);
        drawItemGrid(g, 84, items[selectedIndex]);
        // 炼化动画
        if(animating){
            // Half the sheet's width and height is one cell of the 2-by-2 grid that drawItemGrid
            // also uses.
            final int w = sideImageC.getWidth() >> 1;
            final int h = sideImageC.getHeight() >> 1;
            g.setColor(0x4DFFFF);
            switch (animStep){
                case 0:
                case 10:
                    activeScroll=0;
                    animStep++;
                    break;
                case 1:
                    g.drawLine(120, 116, 120, 116+h);
                    animStep++;
                    break;
                case 2:
                    g.fillRect(117, 116, 6, h);
                    animStep++;
                    break;
                case 3:
                    g.fillRect(101, 116, 8, h);
                    for(int i=0;i<3;i++){
                        g.fillRect(109,120+(Game.random(0,36)),4+Game.random(0,4), 1);
                    }
                    int bgx=101+(sideImageC.getWidth()>>1)-8;
                    g.fillRect(bgx, 116, 8, h);
                    for(int i=0;i<3;i++){
                        int v=4+Game.random(0,4);
                        g.fillRect(bgx-v,120+(Game.random(0,36)),v, 1);
                    }
                    animStep++;
                    break;
                case 4:
                    g.drawLine(101,116,101,116+h-1);
                    g.drawLine(101+w-1,116,101+w-1,116+h-1);
                    animStep++;
                    break;
                case 5:
                    g.setColor(0xFFFFFF);
                    g.fillRect(101, 116, w, h);
                    animStep++;
                    break;
                case 6:
                    g.setColor(0xFFFFFF);
                    g.fillRect(101, 116+(h>>2), w, h>>1);
                    g.fillRect(0, 116+(h>>1)-5, 240, 10);
                    animStep++;
                    break;
                case 7:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 116+(h>>1)-4, 240, 8);
                    animStep++;
                    break;
                case 8:
                    g.setColor(0xFFFFFF);
                    g.drawLine(0, 116+(h>>1), 240, 116+(h>>1));
                    animStep++;
                    break;
                case 9:
                    animStep++;
                    break;
                // Step 11 repeats every frame until drawModeFrame reports that it is done.
                case 11:
                    activeScroll++;
                    if(drawModeFrame(g,sideImageD,new String(items[selectedIndex].definition.name),100,104,136)){
                        animStep++;
                    }
                    break;
                case 12:
                    // 动画结束
                    animating = false;
                    StringBuffer storyText = new StringBuffer();
                    if(items[selectedIndex].definition.type==10){
                        storyText.append("炼化{").append(craftResult.definition.name).append("}成功");
                    }else {
                        storyText.append("炼化成功，{");
                        storyText.append(items[selectedIndex].definition.name);
                        storyText.append("}进阶到");
                        storyText.append(items[selectedIndex].level);
                        storyText.append("级。");
                    }
                    // The message above reads the old list before this rebuild, because the
                    // rebuild can put a different item at selectedIndex.
                    items = buildSlotList(categoryId);
                    // 在新列表中找到合成出来的物品并设为选中
                    if(items[selectedIndex].definition.type==10&&craftResult.definition.type!=8){
                        for(int i=0;i<items.length;i++){
                            if(items[i].definition.id==craftResult.definition.id){
                                selectedIndex=i;
                                break;
                            }
                        }
                        // Snap the grid to the 7-slot page that holds the selection; for example,
                        // index 9 gives offset 7.
                        bagOffset = (selectedIndex / 7) * 7;
                    }
                    applyItemInfo(items[selectedIndex]);
                    Game.hud.messageBox.show(storyText.toString());
                    break;
            }
        }
        drawDetailText(g, 74, 180, 110);
    }

    private void drawItemGrid(Graphics g, int y, InventoryItem currentItem) {
        int quarterW = barEmpty.getWidth() / 10;
        // Seven slots are drawn 26 px apart starting at bagOffset. The loop stops early at the end
        // of the list.
        for (int i = 0; i < 7; i++) {
            if (i + bagOffset >= items.length) break;
            InventoryItem item = items[i + bagOffset];
            // 物品
            item.definition.drawIcon(g, 30 + i * 26+5,y+3);
            // 已装备标记
            if (item.definition.isEquippable() && Game.player.equipped[item.definition.type - 1] != null) {
                if(Game.player.equipped[item.definition.type - 1].definition.id == item.definition.id){
                    g.drawImage(badgeImage, 30 + i * 26 + nameFrame.getWidth() - 2, y+nameFrame.getHeight()-3, 40);
                }
            }
            // 数量
            if(item.count>1)DrawUtil.drawNumber(g,item.count,barEmpty,quarterW,0,30 + i * 26+nameFrame.getWidth()-2,y+nameFrame.getHeight()-8);
        }
        // 选中
        if(browsing==false||state!=3){
            g.setColor(0xF6FF66);
            g.drawRect(30 + 26 * (selectedIndex - bagOffset) + 2, y, 21, 21);
        }
        // An item with id 0 gets no large icon.
        if (currentItem.definition.id == 0) return;
        // 按类别绘制大图标
        int i2=currentItem.definition.type-1;
        // Types 10 and 8 share cell 3, and type 7 picks its cell by variant. Cell i2 sits at
        // column i2 % 2 and row i2 / 2, so cell 3 is the bottom-right quarter.
        if(i2==9||i2==7)i2=3;
        if(i2==6)i2=currentItem.definition.variant;
        final int quarterW2=sideImageC.getWidth()>>1;
        final int quarterH2=sideImageC.getHeight()>>1;
        DrawUtil.drawClip(g, sideImageC, 102, 116,quarterW2*(i2%2),quarterH2*(i2/2),quarterW2,quarterH2);
    }

}
