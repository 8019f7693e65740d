/*
 * Runs a vertical-scrolling shooting stage in which render is called once per frame and both
 * advances the game and draws it. Each frame it moves the hero from the held key, scrolls clouds
 * and rocks, fires the hero's beams, spawns enemies or boss patterns, moves and collides bullets,
 * and then paints everything plus the HUD. Bullets live in two fixed pools of packed int arrays,
 * beamBullets and hostileBullets, whose inclusive start..end ranges are kept in fields and
 * rewritten by addBullet and by the compaction loops in render. setStage picks the mode: 0 and 4
 * only scroll, 1 and 6 end after killTarget kills, and 2 is the boss fight, which ends after the
 * boss death animation. When the hero's hit points reach zero, a revive choice is shown through
 * messageBox, and onConfirm and onCancel act on the answer.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Bullet slots: [0] packed x << 16 | y, [1] hit points (negative homes in on the hero),
 * [2]/[3] step, [4] alive flag << 24 | kind << 16 | frame << 8 | pool flag,
 * [5] frame limit, [6] effect state << 16 | effect frame.
 */
public final class StageScene implements MenuView {
    /**
     * Used for the revive prompt. While it is active, key presses go to it and the per-frame game
     * update is paused.
     */
    MessageBox messageBox = new MessageBox();
    /**
     * Last stage number passed to setStage. render checks it for 0 (no HUD) and 6 (no shield
     * sprite), and checkHits checks it for 6.
     */
    private int gameState;
    private Task heroTask = new Task();
    Task mountTask = new Task();
    Task shieldTask = new Task();
    private Task enemyTask = new Task();
    private Task hitFlashTask = new Task();
    Task bossTask = new Task();
    Task bossShieldTask = new Task();
    private Task deathTask = new Task();
    Image sideImage;
    Image bulletImage;
    private Image bossShotImage;
    Image cloudImage;
    Image cloudDarkImage;
    Image rockImage;
    /**
     * Number of live clouds. Slots 0..cloudCount-1 of the three cloud arrays are in use, at most
     * 5.
     */
    private int cloudCount = 0;
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudType;
    /**
     * y of the highest cloud. New clouds are placed one to two image heights above it, so they do
     * not stack on top of each other.
     */
    private int cloudMinY = 320;
    private int[] rockX;
    private int[] rockY;
    private int[] rockType;
    /**
     * Counts every render call, even while gameplay is paused. It paces cloud spawning, unlike
     * tick.
     */
    private int frameCount = 0;
    private Rect heroHitBox = new Rect();
    private int heroX = 120;
    private int heroY = 270;
    private int pendingKey;
    private boolean bossActive;
    private boolean gameRunning;
    /**
     * Set when the boss death animation finishes. Together with bossHp at 0 it ends the boss
     * stage, and it stops all bullet drawing.
     */
    private boolean bossDefeated;
    private int killCount;
    /**
     * Kill stages end when killCount reaches this value.
     */
    private int killTarget = 15;
    private int heroAttack;
    /**
     * Set once from the player's base attack when the scene is built. It is used as the hero's
     * defence against bullets and boss contact.
     */
    private int heroDefense = Game.player.baseAttack;
    /**
     * bossMaxHp copies this starting value, and setStage(2) restores bossHp from it.
     */
    private int bossHp = 60000;
    private int bossMaxHp = bossHp;
    private int bossDefense = 100;
    private int bossTouchDamage = 100;
    private int bulletAttack = 80;
    private int bossHpPercent = 100;
    /**
     * Gameplay counter that advances only on frames where the game update runs. Every spawn and
     * boss pattern keys off it.
     */
    private int tick = 0;
    /**
     * Pool of the hero's beams, five slots each, so they carry no frame limit or effect state.
     * beamPoolStart and beamPoolEnd bound the used range inclusively.
     */
    private int[][] beamBullets = new int[50][5];
    private int beamPoolStart;
    private int beamPoolEnd;
    /**
     * Pool of enemies and enemy shots, 200 entries of seven slots each, bounded inclusively by
     * hostilePoolStart and hostilePoolEnd.
     */
    private int[][] hostileBullets = new int[200][7];
    private int hostilePoolStart;
    private int hostilePoolEnd;
    /**
     * Recomputed by render before every volley. The x values are kept already shifted into the
     * high half, ready to be ORed with a y.
     */
    private int beamLeftX = (heroX << 16) - 20;
    private int beamRightX = (heroX << 16) + 20;
    private int beamTopY = heroY - 20;
    private int beamBottomY = heroY - 10;
    /**
     * Beam templates copied into the pool by addBullet. By the layout above, 16842752 is alive 1,
     * kind 1, frame 0, pool flag 0, so they go to the beam pool. Slot 1 holds a positive value, so
     * they do not home, and the step 0,-30 moves them 30 pixels up each update.
     */
    private int[] leftBeam = {beamLeftX | beamBottomY, heroY, 0, -30, 16842752};
    private int[] centerBeam = {heroX << 16 | beamTopY, heroY, 0, -30, 16842752};
    private int[] rightBeam = {beamRightX | beamBottomY, heroY, 0, -30, 16842752};
    /**
     * By the layout above, 16908289 is alive 1, kind 2, pool flag 1, and the enemy starts with 500
     * hit points. render fills in the position, a downward step of 5 and a random frame limit
     * before each spawn.
     */
    private int[] enemyTemplate = {0, 500, 0, 0, 16908289, 0, 0};
    /**
     * Boss name drawn above the boss hit point bar. Only setStage(2) sets it.
     */
    private char[] bannerText;
    private int bossX = 120;
    private int bossY = 80;
    /**
     * Both boss rectangles are refilled from the boss sprite bounds on each update. Beams are
     * tested against the body rectangle, and the hero's hit box is tested against the touch
     * rectangle.
     */
    private Rect bossBodyRect = new Rect();
    private Rect bossTouchRect = new Rect();
    /**
     * 0 is normal, 1 plays the shield flash after a beam hit, and 2 plays the death animation.
     */
    private int bossPhase;

