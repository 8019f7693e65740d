/*
 * Runs one play scene of the game. Key callbacks queue press and release events, and update drains
 * them each tick, routing each key to whichever view owns the screen. update then steps the
 * script, world, camera and dialog state, and paint draws the layered map, sprites, effects, HUD
 * and pop-ups in a fixed order. A background thread in run does the multi-step jobs picked by
 * sceneState and stepIndex: starting a new game, loading Globals.saveData or writing a save. Many
 * timed effects call resume on waitingScript when they end, so a script sets waitingScript before
 * it starts one of them. State is shared with the Globals, MapState and hero objects throughout.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends BaseScene implements
        SceneListener, ItemTemplate, Runnable {
    /**
     * Created in the constructor with this scene, the shared message box and keyState; menus, HUD,
     * tutorial, map view and notices are delegated to it.
     */
    AlchemyScreen hero;
    public boolean inMenu;
    public boolean inShop;
    /**
     * Name of the first script a new game runs, created in run's state-1 step 2.
     */
    private static String sceneName = "scene1_0";
    /**
     * Countdown set by scheduleScript to seconds * 10. The free-play branch of update decrements
     * it once per tick, and paint shows it divided by 10.
     */
    private int delayTicks;
    private Image flyImageLeft;
    private Image flyImageRight;
    /**
     * Particle arrays are shared by setMode's modes 2 and 5. particlePhase is only allocated in
     * mode 2, which is the only mode that reads it.
     */
    private boolean[] particleFlip;
    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeed;
    private byte[] particlePhase;
    /**
     * Raw image bytes loaded by initSprites. setMode 5 decodes them into flyImageLeft and
     * flyImageRight.
     */
    private byte[] flyImageDataLeft;
    private byte[] flyImageDataRight;
    public Image backgroundImage;
    public boolean ready = false;
    private AnimatedSprite currentSprite;
    private boolean spriteVisible;
    /**
     * Current and target alpha of currentSprite. drawSprite steps the first toward the second.
     */
    private int spriteAlpha;
    private int targetAlpha;
    KeyState keyState;
    /**
     * Written by queueEvent from the key callbacks and read by processEvents; both methods are
     * synchronized on this scene. The tutorial replaces the whole array when a wanted key arrives.
     */
    int[] eventQueue = new int[100];
    private int eventPending;
    private int eventCount;
    private Image hudLeft;
    private Image hudMiddle;
    private Image hudRight;
    /**
     * World position of the view's top-left corner. paint temporarily sets negative values to
     * centre maps smaller than the view, then puts the real values back.
     */
    int cameraX;
    int cameraY;
    private boolean flashActive;
    /**
     * Flash pattern index (command - 9) for onCommand's commands 9-16. paint draws patterns for
     * indexes 0-5.
     */
    private int flashType = 0;
    /**
     * Set by startDialog. When its fade-in finishes, drawTransition sets dialogDone, after which
     * paint shows drawDialogPage and key -7 sets the game-over variable.
     */
    public boolean dialogActive;
    private boolean dialogDone;
    private Image overlayImage;
    private boolean overlayVisible;
    private char[] dialogText;
    AnimatedSprite menuSprite;
    private boolean fadeOut;
    private Image fadeFrame;
    /**
     * 160x120 ARGB buffer (19200 ints) shared by the fade-out flash, transitions 9-11 and effect
     * mode 3; each user tiles it four times to cover 320x240.
     */
    private int[] screenBuffer;
    private int[] overlayBuffer;
    private boolean overlayEnabled;
    /**
     * Length in frames of the fade-out pulse. Half of it (17) is the peak frame and the frame
     * limit for transitions 9-11.
     */
    private int fadeDuration = 34;
    /**
     * Alpha change per frame in the fades. 17 steps of 15 give 255.
     */
    private int fadeSteps = 15;
    private AnimatedSprite effectSprite;
    private boolean effectPending;
    /**
     * Which job the scene is in. 1 is new-game loading on the thread, 2 is running play, 3 is
     * loading a save, 4 is saving. update acts only in 2; paint draws only in 2 and 4.
     */
    int sceneState = 0;
    /**
     * True while run's loop should continue. update does not step the script while it is set, so
     * the thread and the tick never both run it.
     */
    private boolean threadRunning;
    /**
     * Current step of the thread job. It is incremented after every pass of run's loop.
     */
    private int stepIndex;
    /**
     * Set by showLoadingScreen and startNewGame, cleared by resume. keyPressed drops all presses
     * while it is set.
     */
    boolean restarting;
    public long lastActionTime;
    /**
     * Centred caption drawn by paint. bubbleTimer removes it after 31 frames.
     */
    Caption textBubble;
    int bubbleTimer;
    boolean choiceMode;
    /**
     * True while a dialog line with its HUD panel is showing. Set by showDialog, cleared by
     * updateDialog when the last page is confirmed.
     */
    boolean transitioning;
    private Image iconImage;
    /**
     * subtitleText is drawn in the name box. loadingText is the dialog body drawn by drawSubtitle
     * from charOffset.
     */
    char[] subtitleText;
    char[] loadingText;
    short portraitId;
    short portraitFrame;
    /**
     * True puts the portrait on the left sliding right and the name box on the right. False starts
     * the portrait at x 317 and moves it left.
     */
    boolean transitionForward = true;
    private AnimatedSprite portraitSprite;
    private AnimatedSprite scrollBarSprite;
    private AnimatedSprite scrollBarSprite2;
    /**
     * Portrait x during the slide, and the slide progress counter that drawHud clamps at 320.
     * sliding stays true until the counter reaches 320.
     */
    private int slideX = 3;
    private int slideStep = 10;
    private boolean sliding = true;
    /**
     * charOffset is the first character of the dialog page now drawn. introEnd is drawText's
     * return value for that page, which updateDialog uses as the next page's start.
     */
    private int charOffset;
    private int introStep;
    private int introEnd;
    private int introCounter;
    /**
     * Script waiting on a scene effect. Transitions, curtains, camera moves, sprite fades, sprite
     * moves, scroll text and choices resume it when they end.
     */
    ScreenCallback waitingScript;
    private TextRenderer textRenderer;
    /**
     * When set, free-play presses and releases are ignored unless dialog mode (the menu) is on.
     */
    boolean cameraLocked;
    boolean shakeEnabled;
    private boolean cameraMoving;
    /**
     * Camera move target, already converted to a clamped top-left position, and the per-tick
     * velocity set by moveCamera.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraVelX;
    private int cameraVelY;
    /**
     * View size setCameraTarget centres within. The default 320x204 is the play area below the 36
     * px top band.
     */
    int viewWidth = 320;
    int viewHeight = 204;
    private Image scoreDigits;
    private Image bubbleDigits;
    private Image bubbleLabel;
    /**
     * Holds 20 bubble slots of five digit bytes each. Slot n's digits start at bubbleOffset[n] = n
     * * 5 and are stored least significant first.
     */
    private byte[] digitBuffer;
    private int activeBubbleCount;
    private byte[] bubbleOffset;
    private boolean[] bubbleIsShout;
    private Entity[] bubbleOwners;
    private short[] bubbleYOffset;
    private byte[] bubbleAge;
    private byte[] bubbleDigitCount;
    /**
     * Links between active bubbles in insertion order, with -1 meaning none. bubbleHead and
     * bubbleTail are -1 while the list is empty.
     */
    private byte[] bubbleNext;
    private byte[] bubblePrev;
    private int bubbleHead = -1;
    private int bubbleTail = -1;
    /**
     * Ten named sprite slots. A null name marks a free slot, and the four arrays are kept in step
     * by setSpriteSlot, drawSprites, resetScene and loadSprites.
     */
    private AnimatedSprite[] slotSprites = new AnimatedSprite[10];
    private boolean[] slotNotify = new boolean[10];
    private String[] slotNames = new String[10];
    private boolean[] slotRemoveFlags = new boolean[10];
    /**
     * Sprites shown by setEffects. effectTicks counts their frames up to 10.
     */
    private AnimatedSprite[] effectSprites;
    private int effectTicks;
    public AnimatedSprite panelSprite;
    /**
     * Timeout set by setNextScene. update subtracts 100 per free-play tick and resumes a script
     * waiting with code 42 when it reaches zero.
     */
    private long timeoutCounter;
    /**
     * Deferred NPC conversation. updateWorld starts it with the saved script index once no script
     * is running.
     */
    boolean npcTalkPending;
    Npc npcDialog;
    int savedNpcIndex;
    char[] itemNames;
    private boolean textRevealing;
    /**
     * Ring of up to 100 pending messages. paint shows the one at messageHead and slides it up, and
     * addMessage appends at messageTail.
     */
    private char[][] messageQueue = new char[100][];
    private int messageHead = 0;
    private int messageTail = 0;
    private int messageCount = 0;
    private int messageScroll;
    private MapState worldState;
    private ImageLoader imageLoader;
    private TextTable textTable;
    private int backgroundColor;
    private boolean centeredView;
    /**
     * Vertical shake toggled by setShake. shakeTick's parity picks the direction each frame.
     */
    private boolean shakeActive;
    private int shakeTick;
    /**
     * With blackScreen set, paint fills the play area with fadeColor instead of the map. While
     * fadeOut runs, fadeColor is reused as the frame counter of the flash.
     */
    public boolean blackScreen;
    private int fadeColor;
    /**
     * Two-frame jolt state driven by bounce and paint. bounceStep 1 means the upward frame is
     * still due.
     */
    private boolean bounceDown;
    private int bounceStep = 0;
    /**
     * Item slots held for menu and equipment code. releaseEquipped unloads equippedSlot's sprite.
     */
    public InventorySlot[] itemSlots;
    public InventorySlot focusSlot;
    public InventorySlot extraSlot;
    public InventorySlot equippedSlot;
    AnimatedSprite statusSprite = null;
    public AnimatedSprite[] iconSprites2 = new AnimatedSprite[2];
    private AnimatedSprite sparkSprite;
    /**
     * Sparkle burst state. sparkleX holds packed points, sparkleSpriteIndex picks a colorTable
     * entry per point, and sparkleIndex is the current spark frame.
     */
    private boolean sparkleActive;
    private int[] sparkleX;
    private short[] sparkleSpriteIndex;
    /**
     * Random tables built by initSparkleTables. waveTable rows hold a slope and four x offsets;
     * colorTable entries pack the row indexes.
     */
    private byte[][] waveTable;
    private int[] colorTable;
    private int sparkleIndex;
    SmsShop playerController;
    MessageBox dialogController;
    /**
     * Scrolling skip text shown by paint. skipOffset grows 3 px a frame, and key -7 or reaching
     * the end calls finishSkip.
     */
    boolean skipPending;
    char[] skipText;
    int skipOffset;
    private PanelLayout spriteLoader;
    /**
     * Letterbox state. Phase 0 closes bars to 40 px, 1 holds them, 2 opens them, and 4 hides the
     * bars, the 36 px offset and the HUD.
     */
    boolean curtainActive;
    private int curtainPhase;
    private int curtainHeight;
    /**
     * Full-screen paged text set by showScrollText. Pages in scrollText are split by '$';
     * textOffset and textLength select the revealed part of the current page.
     */
    private boolean textScrollActive;
    private char[] scrollText;
    private int textBackground;
    private int textColor;
    private int textOffset;
    private int textLength;
    private int textTicks;
    private boolean textFading;
    private int textAlpha;
    /**
     * Public flag for other code. drawScrollText hides the scroll indicator while it is set, and
     * drawWrappedText or the last page clear it.
     */
    public boolean textWaiting;
    public boolean stripesActive;
    /**
     * Full-screen transition run by drawTransition. transitionPos is its per-type counter, and
     * transitionFlip alternates the bars of type 1.
     */
    private boolean transitionActive;
    private int transitionType;
    private int transitionPos;
    private boolean transitionFlip;
    boolean waitingChoice;
    /**
     * cameraFrozen stops followPlayer and centerOnPlayer. cameraFollowOff makes update track the
     * entity named speakerName instead of the player.
     */
    boolean cameraFrozen;
    private boolean cameraFollowOff;
    private String speakerName;
    /**
     * Ring of up to 20 hit marks. Each packs x and y in 14 bits apiece plus a 4-bit age;
     * hitRingStart is the oldest entry and hitRingCount the number in use.
     */
    private int[] hitRing;
    private int hitRingStart;
    private int hitRingCount;
    /**
     * While paused, a release with key code 0 unpauses and resumes the script.
     */
    boolean paused;
    int pauseCounter;
    SceneAttachment attachment;
    /**
     * Ambient effect chosen by setMode. It starts at -1 so any first mode counts as a change.
     */
    private int effectMode;
    private int savedSceneIndex;
    /**
     * Named short values saved by saveFlags and read by loadFlags.
     */
    private Hashtable flagTable;
    ItemRecord pendingItem;
    private int effectColor;
    private int effectAlpha;
    /**
     * Parallel arrays for scripted sprite moves. Names index the sprite slots, and steps come from
     * setMoveTargets.
     */
    private String[] moveTargetNames;
    private int[] moveTargetX;
    private int[] moveTargetY;
    private int[] moveStepX;
    private int[] moveStepY;
    public boolean lightBeams;
    public int lightBeamFrame;
    /**
     * rayCenter is the packed point of the ray burst being drawn. hitStage picks its spread and is
     * advanced every frame of a burst.
     */
    private int rayCenter;
    private int hitStage;
    /**
     * Cleared when the map-name banner finishes.
     */
    boolean bannerBusy;
    /**
     * Remaining-distance thresholds and step sizes from moveCamera. update uses them to slow the
     * end of a camera move.
     */
    private int moveRemX;
    private int moveRemY;
    private int moveStepA;
    private int moveStepB;
    private int moveSteps;
    /**
     * Marquee state for a choice too wide for its line. It is reset whenever the highlighted
     * choice changes.
     */
    private int scrollTicks;
    private int scrollX;
    /**
     * Combo counter state used by addCombo and resetCombo. Times are Engine.frameCount values.
     */
    private boolean comboActive;
    private int lastComboTime;
    private int comboCount;
    private int maxCombo;
    private int comboTimer;
    private boolean subtitleActive;
    private char[] subtitleChars;
    /**
     * Stripe positions, lengths and speed for drawScrollText. They are set in the constructor.
     */
    private int[] lineX;
    private int[] lineY;
    private int[] lineLength;
    private int lineSpeed;
    private ScreenCallback scheduledScript;
    /**
     * Map-name banner. bannerState 0 raises the text, 1 holds it and 2 lowers it; bannerHeight is
     * the visible text height.
     */
    boolean bannerActive;
    char[] bannerText;
    private int bannerState;
    private int bannerTimer;
    private int bannerHeight;
    private Image leftButtonImage;
    private Image rightButtonImage;
    /**
     * True while the menu is open. Set when -6 opens it, and by enterDialogMode.
     */
    boolean dialogMode;
    /**
     * Choice lines and the highlighted index, set by showChoices and read by drawChoices and
     * update.
     */
    private char[][] choiceTexts;
    private int choiceIndex;

    // each entry is packed as key << 16 | flags (0 = pressed, 1 = released)
    private synchronized void queueEvent(final int key, final int flags) {
        this.eventQueue[this.eventCount] = key << 16 | flags;
        this.eventCount++;
        // After 100 unread entries the write index wraps to 0, so later events overwrite the
        // oldest.
        if (this.eventCount >= this.eventQueue.length) {
            this.eventCount = 0;
        }
    }

    /**
     * startAlpha is the starting alpha and endAlpha is the final alpha.
     */
    public final void setCurrentSprite(final AnimatedSprite sprite,
                                       final boolean visible, final int startAlpha, final int endAlpha) {
        this.currentSprite = sprite;
        this.spriteVisible = visible;
        this.spriteAlpha = startAlpha;
        this.targetAlpha = endAlpha;
    }

    /**
     * The alpha moves 6 a frame toward targetAlpha and is clamped there, so going from 0 to 255
     * takes 43 frames. Reaching the target resumes waitingScript once.
     */
    private void drawSprite(final Graphics g) {
        if (!this.spriteVisible) {
            return;
        }
        if (this.currentSprite == null) {
            return;
        }
        // setAlpha is only pushed while a fade is in progress. Once the target is reached the
        // sprite keeps the last alpha it was given.
        if (this.spriteAlpha != this.targetAlpha) {
            this.currentSprite.setAlpha(this.spriteAlpha);
        }
        this.currentSprite.paint(g, this.cameraX, this.cameraY);
        // The animation loops after painting: a finished animation is rewound, otherwise it
        // advances one frame.
        if (this.currentSprite.isFinished()) {
            this.currentSprite.rewind();
        } else {
            this.currentSprite.nextFrame();
        }
        // With no fade in progress the method ends here, so waitingScript is left alone.
        if (this.spriteAlpha == this.targetAlpha) {
            return;
        }
        if (this.spriteAlpha < this.targetAlpha) {
            this.spriteAlpha += 6;
            if (this.spriteAlpha >= this.targetAlpha) {
                this.spriteAlpha = this.targetAlpha;
                if (this.waitingScript != null) {
                    this.waitingScript.resume(0, 0, null);
                    this.waitingScript = null;
                }
            }
            return;
        }
        this.spriteAlpha -= 6;
        if (this.spriteAlpha <= this.targetAlpha) {
            this.spriteAlpha = this.targetAlpha;
            if (this.waitingScript != null) {
                this.waitingScript.resume(0, 0, null);
                this.waitingScript = null;
            }
        }
    }

    /**
     * Drains every queued event in order and routes each press through a priority chain: the text
     * page after the fade, skip text, scroll text, fade screen, tutorial gate, dialog line,
     * choices, map, message box, shop, menu and finally free play. Releases clear the key's bit in
     * keyState. The queue is emptied by resetting eventCount once the loop ends.
     */
    private synchronized void processEvents() {
        for (int i = 0; i != this.eventCount; i++) {
            if (i >= this.eventQueue.length) {
                i = 0;
            }
            // The arithmetic shift restores negative key codes, so -5 packed as -5 << 16 | 1 reads
            // back as -5. The low 16 bits give 0 for a press and 1 for a release.
            final int keyCode = this.eventQueue[i] >> 16;
            final int kind = this.eventQueue[i] & 0xFFFF;

            if (kind == 0) {
                // Once the text page is up, presses only reach triggerGameOver, which acts on -7
                // alone.
                if (this.dialogActive && this.dialogDone) {
                    triggerGameOver(keyCode);
                } else if (this.skipPending) {
                    // Key -7 ends the skip text early. waitingScript must be the script that
                    // started the skip.
                    if (keyCode == -7) {
                        this.skipPending = false;
                        this.waitingScript.finishSkip();
                    }
                } else if (this.textScrollActive) {
                    // -5 and 53 (Canvas.KEY_NUM5) act as confirm. Example with scrollText "ab$cd."
                    // and offset 0, length 1: nextPos 1 is 'b', so the scan stops at '$' and shows
                    // "ab". The next confirm finds '$', moves offset to 3 and length to 0. Once
                    // "cd" is shown, nextPos 5 is the last index and the fade starts.
                    if ((keyCode == -5 || keyCode == 53) && !this.textFading && !this.textWaiting) {
                        final int nextPos = this.textOffset + this.textLength;
                        if (nextPos == this.scrollText.length - 1) {
                            this.textFading = true;
                            this.textAlpha = 255;
                        } else if (this.scrollText[nextPos] != '$') {
                            final int len = this.scrollText.length;
                            for (int j = nextPos; j < len; j++) {
                                if (this.scrollText[j] == '$'
                                        || j == len - 1) {
                                    this.textLength = j - this.textOffset;
                                    break;
                                }
                            }
                        } else {
                            this.textOffset += this.textLength + 1;
                            this.textLength = 0;
                            if (this.textOffset >= this.scrollText.length) {
                                this.textFading = true;
                                this.textAlpha = 255;
                            }
                        }
                    }
                } else if (this.fadeOut) {
                    // A confirm is accepted only after paint has counted fadeColor past
                    // fadeDuration (34). The frame and buffer are then dropped and the script is
                    // advanced with proceed, then execute.
                    if ((keyCode == -5 || keyCode == 53)
                            && this.fadeColor > this.fadeDuration) {
                        this.fadeOut = false;
                        this.fadeFrame = null;
                        this.screenBuffer = null;
                        this.waitingScript.proceed();
                        this.waitingScript.execute();
                    }
                } else {
                    if (this.hero.tutorialActive) {
                        // the tutorial only lets through the key it is waiting for
                        boolean skipKey;
                        // -7 passes only to the wait for row 12
                        if (keyCode != -7 || this.hero.tutorialStep == 204) {
                            final AlchemyScreen screen = this.hero;
                            switch (screen.tutorialStep) {
                                // Step 8 lets every key through to normal handling.
                                case 8:
                                    skipKey = false;
                                    break;
                                // Step 203 advances the tutorial on confirm but never passes the
                                // key on.
                                case 203:
                                    if (keyCode == -5 || keyCode == 53) {
                                        screen.tutorialCursor.nextFrame();
                                        screen.tutorialWaiting = false;
                                        screen.tutorialIndex++;
                                    }
                                    skipKey = true;
                                    break;
                                case 204:
                                    // tutorialKey names the row the tutorial waits for. A match
                                    // replaces the scene's queue with a fresh zeroed array,
                                    // advances the tutorial and lets the key through; any other
                                    // key is swallowed.
                                    final int row = screen.tutorialKey;
                                    if (row == 0 && (keyCode == -1 || keyCode == 50)
                                            || row == 1 && (keyCode == -2 || keyCode == 56)
                                            || row == 2 && (keyCode == -3 || keyCode == 52)
                                            || row == 3 && (keyCode == -4 || keyCode == 54)
                                            || row == 10 && (keyCode == -5 || keyCode == 53)
                                            || row == 11 && (keyCode == -5 || keyCode == 53 || keyCode == -6)
                                            || row == 12 && keyCode == -7) {
                                        Globals.scene.eventQueue = new int[100];
                                        screen.tutorialWaiting = false;
                                        screen.tutorialIndex++;
                                        skipKey = false;
                                    } else {
                                        skipKey = true;
                                    }
                                    break;
                                default:
                                    skipKey = true;
                                    break;
                            }
                        } else {
                            skipKey = true;
                        }
                        if (skipKey) {
                            continue;
                        }
                    }

                    // For a dialog line, the choice list and a message box, pressed is cleared
                    // before the press is recorded. updateDialog and the choice loop therefore see
                    // only the latest key.
                    if (this.transitioning) {
                        this.keyState.pressed = 0;
                        this.keyState.press(keyCode);
                    } else if (this.choiceMode) {
                        this.keyState.pressed = 0;
                        this.keyState.press(keyCode);
                    } else if (this.hero.mapOpen) {
                        this.hero.mapKeyPressed(keyCode);
                    } else if (this.dialogController.isVisible()) {
                        this.keyState.pressed = 0;
                        this.keyState.press(keyCode);
                    } else if (this.playerController != null
                            && this.playerController.isOpen()) {
                        this.playerController.keyPressed(keyCode);
                    } else if (this.dialogMode) {
                        if (this.hero.menuPage == 5) {
                            this.keyState.press(keyCode);
                        }
                        this.hero.menuKeyPressed(keyCode);
                        if (this.hero.menuPage != 5) {
                            this.keyState.pressed = 0;
                        }
                    } else if (!this.cameraLocked) {
                        if (keyCode == -6 && !this.curtainActive) {
                            if (!Globals.player.busy) {
                                this.dialogMode = true;
                                this.hero.openMenu();
                            }
                        } else if (keyCode == -7 && !this.curtainActive) {
                            if (!Globals.player.busy && this.playerController != null) {
                                this.hero.hudVisible = false;
                                this.playerController.visible = true;
                                this.playerController.selection = 0;
                            }
                        } else {
                            this.keyState.press(keyCode);
                            if (Globals.player != null) {
                                Globals.player.keyPressed(keyCode);
                            }
                        }
                    }
                }
            } else if (this.paused) {
                if (keyCode == 0) {
                    this.paused = false;
                    this.waitingScript.resume(0, 0, null);
                }
            } else if (!this.transitioning
                    && (!this.cameraLocked || this.dialogMode)) {
                final KeyState keys = this.keyState;
                int bit;
                if ((bit = KeyState.keyBit(keyCode)) >= 0) {
                    keys.pressed &= ~(1 << bit);
                    keys.releaseTime = System.currentTimeMillis();
                }
            }
        }

        // All queued entries have been handled, so writing restarts at index 0.
        this.eventCount = 0;
        this.eventPending = 0;
    }

    /**
     * Builds per-scene buffers and wires the singletons; images and sprites are loaded later by
     * initSprites on the loading thread. The MapState singleton is reset here, so building a scene
     * discards the previous world state.
     */
    public GameScene() {
        this.hitRing = new int[20];
        this.effectMode = -1;
        this.lightBeams = false;
        this.lightBeamFrame = 0;
        this.bannerBusy = false;
        // Ten vertical stripes for drawScrollText, given as x, starting y and length per stripe,
        // each moving up lineSpeed (32) px a frame.
        this.lineX = new int[]{40, 78, 107, 137, 160, 183, 200, 240, 278, 307};
        this.lineY = new int[]{216, 40, 133, 19, 104, 238, 63, 216, 40, 133};
        this.lineLength = new int[]{42, 125, 67, 70, 200, 30, 130, 42, 125, 67};
        this.lineSpeed = 32;
        this.active = true;
        this.keyState = new KeyState();
        this.textRenderer = TextRenderer.getInstance();
        this.portraitSprite = new AnimatedSprite();
        this.digitBuffer = new byte[100];
        this.bubbleOffset = new byte[20];
        this.bubbleYOffset = new short[20];
        this.bubbleIsShout = new boolean[20];
        this.bubbleOwners = new Entity[20];
        this.bubbleDigitCount = new byte[20];
        this.bubbleNext = new byte[20];
        this.bubblePrev = new byte[20];
        this.bubbleAge = new byte[20];
        // Slot i's digits start at i * 5 in the 100-byte digitBuffer. Five bytes fit addBubble's
        // cap of 99999.
        int offset = 0;
        for (int i = 0; i < 20; ++i) {
            this.bubbleOffset[i] = (byte) offset;
            offset += 5;
        }
        this.worldState = MapState.getInstance();
        this.worldState.reset();
        this.imageLoader = ImageLoader.getInstance();
        this.spriteLoader = PanelLayout.getInstance();
        this.textTable = TextTable.getInstance();
        this.dialogController = new MessageBox();
        this.dialogController.scene = this;
        // The shop controller is taken from Globals.smsShop. paint and update call isOpen on it
        // directly.
        this.playerController = Globals.smsShop;
        this.flagTable = new Hashtable();
        // hero shares this scene's message box and keyState.
        this.hero = new AlchemyScreen(this, this.dialogController, this.keyState);
    }

    /**
     * Reads the layout written by saveFlags: a byte count, then each UTF name and short value,
     * then the scene index that saveState writes right after the flags. A new table replaces the
     * old one so earlier flags do not survive a load. The count is a signed byte, so it
     * round-trips only for 0-127 entries.
     */
    private void loadFlags(final DataInputStream stream) throws IOException {
        this.flagTable = new Hashtable();
        final byte count = stream.readByte();
        for (int i = 0; i < count; ++i) {
            final String name = stream.readUTF();
            final short value = stream.readShort();
            this.flagTable.put(name, new Integer(value));
        }
        this.savedSceneIndex = stream.readShort();
    }

    /**
     * When reset is true the player is put into state 2 and applyState is called to take it up.
     */
    final void resetPlayerState(final boolean reset) {
        if (!reset) {
            return;
        }
        Globals.player.state = 2;
        Globals.player.applyState();
    }

    /**
     * Starts the fade-out screen. fadeColor becomes a frame counter from 0, and paint draws the
     * scene until the counter passes 17, then fadeFrame. The buffer is white with alpha 0, and
     * drawFlash rewrites only its alpha bytes.
     */
    final void setFadeFrame(final Image image) {
        this.fadeColor = 0;
        this.fadeOut = true;
        this.fadeFrame = image;
        this.screenBuffer = new int[19200];
        for (int length = this.screenBuffer.length, i = 0; i < length; ++i) {
            this.screenBuffer[i] = 16777215;
        }
    }

    /**
     * Only key code -7 sets the GAMEOVER variable. checkGameOver, run by update while
     * dialogActive, then tears the scene down.
     */
    private static void triggerGameOver(final int keyCode) {
        if (keyCode != -7) {
            return;
        }
        Globals.setVar("GAMEOVER", 1);
    }

    /**
     * Draws a black page with the dialog text wrapped at 280 px and centred on y 120; text 60 px
     * high starts at y 90. The fixed label sits at the bottom-right corner, since anchor 40 is
     * Graphics.RIGHT | Graphics.BOTTOM.
     */
    private void drawDialogPage(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        final int halfHeight = this.textRenderer.measureHeight(this.dialogText, 280) >> 1;
        this.textRenderer.drawWrapped(g, this.dialogText, 20, 120 - halfHeight, 280);
        this.textRenderer.drawString(g, "\u56de\u4e3b\u83dc\u5355", 320, 240, 40);
    }

    /**
     * Arms a transition that drawTransition animates over the finished frame; it also drops any
     * pending NPC talk. Types 1-8 cover the screen in black, 9 and 11 fade up toward white, 10
     * fades out to the effect tint, and 107 uncovers the screen. Type 1 starts at x 10, 6 at x 200
     * and 107 at 45 degrees; the others start at 0.
     */
    public final void startTransition(final int type) {
        this.npcTalkPending = false;
        this.npcDialog = null;
        this.transitionActive = true;
        this.transitionType = type;
        switch (type) {
            case 1:
                this.transitionPos = 10;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                this.transitionPos = 0;
                return;
            case 6:
                this.transitionPos = 200;
                return;
            case 9:
                // Type 9 keeps an existing buffer so the fade continues from its current colour.
                // Without one it falls through to the white fill below, like type 10.
                if (this.screenBuffer != null) {
                    this.transitionPos = 0;
                    return;
                }
                break;
            case 10:
                break;
            case 11:
                // Type 11 gets a fresh zeroed buffer (black, alpha 0), so startDialog's fade
                // starts from black.
                this.screenBuffer = new int[19200];
                this.transitionPos = 0;
                return;
            case 107:
                this.transitionPos = 45;
                return;
            default:
                return;
        }
        // Types 9 without a buffer and 10 start from a white buffer with alpha 0.
        this.screenBuffer = new int[19200];
        for (int length = this.screenBuffer.length, i = 0; i < length; ++i) {
            this.screenBuffer[i] = 16777215;
        }
        this.transitionPos = 0;
    }

    /**
     * Appends a mark to the ring; when the ring is full the oldest entry is dropped by advancing
     * hitRingStart. Example: start 18 and count 20 become start 19, and the write goes to (19 + 20
     * - 1) % 20 = 18, the old oldest slot. x and y must each fit 14 bits, and the age bits start
     * at 0.
     */
    public final void addHitEffect(final int x, final int y) {
        if (this.hitRingCount < 20) {
            ++this.hitRingCount;
        } else {
            ++this.hitRingStart;
            if (this.hitRingStart >= 20) {
                this.hitRingStart = 0;
            }
        }
        final int index = (this.hitRingStart + this.hitRingCount - 1) % 20;
        this.hitRing[index] = x << 14 | y & 0x3FFF;
    }

    /**
     * Switches the ambient effect drawn after the map in paint. Mode 2 makes white specks fall, 3
     * holds a flat tint in screenBuffer, and 5 moves images from right to left. Modes 1 and 4 set
     * nothing up, and any other value clears screenBuffer. Choosing the current mode again only
     * updates overlayVisible, except mode 3, which is rebuilt so a new colour or alpha takes
     * effect.
     */
    public final void setMode(final int mode, final boolean showOverlay, final int color, final int alpha) {
        // Hiding the overlay drops overlayImage.
        if (!showOverlay && this.overlayVisible) {
            this.overlayImage = null;
        }
        this.overlayVisible = showOverlay;
        if (this.effectMode == mode && this.effectMode != 3) {
            return;
        }
        this.effectColor = color;
        this.effectAlpha = alpha;
        this.flyImageLeft = null;
        this.flyImageRight = null;
        this.effectMode = mode;
        switch (this.effectMode) {
            case 1:
                return;
            case 2: {
                // Mode 2 uses a count from Globals.random(40, 50). Each speck gets a phase 0-2
                // that paint cycles, alternating drift directions and a fall speed from
                // Globals.random(3, 5).
                final int count = Globals.random(40, 50);
                this.particleX = new int[count];
                this.particleY = new int[count];
                this.particleSpeed = new int[count];
                this.particleFlip = new boolean[count];
                this.particlePhase = new byte[count];
                for (int i = 0; i < count; ++i) {
                    this.particlePhase[i] = (byte) (i % 3);
                    this.particleFlip[i] = (i & 1) == 0;
                    this.particleX[i] = Globals.random(0, 320);
                    this.particleY[i] = Globals.random(0, 240);
                    this.particleSpeed[i] = Globals.random(3, 5);
                }
                return;
            }
            case 3: {
                // paint tiles this 160x120 buffer four times to cover 320x240.
                this.screenBuffer = new int[19200];
                // alpha is a percentage. The top byte is alpha * 255 / 100 over the RGB
                // colour, so alpha 50 gives 127.
                final int argb = alpha * 255 / 100 << 24 | color;
                for (int length = this.screenBuffer.length, j = 0; j < length; ++j) {
                    this.screenBuffer[j] = argb;
                }
                return;
            }
            case 4:
                return;
            case 5: {
                // Decodes the bytes initSprites loaded and keys out white with makeTransparent, so
                // initSprites must have run first.
                this.flyImageLeft = Image.createImage(this.flyImageDataLeft, 0, this.flyImageDataLeft.length);
                this.flyImageLeft = DrawUtil.makeTransparent(this.flyImageLeft, 16777215);
                this.flyImageRight = Image.createImage(this.flyImageDataRight, 0, this.flyImageDataRight.length);
                this.flyImageRight = DrawUtil.makeTransparent(this.flyImageRight, 16777215);
                final int count = Globals.random(20, 30);
                this.particleX = new int[count];
                this.particleY = new int[count];
                this.particleSpeed = new int[count];
                this.particleFlip = new boolean[count];
                for (int k = 0; k < count; ++k) {
                    this.particleFlip[k] = (k & 1) == 0;
                    // Images start from up to a screen width left of the view to its right edge. y
                    // keeps each image inside the 204 px play area.
                    this.particleX[k] = Globals.random(-320, 320);
                    this.particleY[k] = Globals.random(0, 204 - (this.particleFlip[k] ? this.flyImageLeft.getHeight() : this.flyImageRight.getHeight()));
                    this.particleSpeed[k] = Globals.random(1, 3);
                }
                return;
            }
            default:
                this.screenBuffer = null;
                return;
        }
    }

    /**
     * Draws frame `frame` of the first action of iconSprites2[0] at the mark relative to the
     * camera. paint passes the mark's age, so frames 0-4 play over its life.
     */
    private void drawHitMark(final Graphics g, final int x, final int y, final int frame) {
        final int screenX = x - this.cameraX;
        final int screenY = y - this.cameraY;
        g.setColor(65280);
        this.iconSprites2[0].animation.drawFrame(g, 0, frame, screenX, screenY, this.iconSprites2[0]);
    }

    /**
     * Draws one frame of the active transition over everything painted before it and advances
     * transitionPos. On completion it clears transitionActive and resumes waitingScript. Types
     * other than 107 call resume without a null check, so a script must be waiting when they
     * start.
     */
    private void drawTransition(final Graphics g) {
        if (!this.transitionActive) {
            return;
        }
        switch (this.transitionType) {
            // Type 1: a black block grows 10 px a frame from the left, led by two bars whose
            // widths swap by 2 px each frame (8 and 7, then 12 and 3). Starting at 10 it reaches
            // 320 after 31 frames.
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, this.transitionPos, 240);
                int firstBar = 10;
                int secondBar = 5;
                if (this.transitionFlip) {
                    firstBar += 2;
                    secondBar -= 2;
                } else {
                    firstBar -= 2;
                    secondBar += 2;
                }
                this.transitionFlip = !this.transitionFlip;
                g.fillRect(this.transitionPos + 10, 0, firstBar, 240);
                g.fillRect(this.transitionPos + 25, 0, secondBar, 240);
                this.transitionPos += 10;
                if (this.transitionPos >= 320) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 2: black slats every 15 px widen 2 px a frame. Widths 0 to 14 are drawn over 8
            // frames, then 16 ends the transition.
            case 2: {
                g.setColor(0);
                for (int i = 0; i < 320; i += 15) {
                    g.fillRect(i, 0, this.transitionPos, 240);
                }
                this.transitionPos += 2;
                if (this.transitionPos > 15) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 3: a 20 px grid of squares grows from each cell's top-left corner, 2 px a
            // frame. Sizes 0 to 20 are drawn over 11 frames.
            case 3: {
                g.setColor(0);
                for (int j = 0; j < 240; j += 20) {
                    for (int k = 0; k < 320; k += 20) {
                        g.fillRect(k, j, this.transitionPos, this.transitionPos);
                    }
                }
                this.transitionPos += 2;
                if (this.transitionPos > 20) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 4 uses the same grid, but each square grows from the cell centre. The inset is
            // (20 - pos) / 2, so at pos 10 a 10 px square sits 5 px in.
            case 4: {
                g.setColor(0);
                final int inset = 20 - this.transitionPos >> 1;
                for (int y = 0; y < 240; y += 20) {
                    for (int x = 0; x < 320; x += 20) {
                        g.fillRect(x + inset, y + inset, this.transitionPos, this.transitionPos);
                    }
                }
                this.transitionPos += 2;
                if (this.transitionPos > 20) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 5: a centred black circle grows 30 px in diameter a frame. Diameters 0 to 240
            // are drawn over 9 frames.
            case 5: {
                g.setColor(0);
                g.fillArc(320 - this.transitionPos >> 1, 240 - this.transitionPos >> 1, this.transitionPos, this.transitionPos, 0, 360);
                this.transitionPos += 30;
                if (this.transitionPos > 240) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 6: each of seven 36 px rows holds nine squares growing from 0 to 32 px, spaced
            // 30 px from transitionPos; the screen right of the last square plus 5 px is filled
            // black. pos moves 30 px left a frame from 200 and ends once below -320, after 18
            // frames.
            case 6: {
                g.setColor(0);
                int x = 0;
                for (int rowY = 0; rowY < 240; rowY += 36) {
                    int size = 0;
                    x = this.transitionPos;
                    for (int j = 0; j < 9; ++j) {
                        g.fillRect(x, rowY + (36 - size >> 1), size, size);
                        size += 4;
                        x += 30;
                    }
                }
                x += 5;
                g.fillRect(x, 0, 320 - x, 240);
                this.transitionPos -= 30;
                if (this.transitionPos < -320) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 7: twelve sectors 30 degrees apart of an ellipse larger than the screen. Both
            // their start angle and width grow 2 degrees a frame, over 16 frames (pos 0 to 30).
            case 7: {
                int angle = this.transitionPos;
                g.setColor(0);
                for (int j = 0; j < 12; ++j) {
                    g.fillArc(-40, -40, 400, 320, angle, this.transitionPos);
                    angle += 30;
                }
                this.transitionPos += 2;
                if (this.transitionPos > 30) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            // Type 8: interleaved 4 px strips, even ones growing from the left and odd ones from
            // the right, 20 px a frame. Widths 0 to 320 are drawn over 17 frames.
            case 8: {
                g.setColor(0);
                for (int y = 0; y < 240; y += 8) {
                    g.fillRect(0, y, this.transitionPos, 4);
                    g.fillRect(320 - this.transitionPos, y + 4, this.transitionPos, 4);
                }
                this.transitionPos += 20;
                if (this.transitionPos > 320) {
                    this.transitionActive = false;
                    this.waitingScript.resume(0, 0, null);
                    return;
                }
                break;
            }
            case 9:
            case 11: {
                // This is a fade-in over a solid colour. Alpha rises by fadeSteps (15) a frame
                // above the base 255 * effectAlpha / 100, capped at 255. It stops after
                // fadeDuration / 2 (17) frames or once alpha reaches 255. With effectAlpha 0, stepCount
                // is 255 / 15 = 17.
                int alpha = this.transitionPos * this.fadeSteps + 255 * this.effectAlpha / 100;
                final int stepCount = 255 * (100 - this.effectAlpha) / 100 / this.fadeSteps;
                if (this.transitionPos <= this.fadeDuration >> 1) {
                    int buffer;
                    // Unless the tile is already white, each channel moves (255 - effect channel)
                    // / stepCount toward 255 per frame, clamped at 255. From black with effectColor 0
                    // that is 15 a frame, so it reaches white after 17 frames.
                    if ((buffer = this.screenBuffer[0] & 0xFFFFFF) != 16777215) {
                        final int red = buffer >> 16 & 0xFF;
                        final int green = buffer >> 8 & 0xFF;
                        final int blue = buffer & 0xFF;
                        final int effectRed = this.effectColor >> 16 & 0xFF;
                        final int effectGreen = this.effectColor >> 8 & 0xFF;
                        final int effectBlue = this.effectColor & 0xFF;
                        final int stepRed = (255 - effectRed) / stepCount;
                        final int stepGreen = (255 - effectGreen) / stepCount;
                        final int stepBlue = (255 - effectBlue) / stepCount;
                        buffer = (red + stepRed > 255 ? 255 : red + stepRed) << 16 | (green + stepGreen > 255 ? 255 : green + stepGreen) << 8
                                | (blue + stepBlue > 255 ? 255 : blue + stepBlue);
                    }
                    alpha = alpha > 255 ? 255 : alpha;
                    for (int length = this.screenBuffer.length, i = 0; i < length; ++i) {
                        this.screenBuffer[i] = buffer;
                        this.screenBuffer[i] |= alpha << 24;
                    }
                }
                // A frame within both limits advances the counter and tiles the buffer in four
                // 160x120 quarters.
                if (this.transitionPos <= this.fadeDuration >> 1 && alpha < 255) {
                    ++this.transitionPos;
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 0, 160, 120, true);
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 120, 160, 120, true);
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 0, 160, 120, true);
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 120, 160, 120, true);
                    return;
                }
                // When the fade ends for startDialog, the screen is left black and dialogDone is
                // set so paint switches to drawDialogPage. No script is resumed on this path.
                if (this.dialogActive) {
                    this.dialogDone = true;
                    this.screenBuffer = null;
                    this.transitionActive = false;
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    return;
                }
                // Otherwise the last frame is solid white, the buffer is released and the script
                // continues.
                g.setColor(16777215);
                g.fillRect(0, 0, 320, 240);
                this.screenBuffer = null;
                this.transitionActive = false;
                this.waitingScript.resume(0, 0, null);
                return;
            }
            // Type 10 fades out: alpha falls 15 a frame from 255. With a non-zero effectColor,
            // each channel also drops by its step plus pos / 2, clamped at the effect colour. The
            // fade stops once alpha no longer exceeds the resting tint 255 * effectAlpha / 100;
            // with effectAlpha 0 that is after 17 frames.
            case 10: {
                final int alpha = 255 - this.transitionPos * this.fadeSteps;
                if (this.transitionPos <= this.fadeDuration >> 1) {
                    int color = this.screenBuffer[0] & 0xFFFFFF;
                    if (this.effectColor != 0) {
                        final int stepCount = 255 * (100 - this.effectAlpha) / 100 / this.fadeSteps;
                        final int red = color >> 16 & 0xFF;
                        final int green = color >> 8 & 0xFF;
                        final int blue = color & 0xFF;
                        final int effectRed = this.effectColor >> 16 & 0xFF;
                        final int effectGreen = this.effectColor >> 8 & 0xFF;
                        final int effectBlue = this.effectColor & 0xFF;
                        final int dropRed = (255 - effectRed) / stepCount + (this.transitionPos >> 1);
                        final int dropGreen = (255 - effectGreen) / stepCount + (this.transitionPos >> 1);
                        final int dropBlue = (255 - effectBlue) / stepCount + (this.transitionPos >> 1);
                        color = (red - dropRed < effectRed ? effectRed : red - dropRed) << 16 | (green - dropGreen < effectGreen ? effectGreen : green - dropGreen) << 8
                                | (blue - dropBlue < effectBlue ? effectBlue : blue - dropBlue);
                    }
                    for (int length = this.screenBuffer.length, i = 0; i < length; ++i) {
                        this.screenBuffer[i] = color;
                        this.screenBuffer[i] |= alpha << 24;
                    }
                }
                if (this.transitionPos <= this.fadeDuration >> 1 && alpha > 255 * this.effectAlpha / 100) {
                    ++this.transitionPos;
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 0, 160, 120, true);
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 120, 160, 120, true);
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 0, 160, 120, true);
                    DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 120, 160, 120, true);
                    break;
                }
                // In mode 3 the buffer is refilled with the steady tint so paint keeps drawing it;
                // otherwise it is released.
                if (this.effectMode == 3) {
                    final int argb = 255 * this.effectAlpha / 100 << 24 | this.effectColor;
                    for (int length = this.screenBuffer.length, i = 0; i < length; ++i) {
                        this.screenBuffer[i] = argb;
                    }
                } else {
                    this.screenBuffer = null;
                }
                this.transitionActive = false;
                this.waitingScript.resume(0, 0, null);
                return;
            }
            case 107: {
                // This reverses the sector close. Eight sectors 45 degrees apart shrink by one
                // degree a frame from 45, so the scene opens over 45 frames. Only this type checks
                // waitingScript for null.
                int angle = this.transitionPos;
                g.setColor(0);
                for (int j = 0; j < 8; ++j) {
                    g.fillArc(-40, -40, 400, 320, angle, this.transitionPos);
                    angle += 45;
                }
                this.transitionPos--;
                if (this.transitionPos <= 0) {
                    this.transitionActive = false;
                    if (this.waitingScript != null) {
                        this.waitingScript.resume(0, 0, null);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * This call is ignored while a burst is running. Each entry packs x in bits 16-30 and y in
     * bits 0-15. A set sign bit marks a ray burst centred on the same packed point. Only the first
     * count entries are used.
     */
    public final void setSparkles(final int[] points, final int count) {
        if (this.sparkleActive) {
            return;
        }
        this.sparkleActive = true;
        this.sparkleIndex = 0;
        this.sparkleX = new int[count];
        this.sparkleSpriteIndex = new short[count];
        for (int i = 0; i < count; ++i) {
            this.sparkleX[i] = points[i];
            // Each point draws a random colorTable entry, whose bytes 1-3 pick the waveTable rows
            // for its lines. initSparkleTables must have built both tables.
            this.sparkleSpriteIndex[i] = (short) Globals.random(0, this.colorTable.length - 1);
        }
    }

    /**
     * Shows the sprites through drawEffects for a fixed number of frames. At the end the script is
     * resumed only if it waits with code 53.
     */
    final void setEffects(final AnimatedSprite[] effectSprites, final ScreenCallback waitingScript) {
        this.effectSprites = effectSprites;
        this.waitingScript = waitingScript;
        this.effectTicks = 0;
    }

    /**
     * Arms a timeout that update counts down by 100 per free-play tick. nextDelay 1000 resumes
     * after 10 ticks if waitingScript then waits with code 42.
     */
    final void setNextScene(final ScreenCallback nextScene, final int nextDelay) {
        this.waitingScript = nextScene;
        this.timeoutCounter = nextDelay;
    }

    /**
     * applyShake moves the view 3 px down or up on alternate frames while enabled. The tick
     * restarts at 0 on each call.
     */
    final void setShake(final boolean enabled) {
        this.shakeActive = enabled;
        this.shakeTick = 0;
    }

    /**
     * effectTicks is incremented before the check, so the sprites are painted and advanced on nine
     * calls and the tenth drops them unpainted. A script waiting with code 53 is resumed with
     * stepIndex and introStep as arguments.
     */
    private void drawEffects(final Graphics g) {
        if (this.effectSprites == null) {
            return;
        }
        ++this.effectTicks;
        if (this.effectTicks >= 10) {
            if (this.waitingScript != null && this.waitingScript.waitCode == 53) {
                this.waitingScript.resume(this.stepIndex, this.introStep, null);
            }
            this.effectSprites = null;
            return;
        }
        for (int i = 0; i < this.effectSprites.length; ++i) {
            this.effectSprites[i].paint(g, this.cameraX, this.cameraY);
            this.effectSprites[i].nextFrame();
        }
    }

    /**
     * Linear search that also matches null to null, so a null name finds the first free sprite
     * slot. Returns -1 when there is no match.
     */
    private static int indexOfString(final String[] names, final String name) {
        for (int length = names.length, i = 0; i < length; ++i) {
            if (names[i] == null && name == null) {
                return i;
            }
            if (names[i] != null && names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every name must already be in a sprite slot, or the -1 index throws. The per-frame step is
     * distance / speed with integer division, so 100 px over 30 frames gives 3 px a frame.
     * drawSprites snaps the last few pixels.
     */
    public final void setMoveTargets(final int count, final String[] moveTargetNames, final int[] moveTargetX, final int[] moveTargetY, final int speed) {
        this.moveTargetX = moveTargetX;
        this.moveTargetY = moveTargetY;
        this.moveTargetNames = moveTargetNames;
        // Only step sizes are set here. drawSprites applies them each frame and resumes
        // waitingScript once every listed sprite is on its target.
        this.moveStepX = new int[count];
        this.moveStepY = new int[count];
        for (int i = 0; i < count; ++i) {
            final AnimatedSprite animatedSprite = this.slotSprites[indexOfString(this.slotNames, moveTargetNames[i])];
            final int stepX = Math.abs(moveTargetX[i] - animatedSprite.x) / speed;
            final int stepY = Math.abs(moveTargetY[i] - animatedSprite.y) / speed;
            this.moveStepX[i] = moveTargetX[i] > animatedSprite.x ? stepX : -stepX;
            this.moveStepY[i] = moveTargetY[i] > animatedSprite.y ? stepY : -stepY;
        }
    }

    /**
     * A null sprite removes the slot named name, if there is one. Otherwise the sprite takes the
     * first free slot of ten, and it is dropped silently when all ten are taken. notify asks for one
     * onSpriteDone call when its animation ends, and removeWhenDone removes the sprite then instead of looping
     * it. freeze stops every NPC, every object and the player. When freeze is false, NPCs are unfrozen and
     * the player and objects are refreshed in their layers.
     */
    final void setSpriteSlot(final AnimatedSprite animatedSprite, final String name, final boolean freeze, final boolean notify, final boolean removeWhenDone) {
        if (animatedSprite == null) {
            final int slot;
            if ((slot = indexOfString(this.slotNames, name)) >= 0) {
                this.slotSprites[slot].release();
                this.slotSprites[slot] = null;
                this.slotNames[slot] = null;
                this.slotNotify[slot] = false;
            }
            return;
        }
        final int slot;
        if ((slot = indexOfString(this.slotNames, null)) < 0) {
            return;
        }
        this.slotSprites[slot] = animatedSprite;
        this.slotNotify[slot] = notify;
        this.slotNames[slot] = name;
        // The remove flag is kept for drawSprites and is written with the slot by saveSprites.
        this.slotRemoveFlags[slot] = removeWhenDone;
        if (freeze) {
            for (int size = this.worldState.npcList.size(), i = 0; i < size; ++i) {
                this.worldState.npcs[i].freeze();
            }
            for (int count = this.worldState.objectCount, j = 0; j < count; ++j) {
                this.worldState.objects[j].freeze();
            }
            Globals.player.freeze();
            return;
        }
        Globals.actorLayer.refresh(Globals.player);
        for (int size = this.worldState.npcList.size(), k = 0; k < size; ++k) {
            this.worldState.npcs[k].unfreeze();
        }
        for (int count = this.worldState.objectCount, l = 0; l < count; ++l) {
            Globals.topLayer.refresh(this.worldState.objects[l]);
        }
    }

    /**
     * Calms every NPC that is not engaged: attacking, walking and chasing are switched off, and an
     * attached effect is advanced a frame and stopped. run calls it after a save is loaded.
     */
    public final void resetNpcs() {
        for (int size = this.worldState.npcList.size(), i = 0; i < size; ++i) {
            final Npc npc;
            if (!(npc = this.worldState.npcs[i]).engaged) {
                npc.setAttacking(false);
                npc.setWalking(false);
                npc.setChasing(false);
                if (npc.effect != null) {
                    npc.effect.nextFrame();
                    npc.effect.stop();
                }
            }
        }
    }

    /**
     * First moves any sprites listed by setMoveTargets, then paints the ten slot sprites in slot
     * order. In the in-menu view they are drawn in screen coordinates; elsewhere they are offset
     * by the camera.
     */
    private void drawSprites(final Graphics g) {
        if (this.moveTargetNames != null) {
            boolean allArrived = true;
            for (int i = 0; i < this.moveTargetNames.length; ++i) {
                final AnimatedSprite animatedSprite;
                if ((animatedSprite = this.slotSprites[indexOfString(this.slotNames, this.moveTargetNames[i])]) != null) {
                    final int distX = Math.abs(this.moveTargetX[i] - animatedSprite.x);
                    final int distY = Math.abs(this.moveTargetY[i] - animatedSprite.y);
                    // Each axis moves a full step while at least one step remains and snaps to the
                    // target once the rest is smaller. Example: 100 px at 3 px a frame takes 33
                    // steps and then a 1 px snap.
                    if (distX >= Math.abs(this.moveStepX[i])) {
                        animatedSprite.x += this.moveStepX[i];
                    } else if (distX < Math.abs(this.moveStepX[i])) {
                        animatedSprite.x = this.moveTargetX[i];
                    }
                    if (distY >= Math.abs(this.moveStepY[i])) {
                        animatedSprite.y += this.moveStepY[i];
                    } else if (distY < Math.abs(this.moveStepY[i])) {
                        animatedSprite.y = this.moveTargetY[i];
                    }
                    if (animatedSprite.x != this.moveTargetX[i] || animatedSprite.y != this.moveTargetY[i]) {
                        allArrived = false;
                    }
                }
            }
            // The script is resumed once and the move list cleared. Slots that are empty count as
            // arrived.
            if (allArrived) {
                this.waitingScript.resume(0, 0, null);
                this.moveTargetNames = null;
            }
        }
        for (int j = 0; j < 10; ++j) {
            final AnimatedSprite sprite;
            if ((sprite = this.slotSprites[j]) != null) {
                if (this.inMenu) {
                    sprite.paint(g, 0, 0);
                } else {
                    sprite.paint(g, this.cameraX, this.cameraY);
                }
                // A finished animation notifies the script once when asked, then either frees the
                // slot or rewinds to loop.
                if (sprite.isFinished()) {
                    if (this.waitingScript != null && this.slotNotify[j]) {
                        this.waitingScript.onSpriteDone();
                        this.slotNotify[j] = false;
                    }
                    if (this.slotRemoveFlags[j]) {
                        this.slotSprites[j].release();
                        this.slotSprites[j] = null;
                        this.slotNames[j] = null;
                        this.slotNotify[j] = false;
                    } else {
                        sprite.rewind();
                    }
                } else {
                    sprite.nextFrame();
                }
            }
        }
    }

    /**
     * Restarts the ray burst at its tightest stage. paint advances hitStage every frame a sparkle
     * burst runs and draws rays only for stages 0-3.
     */
    public final void resetHitStage() {
        this.hitStage = 0;
    }

    /**
     * This draws count parallel 240 px diagonals, one per pixel row, from the point (x, y), each
     * jittered by up to 5 px. direction 0 goes up-right, 1 down-right, 2 down-left and 3 up-left.
     */
    private static void drawRays(final Graphics g, final int x, final int y, final int width, final int height, final int count, final int direction) {
        if (direction == 0) {
            for (int i = 0; i < count; i++) {
                final int jitter = Globals.random(-5, 5);
                g.drawLine(x + jitter, y + i - jitter, x + 240, y - 240 + i);
            }
            return;
        }
        if (direction == 1) {
            for (int i = 0; i < count; i++) {
                final int jitter = Globals.random(-5, 5);
                g.drawLine(x + jitter, y + i + jitter, x + 240, y + 240 + i);
            }
            return;
        }
        if (direction == 2) {
            for (int i = 0; i < count; i++) {
                final int jitter = Globals.random(-5, 5);
                g.drawLine(x + jitter, y + i - jitter, x - 240, y + 240 + i);
            }
            return;
        }
        if (direction == 3) {
            for (int i = 0; i < count; i++) {
                final int jitter = Globals.random(-5, 5);
                g.drawLine(x + jitter, y + i + jitter, x - 240, y - 240 + i);
            }
        }
    }

    /**
     * Runs a numeric scene command. While a message box is visible, commands 1 and 2 are ignored.
     * 0 clears the screen fill, 1 fills white and 2 fills black, 3 bounces the view, 5 and 6 hide
     * and show the player, 9-16 bounce and flash pattern command - 9, 17 restores the player, and
     * 18 bounces and marks the boss triggered.
     */
    final void onCommand(final int command) {
        if (this.dialogController.isVisible() && command > 0 && command <= 2) {
            return;
        }
        switch (command) {
            case 0:
                this.blackScreen = false;
                return;
            case 1:
                this.blackScreen = true;
                this.fadeColor = 16777215;
                return;
            case 2:
                this.blackScreen = true;
                this.fadeColor = 0;
                return;
            case 3:
                this.bounce();
                return;
            case 4:
                // Command 4 blocks the calling thread for 50 ms.
                try {
                    Thread.sleep(50L);
                    break;
                } catch (Exception ex) {
                    return;
                }
            case 5:
                Globals.player.hide();
                return;
            case 6:
                Globals.player.show();
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                this.bounce();
                this.flashActive = true;
                this.flashType = command - 9;
                return;
            case 17:
                Globals.player.restore();
                return;
            case 18:
                this.bounce();
                this.worldState.boss.triggered = true;
                break;
            default:
                break;
        }
    }

    /**
     * Unloads the equipped slot's sprite by its definition id and clears equippedSlot on
     * Globals.scene.
     */
    public final void releaseEquipped() {
        if (this.equippedSlot != null) {
            PanelLayout.getInstance().unload((int) this.equippedSlot.def.id);
            Globals.scene.equippedSlot = null;
        }
    }

    /**
     * Unloads a fixed list of sprite ids and the equipped sprite, then marks the player's
     * resources as released.
     */
    public final void releaseResources() {
        final int[] spriteIds = {144, 125, 123, 73, 67, 66, 63, 62};
        for (int i = 0; i < spriteIds.length; ++i) {
            this.spriteLoader.unload(spriteIds[i]);
        }
        this.releaseEquipped();
        Globals.player.resourcesReleased = true;
    }

    /**
     * Tears down per-map state before a load or a return to the menu. The first part runs even
     * with no player: it undoes a player transformation, empties the ten sprite slots, puts the
     * camera at 0,0 and clears the fill and subtitle. The rest is skipped without a player or
     * during new-game loading (sceneState 1); it releases the map, layers and world objects, then
     * resets MapState.
     */
    public final void resetScene() {
        if (Globals.player != null && Globals.player.savedAnimation != null) {
            Globals.player.animation = Globals.player.savedAnimation;
            Globals.player.action = Globals.player.savedAction;
            Globals.player.rewind();
            Globals.player.savedAnimation = null;
            Globals.player.applyState();
            Globals.player.transformed = false;
        }
        for (int i = 0; i < this.slotSprites.length; ++i) {
            if (this.slotSprites[i] != null) {
                this.slotSprites[i].release();
                this.slotSprites[i] = null;
            }
            this.slotNames[i] = null;
            this.slotNotify[i] = false;
            this.slotRemoveFlags[i] = false;
        }
        this.cameraFrozen = false;
        this.cameraX = 0;
        this.cameraY = 0;
        // Command 0 turns off blackScreen.
        this.onCommand(0);
        this.subtitleActive = false;
        this.subtitleChars = null;
        if (Globals.player == null) {
            return;
        }
        if (this.sceneState == 1) {
            return;
        }
        // A new ring array with count 0 clears every hit mark.
        this.hitRing = new int[20];
        this.hitRingCount = 0;
        MapState.changed = false;
        Globals.player.vehicle = null;
        this.keyState.pressed = 0;
        Globals.player.state = 2;
        Globals.player.applyState();
        Globals.player.setDirection(0);
        this.lastActionTime = 0L;
        final int[] spriteIds = {23, 24, 25, 26, 27, 28};
        for (int j = 0; j < spriteIds.length; ++j) {
            this.spriteLoader.unload(spriteIds[j]);
        }
        this.portraitSprite.release();
        this.releaseResources();
        if (Globals.map != null) {
            Globals.map.release();
        }
        Globals.topLayer.release();
        Globals.actorLayer.release();
        Globals.bottomLayer.release();
        Globals.topLayer.clear();
        Globals.actorLayer.clear();
        Globals.bottomLayer.clear();
        BookCache.clear();
        Globals.player.target = null;
        this.npcDialog = null;
        Globals.player.carried = null;
        for (int size = this.worldState.npcList.size(), k = 0; k < size; ++k) {
            this.worldState.npcs[k].release();
        }
        for (int l = 0; l < this.worldState.spawnCount; ++l) {
            this.worldState.spawns[l].release();
        }
        for (int i = 0; i < this.worldState.itemCount; ++i) {
            this.worldState.items[i].release();
        }
        PanelLayout.getInstance();
        for (int i = 0; i < this.worldState.objectCount; ++i) {
            final MapObject mapObject;
            // Only objects whose definition is marked disposable are released.
            if ((mapObject = this.worldState.objects[i]).def.disposable) {
                mapObject.release();
            }
        }
        this.screenBuffer = null;
        this.worldState.reset();
        Globals.player.follower = null;
        Globals.player.following = false;
        SceneCleaner.clear();
    }

    /**
     * Writes the scene part of a save after the header written by run's state 4. The order is
     * world flag, NPCs, spawns with timers, items field by field, a zero count, map, player,
     * events, variables, books, skills, running script, points, camera and effect settings,
     * quick-use flag, flags, scene index and sprite slots. run's load step reads the same sequence
     * and hands the world part to worldState.load.
     */
    private void saveState(final DataOutputStream dataOutputStream) throws IOException {
        final MapState worldState = this.worldState;
        dataOutputStream.writeBoolean(MapState.changed);
        dataOutputStream.writeShort(worldState.npcList.size());
        for (int size = worldState.npcList.size(), i = 0; i < size; ++i) {
            worldState.npcs[i].save(dataOutputStream);
        }
        dataOutputStream.writeShort(worldState.spawnCount);
        for (int j = 0; j < worldState.spawnCount; ++j) {
            worldState.spawns[j].save(dataOutputStream);
            dataOutputStream.writeInt(worldState.spawnTimes[j]);
        }
        dataOutputStream.writeShort(worldState.itemCount);
        for (int k = 0; k < worldState.itemCount; ++k) {
            final ItemRecord itemRecord = worldState.items[k];
            dataOutputStream.writeShort(itemRecord.def.id);
            dataOutputStream.writeByte(itemRecord.state);
            dataOutputStream.writeShort(itemRecord.x);
            dataOutputStream.writeShort(itemRecord.y);
            dataOutputStream.writeBoolean(itemRecord.hidden);
            dataOutputStream.writeByte(itemRecord.facing);
            dataOutputStream.writeUTF(itemRecord.name);
            MapState.writeArray(dataOutputStream, itemRecord.properties);
            MapState.writeArray(dataOutputStream, itemRecord.values);
        }
        dataOutputStream.writeShort(0);
        Globals.map.save(dataOutputStream);
        Globals.player.save(dataOutputStream);
        EventManager.getInstance().save(dataOutputStream);
        Globals.saveVars(dataOutputStream);
        BookRegistry.getInstance().save(dataOutputStream);
        SkillManager.getInstance().save(dataOutputStream);
        final ScreenCallback script;
        // A script is saved only while one exists and has not finished. The boolean tells the
        // loader whether a name and position follow.
        if ((script = Globals.script) != null && !script.isFinished()) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeUTF(script.scriptName);
            dataOutputStream.writeInt(script.position);
        } else {
            dataOutputStream.writeBoolean(false);
        }
        dataOutputStream.writeShort(Globals.player.points);
        dataOutputStream.writeBoolean(this.cameraLocked);
        dataOutputStream.writeBoolean(this.shakeEnabled);
        // These four values are read back in this order as setMode's arguments.
        dataOutputStream.writeInt(this.effectMode);
        dataOutputStream.writeBoolean(this.overlayVisible);
        dataOutputStream.writeInt(this.effectColor);
        dataOutputStream.writeInt(this.effectAlpha);
        dataOutputStream.writeBoolean(ItemSlot.quickUse);
        this.saveFlags(dataOutputStream);
        dataOutputStream.writeShort(this.savedSceneIndex);
        this.saveSprites(dataOutputStream);
    }

    /**
     * Writes the entry count as one byte, then each name and value. Values are cut to 16 bits by
     * writeShort. Hashtable order is arbitrary, and loadFlags does not depend on it.
     */
    private void saveFlags(final DataOutputStream dataOutputStream) throws IOException {
        final Enumeration keys = this.flagTable.keys();
        dataOutputStream.writeByte(this.flagTable.size());
        while (keys.hasMoreElements()) {
            final String key = (String) keys.nextElement();
            final Integer value = (Integer) this.flagTable.get(key);
            dataOutputStream.writeUTF(key);
            dataOutputStream.writeShort(value.intValue());
        }
    }

    /**
     * Writes all ten slots in index order: a presence flag, then animation id, action, x, y,
     * notify flag, name and remove flag. loadSprites reads them back in that order.
     */
    private void saveSprites(final DataOutputStream dataOutputStream) throws IOException {
        for (int length = this.slotSprites.length, i = 0; i < length; ++i) {
            if (this.slotSprites[i] != null) {
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeShort(this.slotSprites[i].animation.id);
                dataOutputStream.writeShort(this.slotSprites[i].action);
                dataOutputStream.writeShort(this.slotSprites[i].x);
                dataOutputStream.writeShort(this.slotSprites[i].y);
                dataOutputStream.writeBoolean(this.slotNotify[i]);
                dataOutputStream.writeUTF(this.slotNames[i]);
                dataOutputStream.writeBoolean(this.slotRemoveFlags[i]);
            } else {
                dataOutputStream.writeBoolean(false);
            }
        }
    }

    /**
     * Rebuilds all ten slots from the stream. Each present sprite is loaded by animation id,
     * placed, and rewound so it starts from its first frame. resetScene runs earlier in the load
     * and has already emptied the old slots.
     */
    private void loadSprites(final DataInputStream dataInputStream) throws IOException {
        this.slotSprites = new AnimatedSprite[10];
        this.slotNotify = new boolean[10];
        this.slotNames = new String[10];
        this.slotRemoveFlags = new boolean[10];
        for (int i = 0; i < 10; ++i) {
            if (dataInputStream.readBoolean()) {
                this.slotSprites[i] = new AnimatedSprite();
                this.spriteLoader.loadSprite(dataInputStream.readShort(), this.slotSprites[i]);
                this.slotSprites[i].action = dataInputStream.readShort();
                this.slotSprites[i].x = dataInputStream.readShort();
                this.slotSprites[i].y = dataInputStream.readShort();
                this.slotNotify[i] = dataInputStream.readBoolean();
                this.slotNames[i] = dataInputStream.readUTF();
                this.slotRemoveFlags[i] = dataInputStream.readBoolean();
                this.slotSprites[i].rewind();
            }
        }
    }

    /**
     * Requests a two-frame jolt: paint shifts the view down 2 px on the next frame and up 2 px on
     * the one after. A call is ignored while either frame is still pending.
     */
    public final void bounce() {
        if (this.bounceDown) {
            return;
        }
        if (!this.bounceDown && this.bounceStep == 1) {
            return;
        }
        this.bounceDown = true;
        this.bounceStep = 0;
    }

    /**
     * Appends to the 100-entry ring and starts display. paint slides the head message up 3 px a
     * frame and drops it after 9 frames; when none are left, both indexes return to 0.
     */
    public final void addMessage(final char[] chars) {
        this.messageQueue[this.messageTail] = chars;
        ++this.messageTail;
        if (this.messageTail >= 100) {
            this.messageTail = 0;
        }
        ++this.messageCount;
        this.textRevealing = true;
    }

    /**
     * Applies a scripted state to the named world item. 0 sets item state 2. 1 sets state 7 and
     * restarts its animation. 2 sets a variable named by the item name plus the banner text to 1,
     * removes the item and refreshes actorLayer. An unknown name does nothing.
     */
    public final void handleChoice(final String name, final int state) {
        final ItemRecord item;
        if ((item = this.worldState.findItem(name)) == null) {
            return;
        }
        switch (state) {
            case 0:
                item.state = 2;
                item.applyState();
                return;
            case 1:
                item.state = 7;
                item.applyState();
                item.rewind();
                break;
            case 2: {
                final StringBuffer sb;
                (sb = new StringBuffer()).append(name).append(this.bannerText);
                Globals.setVar(sb.toString(), 1);
                this.worldState.removeItem(item);
                Globals.actorLayer.refresh(item);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Adds a floating number above entity. Amounts above 99999 are capped to fit five digits, and
     * zero or negative amounts store no digits. Nothing is added once 20 bubbles are active.
     * Digits are stored least significant first, so 305 becomes 5, 0, 3.
     */
    public final void addBubble(final Entity entity, int amount, final boolean isShout) {
        if (amount > 99999) {
            amount = 99999;
        }
        if (this.activeBubbleCount >= 20) {
            return;
        }
        int slot = 0;
        // With an empty list slot 0 is used; otherwise the first slot without an owner is taken.
        if (this.bubbleTail >= 0) {
            for (int i = 0; i < 20; ++i) {
                if (this.bubbleOwners[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        this.bubbleIsShout[slot] = isShout;
        this.bubbleOwners[slot] = entity;
        entity.getBounds(AnimatedSprite.tempRect);
        // The offset is the entity's bounds height, halved when the bubble would start within 10
        // px of the view top.
        this.bubbleYOffset[slot] = (short) AnimatedSprite.tempRect.getHeight();
        if (entity.y - this.bubbleYOffset[slot] - this.cameraY < 10) {
            this.bubbleYOffset[slot] >>= 1;
        }
        final byte base = this.bubbleOffset[slot];
        byte digits = 0;
        if (amount > 0) {
            for (int j = amount; j != 0; j /= 10) {
                this.digitBuffer[base + digits] = (byte) (j % 10);
                ++digits;
            }
        }
        this.bubbleDigitCount[slot] = digits;
        // The slot is linked at the tail. update ages bubbles and unlinks each after 8 ticks.
        this.bubbleNext[slot] = -1;
        this.bubblePrev[slot] = (byte) this.bubbleTail;
        if (this.bubbleHead < 0) {
            this.bubbleHead = slot;
        }
        if (this.bubbleTail >= 0) {
            this.bubbleNext[this.bubbleTail] = (byte) slot;
        }
        this.bubbleTail = slot;
        ++this.activeBubbleCount;
    }

    /**
     * Starts a dialog line. drawSubtitle shows loadingText and subtitleText, which this method
     * does not set. A portrait with an id other than 136 or 28 is loaded and slides in from x 3,
     * or from 317 when transitionForward is false. Otherwise portraitId becomes 0 and no portrait
     * is drawn. updateDialog ignores keys until the slide ends.
     */
    public final void showDialog() {
        final Rect bounds = new Rect();
        this.slideStep = 10;
        this.charOffset = 0;
        this.introStep = 0;
        this.introEnd = 0;
        this.introCounter = 0;
        this.portraitFrame = 0;
        if (this.portraitId > 0 && this.portraitId != 136 && this.portraitId != 28) {
            this.spriteLoader.loadSprite(this.portraitId, this.portraitSprite);
            this.portraitSprite.action = this.portraitFrame;
            this.portraitSprite.restart();
            this.slideX = 3;
            this.portraitSprite.getBounds(bounds);
            if (!this.transitionForward) {
                this.slideX = 317;
            }
            this.sliding = true;
            this.transitioning = true;
            return;
        }
        this.portraitId = 0;
        this.sliding = true;
        this.transitioning = true;
    }

    /**
     * Jumps the camera to the last target from setCameraTarget.
     */
    public final void applyCameraTarget() {
        this.cameraX = this.cameraTargetX;
        this.cameraY = this.cameraTargetY;
    }

    /**
     * Turns a world point into the top-left position that centres it in the view, clamped to the
     * map. With the 320x204 view, point (100, 50) gives (-60, -52), clamped to (0, 0). On a 1000
     * px wide map, x 900 gives 740, clamped to 680.
     */
    public final void setCameraTarget(final int cameraTargetX, final int cameraTargetY) {
        this.cameraTargetX = cameraTargetX - (this.viewWidth >> 1);
        this.cameraTargetY = cameraTargetY - (this.viewHeight >> 1);
        if (this.cameraTargetX < 0) {
            this.cameraTargetX = 0;
        } else if (Globals.map.width - this.viewWidth <= this.cameraTargetX) {
            this.cameraTargetX = Globals.map.width - this.viewWidth;
        }
        if (this.cameraTargetY < 0) {
            this.cameraTargetY = 0;
            return;
        }
        if (Globals.map.height - this.viewHeight <= this.cameraTargetY) {
            this.cameraTargetY = Globals.map.height - this.viewHeight;
        }
    }

    /**
     * speed is the speed along the longer axis and must be non-zero. The shorter axis gets a
     * proportional step of at least 1. For example, distances 300 and 60 at speed 10 give 30
     * steps, 10 px on x and 2 px on y. moveRemX and moveRemY hold the distance modulo the step;
     * update uses them to slow the last stretch.
     */
    public final void moveCamera(final ScreenCallback waitingScript, final int x, final int y, final int speed) {
        this.waitingScript = waitingScript;
        this.setCameraTarget(x, y);
        this.cameraMoving = true;
        final int absX = Math.abs(this.cameraTargetX - this.cameraX);
        final int absY = Math.abs(this.cameraTargetY - this.cameraY);
        final int major = absX > absY ? absX : absY;
        final int minor = absX < absY ? absX : absY;
        this.moveSteps = major / speed;
        // A distance shorter than speed still takes one step.
        if (this.moveSteps == 0) {
            this.moveSteps = 1;
        }
        int minorStep;
        if ((minorStep = minor / this.moveSteps) <= 0) {
            minorStep = 1;
        }
        if (absX == major) {
            this.moveStepA = speed;
            this.moveStepB = minorStep;
            this.cameraVelX = this.cameraTargetX >= this.cameraX ? speed : -speed;
            this.cameraVelY = this.cameraTargetY >= this.cameraY ? minorStep : -minorStep;
        } else {
            this.moveStepA = minorStep;
            this.moveStepB = speed;
            this.cameraVelX = this.cameraTargetX >= this.cameraX ? minorStep : -minorStep;
            this.cameraVelY = this.cameraTargetY >= this.cameraY ? speed : -speed;
        }
        this.moveRemX = 0;
        this.moveRemY = 0;
        // moveStepA and moveStepB are the x and y step sizes. The remainders are kept unless the
        // requested coordinate equals the computed top-left target.
        if (x != this.cameraTargetX) {
            this.moveRemX = absX % Math.abs(this.moveStepA);
        }
        if (y != this.cameraTargetY) {
            this.moveRemY = absY % Math.abs(this.moveStepB);
        }
    }

    /**
     * Starts the full-screen text page. Stacked screens are cleared and transition 11 fades in,
     * after which drawTransition sets dialogDone and paint shows the text on black. keyPressed
     * drops presses until then.
     */
    public final void startDialog(final String text) {
        if (Engine.screenCount > 1) {
            Engine.clearScreens();
        }
        this.dialogActive = true;
        this.dialogDone = false;
        this.startTransition(11);
        this.dialogText = text.toCharArray();
    }

    private void drawChoices(final Graphics g) {
        if (!this.choiceMode) {
            return;
        }
        this.drawHud(g);
        int y = 188;
        for (int i = 0; i < this.choiceTexts.length; ++i) {
            if (this.choiceIndex == i) {
                g.setColor(16711680);
                this.textRenderer.drawString(g, new StringBuffer().append(i + 1).append(".")
                        .toString(), 18, y, 20);
                final char[] text = this.choiceTexts[i];
                final int lineW;
                if ((lineW = this.textRenderer.stringWidth(text)) < 270) {
                    this.textRenderer.drawText(g, text, 0, text.length, 270, 11,
                            30, y, 16711680, 16267311, 16252904, 1);
                } else {
                    // scrolling marquee for wide text
                    g.setClip(30, y, 270, 11);
                    this.textRenderer.drawText(g, text, 0, text.length, 270 + this.scrollX, 11,
                            30 - this.scrollX, y, 16711680, 16267311, 16252904, 1);
                    ++this.scrollTicks;
                    if (this.scrollTicks >= 10) {
                        this.scrollX += 3;
                        if (this.scrollX >= lineW) {
                            this.scrollX = -165;
                        }
                    }
                    g.setClip(0, 0, 320, 240);
                }
            } else {
                g.setColor(4079679);
                this.textRenderer.drawString(g, new StringBuffer().append(i + 1).append(".")
                        .toString(), 18, y, 20);
                this.textRenderer.drawText(g, this.choiceTexts[i], 0, this.choiceTexts[i]
                        .length, 270, 11, 30, y, 4079679, 16267311, 16252904, 1);
            }
            y += 12;
        }
        // Scroll indicator sprite, drawn in screen coordinates.
        this.scrollBarSprite2.paint(g, 0, 0);
        this.scrollBarSprite2.update();
    }

    /**
     * Paints the bottom dialog panel from y 173: a filled band with coloured edge lines, then
     * three border images, each drawn once at the left and once more with transform 2 at the right
     * edge. The portrait is drawn at slideX, then the name box at y 143 with subtitleText centred.
     * The box sits at x 10 unless a portrait exists and transitionForward moves it to 310 minus
     * twice the icon width.
     */
    private void drawHud(final Graphics g) {
        g.setColor(14866118);
        g.fillRect(0, 173, 320, 67);
        g.setColor(3220507);
        g.fillRect(0, 173, 320, 1);
        g.setColor(13210479);
        g.fillRect(0, 174, 320, 1);
        g.setColor(8474412);
        g.fillRect(0, 175, 320, 1);
        g.setColor(4403491);
        g.fillRect(0, 176, 320, 2);
        g.setColor(7631228);
        g.fillRect(0, 178, 320, 2);
        g.setColor(8408878);
        g.fillRect(0, 182, 320, 1);
        g.setColor(3351836);
        g.fillRect(0, 183, 320, 1);
        g.setColor(6567965);
        g.fillRect(0, 238, 320, 2);
        g.fillRect(0, 236, 320, 1);
        g.drawImage(this.hudLeft, 0, 173 + this.hudMiddle.getHeight(), 0);
        DrawUtil.drawRegion(g, this.hudLeft, 0, 0, this.hudLeft.getWidth(), this.hudLeft.getHeight(), 2, 320, 173 + this.hudMiddle.getHeight(), 24);
        g.drawImage(this.hudMiddle, 0, 173, 0);
        DrawUtil.drawRegion(g, this.hudMiddle, 0, 0, this.hudMiddle.getWidth(), this.hudMiddle.getHeight(), 2, 320, 173, 24);
        g.drawImage(this.hudRight, 0, 240, 36);
        DrawUtil.drawRegion(g, this.hudRight, 0, 0, this.hudRight.getWidth(), this.hudRight.getHeight(), 2, 320, 240, 40);
        if (this.portraitId > 0) {
            this.portraitSprite.y = 173;
            this.portraitSprite.x = this.slideX;
            this.portraitSprite.paint(g, 0, 0);
        }
        int indent = 10;
        final int boxWidth = this.iconImage.getWidth() << 1;
        if (this.transitionForward && this.portraitId > 0) {
            indent = 310 - boxWidth;
        }
        g.setColor(16777215);
        final int nameWidth = this.textRenderer.stringWidth(this.subtitleText);
        final int nameX = indent + ((this.hero.nameBox.getWidth() << 1) - nameWidth >> 1);
        g.drawImage(this.hero.nameBox, indent, 143, 0);
        DrawUtil.drawRegion(g, this.hero.nameBox, 0, 0, this.hero.nameBox.getWidth(), this.hero.nameBox.getHeight(), 2, indent + this.hero.nameBox.getWidth(), 143, 0);
        g.setColor(4191487);
        this.textRenderer.drawCharRange(g, this.subtitleText, 0, this.subtitleText.length, nameX, 154);
        // slideStep grows 60 per call from 10 and is clamped at 320. A slide therefore moves for
        // six calls, 9 px each or 54 px in all, and the seventh call clears sliding.
        if (this.slideStep >= 320) {
            this.sliding = false;
            return;
        }
        this.slideStep += 60;
        if (this.slideStep > 320) {
            this.slideStep = 320;
        }
        if (this.transitionForward) {
            this.slideX += 9;
            return;
        }
        this.slideX -= 9;
    }

    /**
     * Draws the current dialog page from charOffset in a 280x33 box at (20, 188). drawText's
     * return value is stored in introEnd, which updateDialog uses as the next page's start.
     */
    private void drawSubtitle(final Graphics g) {
        if (!this.transitioning) {
            return;
        }
        this.drawHud(g);
        this.introEnd = this.textRenderer.drawText(g, this.loadingText, this.charOffset, this.loadingText.length, 280, 33, 20, 188, 4079679, 16267311, 16252904, 1);
        this.scrollBarSprite.paint(g, 0, 0);
        this.scrollBarSprite.update();
    }

    /**
     * Draws according to sceneState; only 2 (running) and 4 (saving) draw anything. The first view
     * that applies wins: in-menu screen, shop, centred still view, text page, scroll text, fade
     * image, skip text, full-screen menu, map. Otherwise the full scene is drawn with the world
     * shifted 36 px down, so the 204 px play area covers y 36 to 239.
     */
    public final void paint(final Graphics g) {
        switch (this.sceneState) {
            case 2:
            case 4: {
                // In-menu view: the menu screen and HUD, then slot sprites, dialog line, effects
                // and any transition, then the shop or message box on top.
                if (this.inMenu) {
                    Globals.menuScreen.paint(g);
                    this.hero.paintHud(g, 0, 0);
                    this.drawSprites(g);
                    this.drawSubtitle(g);
                    this.drawEffects(g);
                    this.drawTransition(g);
                    if (this.playerController.isOpen()) {
                        this.playerController.paint(g);
                        if (this.dialogController.isVisible()) {
                            this.dialogController.paint(g);
                        }
                        return;
                    }
                    if (this.dialogController.isVisible()) {
                        this.dialogController.paint(g);
                    }
                    if (this.dialogActive && this.dialogDone) {
                        this.drawDialogPage(g);
                        return;
                    }
                    return;
                }
                if (this.inShop) {
                    this.hero.paintBackground(g, 10);
                    Globals.shopScreen.paint(g);
                    this.drawSubtitle(g);
                    return;
                }
                // Centred view: a map narrower or shorter than the view gets a negative camera of
                // half the spare space, so a 200 px wide map gives cameraX -60. The real camera is
                // restored once the sprites are drawn.
                if (this.centeredView) {
                    final int extraWidth = Globals.map.width - 320;
                    final int extraHeight = Globals.map.height - 204;
                    final int savedX = this.cameraX;
                    final int savedY = this.cameraY;
                    if (extraWidth < 0) {
                        this.cameraX = -(-extraWidth >> 1);
                    }
                    if (extraHeight < 0) {
                        this.cameraY = -(-extraHeight >> 1);
                    }
                    this.applyShake(g);
                    g.setColor(this.backgroundColor);
                    g.fillRect(0, 0, 320, 240);
                    this.drawSprites(g);
                    this.drawSprite(g);
                    this.cameraX = savedX;
                    this.cameraY = savedY;
                    if (this.textScrollActive) {
                        this.drawScrollText(g);
                        return;
                    }
                    this.drawSubtitle(g);
                    this.drawChoices(g);
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    if (this.dialogController.isVisible()) {
                        this.dialogController.paint(g);
                    }
                    return;
                }
                if (this.dialogActive && this.dialogDone) {
                    this.drawDialogPage(g);
                    return;
                }
                if (this.textScrollActive) {
                    this.drawScrollText(g);
                    return;
                }
                // Second half of the fade-out: fadeFrame replaces the scene, and drawFlash fades
                // the white buffer out over it.
                if (this.fadeOut && this.fadeColor > this.fadeDuration >> 1) {
                    ++this.fadeColor;
                    g.setColor(0);
                    if (this.fadeFrame != null) {
                        g.drawImage(this.fadeFrame, 0, 0, 0);
                        this.scrollBarSprite.paint(g, this.scrollBarSprite.x - 160, 0);
                        this.scrollBarSprite.update();
                    }
                    this.drawFlash(g);
                    return;
                }
                // Skip screen: skipText scrolls up 3 px a frame inside a 280x200 clip. When the
                // offset reaches the height drawScrolling returns, the skip ends and finishSkip is
                // called.
                if (this.skipPending) {
                    DrawUtil.fillScreen(g, 0);
                    g.setClip(20, 20, 280, 200);
                    final int top = 20 - this.skipOffset;
                    final int textHeight = this.textRenderer.drawScrolling(g, this.skipText, 250, 20, top, 16777215, 16711680, -1);
                    this.skipOffset += 3;
                    if (this.skipOffset >= textHeight) {
                        this.skipPending = false;
                        this.skipOffset = 0;
                        this.waitingScript.finishSkip();
                    }
                    g.setClip(0, 0, 320, 240);
                    g.setColor(16777215);
                    this.textRenderer.drawString(g, "\u8df3\u8fc7", 320, 240, 40);
                    return;
                }
                // Full-screen menu. An exception while painting it is swallowed, and drawing falls
                // through to the checks below.
                if (this.dialogMode && this.hero.menuFullScreen) {
                    this.hero.paintMenu(g);
                    if (this.hero.tutorialActive) {
                        this.hero.paintTutorial(g);
                        this.drawSubtitle(g);
                    }
                    try {
                        if (this.dialogController.isVisible()
                                && !this.playerController.isOpen()) {
                            this.dialogController.paint(g);
                        }
                        if (this.playerController.isOpen()) {
                            this.playerController.paint(g);
                            if (this.dialogController.isVisible()) {
                                this.dialogController.paint(g);
                            }
                            this.hero.paintOverlay(g);
                            return;
                        }
                        this.hero.paintOverlay(g);
                        return;
                    } catch (Exception ex) {
                    }
                }
                if (this.hero.mapOpen) {
                    this.hero.paintMap(g);
                    if (this.dialogController.isVisible()) {
                        this.dialogController.paint(g);
                    }
                    if (this.playerController.isOpen()) {
                        this.playerController.paint(g);
                        this.hero.paintOverlay(g);
                        return;
                    }
                    this.hero.paintOverlay(g);
                    return;
                }
                // Shake and bounce translate the origin before the 36 px play-area offset is
                // added. Curtain phase 4 omits that offset.
                this.applyShake(g);
                if (!this.bounceDown) {
                    if (this.bounceStep == 1) {
                        g.translate(0, -2);
                        ++this.bounceStep;
                    }
                } else {
                    this.bounceDown = false;
                    g.translate(0, 2);
                    ++this.bounceStep;
                }
                if (!this.curtainActive || this.curtainPhase != 4) {
                    g.translate(0, 36);
                }
                // Maps smaller than 320x204 are centred the same way as in the centred view, until
                // the camera is restored after the world pass.
                final int extraWidth = Globals.map.width - 320;
                final int extraHeight = Globals.map.height - 204;
                final int savedX = this.cameraX;
                final int savedY = this.cameraY;
                if (extraWidth < 0) {
                    this.cameraX = -(-extraWidth >> 1);
                }
                if (extraHeight < 0) {
                    this.cameraY = -(-extraHeight >> 1);
                }
                // The fill reaches 20 px past each edge of the screen.
                if (this.blackScreen) {
                    g.setColor(this.fadeColor);
                    g.fillRect(-20, -20, 360, 280);
                } else {
                    Globals.map.paintBackground(g, this.cameraX, this.cameraY);
                }
                Globals.bottomLayer.paint(g, this.cameraX, this.cameraY);

                if (this.hitRingCount != 0) {
                    // hit marks are kept in a ring buffer: x << 14 | y, age in the top 4 bits
                    int remaining = this.hitRingCount;
                    int slot = this.hitRingStart;
                    // The ring is walked in two runs, from hitRingStart to the end and then from
                    // 0, so marks are drawn oldest first. Each draw increments the age in bits
                    // 28-31.
                    for (; slot < 20 && remaining > 0; --remaining, ++slot) {
                        final int markX = this.hitRing[slot] >> 14 & 0x3FFF;
                        final int markY = this.hitRing[slot] & 0x3FFF;
                        int age = this.hitRing[slot] >> 28 & 0xF;
                        this.drawHitMark(g, markX, markY, age);
                        ++age;
                        this.hitRing[slot] &= 0xFFFFFFF;
                        this.hitRing[slot] |= age << 28;
                    }
                    if (remaining > 0) {
                        for (int j = 0; j < this.hitRingStart && remaining > 0; ++j) {
                            final int markX = this.hitRing[j] >> 14 & 0x3FFF;
                            final int markY = this.hitRing[j] & 0x3FFF;
                            int age = this.hitRing[j] >> 28 & 0xF;
                            this.drawHitMark(g, markX, markY, age);
                            --remaining;
                            ++age;
                            this.hitRing[j] &= 0xFFFFFFF;
                            this.hitRing[j] |= age << 28;
                        }
                    }
                    // Marks aged 5 or more are retired from the front of the ring, so each mark
                    // shows frames 0-4. A zeroed entry reads as age 0 and stops the loop.
                    while ((this.hitRing[this.hitRingStart] >> 28 & 0xF) >= 5) {
                        this.hitRing[this.hitRingStart] = 0;
                        --this.hitRingCount;
                        ++this.hitRingStart;
                        if (this.hitRingStart >= 20) {
                            this.hitRingStart = 0;
                        }
                    }
                }

                // Draw order: bottom layer, hit marks, actors, map middle, effect sprites, map
                // foreground, flash, top layer, slot sprites, faded sprite.
                Globals.actorLayer.paint(g, this.cameraX, this.cameraY);
                Globals.map.paintMiddle(g, this.cameraX, this.cameraY);
                this.drawEffects(g);
                Globals.map.paintForeground(g, this.cameraX, this.cameraY);

                // A flash lasts one frame: the pattern for flashType is drawn over the upper 154
                // px, then the flag is cleared.
                if (this.flashActive) {
                    switch (this.flashType) {
                        case 0: {
                            g.setColor(15598336);
                            g.fillRect(158, 0, 6, 154);
                            g.setColor(16774460);
                            g.fillRect(159, 0, 4, 154);
                            g.setColor(16777215);
                            g.fillRect(160, 0, 2, 154);
                            break;
                        }
                        case 1: {
                            g.setColor(15598336);
                            g.fillRect(147, 0, 33, 154);
                            g.setColor(16774460);
                            g.fillRect(148, 0, 31, 154);
                            g.setColor(16777215);
                            g.fillRect(149, 0, 29, 154);
                            break;
                        }
                        case 2: {
                            g.setColor(4787969);
                            g.fillRect(112, 0, 96, 154);
                            g.setColor(11272192);
                            g.fillRect(113, 0, 94, 154);
                            g.setColor(16711936);
                            g.fillRect(114, 0, 92, 154);
                            g.setColor(16739853);
                            g.fillRect(115, 0, 90, 154);
                            g.setColor(16774460);
                            g.fillRect(116, 0, 88, 154);
                            g.setColor(16777215);
                            g.fillRect(119, 0, 82, 154);
                            break;
                        }
                        case 3: {
                            g.setColor(4787969);
                            g.fillRect(136, 0, 48, 154);
                            g.setColor(11272192);
                            g.fillRect(137, 0, 46, 154);
                            g.setColor(16711936);
                            g.fillRect(138, 0, 44, 154);
                            g.setColor(16739853);
                            g.fillRect(139, 0, 42, 154);
                            g.setColor(16774460);
                            g.fillRect(140, 0, 40, 154);
                            g.setColor(16777215);
                            g.fillRect(143, 0, 34, 154);
                            break;
                        }
                        case 4: {
                            g.setColor(15598336);
                            g.fillRect(112, 0, 6, 154);
                            g.fillRect(157, 0, 6, 154);
                            g.fillRect(200, 0, 6, 154);
                            g.setColor(16774460);
                            g.fillRect(113, 0, 4, 154);
                            g.fillRect(158, 0, 4, 154);
                            g.fillRect(201, 0, 4, 154);
                            g.setColor(16777215);
                            g.fillRect(114, 0, 2, 154);
                            g.fillRect(159, 0, 2, 154);
                            g.fillRect(202, 0, 2, 154);
                            break;
                        }
                        case 5: {
                            g.setColor(16777215);
                            g.drawLine(120, 0, 120, 154);
                            g.drawLine(148, 0, 148, 154);
                            g.drawLine(173, 0, 173, 154);
                            g.drawLine(200, 0, 200, 154);
                            break;
                        }
                        default:
                            break;
                    }
                    this.flashActive = false;
                }
                Globals.topLayer.paint(g, this.cameraX, this.cameraY);

                this.drawSprites(g);
                this.drawSprite(g);

                final int cameraX2 = this.cameraX;
                final int cameraY2 = this.cameraY;
                // Five beams at fixed world positions. Their width pulses through 6, 8, 10 and 8
                // px as lightBeamFrame cycles.
                if (this.lightBeams) {
                    final int[] beamX = {200, 264, 320, 152, 296};
                    final int[] beamY = {212, 224, 240, 292, 296};
                    final int[] widths = {0, 1, 2, 1};
                    final int halfWidth = 3 + widths[this.lightBeamFrame];
                    for (int i = 0; i < beamX.length; ++i) {
                        final int beamLeft = beamX[i] - halfWidth - cameraX2;
                        final int beamBottom = beamY[i] - cameraY2;
                        g.setColor(16777215);
                        g.fillRect(beamLeft, 0, halfWidth << 1, beamBottom);
                        g.setColor(16705667);
                        g.drawLine(beamLeft - 1, 0, beamLeft - 1, beamBottom - 2);
                        g.drawLine(beamLeft + (halfWidth << 1), 0, beamLeft + (halfWidth << 1), beamBottom - 2);
                        g.setColor(13658139);
                        g.drawLine(beamLeft - 2, 0, beamLeft - 2, beamBottom - 3);
                        g.drawLine(beamLeft + (halfWidth << 1) + 1, 0, beamLeft + (halfWidth << 1) + 1, beamBottom - 3);
                    }
                    ++this.lightBeamFrame;
                    if (this.lightBeamFrame >= widths.length) {
                        this.lightBeamFrame = 0;
                    }
                }
                // Each point is unpacked to screen space and spark frame sparkleIndex is drawn
                // there. Points with the sign bit draw a four-way ray burst that moves out 0, 60,
                // 100 and 140 px with 11, 7, 3 and 1 rays over hitStage 0-3. Other points draw
                // three lines, each three pixels wide, from waveTable rows, except on spark frame
                // 3.
                if (this.sparkleActive) {
                    for (int length = this.sparkleX.length, i = 0; i < length; ++i) {
                        boolean withRays = false;
                        final int screenX = (this.sparkleX[i] >> 16 & 0x7FFF) - this.cameraX;
                        final int screenY = (this.sparkleX[i] & 0xFFFF) - this.cameraY;
                        if (this.sparkleX[i] < 0) {
                            withRays = true;
                        }
                        // A point is skipped only when both screen coordinates are 0 or below.
                        if (screenX > 0 || screenY > 0) {
                            this.sparkSprite.animation.drawFrame(g, 0, this.sparkleIndex, screenX, screenY, this.sparkSprite);
                            g.setColor(16777215);
                            if (withRays) {
                                this.rayCenter = this.sparkleX[i] & 0x7FFFFFFF;
                                if (this.hitStage <= 3) {
                                    g.setColor(16777215);
                                    final int rayX = (this.rayCenter >> 16 & 0x7FFF) - this.cameraX;
                                    final int rayY = (this.rayCenter & 0xFFFF) - this.cameraY;
                                    if (this.hitStage == 0) {
                                        drawRays(g, rayX, rayY, 240, 240, 11, 0);
                                        drawRays(g, rayX, rayY, 240, 240, 11, 1);
                                        drawRays(g, rayX, rayY, 240, 240, 11, 2);
                                        drawRays(g, rayX, rayY, 240, 240, 11, 3);
                                    } else if (this.hitStage == 1) {
                                        drawRays(g, rayX + 60, rayY - 60, 240, 240, 7, 0);
                                        drawRays(g, rayX + 60, rayY + 60, 240, 240, 7, 1);
                                        drawRays(g, rayX - 60, rayY + 60, 240, 240, 7, 2);
                                        drawRays(g, rayX - 60, rayY - 60, 240, 240, 7, 3);
                                    } else if (this.hitStage == 2) {
                                        drawRays(g, rayX + 100, rayY - 100, 240, 240, 3, 0);
                                        drawRays(g, rayX + 100, rayY + 100, 240, 240, 3, 1);
                                        drawRays(g, rayX - 100, rayY + 100, 240, 240, 3, 2);
                                        drawRays(g, rayX - 100, rayY - 100, 240, 240, 3, 3);
                                    } else if (this.hitStage == 3) {
                                        drawRays(g, rayX + 140, rayY - 140, 240, 240, 1, 0);
                                        drawRays(g, rayX + 140, rayY + 140, 240, 240, 1, 1);
                                        drawRays(g, rayX - 140, rayY + 140, 240, 240, 1, 2);
                                        drawRays(g, rayX - 140, rayY - 140, 240, 240, 1, 3);
                                    }
                                }
                            } else {
                                final int colors = this.colorTable[this.sparkleSpriteIndex[i]];
                                if (this.sparkleIndex != 3) {
                                    for (int byteIndex = 1; byteIndex < 4; ++byteIndex) {
                                        // Row r gives a slope waveTable[r][0] in tenths. The line
                                        // runs from x offset waveTable[r][1] to the offset for the
                                        // current frame, waveTable[r][sparkleIndex + 2], with y =
                                        // slope * x / 10.
                                        final int row = colors >> (byteIndex << 3) & 0xFF;
                                        final byte startX = this.waveTable[row][1];
                                        final int startY = this.waveTable[row][0] * startX / 10;
                                        final byte endX = this.waveTable[row][this.sparkleIndex + 2];
                                        final int endY = this.waveTable[row][0] * endX / 10;
                                        g.drawLine(screenX + startX, screenY + startY, screenX + endX, screenY + endY);
                                        g.drawLine(screenX + startX + 1, screenY + startY, screenX + endX + 1, screenY + endY);
                                        g.drawLine(screenX + startX - 1, screenY + startY, screenX + endX - 1, screenY + endY);
                                    }
                                }
                            }
                        }
                    }
                    // The burst ends when sparkleIndex reaches the spark animation's frame count.
                    ++this.sparkleIndex;
                    if (this.sparkleIndex >= this.sparkSprite.animation.getFrameCount(0)) {
                        this.sparkleIndex = 0;
                        this.sparkleActive = false;
                    }
                    ++this.hitStage;
                }
                if (Globals.player.statusVisible && this.statusSprite != null) {
                    this.statusSprite.paint(g, 0, 0);
                    if (this.statusSprite.isFinished()) {
                        this.statusSprite.rewind();
                    } else {
                        this.statusSprite.nextFrame();
                    }
                }
                // Map-name banner above a double line at y 60. The text rises through a clip that
                // grows 1 px a frame to 16, is held for 10 frames, then sinks 1 px a frame, about
                // 42 frames in all.
                if (this.bannerActive) {
                    g.setColor(16777215);
                    final int textWidth = this.textRenderer.stringWidth(this.bannerText);
                    final int lineWidth = textWidth + 4;
                    final int lineX = 320 - lineWidth >> 1;
                    g.drawLine(lineX, 60, lineX + lineWidth, 60);
                    g.drawLine(lineX, 61, lineX + lineWidth, 61);
                    final int textX = 320 - textWidth >> 1;
                    g.setClip(textX, 60 - this.bannerHeight, textWidth, this.bannerHeight);
                    this.textRenderer.drawOutlined(g, this.bannerText, textX, 60 - this.bannerHeight, 16777215, 0);
                    g.setClip(0, 0, 320, 240);
                    switch (this.bannerState) {
                        case 0:
                            ++this.bannerHeight;
                            if (this.bannerHeight >= 16) {
                                this.bannerHeight = 16;
                                this.bannerState = 1;
                            }
                            break;
                        case 1:
                            ++this.bannerTimer;
                            if (this.bannerTimer >= 10) {
                                this.bannerState = 2;
                            }
                            break;
                        case 2:
                            --this.bannerHeight;
                            if (this.bannerHeight <= 0) {
                                this.bannerActive = false;
                                this.bannerBusy = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Message box at the queue head, hidden while a dialog line or the choice list
                // shows. It slides up 3 px a frame, and after 9 frames the next message takes its
                // place.
                if (!this.transitioning && !this.choiceMode && this.textRevealing) {
                    final char[] text = this.messageQueue[this.messageHead];
                    final int textWidth = this.textRenderer.stringWidth(text);
                    final int boxWidth = textWidth + 4 + 10;
                    g.setColor(16766827);
                    g.fillRect(3, 160 - this.messageScroll, boxWidth, 25);
                    g.setColor(531216);
                    g.fillRect(5, 160 - this.messageScroll + 2, boxWidth - 4, 21);
                    g.setColor(16777215);
                    this.textRenderer.drawChars(g, text, 10, 167 - this.messageScroll);
                    if (this.messageScroll < 25) {
                        this.messageScroll += 3;
                        if (this.messageScroll >= 25) {
                            this.messageScroll = 0;
                            ++this.messageHead;
                            if (this.messageHead >= 100) {
                                this.messageHead = 0;
                            }
                            --this.messageCount;
                            if (this.messageCount == 0) {
                                this.textRevealing = false;
                                this.messageHead = 0;
                                this.messageTail = 0;
                            }
                        }
                    }
                }
                if (!this.blackScreen && this.effectMode > 0 && this.effectMode != 6) {
                    // Each speck's phase rises to 1, 2 or 3 before it is drawn (2, 3 and 4 px
                    // crosses). It falls by its speed and drifts sideways by speed >> phase, and
                    // the direction flips after each cycle. Specks below the screen respawn near
                    // the top.
                    if (this.effectMode == 2) {
                        g.setColor(16777215);
                        for (int length = this.particleX.length, i = 0; i < length; ++i) {
                            this.particlePhase[i]++;
                            final int px = this.particleX[i];
                            final int py = this.particleY[i];
                            final byte phase = this.particlePhase[i];
                            if (phase == 1) {
                                g.fillRect(px, py, 2, 2);
                            } else if (phase == 2) {
                                g.fillRect(px - 1, py, 3, 2);
                                g.fillRect(px, py - 1, 1, 4);
                            } else if (phase == 3) {
                                g.fillRect(px - 2, py, 4, 2);
                                g.fillRect(px - 1, py - 1, 2, 4);
                            }
                            this.particleY[i] += this.particleSpeed[i];
                            this.particleX[i] += this.particleFlip[i] ? this.particleSpeed[i] >> this.particlePhase[i]
                                    : -(this.particleSpeed[i] >> this.particlePhase[i]);
                            if (this.particleY[i] > 240) {
                                this.particleX[i] = Globals.random(0, 320);
                                this.particleY[i] = Globals.random(-30, 30);
                            }
                            if (this.particlePhase[i] >= 3) {
                                this.particlePhase[i] = 0;
                                this.particleFlip[i] = !this.particleFlip[i];
                            }
                        }
                    } else if (this.effectMode != 3 && this.effectMode != 7 && this.effectMode != 8) {
                        // Images move left by their speed and wrap to x 320-640 once past -320.
                        if (this.effectMode == 5) {
                            for (int length = this.particleX.length, i = 0; i < length; ++i) {
                                if (this.particleFlip[i]) {
                                    g.drawImage(this.flyImageLeft, this.particleX[i], this.particleY[i], 0);
                                } else {
                                    g.drawImage(this.flyImageRight, this.particleX[i], this.particleY[i], 0);
                                }
                                this.particleX[i] -= this.particleSpeed[i];
                                if (this.particleX[i] < -320) {
                                    this.particleX[i] = Globals.random(320, 640);
                                    this.particleY[i] = Globals.random(0,
                                            204 - (this.particleFlip[i] ? this.flyImageLeft.getHeight() : this.flyImageRight.getHeight()));
                                }
                            }
                        }
                    } else if (this.screenBuffer != null) {
                        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 0, 160, 120, true);
                        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 120, 160, 120, true);
                        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 0, 160, 120, true);
                        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 120, 160, 120, true);
                    }
                }
                // The real camera and the unshifted origin are restored before the HUD and
                // overlays.
                this.cameraX = savedX;
                this.cameraY = savedY;
                if (!this.curtainActive || this.curtainPhase != 4) {
                    g.translate(0, -36);
                }
                g.setClip(0, 0, 320, 240);
                // The HUD is hidden in curtain phases 1 and 4.
                if (!this.curtainActive || this.curtainPhase != 1 && this.curtainPhase != 4) {
                    this.hero.paintHud(g, 0, 0);
                }
                if (this.textBubble != null) {
                    g.setColor(this.textBubble.color);
                    g.setFont(TextRenderer.font);
                    int textY = 0;
                    // lines holds start and length pairs into text. Each line is drawn centred
                    // (anchor 33 is HCENTER | BOTTOM) from y 120 down, one font height apart, and
                    // the caption is removed after 31 frames.
                    for (int length = this.textBubble.lines.length, i = 0; i < length; i += 2) {
                        g.drawChars(this.textBubble.text, this.textBubble.lines[i], this.textBubble.lines[i + 1], 160, textY + 120, 33);
                        textY += TextRenderer.font.getHeight();
                    }
                    g.setFont(TextRenderer.font);
                    ++this.bubbleTimer;
                    if (this.bubbleTimer > 30) {
                        this.textBubble = null;
                        this.bubbleTimer = 0;
                    }
                }
                // The effect sprite follows the player 40 px below its position until its
                // animation finishes.
                if (this.effectPending) {
                    this.effectSprite.x = Globals.player.x;
                    this.effectSprite.y = Globals.player.y + 40;
                    this.effectSprite.paint(g, this.cameraX, this.cameraY);
                    this.effectSprite.nextFrame();
                    if (this.effectSprite.isFinished()) {
                        this.effectPending = false;
                    }
                }
                // The origin is reset to 0,0 so the subtitle and number bubbles use screen
                // coordinates.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                if (this.subtitleActive) {
                    this.textColor = 16776960;
                    this.drawWrappedText(g, this.subtitleChars, 5, 30);
                }
                g.setClip(0, 0, 320, 240);
                if (this.activeBubbleCount != 0) {
                    for (int slot = this.bubbleHead; slot >= 0; slot = this.bubbleNext[slot]) {
                        final byte age = this.bubbleAge[slot];
                        final Entity owner = this.bubbleOwners[slot];
                        final int screenX = owner.x - this.cameraX;
                        final byte base = this.bubbleOffset[slot];
                        final byte digits = this.bubbleDigitCount[slot];
                        if (this.bubbleIsShout[slot]) {
                            final int labelY = owner.y - this.bubbleYOffset[slot] - this.bubbleLabel.getHeight() - this.bubbleDigits.getHeight() - this.cameraY
                                    + 36;
                            g.drawImage(this.bubbleLabel, screenX - (this.bubbleLabel.getWidth() >> 1), labelY, 0);
                            final int digitWidth = this.bubbleDigits.getWidth() / 10;
                            // Digits are drawn right to left because they are stored least
                            // significant first. The first sits half the number's width right of
                            // the owner's x, and each next one is digitWidth - 3 px further left. For
                            // example, digit width 10 and three digits gives x+5, x-2 and x-9.
                            int digitX = screenX + (digits * digitWidth >> 1) - digitWidth;
                            final int digitY = labelY + this.bubbleLabel.getHeight();
                            for (int i = 0; i < digits; ++i) {
                                DrawUtil.drawImageRegion(g, this.bubbleDigits, digitX, digitY, digitWidth * this.digitBuffer[base + i], 0, digitWidth,
                                        this.bubbleDigits.getHeight());
                                digitX -= digitWidth - 3;
                            }
                            continue;
                        }
                        // Plain numbers rise 8 px per age step, so over 8 ticks they climb up to
                        // 56 px. Their digits are spaced digitWidth - 2 apart.
                        final int bubbleY = owner.y - this.bubbleYOffset[slot] - this.cameraY - (age << 3) + 36;
                        final int digitWidth = this.scoreDigits.getWidth() / 10;
                        final int height = this.scoreDigits.getHeight();
                        int digitX = screenX + (digits * digitWidth >> 1) - digitWidth;
                        for (int i = 0; i < digits; ++i) {
                            DrawUtil.drawImageRegion(g, this.scoreDigits, digitX, bubbleY, digitWidth * this.digitBuffer[base + i], 0, digitWidth, height);
                            digitX -= digitWidth - 2;
                        }
                    }
                }
                // Phase 0 grows black bars 2 px a frame from top and bottom to 40 px (20 frames)
                // and resumes the script on entering phase 1. Phase 2 shrinks them at the same
                // rate and resumes again when they are gone.
                if (this.curtainActive && this.curtainPhase != 4) {
                    if (this.curtainHeight > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, 320, this.curtainHeight);
                        g.fillRect(0, 240 - this.curtainHeight, 320, this.curtainHeight);
                    }
                    if (this.curtainPhase == 0) {
                        if (this.curtainHeight < 40) {
                            this.curtainHeight += 2;
                        }
                        if (this.curtainHeight >= 40) {
                            this.curtainHeight = 40;
                            this.curtainPhase = 1;
                            this.waitingScript.resume(0, 0, null);
                        }
                    } else if (this.curtainPhase == 2) {
                        this.curtainHeight -= 2;
                        if (this.curtainHeight <= 0) {
                            this.curtainHeight = 0;
                            this.curtainActive = false;
                            this.waitingScript.resume(0, 0, null);
                        }
                    }
                }
                this.drawTransition(g);
                // The corner button images are shown only when no script is running, or a finished
                // one remains outside the text page, and neither the shop nor the menu is open.
                if ((Globals.script == null || !this.dialogActive && Globals.script != null && Globals.script.isFinished())
                        && !this.playerController.isOpen() && !this.dialogMode) {
                    g.drawImage(this.leftButtonImage, 4, 220, 0);
                    g.drawImage(this.rightButtonImage, 316, 220, 24);
                }
                final Npc boss;
                // Boss bar: its width is 132 * hp / maxHp, so half health gives 66 px. It shows
                // only when no script is running.
                if (!this.dialogActive && (Globals.script == null || Globals.script.isFinished())
                        && (boss = this.worldState.boss) != null && boss.isBoss && boss.engaged) {
                    g.setColor(4984068);
                    g.fillRect(90, 210, 140, 12);
                    g.setColor(14148064);
                    g.fillRect(91, 211, 138, 10);
                    g.setColor(4918275);
                    g.fillRect(92, 212, 136, 8);
                    g.setColor(0);
                    g.fillRect(93, 213, 134, 6);
                    final int barWidth = 132 * boss.hp / boss.maxHp;
                    g.setColor(12197383);
                    g.fillRect(94, 214, barWidth, 4);
                    g.setColor(15676954);
                    g.fillRect(94, 214, barWidth, 3);
                    g.setColor(16679277);
                    g.fillRect(94, 215, barWidth, 1);
                    this.textRenderer.drawShadowed(g, boss.name, 90, 195, 0, 16507954, 0);
                }
                this.drawSubtitle(g);
                this.drawChoices(g);
                if (this.overlayEnabled) {
                    DrawUtil.drawRgb(g, this.overlayBuffer, 0, 160, 0, 0, 160, 120, true);
                    DrawUtil.drawRgb(g, this.overlayBuffer, 0, 160, 0, 120, 160, 120, true);
                    DrawUtil.drawRgb(g, this.overlayBuffer, 0, 160, 160, 0, 160, 120, true);
                    DrawUtil.drawRgb(g, this.overlayBuffer, 0, 160, 160, 120, 160, 120, true);
                    g.setClip(0, 0, 320, 240);
                }
                this.hero.paintNotices(g);
                if (this.dialogMode && !this.hero.menuFullScreen) {
                    this.hero.paintMenu(g);
                    if (this.hero.tutorialActive) {
                        this.hero.paintTutorial(g);
                    }
                    this.hero.paintSoftkeys(g, true, true);
                    return;
                }
                if (this.playerController.isOpen()) {
                    this.playerController.paint(g);
                    if (this.dialogController.isVisible()) {
                        this.dialogController.paint(g);
                    }
                    this.hero.paintOverlay(g);
                    return;
                }
                if (this.dialogController.isVisible()) {
                    this.dialogController.paint(g);
                }
                // First half of the fade-out: the scene is drawn normally with the white buffer
                // fading in over it.
                if (this.fadeOut && this.fadeColor <= this.fadeDuration >> 1) {
                    ++this.fadeColor;
                    this.drawFlash(g);
                    return;
                }
                this.hero.paintOverlay(g);
                final AlchemyScreen screen = this.hero;
                // Ticker text scrolls 3 px left a frame and restarts at x 320 once it is fully off
                // the left edge.
                if (screen.tickerText != null) {
                    g.setColor(3086097);
                    g.fillRect(0, screen.tickerY, 320, 16);
                    screen.textRenderer.drawTicker(g, screen.tickerText, 0, screen.tickerText.length, screen.tickerX, screen.tickerY + 2, 4849460, 16267311);
                    screen.tickerX -= 3;
                    if (screen.tickerX < -screen.tickerWidth) {
                        screen.tickerX = 320;
                    }
                }
                if (this.delayTicks != 0) {
                    final int digitWidth = this.scoreDigits.getWidth() / 10;
                    g.setColor(16711680);
                    // scheduleScript stores seconds * 10, so dividing by 10 shows seconds counting down. The
                    // frame border alternates between one rectangle and three each frame.
                    DrawUtil.drawNumber(g, this.delayTicks / 10, this.scoreDigits, digitWidth, 0, 310, 41);
                    if ((Engine.frameCount & 1) == 0) {
                        g.drawRect(0, 36, 319, 203);
                    } else {
                        g.drawRect(1, 37, 317, 201);
                        g.drawRect(2, 38, 315, 199);
                        g.drawRect(3, 39, 313, 197);
                    }
                }
                // frameCount advances only on this full-scene path; the earlier returns leave it
                // unchanged, and combo and idle timing read it.
                Engine.frameCount++;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads every sprite and image the scene uses by numeric id. It runs on the loading thread in
     * new-game step 1 and load step 1, before play starts drawing. Failures loading the raw bytes
     * for setMode 5 are swallowed.
     */
    private void initSprites() {
        this.scrollBarSprite = new AnimatedSprite();
        this.spriteLoader.loadSprite((short) 35, this.scrollBarSprite);
        this.scrollBarSprite.x = 302;
        this.scrollBarSprite.y = 233;
        this.scrollBarSprite.restart();
        this.scrollBarSprite2 = new AnimatedSprite();
        this.spriteLoader.loadSprite((short) 137, this.scrollBarSprite2);
        this.scrollBarSprite2.x = 302;
        this.scrollBarSprite2.y = 233;
        this.scrollBarSprite2.restart();
        this.panelSprite = new AnimatedSprite();
        this.spriteLoader.loadSprite((short) 34, this.panelSprite);
        this.panelSprite.action = 3;
        this.menuSprite = new AnimatedSprite();
        this.spriteLoader.loadSprite((short) 140, this.menuSprite);
        this.menuSprite.rewind();
        this.effectSprite = new AnimatedSprite();
        this.spriteLoader.loadSprite((short) 141, this.effectSprite);
        this.effectSprite.rewind();
        this.sparkSprite = new AnimatedSprite();
        this.spriteLoader.loadSprite((short) 135, this.sparkSprite);
        this.sparkSprite.rewind();
        this.scoreDigits = this.imageLoader.loadImage((short) 220);
        this.bubbleDigits = this.imageLoader.loadImage((short) 219);
        this.bubbleLabel = this.imageLoader.loadImage((short) 221);
        this.hudLeft = this.imageLoader.loadImage((short) 227);
        this.hudMiddle = this.imageLoader.loadImage((short) 229);
        this.hudRight = this.imageLoader.loadImage((short) 228);
        this.iconImage = this.imageLoader.loadImage((short) 30);
        this.hero.loadImages();
        this.textTable = TextTable.getInstance();
        this.textTable.getText((short) 27);
        this.hero.loadMenu();
        this.leftButtonImage = this.imageLoader.loadImage((short) 42);
        this.rightButtonImage = this.imageLoader.loadImage((short) 57);
        this.hero.loadHud();
        try {
            this.flyImageDataLeft = this.imageLoader.loadBytes(79);
            this.flyImageDataRight = this.imageLoader.loadBytes(80);
        } catch (Exception ex) {
        }
        final short[] iconIds = {142, 143};
        for (int length = this.iconSprites2.length, i = 0; i < length; ++i) {
            this.iconSprites2[i] = new AnimatedSprite();
            this.spriteLoader.loadSprite(iconIds[i], this.iconSprites2[i]);
            this.iconSprites2[i].rewind();
        }
    }

    /**
     * Plays effectSprite once under the player. paint stops it when its animation finishes.
     */
    public final void startEffect() {
        this.effectPending = true;
        if (this.effectSprite != null) {
            this.effectSprite.restart();
        }
    }

    public final void setCenteredView(final boolean centeredView, final int backgroundColor) {
        this.centeredView = centeredView;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Alternates a 3 px translation down and up on successive frames. The shift adds to the
     * current origin, and paint resets the origin later in the frame.
     */
    private void applyShake(final Graphics graphics) {
        if (!this.shakeActive) {
            return;
        }
        ++this.shakeTick;
        if ((this.shakeTick & 0x1) == 0x0) {
            graphics.translate(0, 3);
            return;
        }
        graphics.translate(0, -3);
    }

    /**
     * Pulses the white buffer from setFadeFrame. Alpha is fadeColor * 15 up to 255 at 17, then 510
     * - fadeColor * 15 down to 0 at 34, and nothing is drawn after 34. Only the alpha byte
     * changes.
     */
    private void drawFlash(final Graphics g) {
        if (this.fadeColor > this.fadeDuration) {
            return;
        }
        for (int length = this.screenBuffer.length, i = 0; i < length; ++i) {
            this.screenBuffer[i] &= 0xFFFFFF;
            if (this.fadeColor <= this.fadeDuration >> 1) {
                this.screenBuffer[i] |= this.fadeColor * 15 << 24;
            } else {
                this.screenBuffer[i] |= 510 - this.fadeColor * 15 << 24;
            }
        }
        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 0, 160, 120, true);
        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 0, 120, 160, 120, true);
        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 0, 160, 120, true);
        DrawUtil.drawRgb(g, this.screenBuffer, 0, 160, 160, 120, 160, 120, true);
    }

    /**
     * Counts a hit into the combo. The first call ever, or a call while no combo is active, starts
     * counting. A call within 20 frames of the previous hit extends the combo, and a later one is
     * not counted until resetCombo clears comboActive. Example: hits at frames 100, 110 and 125
     * count 1, 2, 3. Each counted hit stores the best combo in a game variable.
     */
    public final void addCombo() {
        if (this.lastComboTime == 0) {
            this.lastComboTime = Engine.frameCount;
            ++this.comboCount;
            this.maxCombo = this.maxCombo > this.comboCount ? this.maxCombo : this.comboCount;
            Globals.setVar("\u8fde\u51fb\u6570", this.maxCombo);
            this.comboActive = true;
            this.comboTimer = 0;
            return;
        }
        if (this.comboActive && Engine.frameCount - this.lastComboTime < 20) {
            this.lastComboTime = Engine.frameCount;
            ++this.comboCount;
            this.maxCombo = this.maxCombo > this.comboCount ? this.maxCombo : this.comboCount;
            Globals.setVar("\u8fde\u51fb\u6570", this.maxCombo);
            this.comboActive = true;
        }
        if (!this.comboActive) {
            this.lastComboTime = Engine.frameCount;
            ++this.comboCount;
            this.maxCombo = this.maxCombo > this.comboCount ? this.maxCombo : this.comboCount;
            Globals.setVar("\u8fde\u51fb\u6570", this.maxCombo);
            this.comboActive = true;
            this.comboTimer = 0;
        }
    }

    public final void resetCombo() {
        this.comboCount = 0;
        this.comboActive = false;
    }

    public final void loadTextStyle(final String name) {
        this.textRenderer.load(name);
    }

    /**
     * Shows text through drawWrappedText from paint. It shares textOffset and textLength with the
     * scroll text, so both restart at the first character.
     */
    public final void showSubtitle(final char[] text) {
        this.subtitleActive = true;
        this.subtitleChars = text;
        this.textOffset = 0;
        this.textLength = 0;
    }

    /**
     * Starts full-screen paged text: '$' splits pages and '&' forces a line break. drawWrappedText
     * reveals one more character every second frame, and waitingScript resumes after the last page
     * fades.
     */
    public final void showScrollText(final char[] scrollText, final int background, final int color) {
        this.textScrollActive = true;
        this.scrollText = scrollText;
        this.textBackground = background;
        this.textColor = color;
        this.textOffset = 0;
        this.textLength = 0;
        this.textAlpha = 255;
        this.textFading = false;
        this.textWaiting = false;
    }

    /**
     * Fills the background, animates the stripes when enabled, paints slot sprites, then the
     * current page at textAlpha. While fading, alpha drops 25 a frame, so 255 falls below 0 on the
     * 11th frame; the text mode then ends and the script resumes.
     */
    private void drawScrollText(final Graphics g) {
        DrawUtil.fillScreen(g, this.textBackground);
        if (this.stripesActive) {
            g.setColor(8159133);
            for (int i = 0; i < this.lineX.length; ++i) {
                // Each stripe is drawn three times, one period of its length plus 120 px apart.
                // Shifting it up one period once it leaves the top keeps the pattern continuous.
                for (int j = 0; j < 3; ++j) {
                    final int y;
                    if ((y = this.lineY[i] + (this.lineLength[i] + 120) * j) < 240) {
                        g.drawLine(this.lineX[i], y, this.lineX[i], y + this.lineLength[i]);
                    }
                }
                this.lineY[i] -= this.lineSpeed;
                if (this.lineY[i] + this.lineLength[i] <= 0) {
                    this.lineY[i] = this.lineY[i] + this.lineLength[i] + 120;
                }
            }
        }
        this.drawSprites(g);
        g.setColor(this.textColor);
        this.textRenderer.alpha = this.textAlpha;
        this.drawWrappedText(g, this.scrollText, 2, 0);
        this.textRenderer.resetAlpha();
        if (this.textFading) {
            this.textAlpha -= 25;
            if (this.textAlpha < 0) {
                this.stripesActive = false;
                this.textFading = false;
                this.textWaiting = false;
                this.textAlpha = 255;
                this.textScrollActive = false;
                this.waitingScript.resume(0, 0, null);
            }
            return;
        }
        // The scroll indicator shows while the page is neither fading nor waiting.
        if (!this.textWaiting) {
            this.scrollBarSprite.paint(g, this.scrollBarSprite.x - 160, 0);
            this.scrollBarSprite.update();
        }
    }

    /**
     * Measures the page from textOffset to the next '$' to centre it vertically: each line is 16
     * px, and '&' or passing 280 px starts a new one. It draws textLength characters and reveals
     * more every interval calls. A page of three lines is 48 px high, so it starts at (240 - 48) /
     * 2 = 96, minus lift.
     */
    private void drawWrappedText(final Graphics g, final char[] text, final int interval, final int lift) {
        int height = 16;
        int lineWidth = 0;
        for (int j = this.textOffset, length = text.length; j < length; ++j) {
            final char c = text[j];
            if (c == '&') {
                height += 16;
            } else {
                if (c == '$') {
                    break;
                }
                final int charWidth = this.textRenderer.charWidth(c);
                if (lineWidth + charWidth > 280) {
                    height += 16;
                    lineWidth = charWidth;
                } else {
                    lineWidth += charWidth;
                }
            }
        }
        final int top = (240 - height >> 1) - lift;
        this.textRenderer.drawText(g, text, this.textOffset, this.textLength, 280, 240, 20, top, this.textColor, 16711680, 0, 0);
        ++this.textTicks;
        if (this.textTicks < interval) {
            return;
        }
        this.textTicks = 0;
        int next;
        // At the last character or a '$' nothing more is revealed, and textWaiting is cleared.
        if ((next = this.textOffset + this.textLength) >= text.length - 1) {
            if (this.textWaiting) {
                this.textWaiting = false;
            }
            return;
        }
        if (text[next] == '$') {
            if (this.textWaiting) {
                this.textWaiting = false;
            }
            return;
        }
        // Otherwise one more character is revealed, and a run of '&' is skipped in the same tick
        // so a line break never costs a tick of its own.
        ++next;
        for (char c = text[next]; c == '&'; c = text[next]) {
            if (++next >= text.length) {
                break;
            }
        }
        this.textLength = next - this.textOffset;
    }

    /**
     * Starts closing the bars from 0. paint resumes waitingScript when they reach 40.
     */
    public final void openCurtain() {
        this.curtainActive = true;
        this.curtainPhase = 0;
        this.curtainHeight = 0;
    }

    /**
     * Makes paint shrink the bars and resume the script when they are gone. curtainActive must
     * already be set.
     */
    public final void closeCurtain() {
        this.curtainPhase = 2;
    }

    /**
     * Shows the bars at full height at once, without animation or a resume.
     */
    public final void showCurtain() {
        this.curtainActive = true;
        this.curtainPhase = 1;
        this.curtainHeight = 40;
    }

    /**
     * Phase 4 removes the bars, the 36 px play-area offset and the HUD.
     */
    public final void setCurtainFullView() {
        this.curtainActive = true;
        this.curtainPhase = 4;
    }

    public final void clearCurtain() {
        this.curtainActive = false;
    }

    /**
     * Per-tick logic; only sceneState 2 acts. In the play view a pending popup only steps the
     * script. Otherwise queued keys are drained, money is synced and the game-over check runs on
     * the text page. Then the first of dialog line, choice list, camera move, menu, message box or
     * free play handles the tick. In the menu or shop views only the dialog line, the script and
     * the game-over check run.
     */
    public final void update() {
        switch (this.sceneState) {
            case 2: {
                if (!this.inMenu && !this.inShop) {
                    if (this.hero.pendingPopup != null) {
                        if (!this.threadRunning) {
                            this.updateScript();
                        }
                        return;
                    }
                    this.processEvents();
                    // The money variable mirrors registry.money and is raised to the player's gold
                    // when the registry is not above it.
                    final BookRegistry registry = BookRegistry.getInstance();
                    final int gold = Globals.player.getGold();
                    if (Globals.getVar("\u5f53\u524d\u91d1\u94b1") != registry.money) {
                        Globals.setVar("\u5f53\u524d\u91d1\u94b1", registry.money);
                    }
                    if (registry.money <= gold) {
                        registry.money = gold;
                        Globals.setVar("\u5f53\u524d\u91d1\u94b1", gold);
                    }
                    if (this.dialogActive) {
                        checkGameOver();
                        return;
                    }
                    if (this.hero.tutorialActive) {
                        this.hero.updateTutorial();
                    }
                    if (this.hero.tutorialActive && this.transitioning) {
                        this.updateDialog();
                        return;
                    }
                    if (!this.dialogMode) {
                        ++Engine.tickCount;
                    }
                    // newAchievements is a 64-bit mask. Each set bit i adds achievementNames[i] to
                    // the notice list in bit order.
                    if ((Globals.script == null || Globals.script.isFinished()) && !this.hero.noticeShowing) {
                        BookRegistry.getInstance().checkAchievements();
                        final long mask;
                        if ((mask = BookRegistry.getInstance().newAchievements) != 0L) {
                            int count = 0;
                            final String[] names = new String[64];
                            for (int i = 0; i < 64; ++i) {
                                if ((mask >> i & 1L) != 0L) {
                                    names[count] = BookRegistry.getInstance().achievementNames[i];
                                    count++;
                                }
                            }
                            this.hero.showNotices(count, names);
                        }
                    }
                    for (int length = this.iconSprites2.length, i = 0; i < length; ++i) {
                        if (this.iconSprites2[i] != null) {
                            this.iconSprites2[i].update();
                        }
                    }
                    if (this.transitioning) {
                        this.worldState.updateNpcs();
                        this.updateWorld();
                        this.updateDialog();
                        return;
                    }
                    if (this.choiceMode) {
                        this.worldState.updateNpcs();
                        this.updateWorld();
                        if (!this.sliding) {
                            // Once the slide ends, keyState bits 1-3 pick a choice directly when
                            // that many exist, bits 11 and 13 move the highlight and restart the
                            // marquee, and bit 0 confirms it. keyState is cleared every tick so a
                            // held key acts once.
                            if (this.choiceTexts.length > 0 && this.keyState.isDown(1)) {
                                this.choiceIndex = 0;
                                this.confirmChoice();
                            } else if (this.choiceTexts.length >= 2 && this.keyState.isDown(2)) {
                                this.choiceIndex = 1;
                                this.confirmChoice();
                            } else if (this.choiceTexts.length >= 3 && this.keyState.isDown(3)) {
                                this.choiceIndex = 2;
                                this.confirmChoice();
                            } else if (this.keyState.isDown(11)) {
                                if (this.choiceIndex > 0) {
                                    --this.choiceIndex;
                                }
                                this.scrollTicks = 0;
                                this.scrollX = 0;
                            } else if (this.keyState.isDown(13)) {
                                if (this.choiceIndex < this.choiceTexts.length - 1) {
                                    ++this.choiceIndex;
                                }
                                this.scrollTicks = 0;
                                this.scrollX = 0;
                            } else if (this.keyState.isDown(0)) {
                                this.confirmChoice();
                            }
                            this.keyState.pressed = 0;
                        }
                        return;
                    }
                    if (this.cameraMoving) {
                        // On arrival the waiting script resumes once.
                        if (this.cameraX == this.cameraTargetX && this.cameraY == this.cameraTargetY) {
                            this.cameraMoving = false;
                            if (this.waitingScript != null) {
                                this.waitingScript.resume(0, 0, null);
                                this.waitingScript = null;
                            }
                        } else {
                            // slow down over the remaining distance
                            final int divisor = 1 + this.moveSteps / 3;
                            if (this.cameraX != this.cameraTargetX) {
                                final int distX;
                                if ((distX = Math.abs(this.cameraX - this.cameraTargetX)) <= this.moveRemX) {
                                    final boolean positive = this.cameraVelX > 0;
                                    this.cameraVelX = this.moveRemX / divisor;
                                    if (this.cameraVelX == 0) {
                                        this.cameraVelX = positive ? 1 : -1;
                                    } else if (!positive) {
                                        this.cameraVelX = -this.cameraVelX;
                                    }
                                }
                                // When x snaps to its target, y does not move this tick.
                                if (distX < Math.abs(this.cameraVelX)) {
                                    this.cameraX = this.cameraTargetX;
                                    this.worldState.updateNpcs();
                                    this.updateWorld();
                                    return;
                                }
                                this.cameraX += this.cameraVelX;
                            }
                            if (this.cameraY != this.cameraTargetY) {
                                final int distY;
                                if ((distY = Math.abs(this.cameraY - this.cameraTargetY)) <= this.moveRemY) {
                                    final boolean positive = this.cameraVelY > 0;
                                    this.cameraVelY = this.moveRemY / divisor;
                                    if (this.cameraVelY == 0) {
                                        this.cameraVelY = positive ? 1 : -1;
                                    } else if (!positive) {
                                        this.cameraVelY = -this.cameraVelY;
                                    }
                                }
                                if (distY < Math.abs(this.cameraVelY)) {
                                    this.cameraY = this.cameraTargetY;
                                } else {
                                    this.cameraY += this.cameraVelY;
                                }
                            }
                        }
                        this.worldState.updateNpcs();
                        this.updateWorld();
                        return;
                    }
                    if (this.dialogMode) {
                        if (this.dialogController.isVisible()) {
                            this.dialogController.update();
                            return;
                        }
                        this.hero.updateMenu();
                        return;
                    }
                    // While a message box is up only the three layers animate; player, item and
                    // NPC logic wait.
                    if (this.dialogController.isVisible()) {
                        Globals.actorLayer.update();
                        Globals.topLayer.update();
                        Globals.bottomLayer.update();
                        this.dialogController.update();
                        return;
                    }
                    // Free play. The script is stepped only when neither the shop nor the map is
                    // open and the loader thread is idle.
                    if (!this.playerController.isOpen() && !this.hero.mapOpen) {
                        if (!this.threadRunning) {
                            this.updateScript();
                        }
                        // When the countdown hits zero, the scheduled script replaces the current
                        // one, is reset and runs from its start.
                        if (this.delayTicks != 0) {
                            --this.delayTicks;
                            if (this.delayTicks <= 0 && this.scheduledScript != null) {
                                Globals.script = null;
                                this.scheduledScript.reset();
                                Globals.script = this.scheduledScript;
                                this.scheduledScript = null;
                                Globals.script.execute();
                            }
                        }
                        this.updateWorld();
                        // lastActionTime is stamped with the frame count whenever the current
                        // script has finished, and on an idle tick with no script when it is still
                        // 0.
                        if (this.lastActionTime == 0L && Globals.script == null || Globals.script != null && Globals.script.isFinished()) {
                            this.lastActionTime = Engine.frameCount;
                        }
                        // Each bubble ages one step per tick. At age 8 it loses its owner, which
                        // frees the slot for addBubble, gets its digits zeroed and is unlinked
                        // from the list.
                        if (this.bubbleHead >= 0) {
                            int slot = this.bubbleHead;
                            while (slot >= 0) {
                                this.bubbleAge[slot]++;
                                final byte next = this.bubbleNext[slot];
                                if (this.bubbleAge[slot] >= 8) {
                                    this.bubbleOwners[slot] = null;
                                    final byte base = this.bubbleOffset[slot];
                                    for (int i = 0; i < 5; ++i) {
                                        this.digitBuffer[base + i] = 0;
                                    }
                                    final byte prev = this.bubblePrev[slot];
                                    this.bubbleNext[slot] = -1;
                                    this.bubblePrev[slot] = -1;
                                    this.bubbleAge[slot] = 0;
                                    --this.activeBubbleCount;
                                    if (this.activeBubbleCount == 0) {
                                        this.bubbleTail = -1;
                                    }
                                    if (this.bubbleHead == slot) {
                                        this.bubbleHead = next;
                                        if (next >= 0) {
                                            this.bubblePrev[next] = -1;
                                        }
                                        slot = next;
                                        continue;
                                    }
                                    this.bubbleNext[prev] = next;
                                    this.bubblePrev[next] = prev;
                                }
                                slot = next;
                            }
                        }
                        final Level map;
                        // With following set, the camera tracks the entity named speakerName, or
                        // its vehicle, using followPlayer's margins. If the entity is gone,
                        // following is switched off.
                        if (!this.cameraFrozen && this.cameraFollowOff && (map = Globals.map) != null) {
                            final Entity target;
                            if ((target = MapState.getInstance().findEntity(this.speakerName)) == null) {
                                this.cameraFollowOff = false;
                            } else {
                                int targetX = target.x;
                                int targetY = target.y;
                                if (target.isRiding()) {
                                    targetX = target.vehicle.x;
                                    targetY = target.vehicle.y;
                                }
                                final int dx = targetX - this.cameraX;
                                final int dy = targetY - this.cameraY;
                                if (dx < 100) {
                                    this.cameraX -= 100 - dx;
                                    if (this.cameraX < 0) {
                                        this.cameraX = 0;
                                    }
                                }
                                if (dy < 130) {
                                    this.cameraY -= 130 - dy;
                                    if (this.cameraY < 0) {
                                        this.cameraY = 0;
                                    }
                                }
                                final int rightGap = 320 - dx;
                                final int bottomGap = 240 - dy;
                                if (rightGap < 100) {
                                    this.cameraX += 100 - rightGap;
                                    final int maxX = map.width - 320;
                                    if (this.cameraX > maxX) {
                                        this.cameraX = maxX;
                                    }
                                }
                                if (bottomGap < 100) {
                                    this.cameraY += 100 - bottomGap;
                                    final int maxY = map.height - 204;
                                    if (this.cameraY > maxY) {
                                        this.cameraY = maxY;
                                    }
                                }
                            }
                        }
                        this.worldState.updateTimers();
                        // Every tick takes 100 off timeoutCounter. At zero, a script waiting with
                        // code 42 is resumed.
                        if (this.timeoutCounter != 0L) {
                            this.timeoutCounter -= 100L;
                            if (this.timeoutCounter <= 0L) {
                                this.timeoutCounter = 0L;
                                if (this.waitingScript != null && this.waitingScript.waitCode == 42) {
                                    this.waitingScript.resume(0, 0, null);
                                }
                            }
                        }
                    }
                    break;
                }
                // Menu and shop views skip processEvents; keyPressed and keyReleased handle those
                // keys directly.
                if (this.transitioning) {
                    this.updateDialog();
                }
                if (!this.threadRunning) {
                    this.updateScript();
                }
                if (this.dialogActive) {
                    checkGameOver();
                    return;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Loader loop started by startThread. While threadRunning is set it runs one stepIndex of the
     * job chosen by sceneState per pass. State 1 sets up a new game and then steps its first
     * script, state 3 restores from Globals.saveData, and state 4 writes a save and returns.
     * Exceptions inside a state-3 step are swallowed, and the next step still runs.
     */
    public final void run() {
        try {
            while (this.threadRunning) {
                LoadScene.finished = false;
                switch (this.sceneState) {
                    case 1: {
                        switch (this.stepIndex) {
                            case 0:
                                Engine.resetClock();
                                this.initSparkleTables();
                                ItemSlot.usedCount = 0;
                                ItemSlot.boughtCount = 0;
                                ItemSlot.soldCount = 0;
                                ItemSlot.lostCount = 0;
                                this.playerController.close();
                                break;
                            case 1:
                                this.initSprites();
                                break;
                            case 2:
                                Globals.script = new ScreenCallback(sceneName);
                                break;
                            // From step 3 on, the new-game script is stepped each pass. The loop
                            // ends once the script is gone or sceneState has left 1.
                            default:
                                this.updateScript();
                                if (Globals.script != null && this.sceneState == 1) {
                                    break;
                                }
                                this.threadRunning = false;
                                break;
                        }
                        ++this.stepIndex;
                        continue;
                    }
                    case 3: {
                        try {
                            switch (this.stepIndex) {
                                case 1:
                                    this.waitingChoice = false;
                                    this.pendingItem = null;
                                    Globals.script = null;
                                    this.initSprites();
                                    this.initSparkleTables();
                                    break;
                                case 2:
                                    // A default player is created from role1.dat when none exists
                                    // yet.
                                    if (Globals.player == null) {
                                        final PlayerData player;
                                        (player = new PlayerData()).name = "\u6587\u6e05\u69d0";
                                        Globals.player = player;
                                        player.loadRole("role1.dat");
                                        player.facing = 1;
                                        player.applyState();
                                    }
                                    break;
                                case 3: {
                                    this.resetScene();
                                    // The header (play time, level, gold) is skipped. The string
                                    // is the banner text written by state 4.
                                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Globals.saveData));
                                    dataInputStream.readInt();
                                    dataInputStream.readShort();
                                    dataInputStream.readInt();
                                    this.bannerText = dataInputStream.readUTF().toCharArray();
                                    this.worldState.load(dataInputStream);
                                    Globals.map.load(dataInputStream);
                                    this.showMapName();
                                    Globals.player.load(dataInputStream);
                                    EventManager.getInstance().load(dataInputStream);
                                    Globals.loadVars(dataInputStream);
                                    BookRegistry.getInstance().load(dataInputStream);
                                    SkillManager.getInstance().load(dataInputStream);
                                    // A saved script is recreated at its saved position as
                                    // waitingScript; Globals.script stays null here.
                                    if (dataInputStream.readBoolean()) {
                                        final String name = dataInputStream.readUTF();
                                        this.waitingScript = new ScreenCallback(name);
                                        this.waitingScript.position = dataInputStream.readInt();
                                    }
                                    Globals.player.points = dataInputStream.readShort();
                                    // The saved lock flag is read to keep the stream in step, and
                                    // the scene always loads unlocked.
                                    this.cameraLocked = dataInputStream.readBoolean();
                                    this.cameraLocked = false;
                                    this.shakeEnabled = dataInputStream.readBoolean();
                                    // Java evaluates arguments left to right, so mode, overlay
                                    // flag, colour and alpha are read in the order saveState wrote
                                    // them.
                                    this.setMode(dataInputStream.readInt(), dataInputStream.readBoolean(), dataInputStream.readInt(),
                                            dataInputStream.readInt());
                                    ItemSlot.quickUse = dataInputStream.readBoolean();
                                    Globals.player.afterLoad();
                                    this.loadFlags(dataInputStream);
                                    this.loadSprites(dataInputStream);
                                    Globals.scene.resetNpcs();
                                    EventManager.getInstance().refresh();
                                    break;
                                }
                                // Final step: play resumes in state 2, the camera catches up with
                                // the player, the map banner starts and threadRunning is cleared
                                // so the loop ends.
                                case 4:
                                    this.dialogMode = false;
                                    this.sceneState = 2;
                                    Engine.clearScreens();
                                    this.cameraFrozen = false;
                                    this.cameraFollowOff = false;
                                    this.cameraMoving = false;
                                    this.followPlayer();
                                    EventManager.getInstance().refresh();
                                    Globals.setVar("saveStatus", 1);
                                    this.onCommand(0);
                                    this.threadRunning = false;
                                    Globals.actorLayer.insert(Globals.player);
                                    this.bannerActive = true;
                                    this.bannerState = 0;
                                    this.bannerHeight = 0;
                                    this.bannerTimer = 0;
                                    SmsShop.restore();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                        }
                        ++this.stepIndex;
                        continue;
                    }
                    // Save header: play time, level, gold and banner text, then saveState; the
                    // whole buffer goes to Globals.writeSave. The thread then sleeps 1 s. Errors
                    // are swallowed, and the scene returns to state 2 in any case.
                    case 4: {
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        try {
                            dataOutputStream.writeInt(BookRegistry.getInstance().playTime);
                            dataOutputStream.writeShort(Globals.player.getLevel());
                            dataOutputStream.writeInt(Globals.player.getGold());
                            dataOutputStream.writeUTF(new String(this.bannerText));
                            this.saveState(dataOutputStream);
                            Globals.writeSave(byteArrayOutputStream.toByteArray());
                            dataOutputStream.close();
                            byteArrayOutputStream.close();
                            Thread.sleep(1000L);
                        } catch (Exception ex) {
                        }
                        this.playerController.close();
                        this.sceneState = 2;
                        this.hero.saving = false;
                        this.hero.saveStep = 0;
                        this.threadRunning = false;
                        return;
                    }
                    default:
                        continue;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * When enabled is false, any scheduled script is cancelled. Otherwise the script runs after seconds * 10
     * updates, so seconds 3 gives 30.
     */
    public final void scheduleScript(final String scriptName, final int seconds, final boolean enabled) {
        if (!enabled) {
            this.delayTicks = 0;
            this.scheduledScript = null;
            return;
        }
        this.delayTicks = seconds * 10;
        this.scheduledScript = new ScreenCallback(scriptName);
    }

    /**
     * When GAMEOVER is 1, clears the shop payment flags, stacked screens, the scene and the
     * script, then leaves through exitToMenu.
     */
    private static void checkGameOver() {
        if (Globals.getVar("GAMEOVER") != 1) {
            return;
        }
        Globals.smsShop.sending = false;
        Globals.smsShop.confirming = false;
        Globals.smsShop.paying = false;
        Globals.smsShop.waiting = false;
        Engine.clearScreens();
        Globals.scene.resetScene();
        Globals.script = null;
        Globals.scene.cameraLocked = false;
        exitToMenu();
    }

    /**
     * A finished script is cleared, together with waitingScript when it points at that script and
     * any pending item choice. Otherwise the world fill is cleared (command 0) on each call, and
     * the script steps only when it is ready.
     */
    private void updateScript() {
        final ScreenCallback script;
        if ((script = Globals.script) == null) {
            return;
        }
        if (script.isFinished()) {
            if (this.waitingScript == Globals.script) {
                this.waitingScript = null;
            }
            Globals.script = null;
            if (this.pendingItem != null) {
                this.pendingItem = null;
                this.waitingChoice = false;
            }
            return;
        }
        this.onCommand(0);
        if (!script.isReady()) {
            return;
        }
        script.execute();
    }

    /**
     * Steps one tick of world logic in a fixed order: actor layer, player, spawns, items, top
     * layer, NPCs, bottom layer. A deferred NPC talk then starts once no script is running, with
     * the script index saved in savedNpcIndex.
     */
    private void updateWorld() {
        Globals.actorLayer.update();
        if (Globals.player != null) {
            Globals.player.update();
        }
        this.worldState.updateSpawns();
        for (int i = 0; i < this.worldState.itemCount; ++i) {
            this.worldState.items[i].update();
        }
        Globals.topLayer.update();
        this.worldState.updateNpcs();
        Globals.bottomLayer.update();
        if (this.npcTalkPending && (Globals.script == null || Globals.script.isFinished())) {
            this.npcTalkPending = false;
            if (this.npcDialog != null) {
                this.npcDialog.scriptIndex = this.savedNpcIndex;
                this.npcDialog.startScript();
                this.npcDialog = null;
            }
        }
    }

    /**
     * Platform key callback. Presses are dropped while restarting or while the text page is still
     * fading in; otherwise they are queued for processEvents. The menu and shop views are also
     * driven here directly, because update does not drain the queue in those views.
     */
    public final void keyPressed(final int keyCode) {
        if (this.restarting || this.dialogActive && !this.dialogDone) {
            return;
        }
        this.queueEvent(keyCode, 0);
        if (this.inMenu) {
            if (this.dialogController.isVisible()) {
                this.dialogController.keyPressed(keyCode);
                return;
            }
            if (this.dialogActive && this.dialogDone) {
                triggerGameOver(keyCode);
                return;
            }
            if (this.dialogActive) {
                return;
            }
            Globals.menuScreen.keyPressed(keyCode);
            if (this.transitioning) {
                // During a dialog line keyState holds only this key for updateDialog.
                this.keyState.pressed = 0;
                this.keyState.press(keyCode);
            }
            return;
        }
        if (this.inShop) {
            Globals.shopScreen.keyPressed(keyCode);
            if (this.transitioning) {
                this.keyState.pressed = 0;
                this.keyState.press(keyCode);
            }
        }
    }

    public final ScreenCallback getScript() {
        return this.waitingScript;
    }

    /**
     * Resets the shop payment flags, clears screens, drops the global scene and script, and shows
     * a new EndScene.
     */
    public static void exitToMenu() {
        if (Globals.smsShop != null) {
            Globals.smsShop.sending = false;
            Globals.smsShop.confirming = false;
            Globals.smsShop.paying = false;
            Globals.smsShop.waiting = false;
        }
        Engine.clearScreens();
        Globals.scene = null;
        Globals.script = null;
        final EndScene endScene;
        Engine.setScreen(endScene = new EndScene());
        endScene.init();
    }

    /**
     * Handles the positive answer of the message box by its id. 6 loads the save, 7, 110, 115, 118
     * and 120 resume the waiting script with 200, and 10 starts the save thread. 20 reopens the
     * shop on its last item, 109 revives or opens shop page 2, 112 equips object 0, 114 buys and
     * 116 opens shop page 4. 12-14 do nothing, and any other id goes to hero.handleConfirm.
     */
    public final void onConfirm() {
        final PlayerData playerData = Globals.player;
        switch (this.dialogController.id) {
            case 6:
                this.startLoad();
                return;
            case 7:
            case 115:
            case 118:
            case 120:
                if (this.waitingScript != null) {
                    this.waitingScript.resume(200, 0, null);
                    return;
                }
                break;
            case 10:
                this.hero.saving = true;
                this.hero.saveStep = 0;
                this.sceneState = 4;
                this.stepIndex = 0;
                this.startThread();
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            case 20:
                Globals.smsShop.open(Globals.smsShop.lastItem);
                return;
            case 109:
                // In game mode 2 without the revive purchase, the player is healed (addHp(50),
                // then hp set to maxHp) and a variable records the revive.
                if (Globals.gameMode == 2 && !SmsShop.revivePurchased) {
                    Globals.player.addHp(50);
                    playerData.hp = playerData.maxHp;
                    Globals.setVar("\u590d\u6d3b\u4e00\u6b21", 1);
                    return;
                }
                if (this.playerController != null) {
                    this.playerController.open(2);
                    return;
                }
                break;
            case 110:
                if (this.waitingScript != null) {
                    this.waitingScript.resume(200, 0, null);
                    return;
                }
                break;
            case 112: {
                final ObjectDef def;
                // Object 0 needs requiredLevel, or text 34 is shown. The item in the definition's
                // 1-based slot is unequipped before the new one is created and equipped there.
                if ((def = Globals.getObjectDef((short) 0)).requiredLevel > playerData.getLevel()) {
                    this.dialogController.show(TextTable.getInstance().getText((short) 34));
                    return;
                }
                final ItemSlot itemSlot;
                if ((itemSlot = playerData.equipment[def.slot - 1]) != null) {
                    itemSlot.unequip();
                }
                final ItemSlot newSlot;
                (newSlot = playerData.createItem((short) 0)).equip();
                playerData.equipment[def.slot - 1] = newSlot;
                return;
            }
            case 114:
                SmsShop.purchase();
                return;
            case 116:
                this.playerController.open(4);
                return;
            default:
                this.hero.handleConfirm();
                break;
        }
    }

    /**
     * Clears events and skills, shows the loading screen and runs sceneState 3 on the thread from
     * step 0. Step 0 does nothing, so the work starts at step 1.
     */
    public final void startLoad() {
        EventManager.getInstance().clear();
        SkillManager.getInstance().reset();
        final LoadScene loadScene;
        (loadScene = new LoadScene()).init();
        Engine.setScreen(loadScene);
        this.sceneState = 3;
        this.stepIndex = 0;
        this.startThread();
    }

    /**
     * Handles the negative answer. Ids 7, 12, 110, 115, 118 and 120 resume the waiting script with
     * 400, 20 resumes the shop's script, and 109 shows the death message page.
     */
    public final void onCancel() {
        switch (this.dialogController.id) {
            case 7:
            case 12:
            case 115:
            case 118:
            case 120:
                if (this.waitingScript != null) {
                    this.waitingScript.resume(400, 0, null);
                    return;
                }
                break;
            case 20:
                Globals.smsShop.script.resume(0, 0, null);
                return;
            case 109:
                Globals.scene.startDialog(PlayerData.deathMessage);
                return;
            case 110:
                if (this.waitingScript != null) {
                    this.waitingScript.resume(400, 0, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues the release; the menu and shop views are also told directly.
     */
    public final void keyReleased(final int keyCode) {
        this.queueEvent(keyCode, 1);
        if (this.inMenu) {
            Globals.menuScreen.keyReleased();
            return;
        }
        if (this.inShop) {
            Globals.shopScreen.keyReleased();
        }
    }

    /**
     * Advances the dialog line when key bit 14 or 5 is down once the portrait has slid in; other
     * presses are discarded. introEnd 0 means no page has been drawn yet. If text remains beyond
     * the drawn page, the next page starts at introEnd. Otherwise the tutorial advances or the
     * script resumes, the portrait is unloaded unless its animation id is 68, and the line state
     * resets.
     */
    private void updateDialog() {
        if (this.sliding) {
            return;
        }
        if (!this.keyState.isDown(14) && !this.keyState.isDown(5)) {
            this.keyState.pressed = 0;
            return;
        }
        this.keyState.pressed = 0;
        if (this.introEnd == 0) {
            return;
        }
        if (this.introEnd < this.loadingText.length - 1) {
            this.charOffset = this.introEnd;
            return;
        }
        if (this.hero.tutorialActive) {
            this.hero.tutorialWaiting = false;
            this.hero.tutorialIndex++;
        } else {
            this.waitingScript.resume(0, 0, null);
        }
        if (this.portraitSprite != null && this.portraitSprite.animation != null && this.portraitSprite.animation.id != 68) {
            PanelLayout.getInstance().unloadAnimation(this.portraitSprite.animation);
            this.portraitSprite.images = null;
        }
        this.portraitSprite.animation = null;
        this.transitioning = false;
        this.portraitId = 0;
        this.transitionForward = true;
        this.charOffset = this.introEnd;
        this.introStep = 0;
    }

    /**
     * Shows the loading screen and runs the new-game sequence (sceneState 1) on the thread from
     * step 0.
     */
    public final void startNewGame() {
        this.showLoadingScreen();
        Globals.script = null;
        this.sceneState = 1;
        this.stepIndex = 0;
        this.restarting = true;
        this.startThread();
    }

    /**
     * Each call starts a new thread on this scene. threadRunning also keeps update from stepping
     * the script meanwhile.
     */
    private void startThread() {
        this.threadRunning = true;
        new Thread(this).start();
    }

    public final LoadScene showLoadingScreen() {
        this.restarting = true;
        final LoadScene loadScene;
        (loadScene = new LoadScene()).init();
        Engine.setScreen(loadScene);
        return loadScene;
    }

    /**
     * Builds 100 rows of line data and 400 packed entries for sparkles. A row holds a slope in
     * tenths and four x offsets that start at a random value and move away from 0 by
     * Globals.random(1, 15) each; a start of 0 moves negative. Each entry packs four
     * Globals.random(0, 99) bytes, and paint uses bytes 1-3 as row indexes.
     */
    private void initSparkleTables() {
        this.waveTable = new byte[100][5];
        for (int length = this.waveTable.length, i = 0; i < length; ++i) {
            this.waveTable[i][0] = (byte) Globals.random(-20, 20);
            byte x = (byte) Globals.random(-20, 20);
            for (int j = 1; j < 5; ++j) {
                this.waveTable[i][j] = x;
                if (x > 0) {
                    x += Globals.random(1, 15);
                } else {
                    x -= Globals.random(1, 15);
                }
            }
        }
        this.colorTable = new int[400];
        for (int k = 0; k < this.colorTable.length; ++k) {
            this.colorTable[k] = Globals.random(0, 99) << 24 | Globals.random(0, 99) << 16 | Globals.random(0, 99) << 8 | Globals.random(0, 99) & 0xFF;
        }
    }

    /**
     * Returns to play after a load screen and lets presses through again.
     */
    public final void resume() {
        this.sceneState = 2;
        this.restarting = false;
        Engine.clearScreens();
    }

    /**
     * Snaps horizontally to the player. The y passed keeps the current vertical centre, so only
     * clamping can change y.
     */
    public final void centerOnPlayer() {
        if (this.cameraFrozen) {
            return;
        }
        if (this.cameraFollowOff) {
            return;
        }
        if (Globals.player == null) {
            return;
        }
        this.setCameraTarget(Globals.player.x, Globals.scene.cameraY + (Globals.scene.viewHeight >> 1));
        this.applyCameraTarget();
    }

    public final void setFollowTarget(final boolean cameraFollowOff, final String speakerName) {
        this.cameraFollowOff = cameraFollowOff;
        this.speakerName = speakerName;
    }

    /**
     * Keeps the player, or its vehicle, inside margins of 100 px from the left and right, 130 from
     * the top and 100 from the bottom of a 320x240 frame. The camera moves only by the overshoot
     * and is clamped to the map. A player 40 px from the left edge moves the camera 60 px left,
     * stopping at 0.
     */
    public final void followPlayer() {
        if (this.cameraFrozen) {
            return;
        }
        if (this.cameraFollowOff) {
            return;
        }
        final Level map;
        if ((map = Globals.map) == null) {
            return;
        }
        final PlayerData player;
        if ((player = Globals.player) == null) {
            return;
        }
        int targetX = player.x;
        int targetY = player.y;
        if (player.isRiding()) {
            targetX = player.vehicle.x;
            targetY = player.vehicle.y;
        }
        final int dx = targetX - this.cameraX;
        final int dy = targetY - this.cameraY;
        if (dx < 100) {
            this.cameraX -= 100 - dx;
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
        }
        if (dy < 130) {
            this.cameraY -= 130 - dy;
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
        }
        final int rightGap = 320 - dx;
        final int bottomGap = 240 - dy;
        if (rightGap < 100) {
            this.cameraX += 100 - rightGap;
            final int maxX = map.width - 320;
            if (this.cameraX > maxX) {
                this.cameraX = maxX;
            }
        }
        if (bottomGap < 100) {
            this.cameraY += 100 - bottomGap;
            final int maxY = map.height - 204;
            if (this.cameraY > maxY) {
                this.cameraY = maxY;
            }
        }
    }

    /**
     * Restarts the banner animation and picks its text from the current map id.
     */
    public final void showMapName() {
        this.bannerActive = true;
        this.bannerState = 0;
        this.bannerHeight = 0;
        this.bannerTimer = 0;
        this.updateMapName();
    }

    /**
     * Looks the map id up in hero's id table. The matching name becomes the banner text, otherwise
     * a fixed fallback string.
     */
    public final void updateMapName() {
        final int id = Globals.map.id;
        for (int length = this.hero.mapNames.length, i = 0; i < length; ++i) {
            if (this.hero.mapIds[i] == id) {
                this.bannerText = this.hero.mapNames[i];
                return;
            }
        }
        this.bannerText = "\u672a\u77e5".toCharArray();
    }

    /**
     * percent is a transparency percentage: 0 gives alpha 255, 40 gives 153 and 100 gives 0.
     */
    public final void setOverlay(final boolean overlayEnabled, final int percent, final int color) {
        this.overlayEnabled = overlayEnabled;
        if (overlayEnabled) {
            final int alpha = 255 - percent * 255 / 100;
            this.overlayBuffer = new int[19200];
            for (int length = this.overlayBuffer.length, i = 0; i < length; ++i) {
                this.overlayBuffer[i] = alpha << 24 | color;
            }
            return;
        }
        this.overlayBuffer = null;
    }

    /**
     * Works like showDialog but opens the choice list: ids 69 and 72 are drawn without a portrait,
     * the portrait uses action 0, and the highlight and marquee start at the first choice.
     */
    public final void showChoices(final char[][] choices) {
        final Rect bounds = new Rect();
        this.slideStep = 10;
        this.charOffset = 0;
        this.introStep = 0;
        this.introEnd = 0;
        this.introCounter = 0;
        this.scrollTicks = 0;
        this.scrollX = 0;
        if (this.portraitId > 0 && this.portraitId != 69 && this.portraitId != 72) {
            this.spriteLoader.loadSprite(this.portraitId, this.portraitSprite);
            this.portraitSprite.action = 0;
            this.portraitSprite.restart();
            this.slideX = 3;
            this.portraitSprite.getBounds(bounds);
            if (!this.transitionForward) {
                this.slideX = 317;
            }
            this.sliding = true;
            this.choiceMode = true;
            this.choiceIndex = 0;
            this.choiceTexts = choices;
            return;
        }
        this.portraitId = 0;
        this.sliding = true;
        this.choiceMode = true;
        this.choiceIndex = 0;
        this.choiceTexts = choices;
    }

    /**
     * Resumes the script with the chosen index as its second argument, then frees the portrait as
     * updateDialog does.
     */
    private void confirmChoice() {
        this.waitingScript.resume(0, this.choiceIndex, null);
        if (this.portraitSprite != null && this.portraitSprite.animation != null && this.portraitSprite.animation.id != 68) {
            PanelLayout.getInstance().unloadAnimation(this.portraitSprite.animation);
            this.portraitSprite.images = null;
        }
        this.portraitSprite.animation = null;
        this.choiceMode = false;
        this.portraitId = 0;
        this.transitionForward = true;
    }

    public final void exitDialogMode() {
        this.dialogMode = false;
    }

    public final void enterDialogMode() {
        this.dialogMode = true;
    }

    /**
     * Restores the 320x204 play-area view used by setCameraTarget.
     */
    public final void resetViewSize() {
        this.viewWidth = 320;
        this.viewHeight = 204;
    }

    /**
     * Makes setCameraTarget centre within the whole 320x240 screen.
     */
    public final void setFullView(final int viewWidth, final int viewHeight) {
        this.viewWidth = 320;
        this.viewHeight = 240;
    }

    /**
     * Loads image 201 once and keys out white. A load error leaves backgroundImage null.
     */
    public final void loadBackground() {
        if (this.backgroundImage != null) {
            return;
        }
        try {
            final byte[] data = this.imageLoader.loadBytes(201);
            this.backgroundImage = Image.createImage(data, 0, data.length);
            this.backgroundImage = DrawUtil.makeTransparent(this.backgroundImage, 16777215);
        } catch (Exception ex) {
        }
    }
}