    /**
     * Loads the hero, mount and shield sprites and the scenery images, then seeds the scenery and
     * enters stage 0. The loads share one try block, so the first failure skips every later load
     * in it and is otherwise ignored. initClouds reads cloudImage, so it has to run after the
     * loads.
     */
    public StageScene() {
        messageBox.menu = this;
        ImageCache cache = ImageCache.getInstance();
        try {
            SpriteLoader.getInstance().load((short) 42, this.heroTask);
            this.heroTask.value = 0;
            this.heroTask.reset();
            SpriteLoader.getInstance().load((short) 92, this.mountTask);
            this.mountTask.value = 1;
            this.mountTask.reset();
            SpriteLoader.getInstance().load((short) 101, this.shieldTask);
            this.shieldTask.value = 0;
            this.shieldTask.reset();
            this.cloudImage = cache.getImage((short) 186);
            this.cloudDarkImage = cache.getImage((short) 187);
            byte[] src = cache.getBytes(192);
            this.rockImage = Image.createImage(src, 0, src.length);
            this.rockImage = DrawUtil.tint(this.rockImage, 16777215);
            this.sideImage = cache.getImage((short) 209);
        } catch (Exception e) {
        }
        initClouds();
        setStage(0);
    }

    /**
     * Enters a stage. Every call first rerolls heroAttack and recomputes bulletAttack. Stages 0
     * and 4 clear the pools and stop gameplay. Stages 1 and 6 clear the pools, reset the kill
     * count and load the enemy, hit flash and death sprites. Stage 2 clears the pools, restores
     * full boss hit points and loads the boss sprites. Any other value only sets gameRunning.
     */
    public final void setStage(int stage) {
        this.gameState = stage;
        this.heroAttack = Game.player.rollAttack();
        // Ties the damage taken from bullets to heroDefense, always 30.
        this.bulletAttack = this.heroDefense + 30;
        // A critical roll (the sign bit) keeps only its low 24 bits.
        if (this.heroAttack < 0) {
            this.heroAttack &= 16777215;
        }
        if (stage == 0 || stage == 4) {
            MusicPlayer.getInstance().play("outside.mid");
            resetWorld();
            this.gameRunning = false;
            this.bossActive = false;
            return;
        }
        this.gameRunning = true;
        if (stage == 1 || stage == 6) {
            MusicPlayer.getInstance().play("outside.mid");
            resetWorld();
            this.killCount = 0;
            this.bossActive = false;
            try {
                // enemyTask is replaced on each entry to a kill stage. The other tasks are reloaded
                // in place.
                this.enemyTask = new Task();
                SpriteLoader.getInstance().load((short) 56, this.enemyTask);
                this.enemyTask.reset();
                SpriteLoader.getInstance().load((short) 135, this.hitFlashTask);
                this.hitFlashTask.value = 0;
                this.hitFlashTask.reset();
                SpriteLoader.getInstance().load((short) 122, this.deathTask);
                this.deathTask.value = 0;
                this.deathTask.reset();
            } catch (Exception e) {
            }
            // The hit box starts as the mount's bounds. render re-reads it and offsets it to the
            // hero on every update.
            this.mountTask.getBounds(this.heroHitBox);
            return;
        }
        if (stage == 2) {
            MusicPlayer.getInstance().play("boss.mid");
            this.bannerText = "火鸦".toCharArray();
            resetWorld();
            this.bossActive = true;
            this.bossDefeated = false;
            this.bossHp = this.bossMaxHp;
            this.bossHpPercent = 100;
            this.bossX = 120;
            try {
                SpriteLoader.getInstance().load((short) 77, this.bossTask);
                this.bossTask.value = 7;
                this.bossTask.reset();
                this.bossTask.x = this.bossX;
                this.bossTask.y = this.bossY;
                SpriteLoader.getInstance().load((short) 135, this.bossShieldTask);
                this.bossShieldTask.value = 0;
                this.bossShieldTask.reset();
                this.bulletImage = ImageCache.getInstance().getImage((short) 207);
                this.bossShotImage = ImageCache.getInstance().getImage((short) 208);
            } catch (Exception e) {
            }
            // Seeds the body rectangle from the boss sprite. render refreshes both boss rectangles
            // only while this one is non-empty.
            this.bossTask.getBounds(this.bossBodyRect);
            this.bossPhase = 0;
        }
    }

    /**
     * Places up to five clouds, each higher than the last, starting below cloudMinY at 320, and
     * stops early once a cloud lands above the top edge. Example: if the first cloud lands at y
     * 150, the second is placed between minus the image height and 150 minus the image height. It
     * then scatters five rocks over the 240 by 320 screen.
     */
    private void initClouds() {
        this.cloudX = new int[5];
        this.cloudY = new int[5];
        this.cloudType = new int[5];
        int i = 0;
        while (i < 5) {
            int randomType = Game.random(0, 5);
            // Folds the random value into the four cloud types 0..3: values above 3 lose 4.
            this.cloudType[i] = randomType > 3 ? randomType - 4 : randomType;
            this.cloudX[i] = Game.random(0, 240);
            this.cloudY[i] = Game.random(-this.cloudImage.getHeight(), this.cloudMinY - this.cloudImage.getHeight());
            // cloudMinY now holds the newest, highest cloud's y, and the next cloud is placed
            // above it.
            this.cloudMinY = this.cloudY[i];
            this.cloudCount++;
            if (this.cloudMinY < 0) {
                break;
            }
            i++;
        }
        this.rockX = new int[5];
        this.rockY = new int[5];
        this.rockType = new int[5];
        i = 0;
        while (i < 5) {
            this.rockType[i] = Game.random(0, 1);
            this.rockX[i] = Game.random(0, 240);
            this.rockY[i] = Game.random(0, 320);
            i++;
        }
    }

    /**
     * Empties both bullet pools and puts the hero back at its start point. Cloud and rock
     * positions are kept.
     */
    private void resetWorld() {
        this.beamBullets = new int[50][5];
        this.beamPoolStart = 0;
        this.beamPoolEnd = 0;
        this.hostileBullets = new int[200][7];
        this.hostilePoolStart = 0;
        this.hostilePoolEnd = 0;
        this.heroX = 120;
        this.heroY = 270;
    }

    /**
     * Routes the key to the message box first, then to an open action menu. Only when neither
     * takes the key does it become the held movement key.
     */
    public final void keyPressed(int keyCode) {
        if (this.messageBox.isActive()) {
            this.messageBox.onKey(keyCode);
            return;
        }
        if (Game.actionMenu != null && Game.actionMenu.isUiOpen()) {
            Game.actionMenu.keyPressed(keyCode);
            return;
        }
        this.pendingKey = keyCode;
    }

    /**
     * Clears the held key, which stops hero movement on the next frame.
     */
    public final void keyReleased() {
        this.pendingKey = 0;
    }

    /**
     * Does one whole frame. Movement and scenery always advance. Game logic runs only when no
     * message box, action menu, dialog or scene animation is up. Drawing and the HUD always
     * follow.
     */
    public final void render(Graphics graphics) {
        // pendingKey stays set until keyReleased, so a held direction moves the hero 10 pixels
        // every frame. 52, 54, 56 and 50 are the keypad digits 4, 6, 8 and 2. x stays within
        // 10..230 and y within 160..310.
        switch (this.pendingKey) {
            case 52:
            case -3:
                if (this.heroX > 10) {
                    this.heroX -= 10;
                    break;
                }
                break;
            case 54:
            case -4:
                if (this.heroX < 230) {
                    this.heroX += 10;
                    break;
                }
                break;
            case 56:
            case -2:
                if (this.heroY < 310) {
                    this.heroY += 10;
                    break;
                }
                break;
            case 50:
            case -1:
                if (this.heroY > 160) {
                    this.heroY -= 10;
                    break;
                }
                break;
        }
        this.frameCount++;
        // cloudMinY first rises with the clouds, and the loop then lowers it again to the topmost
        // live cloud.
        this.cloudMinY++;
        int cloudIdx = 0;
        while (cloudIdx < this.cloudCount) {
            this.cloudY[cloudIdx] = this.cloudY[cloudIdx] + 1;
            if (this.cloudY[cloudIdx] < this.cloudMinY) {
                this.cloudMinY = this.cloudY[cloudIdx];
            }
            // A cloud past the bottom is replaced by the last live one, and the index is stepped
            // back. That way the moved cloud, not yet visited in this pass, still gets its 1-pixel
            // move and its bottom check.
            if (this.cloudY[cloudIdx] >= 320) {
                this.cloudCount--;
                if (cloudIdx < this.cloudCount) {
                    this.cloudX[cloudIdx] = this.cloudX[this.cloudCount];
                    this.cloudY[cloudIdx] = this.cloudY[this.cloudCount];
                    this.cloudType[cloudIdx] = this.cloudType[this.cloudCount];
                    cloudIdx--;
                }
            }
            cloudIdx++;
        }
        int rockIdx = 0;
        while (rockIdx < 5) {
            // Rocks fall 4 pixels per frame, four times the cloud speed. They respawn one to two
            // image heights above the top with a new x and type.
            this.rockY[rockIdx] = this.rockY[rockIdx] + 4;
            if (this.rockY[rockIdx] >= 320) {
                this.rockType[rockIdx] = Game.random(0, 1);
                this.rockX[rockIdx] = Game.random(0, 240);
                this.rockY[rockIdx] = Game.random(-(this.rockImage.getHeight() << 1), -this.rockImage.getHeight());
            }
            rockIdx++;
        }
        // Every tenth frame a cloud is added if fewer than five are live. cloudMinY is capped at 0
        // first, so a new cloud always starts at least one image height above the screen.
        if (this.frameCount % 10 == 0 && this.cloudCount < 5) {
            if (this.cloudMinY > 0) {
                this.cloudMinY = 0;
            }
            int randomType = Game.random(0, 5);
            this.cloudType[this.cloudCount] = randomType > 3 ? randomType - 4 : randomType;
            this.cloudX[this.cloudCount] = Game.random(0, 240);
            this.cloudY[this.cloudCount] = Game.random(this.cloudMinY - (this.cloudImage.getHeight() << 1), this.cloudMinY - this.cloudImage.getHeight());
            this.cloudMinY = this.cloudY[this.cloudCount];
            this.cloudCount++;
        }
        // Gameplay is frozen while any overlay is up, but drawing below still runs.
        if (!this.messageBox.isActive() && !Game.actionMenu.isUiOpen() && !Game.navigator.dialogOpen && !Game.navigator.sceneAnimActive) {
            if (this.gameRunning) {
                // Boss stages end once the death animation has finished, and kill stages end when
                // killCount reaches killTarget. The listener is cleared after firing, so the end
                // event is sent only once.
                if ((this.bossActive && this.bossHp <= 0 && this.bossDefeated) || (!this.bossActive && this.killCount >= this.killTarget)) {
                    if (Game.navigator.listener != null) {
                        this.gameRunning = false;
                        Game.setVar("游戏结束", 1);
                        Game.navigator.listener.onEvent(0, 0, null);
                        Game.navigator.listener = null;
                    }
                } else {
                    // Beams fire on even ticks: left and right at heroX minus and plus 10, 10
                    // pixels above the hero, and the centre beam 20 pixels above. Example: a hero
                    // at 120,270 packs the left beam as 110 << 16 | 260.
                    if ((this.tick & 1) == 0) {
                        this.beamLeftX = this.heroX - 10 << 16;
                        this.beamRightX = this.heroX + 10 << 16;
                        this.beamTopY = this.heroY - 20;
                        this.beamBottomY = this.heroY - 10;
                        this.leftBeam[0] = this.beamLeftX | this.beamBottomY;
                        this.rightBeam[0] = this.beamRightX | this.beamBottomY;
                        this.centerBeam[0] = this.heroX << 16 | this.beamTopY;
                        addBullet(this.beamBullets, this.leftBeam, this.beamPoolStart, this.beamPoolEnd);
                        addBullet(this.beamBullets, this.centerBeam, this.beamPoolStart, this.beamPoolEnd);
                        addBullet(this.beamBullets, this.rightBeam, this.beamPoolStart, this.beamPoolEnd);
                    }
                    if (!this.bossActive) {
                        // Every 16 ticks a new enemy appears at a random x in 2..238 and a y in
                        // 0..30, with a frame limit in 4..16.
                        if (this.tick % 16 == 0) {
                            this.enemyTemplate[0] = (Game.random(2, 238) << 16) | Game.random(0, 30);
                            this.enemyTemplate[3] = 5;
                            this.enemyTemplate[5] = Game.random(4, 16);
                            addBullet(this.hostileBullets, this.enemyTemplate, this.hostilePoolStart, this.hostilePoolEnd);
                        }
                    } else if (!this.bossDefeated && this.tick >= 20) {
                        if (this.tick % 100 < 10) {
                            fireBossShots();
                            this.bossX -= 5;
                            if (this.bossX < 70) {
                                this.bossX = 70;
                            }
                            this.bossTask.x = this.bossX;
                        } else if (this.tick % 100 < 20) {
                            fireBossShots();
                            this.bossX += 5;
                            if (this.bossX > 170) {
                                this.bossX = 170;
                            }
                            this.bossTask.x = this.bossX;
                        } else if ((this.tick & 255) < 64) {
                            int shotIndex = this.tick & 31;
                            int packedOrigin = (this.bossX << 16) | ((this.bossY + 40) & 65535);
                            int[][] ringSpawn = new int[][]{{packedOrigin, 0, 0, 7, 17104897, 0, 0}, {packedOrigin, 0, 5, 5, 17104897, 0, 0}, {packedOrigin, 0, 6, 3, 17104897, 0, 0}, {packedOrigin, 0, 6, 0, 17104897, 0, 0}, {packedOrigin, 0, 6, -3, 17104897, 0, 0}, {packedOrigin, 0, 5, -5, 17104897, 0, 0}, {packedOrigin, 0, 3, -6, 17104897, 0, 0}, {packedOrigin, 0, 0, -7, 17104897, 0, 0}, {packedOrigin, 0, -3, -6, 17104897, 0, 0}, {packedOrigin, 0, -5, -5, 17104897, 0, 0}, {packedOrigin, 0, -6, -3, 17104897, 0, 0}, {packedOrigin, 0, -7, 0, 17104897, 0, 0}, {packedOrigin, 0, -6, 3, 17104897, 0, 0}, {packedOrigin, 0, -5, 5, 17104897, 0, 0}, {packedOrigin, 0, -3, 6, 17104897, 0, 0}, null};
                            addBullet(this.hostileBullets, ringSpawn[shotIndex & 15], this.hostilePoolStart, this.hostilePoolEnd);
                        } else if ((this.tick & 31) < 8 && (this.tick & 1) == 0) {
                            int packedOrigin = (this.bossX << 16) | (this.bossY + 40);
                            int[][] burstSpawn = new int[][]{{packedOrigin, 0, 0, 20, 17104897, 0, 0}, {packedOrigin, 0, 20, 20, 17104897, 0, 0}, {packedOrigin, 0, -20, 20, 17104897, 0, 0}, {packedOrigin, 0, 10, 20, 17104897, 0, 0}, {packedOrigin, 0, -10, 20, 17104897, 0, 0}};
                            int burstIndex = 0;
                            while (burstIndex < burstSpawn.length) {
                                addBullet(this.hostileBullets, burstSpawn[burstIndex], this.hostilePoolStart, this.hostilePoolEnd);
                                burstIndex++;
                            }
                        }
                    }
                    // Spawns above are added before the update, so a bullet added this frame moves
                    // once before it is first drawn.
                    this.tick++;
                    updateBullets(this.hostileBullets, this.hostilePoolStart, this.hostilePoolEnd);
                    updateBullets(this.beamBullets, this.beamPoolStart, this.beamPoolEnd);
                    this.mountTask.getBounds(this.heroHitBox);
                    // The hit box follows the mount, which is drawn 75 pixels below the hero's
                    // point.
                    this.heroHitBox.translate(this.heroX, this.heroY + 75);
                    // getBounds fills the rectangle with the boss sprite's area and translate moves
                    // it to the boss position. An empty body rectangle skips both.
                    if (!this.bossBodyRect.isEmpty()) {
                        this.bossTask.getBounds(this.bossBodyRect);
                        this.bossBodyRect.translate(this.bossX, this.bossY);
                        this.bossTask.getBounds(this.bossTouchRect);
                        this.bossTouchRect.translate(this.bossX, this.bossY);
                    }
                    // Hostile bullets are tested against the hero first, then beams against the
                    // boss and enemies. Both tests use the positions after this frame's move and
                    // the hit boxes refreshed just above.
                    checkHits(this.hostileBullets, this.hostilePoolStart, this.hostilePoolEnd);
                    checkHits(this.beamBullets, this.beamPoolStart, this.beamPoolEnd);
                    // Contact with the boss costs bossTouchDamage minus heroDefense on every
                    // update the rectangles overlap, unless the hero is invulnerable. With a
                    // defence of 40, for example, that is 60 hit points a frame.
                    if (this.bossActive && !this.bossDefeated && this.bossTouchRect.intersects(this.heroHitBox) && !Game.player.invulnerable) {
                        int damage = this.bossTouchDamage - this.heroDefense;
                        if (damage > 0) {
                            Game.player.hp -= damage;
                        }
                        promptRevive();
                    }
                    // remove dead or off-screen bullets by moving the last one into their slot
                    for (int i = this.beamPoolStart; i <= this.beamPoolEnd; i++) {
                        if (isRemoved(this.beamBullets[i]) || isOutOfBounds(this.beamBullets[i])) {
                            // i is stepped back so the bullet just copied in is checked too. When
                            // the dead bullet is already the last one, only its alive byte is
                            // cleared and end stays, so the slot remains in the range.
                            if (i < this.beamPoolEnd) {
                                System.arraycopy(this.beamBullets[this.beamPoolEnd], 0, this.beamBullets[i], 0, this.beamBullets[i].length);
                                int[] last = this.beamBullets[this.beamPoolEnd];
                                last[4] = last[4] & 16777215;
                                this.beamPoolEnd--;
                                i--;
                            } else {
                                int[] last = this.beamBullets[this.beamPoolEnd];
                                last[4] = last[4] & 16777215;
                            }
                        }
                    }
                    // Same compaction for the hostile pool, which keeps the live entries packed
                    // from hostilePoolStart.
                    for (int i = this.hostilePoolStart; i <= this.hostilePoolEnd; i++) {
                        if (isRemoved(this.hostileBullets[i]) || isOutOfBounds(this.hostileBullets[i])) {
                            if (i < this.hostilePoolEnd) {
                                System.arraycopy(this.hostileBullets[this.hostilePoolEnd], 0, this.hostileBullets[i], 0, this.hostileBullets[i].length);
                                int[] last = this.hostileBullets[this.hostilePoolEnd];
                                last[4] = last[4] & 16777215;
                                this.hostilePoolEnd--;
                                i--;
                            } else {
                                int[] last = this.hostileBullets[this.hostilePoolEnd];
                                last[4] = last[4] & 16777215;
                            }
                        }
                    }
                }
            }
        }
        // The draw order sets the layering: background, clouds, rocks, boss, bullets, mount,
        // shield, hero, then HUD and overlays.
        graphics.setColor(1597084);
        graphics.fillRect(0, 0, 240, 320);
        int cloud = 0;
        while (cloud < this.cloudCount) {
            // Cloud types 0 and 1 use the light image and 2 and 3 the dark one. Odd types pass 2
            // as the drawRegion transform instead of 0.
            Image img = ((this.cloudType[cloud] / 2) == 0 ? this.cloudImage : this.cloudDarkImage);
            DrawUtil.drawRegion(graphics, img, 0, 0, img.getWidth(), img.getHeight(), ((this.cloudType[cloud] + 1) % 2 == 0 ? 2 : 0), this.cloudX[cloud], this.cloudY[cloud], 0);
            cloud++;
        }
        int rock = 0;
        while (rock < 5) {
            DrawUtil.drawRegion(graphics, this.rockImage, 0, 0, this.rockImage.getWidth(), this.rockImage.getHeight(), (this.rockType[rock] == 0 ? 2 : 0), this.rockX[rock], this.rockY[rock], 0);
            rock++;
        }
        // Phase 2 plays deathTask until it is done and then sets bossDefeated, after which nothing
        // is drawn for the boss. Phase 1 draws the shield flash over the boss and returns to phase
        // 0 when the flash ends. The boss animation loops by resetting when done.
        if (this.bossActive) {
            if (this.bossPhase == 2) {
                if (!this.bossDefeated) {
                    this.deathTask.render(graphics, 0, 0);
                    if (this.deathTask.isDone()) {
                        this.bossDefeated = true;
                    } else {
                        this.deathTask.update();
                    }
                }
            } else {
                this.bossTask.render(graphics, 0, 0);
                if (this.bossPhase == 1) {
                    this.bossShieldTask.render(graphics, -this.bossX, -this.bossY);
                    if (this.bossShieldTask.isDone()) {
                        this.bossShieldTask.reset();
                        this.bossPhase = 0;
                    } else {
                        this.bossShieldTask.update();
                    }
                }
                if (this.bossTask.isDone()) {
                    this.bossTask.reset();
                } else {
                    this.bossTask.update();
                }
            }
        }
        drawBullets(graphics, this.hostileBullets, this.hostilePoolStart, this.hostilePoolEnd);
        drawBullets(graphics, this.beamBullets, this.beamPoolStart, this.beamPoolEnd);
        // The mount is drawn 75 pixels below the hero point, the same offset the hit box uses.
        this.mountTask.render(graphics, -this.heroX, -this.heroY - 75);
        this.mountTask.restart();
        // Stage 6 hides the shield sprite.
        if (this.gameState != 6) {
            this.shieldTask.render(graphics, -this.heroX - 4, 20 - this.heroY);
        }
        this.heroTask.render(graphics, -this.heroX + 4, -this.heroY);
        // Invulnerability time counts only on frames without an open menu or message box, using
        // FrameCounter.stageTicks. When the elapsed count reaches invulnerableTime, all three
        // fields are cleared.
        if (Game.player.invulnerable && !Game.actionMenu.isUiOpen() && !this.messageBox.isActive()) {
            FrameCounter.stageTicks++;
            if (FrameCounter.stageTicks - Game.player.invulnerableStart >= Game.player.invulnerableTime) {
                Game.player.invulnerable = false;
                Game.player.invulnerableStart = 0;
                Game.player.invulnerableTime = 0;
            }
        }
        // Kill stages show the running kill count.
        if (this.gameState != 0 && !this.bossActive) {
            graphics.setColor(16711680);
            BitmapFont.getInstance().drawAlignedString(graphics, new StringBuffer().append("杀死个数:").append(this.killCount).toString(), 20, 50, 0);
        }
        // Boss bar: the fill is percent * 180 / 100 pixels wide, so 75 percent gives 135 of the
        // 180 pixels.
        if (this.gameState != 0 && this.bossActive) {
            int percent = this.bossHpPercent;
            graphics.setColor(0);
            graphics.fillRect(28, 287, 184, 11);
            graphics.setColor(5973119);
            graphics.fillRect(29, 289, 182, 7);
            graphics.setColor(15343360);
            graphics.fillRect(30, 290, percent * 180 / 100, 5);
            graphics.setColor(16777215);
            graphics.fillRect(28, 287, 184, 1);
            BitmapFont.getInstance().drawShadowedText(graphics, this.bannerText, 30, 270, 15343360, 0);
        }
        // The message box paints over the game. If the action menu is also open, the box is
        // painted again after the menu so it stays on top.
        if (this.messageBox.isActive()) {
            this.messageBox.update();
            this.messageBox.paint(graphics);
        }
        if (Game.actionMenu.isUiOpen()) {
            Game.actionMenu.paint(graphics);
            if (this.messageBox.isActive()) {
                this.messageBox.update();
                this.messageBox.paint(graphics);
            }
        }
    }

    /**
     * Acts only at zero or fewer hit points, so callers can run it after any damage. In game mode
     * 2 before the story is unlocked, it offers a free revive in place. Otherwise the prompt text
     * comes from text table entry 132.
     */
    private void promptRevive() {
        if (Game.player.hp <= 0) {
            // Mode 109 is what onConfirm and onCancel look for when the revive choice closes.
            this.messageBox.mode = 109;
            if (Game.gameMode != 2 || Menu.storyUnlocked) {
                this.messageBox.showChoice(TextTable.getInstance().get((short) 132));
            } else {
                this.messageBox.showChoice("您还未开启关卡，是否免费原地复活？".toCharArray());
            }
        }
    }

    /**
     * Appends a copy of bullet to pool. start and end are copies, so the new range is written back
     * to the hostile or beam pool fields chosen by the pool flag in bullet[4]'s low byte, not by
     * which array was passed. A null entry is ignored, which lets a spawn table hold gaps.
     */
    private void addBullet(int[][] pool, int[] bullet, int start, int end) {
        if (bullet == null) {
            return;
        }
        boolean heroPool = (bullet[4] & 255) == 1;
        // A single-slot range whose entry is dead is overwritten in place instead of growing the
        // range. This also covers the empty pool after resetWorld.
        if (start == end && pool[start][4] >> 24 == 0) {
            System.arraycopy(bullet, 0, pool[start], 0, bullet.length);
        } else {
            end++;
            if (end < pool.length - 1) {
                System.arraycopy(bullet, 0, pool[end], 0, bullet.length);
            }
        }
        if (heroPool) {
            this.hostilePoolStart = start;
            this.hostilePoolEnd = end;
            return;
        }
        this.beamPoolStart = start;
        this.beamPoolEnd = end;
    }

    /**
     * Fires four shots from points 45 and 35 pixels to either side of the boss, 16 pixels below
     * its point. The six-value template is copied into slots 1..6, giving 0 hit points, no
     * sideways step, 20 pixels down per update and 17170433 in slot 4. That value is alive 1, kind
     * 6, pool flag 1, which is drawn with bossShotImage. Having 0 hit points means beams never
     * strike these shots.
     */
    private void fireBossShots() {
        int[] sourceX = new int[]{this.bossX - 45, this.bossX - 35, this.bossX + 45, this.bossX + 35};
        int originY = this.bossY + 16;
        int[] shotTemplate = new int[]{0, 0, 20, 17170433, 0, 0};
        int[][] bullets = new int[4][7];
        int i = 0;
        while (i < sourceX.length) {
            bullets[i][0] = (sourceX[i] << 16) | originY;
            System.arraycopy(shotTemplate, 0, bullets[i], 1, shotTemplate.length);
            i++;
        }
        int j = 0;
        while (j < bullets.length) {
            addBullet(this.hostileBullets, bullets[j], this.hostilePoolStart, this.hostilePoolEnd);
            j++;
        }
    }

    /**
     * Kinds 2, 3 and 4 are the animated enemies: they have sprite frames, a hit flash and a death
     * animation, and they stop moving and colliding once their hit points are 0.
     */
    private static boolean isAnimated(int[] bullet) {
        int kind = (bullet[4] >> 16) & 255;
        if (kind < 2 || kind > 4) {
            return false;
        }
        return true;
    }

    /**
     * Unpacks x and y as unsigned 16-bit halves. A coordinate that went negative therefore wraps
     * to a large value and also counts as off screen.
     */
    private static boolean isOutOfBounds(int[] bullet) {
        int x = (bullet[0] >> 16) & 65535;
        int y = bullet[0] & 65535;
        if (x < 0 || x >= 240 || y < 0 || y >= 320) {
            return true;
        }
        return false;
    }

    /**
     * The alive byte is the top byte of slot 4, read unsigned, so only 0 counts as removed.
     */
    private static boolean isRemoved(int[] bullet) {
        if ((bullet[4] >>> 24) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts entries in an inclusive range. A single slot counts only if it is alive, so 0 means
     * an empty pool. A start past end is counted as wrapping round the array: with 200 entries,
     * start 195 and end 3 give 5 + 3 = 8.
     */
    private int countRange(int[][] bullets, int start, int end) {
        if (start < end) {
            return (end - start) + 1;
        }
        if (start == end) {
            if (isRemoved(bullets[start])) {
                return 0;
            }
            return 1;
        }
        int normalized = ((bullets.length - 1) - start) + 1;
        return normalized + end;
    }

    /**
     * Moves each live bullet one step. Animated enemies with 0 hit points stay put while their
     * death animation plays. Positive hit points move straight by the step. Negative ones close on
     * the hero by the step on each axis and snap to it when within one step. Example: x 100
     * heading for hero x 120 with step 6 becomes 106, and from 118 it snaps to 120.
     */
    private void updateBullets(int[][] bullets, int start, int end) {
        if (countRange(bullets, start, end) == 0) {
            return;
        }
        for (int i = start; i <= end; i++) {
            int[] bullet = bullets[i];
            if (!isRemoved(bullet) && (!isAnimated(bullet) || bullet[1] != 0)) {
                int x = (bullet[0] >> 16) & 65535;
                int y = bullet[0] & 65535;
                int stepX = bullet[2];
                int stepY = bullet[3];
                boolean homing = bullet[1] < 0;
                if (!homing) {
                    x += stepX;
                    y += stepY;
                } else {
                    if (Math.abs(x - this.heroX) <= stepX) {
                        x = this.heroX;
                    } else if (x > this.heroX) {
                        x -= stepX;
                    } else if (x < this.heroX) {
                        x += stepX;
                    }
                    if (Math.abs(y - this.heroY) <= stepY) {
                        y = this.heroY;
                    } else if (y > this.heroY) {
                        y -= stepY;
                    } else if (y < this.heroY) {
                        y += stepY;
                    }
                }
                bullet[0] = (x << 16) | (y & 65535);
            }
        }
    }

    /**
     * Resolves collisions for one pool. Hostile entries (pool flag 1) hit the hero, except kinds 2
     * and 3, which never collide. Beams hit the boss body, or else the first hostile entry less
     * than 10 pixels away on both axes. A bullet that collides loses its alive byte at the end of
     * its pass.
     */
    private void checkHits(int[][] bullets, int start, int end) {
        if (countRange(bullets, start, end) == 0) {
            return;
        }
        for (int i = start; i <= end; i++) {
            if (!isRemoved(bullets[i]) && (!isAnimated(bullets[i]) || bullets[i][1] != 0)) {
                int x = (bullets[i][0] >> 16) & 65535;
                int y = bullets[i][0] & 65535;
                boolean enemyOwned = (bullets[i][4] & 255) == 1;
                if (!enemyOwned || (((bullets[i][4] >> 16) & 255) != 2 && ((bullets[i][4] >> 16) & 255) != 3)) {
                    boolean collided = false;
                    if (enemyOwned) {
                        boolean hit;
                        // The boss stage tests the bullet point itself, while other stages test
                        // the point 16 pixels above it.
                        if (this.bossActive) {
                            hit = this.heroHitBox.contains(x, y);
                        } else {
                            hit = this.heroHitBox.contains(x, y - 16);
                        }
                        collided = hit;
                        // An invulnerable hero still consumes the bullet but takes no damage.
                        if (hit && !Game.player.invulnerable) {
                            // setStage makes bulletAttack exactly heroDefense + 30, so each hit
                            // costs 30 hit points.
                            int damage = this.bulletAttack - this.heroDefense;
                            if (damage > 0) {
                                Game.player.hp -= damage;
                            }
                            // In stage 6, falling to 0 ends the stage through the listener when
                            // one is set, and the hero is put back to 1 hit point. The bullet is
                            // kept alive either way, and no revive is offered.
                            if (Game.player.hp <= 0 && this.gameState == 6) {
                                if (Game.navigator.listener != null) {
                                    this.gameRunning = false;
                                    Game.navigator.listener.onEvent(0, 0, null);
                                    Game.navigator.listener = null;
                                    Game.player.hp = 1;
                                }
                                collided = false;
                            } else {
                                promptRevive();
                            }
                        }
                    } else {
                        boolean bodyHit = !this.bossBodyRect.isEmpty() && this.bossBodyRect.contains(x, y);
                        if (bodyHit) {
                            collided = true;
                            // Beam damage to the boss is heroAttack minus half of bossDefense,
                            // floored at 0. With heroAttack 250 each hit removes 200 of the 60000
                            // hit points, so 300 hits are needed.
                            int damage = this.heroAttack - (this.bossDefense >> 1);
                            if (damage < 0) {
                                damage = 0;
                            }
                            this.bossHp -= damage;
                            // Only a drop below 0 starts the death phase and places deathTask at
                            // the boss. Otherwise the bar percent is refreshed (45000 of 60000
                            // gives 75) and phase 1 plays the shield flash.
                            if (this.bossHp < 0) {
                                this.bossHp = 0;
                                this.bossPhase = 2;
                                this.deathTask.x = this.bossX;
                                this.deathTask.y = this.bossY;
                            } else {
                                this.bossHpPercent = (this.bossHp * 100) / this.bossMaxHp;
                                this.bossPhase = 1;
                            }
                        } else if (countRange(this.hostileBullets, this.hostilePoolStart, this.hostilePoolEnd) != 0) {
                            int j = this.hostilePoolStart;
                            while (j <= this.hostilePoolEnd) {
                                if (!isRemoved(this.hostileBullets[j])) {
                                    int bx = (this.hostileBullets[j][0] >> 16) & 65535;
                                    int by = this.hostileBullets[j][0] & 65535;
                                    // Only the low 20 bits of slot 1 are hit points here. The top
                                    // four bits are kept when the value is rewritten below.
                                    int dmg = this.hostileBullets[j][1] & 1048575;
                                    int kind = (this.hostileBullets[j][4] >> 16) & 255;
                                    if (dmg != 0 && Math.abs(x - bx) < 10 && Math.abs(y - by) < 10) {
                                        collided = true;
                                        // Example: a 500 hit point enemy struck with heroAttack
                                        // 250 keeps 250 and flashes, and the next hit leaves 0 or
                                        // less and kills it.
                                        int left = dmg - this.heroAttack;
                                        if (left <= 0) {
                                            this.hostileBullets[j][1] = 0;
                                            // Kinds outside 2..4 die at once and count as a kill.
                                            // Animated kinds get effect state 2, and drawBullets
                                            // plays their death frames before removing them and
                                            // counting the kill.
                                            if (kind < 2 || kind > 4) {
                                                int[] target = this.hostileBullets[j];
                                                target[4] = target[4] & 16777215;
                                                this.killCount++;
                                            } else {
                                                this.hostileBullets[j][6] = 131072;
                                            }
                                        } else {
                                            this.hostileBullets[j][1] = this.hostileBullets[j][1] & -268435456;
                                            int[] target = this.hostileBullets[j];
                                            target[1] = target[1] | left;
                                            // Effect state 1 makes drawHitFlash play the
                                            // three-frame hit flash.
                                            this.hostileBullets[j][6] = 65536;
                                        }
                                        // One beam damages at most one enemy.
                                        break;
                                    }
                                }
                                j++;
                            }
                        }
                    }
                    if (collided) {
                        int[] bullet = bullets[i];
                        bullet[4] = bullet[4] & 16777215;
                    }
                }
            }
        }
    }

    /**
     * Draws every live bullet in a pool and advances its animation state in slots 4 and 6, so this
     * is also where enemies change kind. Nothing is drawn once the boss is defeated.
     */
    private void drawBullets(Graphics g, int[][] bullets, int start, int end) {
        if (this.bossActive && this.bossDefeated) {
            return;
        }
        if (countRange(bullets, start, end) == 0) {
            return;
        }
        for (int i = start; i <= end; i++) {
            int[] bullet = bullets[i];
            if (bullet != null && !isRemoved(bullet)) {
                int x = (bullet[0] >> 16) & 65535;
                int y = bullet[0] & 65535;
                int kind = (bullet[4] >> 16) & 255;
                int frame = (bullet[4] >> 8) & 255;
                int frameLimit = 0;
                int effectState = 0;
                // Only seven-slot hostile entries carry a frame limit and effect state. Five-slot
                // beams keep both at 0.
                if (bullet.length == 7) {
                    frameLimit = bullet[5] & 255;
                    effectState = (bullet[6] >> 16) & 65535;
                }
                if (kind >= 2 && kind <= 4 && effectState == 2) {
                    int effectFrame = bullet[6] & 65535;
                    this.deathTask.sprite.drawFrame(g, 0, effectFrame, x, y, this.deathTask);
                    // Death frames 0 to 4 are drawn, one per frame. After the fifth, the bullet is
                    // removed.
                    if (++effectFrame >= 5) {
                        bullet[4] = bullet[4] & 16777215;
                        this.killCount++;
                    } else {
                        bullet[6] = 131072 | effectFrame;
                    }
                } else {
                    switch (kind) {
                        // Kind 2 cycles four frames of row 3 while falling. Once its frame count
                        // passes the limit it becomes kind 3 and its vertical step drops to 0. The
                        // mask -16776961 clears the kind and frame bytes, and 196608 sets kind 3.
                        case 2:
                            this.enemyTask.sprite.drawFrame(g, 3, frame % 4, x, y, this.enemyTask);
                            frame++;
                            if (frame > frameLimit) {
                                bullet[4] = bullet[4] & -16776961;
                                bullet[4] = bullet[4] | 196608;
                                bullet[3] = 0;
                            } else {
                                bullet[4] = bullet[4] & -65281;
                                bullet[4] = bullet[4] | (frame << 8);
                            }
                            drawHitFlash(g, x, y, bullet);
                            break;
                        case 3:
                            // Kind 3 plays five frames of row 4 in place, then becomes kind 4,
                            // aimed at the hero with a tenth of the distance per step. Example:
                            // from 100,50 toward a hero at 120,270 the step is 2,22.
                            this.enemyTask.sprite.drawFrame(g, 4, frame, x, y, this.enemyTask);
                            frame++;
                            if (frame >= 5) {
                                bullet[4] = bullet[4] & -16776961;
                                bullet[4] = bullet[4] | 262144;
                                bullet[2] = (this.heroX - x) / 10;
                                bullet[3] = (this.heroY - y) / 10;
                            } else {
                                bullet[4] = bullet[4] & -65281;
                                bullet[4] = bullet[4] | (frame << 8);
                            }
                            drawHitFlash(g, x, y, bullet);
                            break;
                        case 4:
                            // Kind 4 alternates frames 0 and 1 while it flies on the fixed step
                            // set by kind 3. The mask -65281 clears only the frame byte.
                            this.enemyTask.sprite.drawFrame(g, 5, frame, x, y, this.enemyTask);
                            frame++;
                            if (frame >= 2) {
                                frame = 0;
                            }
                            bullet[4] = bullet[4] & -65281;
                            bullet[4] = bullet[4] | (frame << 8);
                            drawHitFlash(g, x, y, bullet);
                            break;
                        case 5: {
                            // bulletImage is a strip of four square frames, each width / 4 wide,
                            // drawn centred on the bullet point.
                            Image img = this.bulletImage;
                            int frameW = img.getWidth() / 4;
                            int halfW = frameW >> 1;
                            DrawUtil.drawClipped(g, img, x - halfW, y - halfW, frame * frameW, 0, frameW, frameW);
                            frame++;
                            if (frame >= 4) {
                                frame = 0;
                            }
                            bullet[4] = bullet[4] & -65281;
                            bullet[4] = bullet[4] | (frame << 8);
                            break;
                        }
                        default:
                            // Kind 6 uses bossShotImage. Other kinds, including the beams' kind 1,
                            // use sideImage, drawn above the point and centred on x.
                            Image img = ((kind == 6) ? this.bossShotImage : this.sideImage);
                            g.drawImage(img, x, y - img.getHeight(), Graphics.HCENTER | Graphics.TOP);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plays the hit flash only in effect state 1, showing frames 0 to 2 and then clearing slot 6.
     */
    private void drawHitFlash(Graphics g, int x, int y, int[] bullet) {
        int effectState = bullet[6] >> 16;
        int frame = bullet[6] & 65535;
        if (effectState == 1) {
            this.hitFlashTask.sprite.drawFrame(g, 0, frame, x, y, this.hitFlashTask);
            if (++frame >= 3) {
                bullet[6] = 0;
            } else {
                bullet[6] = 65536 | frame;
            }
        }
    }

    /**
     * Handles yes on the revive choice. In game mode 2 before the story is unlocked, it revives in
     * place with setMaxHp(50) and full hit points and records the revive in a game variable.
     * Otherwise it opens action menu 2.
     */
    public final void onConfirm() {
        switch (this.messageBox.mode) {
            case 109:
                if (Game.gameMode == 2 && !Menu.storyUnlocked) {
                    Game.player.setMaxHp(50);
                    Game.player.hp = Game.player.maxHp;
                    Game.setVar("复活一次", 1);
                } else if (Game.navigator.actionMenu != null) {
                    Game.navigator.actionMenu.openMenu(2);
                }
                break;
        }
    }

    /**
     * Declining the revive clears the navigator's menu flag and starts loading Player.storyText.
     */
    public final void onCancel() {
        switch (this.messageBox.mode) {
            case 109:
                Game.navigator.inMenu = false;
                Game.navigator.startLoadingText(Player.storyText);
                break;
        }
    }

    public final ScriptInterpreter getOverlay() {
        return null;
    }
}
