/*
 * Runs the in-game scene: keyPressed and keyReleased pack key events into inputQueue, and on each
 * play update processInputQueue drains them and sends every press to the first open view (text
 * screens, tutorial, dialog, choice list, menus, character screen) or else, unless input is
 * blocked, to the hero. update then advances the active script, camera, world layers, damage
 * numbers and timers, while render draws the map layers, weather, transitions, HUD and dialogs in
 * a fixed order; update acts only in gameState 2 and render in 2 and 4. Timed effects such as
 * transitions, fades, menu-item moves, story text and dialogs call listener.onEvent when they end,
 * which is how a waiting script resumes. startLoader runs run() on a new thread that walks
 * new-game setup (gameState 1), loading a save (3) or writing one (4), one stateStep per pass.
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

/**
 * Implements Runnable so startLoader can run the load and save steps of run() on a separate thread
 * while the canvas keeps calling render and update.
 */
public final class Navigator extends BaseScene implements GameState, Lifecycle, Runnable {

	/**
	 * Built in the constructor with the same tooltip and keyState; it draws status bars, overlays
	 * and the tutorial, and its flags (tutorialActive, overlayOpen, state, dirty, pendingTask)
	 * decide where this class sends keys and frames.
	 */
	CharacterScreen sceneManager;
	public boolean inCutscene;
	public boolean inMenu;
	/**
	 * Script name that step 2 of the new-game sequence starts as Game.activeListener.
	 */
	private static String DEFAULT_SCENE = "scene1_0";
	/**
	 * Countdown in update calls: setCountdown stores seconds * 10, update takes one off per call,
	 * render shows timerTicks / 10, and at zero pendingListener becomes the active script.
	 * Example: 30 seconds gives 300 ticks.
	 */
	private int timerTicks;
	private Image bubbleImage;
	private Image bubbleImageAlt;
	/**
	 * Per-particle flag: for weather type 5 it picks bubbleImage over bubbleImageAlt; for type 2
	 * it is the sideways drift direction, flipped each time the particle's phase cycle ends.
	 */
	private boolean[] smallBubbleX;
	private int[] bubbleX;
	private int[] bubbleY;
	private int[] bubbleSpeed;
	/**
	 * Type-2 particle phase, cycling 1, 2, 3 and back to 0 in render; it picks the drawn size and
	 * scales the drift as speed >> phase.
	 */
	private byte[] bubblePhase;
	/**
	 * Encoded image bytes fetched in loadResources; setFxState decodes them into the two bubble
	 * images only when weather type 5 starts.
	 */
	private byte[] bubbleData;
	private byte[] bubbleAltData;
	public Image tipImage;
	public boolean flagOn = false;
	private Animation sceneAnim;
	boolean sceneAnimActive;
	/**
	 * Current x of sceneAnim while it slides; drawSceneAnimation moves it 6 px per frame towards
	 * animTo and notifies listener on arrival.
	 */
	private int animFrom;
	private int animTo;
	InputState keyState;
	/**
	 * Key events packed by queueInput as keyCode << 16 | kind, kind 0 for a press and 1 for a
	 * release; processInputQueue empties it each play frame.
	 */
	int[] inputQueue = new int[100];
	private int inputReadIndex;
	private int inputWriteIndex;
	private Image panelLeftImage;
	private Image panelTopImage;
	private Image panelBottomImage;
	/**
	 * Top-left corner of the view in map coordinates; world positions are drawn at their position
	 * minus the camera.
	 */
	int cameraX;
	int cameraY;
	/**
	 * Set by scene commands 9 to 16 with flashStyle = command - 9; render draws that column
	 * pattern for one frame and clears the flag.
	 */
	private boolean flashPending;
	private int flashStyle = 0;
	public boolean textOverlay;
	private boolean messageDone;
	private Image cachedImage;
	private boolean cameraLocked;
	/**
	 * Text shown centred on black by drawMessageScreen once the type-11 fade of startLoadingText
	 * has finished.
	 */
	private char[] loadingText;
	Animation menuAnim;
	/**
	 * Flash started by startFade: render draws its rising half (fadeStep up to 17) over the scene,
	 * then fadeSource under the falling half; a confirm key ends it only once fadeStep has passed
	 * fadeTotal.
	 */
	private boolean fadingOut;
	private Image fadeSource;
	/**
	 * 120 x 160 ARGB pixels (19200 ints) drawn into all four quarters of the 240 x 320 screen;
	 * shared by startFade, transitions 9 to 11 and the type-3 tint, so each of them replaces or
	 * clears it.
	 */
	private int[] fadeBuffer;
	private int[] overlayBuffer;
	private boolean screenFlash;
	/**
	 * fadeTotal frames of flash, half of them rising: 17 * fadeScale 15 = 255 gives full alpha at
	 * the midpoint, and transitions 9 to 11 step alpha by fadeScale per frame.
	 */
	private int fadeTotal = 34;
	private int fadeScale = 15;
	private Animation messageAnim;
	private boolean messageAnimActive;
	/**
	 * 1 new-game loading, 2 play, 3 loading a save, 4 saving; render draws in 2 and 4, update acts
	 * in 2, and run() steps through 1, 3 and 4.
	 */
	int gameState = 0;
	/**
	 * True while the loader thread runs; update then leaves the script alone, because during a
	 * new-game load run() itself calls updateScript.
	 */
	private boolean loaderRunning;
	/**
	 * Step counter of the loader sequence, incremented after each pass of run(); drawSprites also
	 * passes it to the listener.
	 */
	private int stateStep;
	/**
	 * Set by startNewGame and showLoading; keyPressed drops every press until resumeGame clears
	 * it.
	 */
	boolean inputLocked;
	public long lastActionTime;
	/**
	 * Centred text lines shown by render for 31 frames; caption.lines holds offset and length
	 * pairs into caption.text.
	 */
	Caption caption;
	int captionTimer;
	boolean choiceOpen;
	boolean dialogOpen;
	private Image heartImage;
	char[] statusText;
	char[] dialogText;
	short portraitId;
	short portraitFrame;
	/**
	 * Picks where the dialog portrait enters: true starts it at x 3 moving right 12 px per frame,
	 * false at x 237 moving left; closing a dialog or choice list sets it back to true.
	 */
	boolean dialogReady = true;
	private Animation heroAnim;
	private Animation dialogAnim;
	private Animation choiceAnim;
	private int dialogSlide = 3;
	/**
	 * Counts the panel slide-in: starts at 10 and grows by 60 per frame (70, 130, 190, 240), and
	 * once it is 240 drawDialogPanel clears dialogClosed so keys are read.
	 */
	private int panelSlide = 10;
	/**
	 * True from the moment a dialog or choice list opens until the panel has slid in;
	 * handleDialogKeys and the choice keys in update do nothing while it is set.
	 */
	private boolean dialogClosed = true;
	/**
	 * Index in dialogText of the first character of the current page; textEnd is the index where
	 * drawFormattedText stopped last frame, which starts the next page.
	 */
	private int textScroll;
	private int choiceResult;
	private int textEnd;
	private int dialogCounter;
	/**
	 * Script waiting on the current timed effect; transitions, moves, fades, story text and
	 * dialogs call onEvent(0, 0, null) on it when they end, and some of them then set it to null.
	 */
	ScriptInterpreter listener;
	private BitmapFont fontRenderer;
	/**
	 * While set, presses that no open view takes are dropped instead of reaching the hero or
	 * opening the menus, and releases are ignored unless the character screen is open; a loaded
	 * game always starts with it false.
	 */
	boolean blockInput;
	boolean skipAllowed;
	private boolean cameraMoving;
	/**
	 * Camera goal computed by setCameraTarget, centred on a point and clamped to the map.
	 */
	private int targetCameraX;
	private int targetCameraY;
	/**
	 * Signed per-frame camera moves for moveCameraTo; camStepX/Y hold their sizes and remainderX/Y
	 * the distance left over after whole steps, which update crawls at the end.
	 */
	private int camDeltaX;
	private int camDeltaY;
	/**
	 * View size used to centre and clamp camera targets; setFullView sets the height to the full
	 * 320 and resetViewSize returns it to 284.
	 */
	int viewWidth = 240;
	int viewHeight = 284;
	private Image hpBarImage;
	private Image qiBarImage;
	private Image barCapImage;
	/**
	 * Digits of up to 20 damage numbers, 5 bytes per slot starting at digitOffsets[slot] = slot *
	 * 5, least significant digit first.
	 */
	private byte[] digitBuffer;
	private int damageCount;
	private byte[] digitOffsets;
	/**
	 * Per slot: true draws the digits from qiBarImage under barCapImage at a fixed height; false
	 * draws hpBarImage digits rising 8 px per frame.
	 */
	private boolean[] damageIsBar;
	private Actor[] damageSprites;
	private short[] damageOffsetY;
	private byte[] damageFrame;
	private byte[] damageDigitCount;
	/**
	 * Links of a doubly linked list through the 20 slots in order of creation, -1 at either end;
	 * damageHead and damageTail mark its ends and damageFrame the age of each entry.
	 */
	private byte[] damageNext;
	private byte[] damagePrev;
	private int damageHead = -1;
	private int damageTail = -1;
	/**
	 * Ten animation slots found by label through findIndex; a null label marks a free slot, and
	 * the parallel arrays hold each slot's notify and close-on-use flags.
	 */
	private Animation[] menuItems = new Animation[10];
	private boolean[] menuEnabled = new boolean[10];
	private String[] menuLabels = new String[10];
	private boolean[] menuCloseOnUse = new boolean[10];
	/**
	 * Animations drawn for a few frames by drawSprites and then dropped.
	 */
	private Animation[] overlaySprites;
	private int overlayTimer;
	public Animation markerAnim;
	/**
	 * Delay counted down by 100 on each play update; when it runs out a listener with opcode 42 is
	 * notified. Example: 300 ends after three updates.
	 */
	private long waitTime;
	/**
	 * When set and no script is running, updateWorld turns focusMonster to direction
	 * focusMonsterValue and clears both; setSceneType and resetScene cancel it.
	 */
	boolean pendingMenuClose;
	Monster focusMonster;
	int focusMonsterValue;
	char[] extraText;
	private boolean textPending;
	/**
	 * Ring of 100 notice texts: enqueueMessage writes at messageTail, render shows the one at
	 * messageHead and counts messagePending down, and textPending stays true until it is empty.
	 */
	private char[][] messageQueue = new char[100][];
	private int messageHead = 0;
	private int messageTail = 0;
	private int messagePending = 0;
	/**
	 * Rise of the shown notice box, 0 upward in steps of 3 per frame; reaching 25 moves on to the
	 * next notice.
	 */
	private int messageY;
	private RoleManager entityPool;
	private ImageCache imageCache;
	private TextTable textTable;
	/**
	 * When solidFill is set, render fills the screen with clearColor and draws only menu items,
	 * the scene animation, story text, dialog, choices and tooltip instead of the map.
	 */
	private int clearColor;
	private boolean solidFill;
	private boolean shakeEnabled;
	private int shakeOffset;
	public boolean fxFlag;
	/**
	 * Frame counter of startFade; render also uses it as the fill colour while fxFlag is set, so
	 * scene commands 1 and 2 store white (16777215) and black (0) in it.
	 */
	private int fadeStep;
	/**
	 * Two-frame jolt from resetOverlay: render shifts the scene 2 px down on the frame joltPending
	 * is cleared (joltStep 0 to 1) and 2 px up on the next (1 to 2).
	 */
	private boolean joltPending;
	private int joltStep = 0;
	public MonsterTemplate[] particles;
	public MonsterTemplate overlayLayer;
	public MonsterTemplate mapLayer;
	public MonsterTemplate activeEffect;
	/**
	 * Drawn looping on top of the world while Game.player.superSkillPrompt is set.
	 */
	Animation bossKill = null;
	/**
	 * Two animations loaded in loadResources and restarted on each play update; the first one
	 * draws the queued hit effects.
	 */
	public Animation[] effectSprites = new Animation[2];
	private Animation laserSprite;
	private boolean laserActive;
	/**
	 * Per point: x in bits 16 to 30, y in the low 16 bits; a set sign bit marks a point that draws
	 * flash lines instead of wave lines.
	 */
	private int[] laserPoints;
	private short[] laserPatterns;
	/**
	 * 100 wave rows built by initLaserTables: [0] is a slope in tenths and [1] to [4] are x
	 * offsets growing away from 0.
	 */
	private byte[][] laserWaves;
	/**
	 * 400 random ints whose bytes 1 to 3 each pick one of the 100 laserWaves rows; each laser
	 * point draws the rows of its own entry.
	 */
	private int[] laserTable;
	private int laserFrame;
	Menu actionMenu;
	MessageBox tooltip;
	/**
	 * Scrolling text page: render scrolls skipLabel up 3 px per frame, and it ends, notifying
	 * listener, when scrolled past the text or on key -7.
	 */
	boolean overlayVisible;
	char[] skipLabel;
	int skipOffset;
	private SpriteLoader spriteLoader;
	/**
	 * Letterbox state: phase 0 grows the black bars 2 px per frame to 40, 1 holds them, 2 shrinks
	 * them, and 4 shows no bars, leaves the world unshifted and hides the status bars.
	 */
	boolean transitionActive;
	private int transitionPhase;
	private int transitionBar;
	/**
	 * True while the story text screen of drawStoryScreen replaces the world.
	 */
	private boolean flashBlack;
	/**
	 * Story or header text: '$' ends a page and '&' forces a line break.
	 */
	private char[] scrollText;
	private int storyBackground;
	private int headerColor;
	/**
	 * Start of the current page in scrollText or headerText and the count of its characters shown
	 * so far.
	 */
	private int textOffset;
	private int textLength;
	private int textTick;
	private boolean textFinished;
	/**
	 * Alpha of the story text: 255 while shown, then falling 25 per frame once textFinished is
	 * set.
	 */
	private int textAlpha;
	public boolean textPaused;
	public boolean rainEnabled;
	/**
	 * Running full-screen transition of kind sceneType; transitionProgress is its per-kind
	 * counter, and drawTransition notifies listener when it ends.
	 */
	private boolean transitionRunning;
	private int sceneType;
	private int transitionProgress;
	private boolean flipFlag;
	boolean boxActive;
	/**
	 * Stops centerCamera, followPlayer and the follow of another actor in update.
	 */
	boolean cameraFrozen;
	/**
	 * When set, update keeps the camera on the actor named followName; it clears itself once that
	 * actor is no longer found.
	 */
	private boolean followEntity;
	private String followName;
	/**
	 * Ring of 20 hit effects packed as x << 14 | y & 0x3fff with the frame count in bits 28 to 31;
	 * effectStart is the oldest entry and effectCount how many are live.
	 */
	private int[] effectQueue;
	private int effectStart;
	private int effectCount;
	/**
	 * When set, the next queued release with code 0 clears it and notifies listener.
	 */
	boolean waitForRelease;
	int spare;
	ScriptInterpreter sceneScript;
	/**
	 * Weather or tint kind set by setFxState; it starts at -1, so the first call with any other
	 * kind is applied.
	 */
	private int fxType;
	private int savedCounter;
	/**
	 * Named flags saved and loaded as short values; loadFlags replaces the whole table.
	 */
	private Hashtable flagTable;
	TreasureBox activeBox;
	private int fxColor;
	private int fxAlpha;
	/**
	 * Menu-slot move started by setMoveTargets and advanced each frame by drawMenuItems: slot
	 * labels, goal positions and signed per-frame steps.
	 */
	private String[] moveTargets;
	private int[] moveTargetX;
	private int[] moveTargetY;
	private int[] moveStepX;
	private int[] moveStepY;
	/**
	 * Five light columns at fixed map positions; sparkleFrame cycles their width through 6, 8, 10
	 * and 8 px.
	 */
	public boolean sparkleOn;
	public int sparkleFrame;
	/**
	 * laserEnd holds the unpacked flash point; laserStage counts frames since the last resetTimer
	 * and picks how far out the flash lines are drawn.
	 */
	private int laserEnd;
	private int laserStage;
	/**
	 * Set when a save is loaded; while it and resumeFlag are both set, presses are dropped and
	 * updateWorld does nothing, until the area-name popup ends.
	 */
	boolean resumeLoaded;
	private int remainderX;
	private int remainderY;
	private int camStepX;
	private int camStepY;
	private int camSteps;
	/**
	 * Horizontal scroll of a selected choice wider than 190 px; reset whenever the highlight
	 * moves.
	 */
	private int scrollTicks;
	private int scrollX;
	/**
	 * Combo run: comboStart is the tick of the last counted hit, comboCount the hits in the run
	 * and comboMax the best count.
	 */
	private boolean comboActive;
	private int comboStart;
	private int comboCount;
	private int comboMax;
	private int comboReset;
	/**
	 * Header line drawn in yellow near the top by drawScrollTextLine while headerActive is set.
	 */
	boolean headerActive;
	private char[] headerText;
	private int[] scrollCols;
	private int[] scrollRows;
	private int[] scrollLengths;
	private int scrollStep;
	/**
	 * Script started by update when the countdown reaches zero.
	 */
	private ScriptInterpreter pendingListener;
	/**
	 * Area-name popup running in render; together with resumeLoaded it also blocks input after a
	 * load.
	 */
	boolean resumeFlag;
	char[] areaName;
	/**
	 * Popup stage: 0 grows popupHeight 1 px per frame to 16, 1 holds for 10 frames, 2 shrinks it
	 * to 0 and ends the popup.
	 */
	private int popupState;
	private int popupTimer;
	private int popupHeight;
	private Image leftIcon;
	private Image rightIcon;
	/**
	 * Set while the character screen is open: it takes presses through handleScreenKey and update
	 * hands the frame to it.
	 */
	boolean cutsceneActive;
	/**
	 * Texts of the open choice list and the highlighted index, counted from 0.
	 */
	private char[][] choiceTexts;
	private int selectedChoice;

	/**
	 * Appends one event and wraps the write index at the end of the array; it shares its lock with
	 * processInputQueue, so a key arriving on the UI thread cannot interleave with a drain.
	 * Example: a release of -5 is stored as -5 << 16 | 1, and >> 16 and & 0xffff give back -5 and
	 * 1.
	 */
	private synchronized void queueInput(int keyCode, int kind) {
		inputQueue[inputWriteIndex] = keyCode << 16 | kind;
		inputWriteIndex++;
		if (inputWriteIndex >= inputQueue.length) {
			inputWriteIndex = 0;
		}
	}

	/**
	 * Starts a looping scene animation that slides from x from to x to; equal values leave it in
	 * place and never notify listener.
	 */
	public final void setSceneAnimation(Animation anim, boolean active, int from, int to) {
		sceneAnim = anim;
		sceneAnimActive = active;
		animFrom = from;
		animTo = to;
	}

	/**
	 * Draws and loops sceneAnim and, while it slides, moves it 6 px per frame, clamping on the
	 * last step and notifying listener once. Example: from 0 to 20 draws at 0, 6, 12 and 18; after
	 * the fourth frame animFrom is clamped to 20 and the event fires.
	 */
	private void drawSceneAnimation(Graphics graphics) {
		if (sceneAnimActive == false) {
			return;
		}
		if (sceneAnim == null) {
			return;
		}
		if (animFrom != animTo) {
			sceneAnim.setX(animFrom);
		}
		sceneAnim.render(graphics, cameraX, cameraY);
		if (sceneAnim.isDone()) {
			sceneAnim.play();
		} else {
			sceneAnim.update();
		}
		if (animFrom == animTo) {
			return;
		}
		if (animFrom < animTo) {
			animFrom += 6;
			if (animFrom >= animTo) {
				animFrom = animTo;
				if (listener != null) {
					listener.onEvent(0, 0, null);
					listener = null;
				}
			}
			return;
		}
		animFrom -= 6;
		if (animFrom <= animTo) {
			animFrom = animTo;
			if (listener != null) {
				listener.onEvent(0, 0, null);
				listener = null;
			}
		}
	}

	/**
	 * Drains the events queued since the last frame in order, sending each press to the first
	 * active view by a fixed priority: game-over text, skip page, story text, finished fade,
	 * tutorial filter, dialog, choice list, overlay, tooltip, action menu, character screen, and
	 * only then the keys -6 and -7 that open the character screen and action menu, or the hero.
	 * Presses are ignored while the post-load area popup runs.
	 */
	private synchronized void processInputQueue() {
		// A handler that throws must not leave the events queued: they would be handled again on
		// every later frame (the main loop goes on after a failing frame).
		try {
		for (int idx = 0; idx != inputWriteIndex; idx++) {
			if (idx >= inputQueue.length) {
				idx = 0;
			}
			int keyCode = inputQueue[idx] >> 16;
			int kind;
			// A kind of 0 is a press; any other kind is a release, handled in the last branch.
			if ((kind = inputQueue[idx] & 0xffff) == 0) {
				int keyValue = keyCode;
				Navigator self = this;
				if (!resumeFlag || !self.resumeLoaded) {
					if (self.textOverlay && self.messageDone) {
						checkGameOver(keyValue);
					} else if (self.overlayVisible) {
						int code = keyValue;
						Navigator self2 = self;
						// Only key -7 closes the skip page early.
						if (code == -7) {
							self2.overlayVisible = false;
							self2.listener.onEvent(0, 0, null);
						}
					} else if (self.flashBlack) {
						int code = keyValue;
						Navigator self2 = self;
						switch (code) {
						case -5:
						case 53:
							// Each confirm press either completes the page still being typed out
							// or, when it is complete, moves past its '$' to the next page.
							// Example: in ab$cd with a shown, next is 1 and the press extends
							// textLength to 2; the next press finds '$' at 2 and starts the page
							// at offset 3.
							if (!self2.textFinished && !self2.textPaused) {
								int next;
								// If the current page is the last one, a press ends the story text
								// at full opacity, so drawStoryScreen starts fading it out.
								if ((next = self2.textOffset + self2.textLength) == self2.scrollText.length - 1) {
									self2.textFinished = true;
									self2.textAlpha = 255;
									break;
								}
								char ch;
								if ((ch = self2.scrollText[next]) != '$') {
									int length = self2.scrollText.length;
									for (int j = next; j < length; j++) {
										if (self2.scrollText[j] == '$' || j == length - 1) {
											self2.textLength = j - self2.textOffset;
											break;
										}
									}
									break;
								}
								self2.textOffset += self2.textLength + 1;
								self2.textLength = 0;
								if (self2.textOffset >= self2.scrollText.length) {
									self2.textFinished = true;
									self2.textAlpha = 255;
								}
							}
							break;
						default:
							break;
						}
					} else if (self.fadingOut) {
						int code = keyValue;
						Navigator self2 = self;
						// The fade ends only on a confirm press after all fadeTotal frames were
						// drawn; it then frees both images and both notifies and runs listener.
						if ((code == -5 || code == 53) && self2.fadeStep > self2.fadeTotal) {
							self2.fadingOut = false;
							self2.fadeSource = null;
							self2.fadeBuffer = null;
							self2.listener.onEvent(0, 0, null);
							self2.listener.execute();
						}
					} else {
						if (self.sceneManager.tutorialActive) {
							CharacterScreen screen = self.sceneManager;
							int code = keyValue;
							// 教学模式下只放行要求的按键
							boolean consumed;
							// During the tutorial -7 is swallowed but by the wait for row 12
							// (mode 204). Consumed keys never reach the normal handlers below.
							if (code != -7 || screen.tutorialMode == 204) {
								// Mode 8 lets every key through, 203 waits for a confirm key to
								// dismiss its message box and advance the step, 204 waits for the
								// key numbered by requiredKey, and any other mode swallows all
								// keys.
								switch (screen.tutorialMode) {
								case 8:
									consumed = false;
									break;
								case 203:
									if (code != -5 && code != 53) {
										consumed = true;
										break;
									}
									screen.messageBox.dismiss();
									screen.waiting = false;
									screen.currentStep++;
									consumed = true;
									break;
								case 204:
									// requiredKey 0 to 3 each accept one of two codes, 10 a
									// confirm key, 11 a confirm key or -6, and 12 only -7; a match
									// advances the step, swaps in a fresh queue array and lets the
									// press on to the handlers below.
									if (screen.requiredKey == 0 && (code == -1 || code == 50)) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									if (screen.requiredKey == 1 && (code == -2 || code == 56)) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									if (screen.requiredKey == 2 && (code == -3 || code == 52)) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									if (screen.requiredKey == 3 && (code == -4 || code == 54)) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									if (screen.requiredKey == 10 && (code == -5 || code == 53)) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									if (screen.requiredKey == 11 && (code == -5 || code == 53 || code == -6)) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									if (screen.requiredKey == 12 && code == -7) {
										Game.navigator.inputQueue = new int[100];
										screen.waiting = false;
										screen.currentStep++;
										consumed = false;
										break;
									}
									consumed = true;
									break;
								default:
									consumed = true;
									break;
								}
							} else {
								consumed = true;
							}
							if (consumed) {
								continue;
							}
						}
						// Dialog, choice list and tooltip read keys through keyState, so held is
						// cleared first and only this press is marked down when update reads it.
						if (self.dialogOpen) {
							self.keyState.held = 0;
							self.keyState.onKey(keyValue);
						} else if (self.choiceOpen) {
							self.keyState.held = 0;
							self.keyState.onKey(keyValue);
						} else if (self.sceneManager.overlayOpen) {
							self.sceneManager.handleOverlayKey(keyValue);
						} else if (self.tooltip.isActive()) {
							self.keyState.held = 0;
							self.keyState.onKey(keyValue);
						} else if (self.actionMenu != null && self.actionMenu.isUiOpen()) {
							self.actionMenu.keyPressed(keyValue);
						} else if (self.cutsceneActive) {
							if (self.sceneManager.state == 5) {
								self.keyState.onKey(keyValue);
							}
							self.sceneManager.handleScreenKey(keyValue);
							if (self.sceneManager.state != 5) {
								self.keyState.held = 0;
							}
						} else if (!self.blockInput) {
							// Outside any view, -6 opens the character screen and -7 the action
							// menu at its first entry, both only when the hero is not busy and no
							// letterbox is active; every other key goes to keyState and the hero.
							if (keyValue == -6 && !self.transitionActive) {
								if (!Game.player.busy) {
									self.cutsceneActive = true;
									self.sceneManager.open();
								}
							} else if (keyValue == -7 && !self.transitionActive) {
								if (!Game.player.busy && self.actionMenu != null) {
									self.sceneManager.waiting = false;
									Menu menu;
									(menu = self.actionMenu).menuOpen = true;
									menu.menuIndex = 0;
								}
							} else {
								self.keyState.onKey(keyValue);
								if (Game.player != null) {
									Game.player.onKey(keyValue);
								}
							}
						}
					}
				}
			} else {
				int keyValue = keyCode;
				Navigator self = this;
				// A release with code 0 ends a script's wait for release; while the wait is on, no
				// release changes held bits.
				if (waitForRelease) {
					if (keyValue == 0) {
						self.waitForRelease = false;
						self.listener.onEvent(0, 0, null);
					}
				} else if (!self.dialogOpen && (!self.blockInput || self.cutsceneActive)) {
					InputState keys = self.keyState;
					int bit;
					if ((bit = InputState.keyBit(keyValue)) >= 0) {
						keys.held &= ~(1 << bit);
						keys.lastRelease = System.currentTimeMillis();
					}
				}
			}
		}
		} finally {
		// Both indexes go back to 0 after every drain, so each frame's events are stored from slot
		// 0 again.
		inputWriteIndex = 0;
		inputReadIndex = 0;
		}
	}

	/**
	 * Sets up the damage-number pool, the singletons and the character screen, which is built last
	 * because it receives tooltip and keyState; the images render draws with come later from
	 * loadResources.
	 */
	public Navigator() {
		effectQueue = new int[20];
		fxType = -1;
		sparkleOn = false;
		sparkleFrame = 0;
		resumeLoaded = false;
		// 雨线坐标
		scrollCols = new int[] { 40, 78, 107, 137, 160, 183, 200, 240, 278, 307 };
		scrollRows = new int[] { 216, 40, 133, 19, 104, 238, 63, 216, 40, 133 };
		// 雨线长度
		scrollLengths = new int[] { 42, 125, 67, 70, 200, 30, 130, 42, 125, 67 };
		scrollStep = 32;
		followerVisible = true;
		keyState = new InputState();
		fontRenderer = BitmapFont.getInstance();
		heroAnim = new Animation();

		// 伤害数字缓存初始化
		Navigator self = this;
		digitBuffer = new byte[100];
		self.digitOffsets = new byte[20];
		self.damageOffsetY = new short[20];
		self.damageIsBar = new boolean[20];
		self.damageSprites = new Actor[20];
		self.damageDigitCount = new byte[20];
		self.damageNext = new byte[20];
		self.damagePrev = new byte[20];
		self.damageFrame = new byte[20];
		int offset = 0;
		// Slot i owns digit bytes i * 5 to i * 5 + 4 of digitBuffer; slot 19 ends at 99, the last
		// byte.
		for (int i = 0; i < 20; i++) {
			self.digitOffsets[i] = (byte) offset;
			offset += 5;
		}

		entityPool = RoleManager.getInstance();
		entityPool.reset();
		imageCache = ImageCache.getInstance();
		spriteLoader = SpriteLoader.getInstance();
		textTable = TextTable.getInstance();
		tooltip = new MessageBox();
		tooltip.host = this;
		actionMenu = Game.actionMenu;
		flagTable = new Hashtable<>();
		sceneManager = new CharacterScreen(this, tooltip, keyState);
	}

	/**
	 * Reads the flag section written by saveFlagsAndData: a byte count, name and short value
	 * pairs, then savedCounter; the field order must stay the same on both sides.
	 */
	private void loadFlags(DataInputStream input) throws IOException {
		flagTable = new Hashtable<>();
		byte count = input.readByte();
		for (int i = 0; i < count; i++) {
			String name = input.readUTF();
			short value = input.readShort();
			flagTable.put(name, new Integer(value));
		}
		savedCounter = input.readShort();
	}

	final void resetPlayerMode(boolean reset) {
		if (!reset) {
			return;
		}
		Game.player.state = 2;
		Game.player.applyState();
	}

	/**
	 * Starts a full-screen white flash: every pixel of the new buffer is white and drawFadeFlash
	 * sets its alpha each frame, with source drawn under the second half.
	 */
	final void startFade(Image source) {
		fadeStep = 0;
		fadingOut = true;
		fadeSource = source;
		fadeBuffer = new int[19200];
		int length = fadeBuffer.length;
		for (int i = 0; i < length; i++) {
			fadeBuffer[i] = 16777215;
		}
	}

	/**
	 * Key -7 on the finished loading-text screen sets the GAMEOVER variable, which
	 * checkGameOverFlag then acts on in update.
	 */
	private static void checkGameOver(int code) {
		if (code != -7) {
			return;
		}
		Game.setVar("GAMEOVER", 1);
	}

	/**
	 * Black screen with loadingText wrapped to 200 px at x 20 and centred vertically by taking
	 * half its wrapped height off y 160.
	 */
	private void drawMessageScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		int halfHeight = fontRenderer.wrappedHeight(loadingText, 200) >> 1;
		fontRenderer.drawWrappedText(graphics, loadingText, 20, 160 - halfHeight, 200);
		fontRenderer.drawAlignedString(graphics, "\u56de\u4e3b\u83dc\u5355", 240, 320, 40);
	}

	/**
	 * Prepares a full-screen transition for drawTransition by setting the start of
	 * transitionProgress per kind and, for the fade kinds, the pixel buffer. Kind 10 always
	 * refills the buffer with white, and kind 9 does so too when no buffer exists, else keeps it;
	 * kind 11 allocates a zeroed buffer, which is transparent black. Kinds not listed only set the
	 * fields above and draw nothing.
	 */
	public final void setSceneType(int type) {
		pendingMenuClose = false;
		focusMonster = null;
		transitionRunning = true;
		sceneType = type;
		switch (type) {
		case 1:
			transitionProgress = 10;
			return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			transitionProgress = 0;
			return;
		case 6:
			transitionProgress = 200;
			return;
		case 9:
			if (fadeBuffer != null) {
				transitionProgress = 0;
				return;
			}
			break;
		case 10:
			break;
		case 11:
			fadeBuffer = new int[19200];
			transitionProgress = 0;
			return;
		// Kind 107 starts at 45 and falls through to the return.
		case 107:
			transitionProgress = 45;
		default:
			return;
		}
		fadeBuffer = new int[19200];
		int length = fadeBuffer.length;
		for (int i = 0; i < length; i++) {
			fadeBuffer[i] = 16777215;
		}
		transitionProgress = 0;
	}

	/**
	 * Adds a hit effect to the ring of 20; when full, the oldest entry is dropped by moving
	 * effectStart on. Example: with 20 live from start 0, start becomes 1 and the new effect goes
	 * to (1 + 20 - 1) % 20 = 0, the slot just dropped.
	 */
	public final void queueEffect(int x, int y) {
		if (effectCount < 20) {
			effectCount++;
		} else {
			effectStart++;
			if (effectStart >= 20) {
				effectStart = 0;
			}
		}
		int index = (effectStart + effectCount - 1) % 20;
		// x takes bits 14 and up and y the low 14 bits; the frame count in bits 28 to 31 starts at
		// 0.
		effectQueue[index] = x << 14 | y & 0x3fff;
	}

	/**
	 * Sets the weather or tint drawn over the world in render. A repeat of the current kind is
	 * ignored, except kind 3, so a tint can take a new colour and alpha; leaving the locked state
	 * also drops cachedImage.
	 */
	public final void setFxState(int kind, boolean locked, int color, int alpha) {
		if (!locked && cameraLocked) {
			cachedImage = null;
		}
		cameraLocked = locked;
		if (fxType == kind && fxType != 3) {
			return;
		}
		fxColor = color;
		this.fxAlpha = alpha;
		bubbleImage = null;
		bubbleImageAlt = null;
		fxType = kind;
		switch (fxType) {
		case 1:
			return;
		case 2: {
			// Type 2: 40 to 50 particles anywhere on screen, phases staggered 0, 1, 2 so they do
			// not all change size on the same frame.
			int length = Game.random(40, 50);
			bubbleX = new int[length];
			bubbleY = new int[length];
			bubbleSpeed = new int[length];
			smallBubbleX = new boolean[length];
			bubblePhase = new byte[length];
			for (int i = 0; i < length; i++) {
				bubblePhase[i] = (byte) (i % 3);
				smallBubbleX[i] = (i & 1) == 0;
				bubbleX[i] = Game.random(0, 240);
				bubbleY[i] = Game.random(0, 320);
				bubbleSpeed[i] = Game.random(3, 5);
			}
			return;
		}
		case 3: {
			fadeBuffer = new int[19200];
			// Type 3: a constant tint with alpha given as a percentage. Example: alpha 50 gives 50
			// * 255 / 100 = 127 in the top byte.
			int argb = alpha * 255 / 100 << 24 | color;
			int length = fadeBuffer.length;
			for (int i = 0; i < length; i++) {
				fadeBuffer[i] = argb;
			}
			return;
		}
		case 4:
			return;
		case 5: {
			// Type 5: both bubble images are decoded with white made transparent, and 20 to 30
			// bubbles are spread over twice the screen width and over the 284-px view height minus
			// the image height.
			bubbleImage = Image.createImage(bubbleData, 0, bubbleData.length);
			bubbleImage = DrawUtil.makeTransparent(bubbleImage, 16777215);
			bubbleImageAlt = Image.createImage(bubbleAltData, 0, bubbleAltData.length);
			bubbleImageAlt = DrawUtil.makeTransparent(bubbleImageAlt, 16777215);
			int length = Game.random(20, 30);
			bubbleX = new int[length];
			bubbleY = new int[length];
			bubbleSpeed = new int[length];
			smallBubbleX = new boolean[length];
			for (int i = 0; i < length; i++) {
				smallBubbleX[i] = (i & 1) == 0;
				bubbleX[i] = Game.random(-240, 240);
				bubbleY[i] = Game.random(0,
						284 - (smallBubbleX[i] ? bubbleImage.getHeight() : bubbleImageAlt.getHeight()));
				bubbleSpeed[i] = Game.random(1, 3);
			}
			return;
		}
		// Kinds 1 and 4 keep the current buffer; any kind not listed drops it.
		default:
			fadeBuffer = null;
			return;
		}
	}

	/**
	 * Draws one frame of the first effect sprite at a map position, moved to screen space by the
	 * camera.
	 */
	private void drawEffectAt(Graphics graphics, int x, int y, int frame) {
		int dx = x - cameraX;
		int dy = y - cameraY;
		graphics.setColor(65280);
		effectSprites[0].sprite.render(graphics, 0, frame, dx, dy, effectSprites[0]);
	}

	/**
	 * Draws one frame of the running transition, advances its counter and, on its last frame,
	 * stops it and notifies listener. In play it runs after the world translation is undone, so
	 * every kind covers the 240 x 320 screen.
	 */
	private void drawTransition(Graphics graphics) {
		if (!transitionRunning) {
			return;
		}
		switch (sceneType) {
		case 1: {
			// Kind 1: a black wipe from the left, 10 px per frame, led by two stripes whose widths
			// swap between 12/3 and 8/7 on alternate frames; it ends after 23 frames, when
			// progress reaches 240.
			graphics.setColor(0);
			graphics.fillRect(0, 0, transitionProgress, 320);
			int wide = 10;
			int narrow = 5;
			if (flipFlag) {
				wide += 2;
				narrow -= 2;
			} else {
				wide -= 2;
				narrow += 2;
			}
			flipFlag = !flipFlag;
			graphics.fillRect(transitionProgress + 10, 0, wide, 320);
			graphics.fillRect(transitionProgress + 25, 0, narrow, 320);
			transitionProgress += 10;
			if (transitionProgress >= 240) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		}
		case 2:
			// Kind 2: 16 vertical bands, one every 15 px, each widened 2 px per frame until the
			// counter passes 15, after 8 frames.
			graphics.setColor(0);
			for (int x = 0; x < 240; x += 15) {
				graphics.fillRect(x, 0, transitionProgress, 320);
			}
			transitionProgress += 2;
			if (transitionProgress > 15) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		case 3:
			// Kind 3: squares grown from the top-left corner of each 20 x 20 cell, 2 px per frame.
			graphics.setColor(0);
			for (int y = 0; y < 320; y += 20) {
				for (int x = 0; x < 240; x += 20) {
					graphics.fillRect(x, y, transitionProgress, transitionProgress);
				}
			}
			transitionProgress += 2;
			if (transitionProgress > 20) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		case 4: {
			graphics.setColor(0);
			// Kind 4: the same squares centred in their cells; inset is (20 - progress) >> 1, e.g.
			// 6 at progress 8.
			int inset = 20 - transitionProgress >> 1;
			for (int y = 0; y < 320; y += 20) {
				for (int x = 0; x < 240; x += 20) {
					graphics.fillRect(x + inset, y + inset, transitionProgress, transitionProgress);
				}
			}
			transitionProgress += 2;
			if (transitionProgress > 20) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		}
		case 5:
			graphics.setColor(0);
			// Kind 5: a black circle centred on (120, 160), its diameter growing 30 px per frame
			// until it passes 320.
			graphics.fillArc(240 - transitionProgress >> 1, 320 - transitionProgress >> 1, transitionProgress,
					transitionProgress, 0, 360);
			transitionProgress += 30;
			if (transitionProgress > 320) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		case 6: {
			// Kind 6: rows every 36 px of 9 squares 30 px apart growing from 0 to 32 px, moved
			// left 30 px per frame from 200, with solid black right of progress + 275; it ends
			// after 15 frames, below -240.
			graphics.setColor(0);
			int x = 0;
			for (int y = 0; y < 320; y += 36) {
				int size = 0;
				x = transitionProgress;
				for (int k = 0; k < 9; k++) {
					graphics.fillRect(x, y + (36 - size >> 1), size, size);
					size += 4;
					x += 30;
				}
			}
			x += 5;
			graphics.fillRect(x, 0, 240 - x, 320);
			transitionProgress -= 30;
			if (transitionProgress < -240) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		}
		case 7: {
			// Kind 7: 12 wedges of an ellipse that covers the screen, 30 degrees apart, each
			// widening 2 degrees per frame until they join at 30.
			int start = transitionProgress;
			graphics.setColor(0);
			for (int k = 0; k < 12; k++) {
				graphics.fillArc(-40, -40, 320, 400, start, transitionProgress);
				start += 30;
			}
			transitionProgress += 2;
			if (transitionProgress > 30) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		}
		// Kind 8: alternate 4-px rows wiped in from the left and from the right, 20 px per frame,
		// until the counter passes 240.
		case 8:
			graphics.setColor(0);
			for (int y = 0; y < 320; y += 4, y += 4) {
				graphics.fillRect(0, y, transitionProgress, 4);
				graphics.fillRect(240 - transitionProgress, y + 4, transitionProgress, 4);
			}
			transitionProgress += 20;
			if (transitionProgress > 240) {
				transitionRunning = false;
				listener.onEvent(0, 0, null);
				return;
			}
			break;
		case 9:
		case 11: {
			// Kinds 9 and 11 fade the buffer in: alpha starts at fxAlpha percent of 255 and rises
			// fadeScale per frame. Example: fxAlpha 20 starts at 51 and stops when 15 * progress +
			// 51 reaches 255, at progress 14; fxAlpha 0 takes 17 frames.
			int level = transitionProgress * fadeScale + 255 * fxAlpha / 100;
			int divisor = 255 * (100 - fxAlpha) / 100 / fadeScale;
			if (transitionProgress <= fadeTotal >> 1) {
				int argb;
				// A buffer that is not pure white has each channel moved up by (255 - the matching
				// fxColor channel) / divisor per frame, capped at 255.
				if ((argb = fadeBuffer[0] & 0xffffff) != 16777215) {
					int r = argb >> 16 & 0xff;
					int g = argb >> 8 & 0xff;
					int b = argb & 0xff;
					int fr = fxColor >> 16 & 0xff;
					int fg = fxColor >> 8 & 0xff;
					int fb = fxColor & 0xff;
					int dr = (255 - fr) / divisor;
					int dg = (255 - fg) / divisor;
					int db = (255 - fb) / divisor;
					argb = (r + dr > 255 ? 255 : r + dr) << 16 | (g + dg > 255 ? 255 : g + dg) << 8
							| (b + db > 255 ? 255 : b + db);
				}
				level = level > 255 ? 255 : level;
				int length = fadeBuffer.length;
				for (int k = 0; k < length; k++) {
					fadeBuffer[k] = argb;
					fadeBuffer[k] |= level << 24;
				}
			}
			if (transitionProgress <= fadeTotal >> 1 && level < 255) {
				transitionProgress++;
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 0, 0, 120, 160, true);
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 0, 160, 120, 160, true);
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 120, 0, 120, 160, true);
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 120, 160, 120, 160, true);
				return;
			}
			// When the fade was started by startLoadingText, its end hands over to
			// drawMessageScreen through messageDone instead of notifying listener.
			if (textOverlay) {
				messageDone = true;
				fadeBuffer = null;
				transitionRunning = false;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				return;
			}
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			fadeBuffer = null;
			transitionRunning = false;
			listener.onEvent(0, 0, null);
			return;
		}
		case 10: {
			// Kind 10 fades the white buffer out: alpha falls fadeScale per frame from 255 and
			// stops at fxAlpha percent (with fxAlpha 0, at progress 17); with fxColor set the
			// colour also steps down towards fxColor, never below it.
			int level = 255 - transitionProgress * fadeScale;
			if (transitionProgress <= fadeTotal >> 1) {
				int argb = fadeBuffer[0] & 0xffffff;
				if (fxColor != 0) {
					int divisor = 255 * (100 - fxAlpha) / 100 / fadeScale;
					int r = argb >> 16 & 0xff;
					int g = argb >> 8 & 0xff;
					int b = argb & 0xff;
					int fr = fxColor >> 16 & 0xff;
					int fg = fxColor >> 8 & 0xff;
					int fb = fxColor & 0xff;
					// 计算目标
					int dr = (255 - fr) / divisor + (transitionProgress >> 1);
					int dg = (255 - fg) / divisor + (transitionProgress >> 1);
					int db = (255 - fb) / divisor + (transitionProgress >> 1);
					argb = (r - dr < fr ? fr : r - dr) << 16 | (g - dg < fg ? fg : g - dg) << 8
							| (b - db < fb ? fb : b - db);
				}
				int length = fadeBuffer.length;
				for (int k = 0; k < length; k++) {
					fadeBuffer[k] = argb;
					fadeBuffer[k] |= level << 24;
				}
			}
			if (transitionProgress <= fadeTotal >> 1 && level > 255 * fxAlpha / 100) {
				transitionProgress++;
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 0, 0, 120, 160, true);
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 0, 160, 120, 160, true);
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 120, 0, 120, 160, true);
				DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 120, 160, 120, 160, true);
				break;
			}
			// A type-3 tint is left in the buffer at its own alpha so render keeps showing it;
			// otherwise the buffer is freed.
			if (fxType == 3) {
				int argb = 255 * fxAlpha / 100 << 24 | fxColor;
				int length = fadeBuffer.length;
				for (int k = 0; k < length; k++) {
					fadeBuffer[k] = argb;
				}
			} else {
				fadeBuffer = null;
			}
			transitionRunning = false;
			listener.onEvent(0, 0, null);
			return;
		}
		// Kind 107 reveals the scene: 8 wedges 45 degrees apart start fully covering it and each
		// narrows 1 degree per frame over 45 frames; listener may be null here.
		case 107: {
			int start = transitionProgress;
			graphics.setColor(0);
			for (int k = 0; k < 8; k++) {
				graphics.fillArc(-40, -40, 320, 400, start, transitionProgress);
				start += 45;
			}
			transitionProgress--;
			if (transitionProgress <= 0) {
				transitionRunning = false;
				if (listener != null) {
					listener.onEvent(0, 0, null);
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
	 * Starts a laser over count packed points, each drawn with a random laserTable pattern; a call
	 * while one runs is ignored. initLaserTables must have run first, as laserTable.length is read
	 * here.
	 */
	public final void setLaser(int[] positions, int count) {
		if (laserActive) {
			return;
		}
		laserActive = true;
		laserFrame = 0;
		laserPoints = new int[count];
		laserPatterns = new short[count];
		for (int i = 0; i < count; i++) {
			laserPoints[i] = positions[i];
			laserPatterns[i] = (short) Game.random(0, laserTable.length - 1);
		}
	}

	/**
	 * Shows sprites briefly; drawSprites then notifies listener with stateStep and choiceResult,
	 * but only when its opcode is 53.
	 */
	final void setOverlaySprites(Animation[] sprites, ScriptInterpreter newListener) {
		overlaySprites = sprites;
		listener = newListener;
		overlayTimer = 0;
	}

	/**
	 * Sets the listener together with a wait that update counts down by 100 per frame, as
	 * described at waitTime.
	 */
	final void setListener(ScriptInterpreter newListener, int delay) {
		listener = newListener;
		waitTime = delay;
	}

	final void setShakeEnabled(boolean enabled) {
		shakeEnabled = enabled;
		shakeOffset = 0;
	}

	/**
	 * The counter is raised before drawing, so the sprites are drawn on 9 frames and the tenth
	 * call notifies and drops them.
	 */
	private void drawSprites(Graphics graphics) {
		if (overlaySprites == null) {
			return;
		}
		overlayTimer++;
		if (overlayTimer >= 10) {
			if (listener != null && listener.opcode == 53) {
				listener.onEvent(stateStep, choiceResult, null);
			}
			overlaySprites = null;
			return;
		}
		for (int i = 0; i < overlaySprites.length; i++) {
			overlaySprites[i].render(graphics, cameraX, cameraY);
			overlaySprites[i].update();
		}
	}

	/**
	 * Returns the first index whose entry equals needle, or -1; a null needle matches the first
	 * null entry, which is how free menu slots are found.
	 */
	private static int findIndex(String[] haystack, String needle) {
		int length = haystack.length;
		for (int i = 0; i < length; i++) {
			if (haystack[i] == null && needle == null) {
				return i;
			}
			if (haystack[i] != null && haystack[i].equals(needle)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each step is distance / speed per axis, signed towards the target; drawMenuItems snaps the last
	 * short step (an axis less than speed px off, step 0, at once). For example, distance 50 at
	 * speed 4 gives steps of 12 and a snap once 2 px remain. A name that labels no slot (a
	 * close-on-use slot freed once played) gets no step, and drawMenuItems counts it as arrived.
	 */
	public final void setMoveTargets(int count, String[] names, int[] targetX, int[] targetY, int speed) {
		moveTargetX = targetX;
		moveTargetY = targetY;
		moveTargets = names;
		moveStepX = new int[count];
		moveStepY = new int[count];
		for (int i = 0; i < count; i++) {
			int slot = findIndex(menuLabels, names[i]);
			if (slot < 0) {
				continue;
			}
			Animation item = menuItems[slot];
			int absX = Math.abs(targetX[i] - item.x);
			int absY = Math.abs(targetY[i] - item.y);
			int stepX = absX / speed;
			int stepY = absY / speed;
			moveStepX[i] = targetX[i] > item.x ? stepX : -stepX;
			moveStepY[i] = targetY[i] > item.y ? stepY : -stepY;
		}
	}

	/**
	 * With a null item, frees the slot carrying label. Otherwise stores the item in the first free
	 * slot, ignoring the call when all 10 are taken. refresh freezes the player and actors and
	 * refreshes effects; without it the player and effects are added back to their layers and
	 * actors unfrozen. notify makes drawMenuItems notify listener when the item first finishes.
	 */
	final void setMenuItem(Animation item, String label, boolean refresh, boolean notify, boolean closeOnUse) {
		if (item == null) {
			int slot;
			if ((slot = findIndex(menuLabels, label)) >= 0) {
				menuItems[slot].destroy();
				menuItems[slot] = null;
				menuLabels[slot] = null;
				menuEnabled[slot] = false;
			}
			return;
		}
		int slot;
		if ((slot = findIndex(menuLabels, null)) < 0) {
			return;
		}
		menuItems[slot] = item;
		menuEnabled[slot] = notify;
		menuLabels[slot] = label;
		menuCloseOnUse[slot] = closeOnUse;
		if (refresh) {
			int size = entityPool.entitiesByName.size();
			for (int i = 0; i < size; i++) {
				entityPool.entities[i].freeze();
			}
			int count = entityPool.effectCount;
			for (int i = 0; i < count; i++) {
				entityPool.effects[i].refresh();
			}
			Game.player.freeze();
			return;
		}
		Game.spriteLayer.add(Game.player);
		int size = entityPool.entitiesByName.size();
		for (int i = 0; i < size; i++) {
			entityPool.entities[i].unfreeze();
		}
		int count = entityPool.effectCount;
		for (int i = 0; i < count; i++) {
			Game.topLayer.add(entityPool.effects[i]);
		}
	}

	/**
	 * Clears attack, walk and chase on every actor that is not engaged and releases its bound
	 * target; run() calls it after a load.
	 */
	public final void refreshActors() {
		int size = entityPool.entitiesByName.size();
		for (int i = 0; i < size; i++) {
			Monster monster;
			if (!(monster = entityPool.entities[i]).engaged) {
				monster.setAttacking(false);
				monster.setWalking(false);
				monster.setChasing(false);
				if (monster.boundTarget != null) {
					monster.boundTarget.updateLayer();
					monster.boundTarget = null;
				}
			}
		}
	}

	/**
	 * First advances any move started by setMoveTargets, notifying listener once every named slot
	 * has reached its goal, then draws the ten slots. A finished item notifies listener once if
	 * its slot flag is set, then is freed when close-on-use or replayed otherwise; inCutscene
	 * draws in screen coordinates.
	 */
	private void drawMenuItems(Graphics graphics) {
		Navigator self = this;
		if (moveTargets != null) {
			boolean complete = true;
			for (int i = 0; i < self.moveTargets.length; i++) {
				int slot = findIndex(self.menuLabels, self.moveTargets[i]);
				Animation item;
				// A slot freed meanwhile (close-on-use, played out) has no label any more and
				// counts as arrived.
				if (slot >= 0 && (item = self.menuItems[slot]) != null) {
					int absX = Math.abs(self.moveTargetX[i] - item.x);
					int absY = Math.abs(self.moveTargetY[i] - item.y);
					// An axis moves a full step while at least a step away and snaps to the goal
					// otherwise, so the last shorter step never overshoots.
					if (self.moveStepX[i] != 0 && absX >= Math.abs(self.moveStepX[i])) {
						item.x += self.moveStepX[i];
					} else {
						item.x = self.moveTargetX[i];
					}
					if (self.moveStepY[i] != 0 && absY >= Math.abs(self.moveStepY[i])) {
						item.y += self.moveStepY[i];
					} else {
						item.y = self.moveTargetY[i];
					}
					if (item.x != self.moveTargetX[i] || item.y != self.moveTargetY[i]) {
						complete = false;
					}
				}
			}
			if (complete) {
				self.listener.onEvent(0, 0, null);
				self.moveTargets = null;
			}
		}
		for (int i = 0; i < 10; i++) {
			Animation item;
			if ((item = menuItems[i]) != null) {
				if (inCutscene) {
					item.render(graphics, 0, 0);
				} else {
					item.render(graphics, cameraX, cameraY);
				}
				if (item.isDone()) {
					if (listener != null && menuEnabled[i]) {
						listener.onEvent(0, 0, null);
						menuEnabled[i] = false;
					}
					if (menuCloseOnUse[i]) {
						menuItems[i].destroy();
						menuItems[i] = null;
						menuLabels[i] = null;
						menuEnabled[i] = false;
					} else {
						item.play();
					}
				} else {
					item.update();
				}
			}
		}
	}

	/**
	 * Restarts the flash-line stages of the laser; the lines are drawn only in the first four
	 * frames after it, laserStage 0 to 3.
	 */
	public final void resetTimer() {
		laserStage = 0;
	}

	/**
	 * Draws length parallel 320-px diagonals from (x, y), one px apart, each start jittered by up
	 * to 5 px: shape 0 goes up-right, 1 down-right, 2 down-left and 3 up-left.
	 */
	private static void drawFlashLines(Graphics graphics, int x, int y, int width, int height, int length, int shape) {
		if (shape == 0) {
			for (int i = 0; i < length; i++) {
				int jitter = Game.random(-5, 5);
				graphics.drawLine(x + jitter, y + i - jitter, x + 320, y - 320 + i);
			}
			return;
		}
		if (shape == 1) {
			for (int i = 0; i < length; i++) {
				int jitter = Game.random(-5, 5);
				graphics.drawLine(x + jitter, y + i + jitter, x + 320, y + 320 + i);
			}
			return;
		}
		if (shape == 2) {
			for (int i = 0; i < length; i++) {
				int jitter = Game.random(-5, 5);
				graphics.drawLine(x + jitter, y + i - jitter, x - 320, y + 320 + i);
			}
			return;
		}
		if (shape == 3) {
			for (int i = 0; i < length; i++) {
				int jitter = Game.random(-5, 5);
				graphics.drawLine(x + jitter, y + i + jitter, x - 320, y - 320 + i);
			}
		}
	}

	/**
	 * Runs a numbered effect command from a script. While the tooltip shows, 1 and 2 are ignored;
	 * 1 and 2 turn on a white or black full fill instead of the map and 0 turns it off; 3 starts a
	 * jolt; 4 waits 50 ms on the calling thread; 5, 6 and 17 call player skills; 9 to 16 jolt and
	 * flash column styles 0 to 7; 18 jolts and alerts the focus actor.
	 */
	final void handleSceneCommand(int command) {
		if (tooltip.isActive() && command > 0 && command <= 2) {
			return;
		}
		switch (command) {
		case 0:
			fxFlag = false;
			return;
		case 1:
			fxFlag = true;
			fadeStep = 16777215;
			return;
		case 2:
			fxFlag = true;
			fadeStep = 0;
			return;
		case 3:
			resetOverlay();
			return;
		case 4:
			try {
				Thread.sleep(50L);
				break;
			} catch (Exception e) {
				return;
			}
		case 5:
			Game.player.spawnSuperSkill();
			return;
		case 6:
			Game.player.nextSuperSkill();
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
		case 16: {
			resetOverlay();
			flashPending = true;
			flashStyle = command - 9;
			return;
		}
		case 17:
			Game.player.castSkill();
			return;
		case 18:
			resetOverlay();
			entityPool.focusEntity.alerted = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the sprite of activeEffect, if any, and clears it.
	 */
	public final void releaseSprites() {
		if (activeEffect != null) {
			SpriteLoader.getInstance().release(activeEffect.typeId);
			Game.navigator.activeEffect = null;
		}
	}

	/**
	 * Releases a fixed set of sprite ids and the active effect, and marks the player dirty.
	 */
	public final void resetSprites() {
		int[] ids = { 144, 125, 123, 73, 67, 66, 63, 62 };
		for (int i = 0; i < ids.length; i++) {
			spriteLoader.release(ids[i]);
		}
		releaseSprites();
		Game.player.dirty = true;
	}

	/**
	 * Clears the scene for a new map or a load: restores a transformed player, empties the ten
	 * menu slots, resets the camera and turns off the solid fill and header. It stops there
	 * without a player or while a new game loads (gameState 1); otherwise it also clears hit
	 * effects, player state, layers and map, destroys every actor, pending actor, box and held
	 * projectile, and resets the role pool.
	 */
	public final void resetScene() {
		if (Game.player != null && Game.player.savedAnimation != null) {
			Game.player.animation = Game.player.savedAnimation;
			Game.player.sequence = Game.player.savedAction;
			Game.player.resetAnimation();
			Game.player.savedAnimation = null;
			Game.player.applyState();
			Game.player.transformed = false;
		}
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] != null) {
				menuItems[i].destroy();
				menuItems[i] = null;
			}
			menuLabels[i] = null;
			menuEnabled[i] = false;
			menuCloseOnUse[i] = false;
		}
		cameraFrozen = false;
		cameraX = 0;
		cameraY = 0;
		handleSceneCommand(0);
		headerActive = false;
		headerText = null;
		if (Game.player == null) {
			return;
		}
		if (gameState == 1) {
			return;
		}
		effectQueue = new int[20];
		effectCount = 0;
		RoleManager.loaded = false;
		Game.player.follower = null;
		this.keyState.held = 0;
		Game.player.state = 2;
		Game.player.applyState();
		Game.player.setDirection(0);
		lastActionTime = 0L;
		int[] ids = { 23, 24, 25, 26, 27, 28 };
		for (int i = 0; i < ids.length; i++) {
			spriteLoader.release(ids[i]);
		}
		heroAnim.destroy();
		resetSprites();
		if (Game.map != null) {
			Game.map.reset();
		}
		Game.topLayer.reset();
		Game.spriteLayer.reset();
		Game.bottomLayer.reset();
		Game.topLayer.clear();
		Game.spriteLayer.clear();
		Game.bottomLayer.clear();
		// the weather of setFxState stays as the scripts set it
		pendingMenuClose = false;
		focusMonster = null;
		activeBox = null;
		RoleManager roles = this.entityPool;
		int size = roles.entitiesByName.size();
		for (int i = 0; i < size; i++) {
			roles.entities[i].destroy();
		}
		for (int i = 0; i < roles.pendingCount; i++) {
			roles.pendingEntities[i].destroy();
		}
		for (int i = 0; i < roles.boxCount; i++) {
			roles.boxes[i].destroy();
		}
		SpriteLoader.getInstance();
		for (int i = 0; i < roles.effectCount; i++) {
			Projectile mover;
			if ((mover = roles.effects[i]).held) {
				mover.destroy();
			}
		}
		fadeBuffer = null;
		this.entityPool.reset();
		Game.player.follower = null;
		RoleManager.loaded = false;
		// images and sprites were released with their actors above
	}

	/**
	 * Writes the body of a save after the header run() writes; the load in run() state 3 reads the
	 * same fields in the same order, entity section first, so either side changes only together
	 * with the other.
	 */
	private void saveFlagsAndData(DataOutputStream stream) throws IOException {
		RoleManager source = this.entityPool;
		DataOutputStream out = stream;
		out.writeBoolean(RoleManager.loaded);
		out.writeShort(source.entitiesByName.size());
		int size = source.entitiesByName.size();
		for (int i = 0; i < size; i++) {
			source.entities[i].save(out);
		}
		out.writeShort(source.pendingCount);
		for (int i = 0; i < source.pendingCount; i++) {
			source.pendingEntities[i].save(out);
			out.writeInt(source.pendingTimes[i]);
		}
		out.writeShort(source.boxCount);
		for (int i = 0; i < source.boxCount; i++) {
			TreasureBox box = source.boxes[i];
			out.writeShort(box.template.id);
			out.writeByte(box.state);
			out.writeShort(box.x);
			out.writeShort(box.y);
			out.writeBoolean(box.visible);
			out.writeByte(box.direction);
			out.writeUTF(box.name);
			RoleManager.writeOptionalScript(out, box.openScript);
			RoleManager.writeOptionalScript(out, box.closeScript);
		}
		out.writeShort(0);
		Game.map.save(stream);
		Game.player.save(stream);
		AchievementTracker.getInstance().writeTo(stream);
		Game.save(stream);
		Achievements.getInstance().writeTo(stream);
		MusicPlayer.getInstance().save(stream);
		// An unfinished active script is saved by name and program counter; on load it becomes
		// listener.
		ScriptInterpreter saved;
		if ((saved = Game.activeListener) != null && !saved.isFinished()) {
			stream.writeBoolean(true);
			stream.writeUTF(saved.scriptName);
			stream.writeInt(saved.pc);
		} else {
			stream.writeBoolean(false);
		}
		stream.writeShort(Game.player.qi);
		stream.writeBoolean(blockInput);
		stream.writeBoolean(skipAllowed);
		// fxType, cameraLocked, fxColor, fxAlpha: the load passes four reads straight into
		// setFxState, whose arguments Java evaluates left to right, so this order must match its
		// parameters.
		stream.writeInt(fxType);
		stream.writeBoolean(cameraLocked);
		stream.writeInt(fxColor);
		stream.writeInt(fxAlpha);
		stream.writeBoolean(InventoryItem.showHint);
		Navigator self = this;
		Enumeration enumeration = flagTable.keys();
		out.writeByte(self.flagTable.size());
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			Integer value = (Integer) self.flagTable.get(name);
			out.writeUTF(name);
			out.writeShort(value);
		}
		out.writeShort(self.savedCounter);
		// Each of the 10 menu slots is a flag, then for a used slot its sprite id, value, x, y,
		// notify flag, label and close-on-use flag, as loadMenus reads them.
		int length = self.menuItems.length;
		for (int i = 0; i < length; i++) {
			if (self.menuItems[i] != null) {
				out.writeBoolean(true);
				out.writeShort(self.menuItems[i].sprite.id);
				out.writeShort(self.menuItems[i].value);
				out.writeShort(self.menuItems[i].x);
				out.writeShort(self.menuItems[i].y);
				out.writeBoolean(self.menuEnabled[i]);
				out.writeUTF(self.menuLabels[i]);
				out.writeBoolean(self.menuCloseOnUse[i]);
			} else {
				out.writeBoolean(false);
			}
		}
	}

	/**
	 * Rebuilds the menu slots from a save; each stored item is reloaded by sprite id and started
	 * playing.
	 */
	private void loadMenus(DataInputStream stream) throws IOException {
		menuItems = new Animation[10];
		menuEnabled = new boolean[10];
		menuLabels = new String[10];
		menuCloseOnUse = new boolean[10];
		for (int i = 0; i < 10; i++) {
			if (stream.readBoolean()) {
				menuItems[i] = new Animation();
				spriteLoader.load(stream.readShort(), menuItems[i]);
				menuItems[i].value = stream.readShort();
				menuItems[i].x = stream.readShort();
				menuItems[i].y = stream.readShort();
				menuEnabled[i] = stream.readBoolean();
				menuLabels[i] = stream.readUTF();
				menuCloseOnUse[i] = stream.readBoolean();
				menuItems[i].play();
			}
		}
	}

	/**
	 * Starts a two-frame jolt unless one is pending or half done (joltStep 1); once it has ended
	 * (joltStep 2) it can be started again.
	 */
	public final void resetOverlay() {
		if (joltPending) {
			return;
		}
		if (!joltPending && joltStep == 1) {
			return;
		}
		joltPending = true;
		joltStep = 0;
	}

	/**
	 * Appends a notice to the ring of 100 behind those still waiting; render shows them one at a
	 * time.
	 */
	public final void enqueueMessage(char[] text) {
		messageQueue[messageTail] = text;
		messageTail++;
		if (messageTail >= 100) {
			messageTail = 0;
		}
		messagePending++;
		textPending = true;
	}

	/**
	 * Acts on the treasure box named name: 0 sets state 2, 1 sets state 7 and plays it, 2 stores 1
	 * in a variable named after the box plus the area name and moves the box from the pool to the
	 * sprite layer. Unknown names are ignored.
	 */
	public final void handleItemAction(String name, int action) {
		TreasureBox box;
		if ((box = entityPool.findBox(name)) == null) {
			return;
		}
		switch (action) {
		case 0:
			box.state = 2;
			box.reset();
			return;
		case 1:
			box.state = 7;
			box.reset();
			box.play();
			break;
		case 2: {
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(name).append(areaName);
			Game.setVar(buffer.toString(), 1);
			entityPool.removeBox(box);
			Game.spriteLayer.add(box);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Adds a damage number above sprite, at most 20 at once; more are dropped. Values over 99999
	 * are capped to fit a slot's 5 digit bytes, and 0 or less stores no digits, so nothing is
	 * drawn. The first free slot is used, slot 0 when the list is empty, and linked at the tail.
	 */
	public final void addDamageNumber(Actor sprite, int amount, boolean isBar) {
		if (amount > 99999) {
			amount = 99999;
		}
		if (damageCount >= 20) {
			return;
		}
		int slot = 0;
		if (damageTail >= 0) {
			for (int i = 0; i < 20; i++) {
				if (damageSprites[i] == null) {
					slot = i;
					break;
				}
			}
		}
		damageIsBar[slot] = isBar;
		damageSprites[slot] = sprite;
		sprite.getBounds(Animation.sharedBounds);
		damageOffsetY[slot] = (short) Animation.sharedBounds.getHeight();
		// If the number would start within 10 px of the view top, half the sprite height is used
		// instead.
		if (sprite.y - damageOffsetY[slot] - cameraY < 10) {
			damageOffsetY[slot] >>= 1;
		}
		byte base = digitOffsets[slot];
		byte digits = 0;
		if (amount > 0) {
			int value = amount;
			// Digits go in least significant first: 305 is stored as 5, 0, 3, which render draws
			// right to left.
			while (value != 0) {
				int digit = value % 10;
				digitBuffer[base + digits] = (byte) digit;
				value /= 10;
				digits++;
			}
		}
		damageDigitCount[slot] = digits;
		damageNext[slot] = -1;
		damagePrev[slot] = (byte) damageTail;
		if (damageHead < 0) {
			damageHead = slot;
		}
		if (damageTail >= 0) {
			damageNext[damageTail] = (byte) slot;
		}
		damageTail = slot;
		damageCount++;
	}

	/**
	 * Opens the dialog panel for dialogText with an optional portrait; the panel slides in over
	 * the next frames and keys count only after that, through dialogClosed.
	 */
	public final void openDialog() {
		Rect bounds = new Rect();
		// The key that started the talk may still be down: its release is not seen while the
		// dialog is open, so without this the dialog would close as soon as it has slid in.
		keyState.held = 0;
		panelSlide = 10;
		textScroll = 0;
		choiceResult = 0;
		textEnd = 0;
		dialogCounter = 0;
		portraitFrame = 0;
		// Portrait ids 136 and 28, like ids of 0 or less, show no portrait and reset portraitId to
		// 0.
		if (portraitId > 0 && portraitId != 136 && portraitId != 28) {
			spriteLoader.load(portraitId, heroAnim);
			heroAnim.value = portraitFrame;
			heroAnim.reset();
			dialogSlide = 3;
			heroAnim.measure(bounds);
			if (!dialogReady) {
				dialogSlide = 237;
			}
			dialogClosed = true;
			dialogOpen = true;
			return;
		}
		portraitId = 0;
		dialogClosed = true;
		dialogOpen = true;
	}

	/**
	 * Jumps the camera straight to the goal from setCameraTarget.
	 */
	public final void snapCamera() {
		cameraX = targetCameraX;
		cameraY = targetCameraY;
	}

	/**
	 * Centres the goal on (x, y) and clamps it to the map. Example: a 240-wide view on a 640-px
	 * map turns x 600 into 480, clamped to 400, and x 50 into -70, clamped to 0.
	 */
	public final void setCameraTarget(int x, int y) {
		targetCameraX = x - (viewWidth >> 1);
		targetCameraY = y - (viewHeight >> 1);
		if (targetCameraX < 0) {
			targetCameraX = 0;
		} else if (Game.map.width - viewWidth <= targetCameraX) {
			targetCameraX = Game.map.width - viewWidth;
		}
		if (targetCameraY < 0) {
			targetCameraY = 0;
			return;
		}
		if (Game.map.height - viewHeight <= targetCameraY) {
			targetCameraY = Game.map.height - viewHeight;
		}
	}

	/**
	 * Starts a camera glide that update carries out: the longer axis moves speed px per frame, the
	 * shorter one its distance divided by the step count, at least 1. Example: 100 px on x at
	 * speed 8 gives 12 steps of 8 px and remainderX 100 % 8 = 4, which update crawls 1 px per
	 * frame.
	 */
	public final void moveCameraTo(ScriptInterpreter newListener, int x, int y, int speed) {
		listener = newListener;
		setCameraTarget(x, y);
		cameraMoving = true;
		int absX = Math.abs(targetCameraX - cameraX);
		int absY = Math.abs(targetCameraY - cameraY);
		int major = absX > absY ? absX : absY;
		int minor = absX < absY ? absX : absY;
		camSteps = major / speed;
		if (camSteps == 0) {
			camSteps = 1;
		}
		int minorStep;
		if ((minorStep = minor / camSteps) <= 0) {
			minorStep = 1;
		}
		if (absX == major) {
			camStepX = speed;
			camStepY = minorStep;
			camDeltaX = targetCameraX >= cameraX ? speed : -speed;
			camDeltaY = targetCameraY >= cameraY ? minorStep : -minorStep;
		} else {
			camStepX = minorStep;
			camStepY = speed;
			camDeltaX = targetCameraX >= cameraX ? minorStep : -minorStep;
			camDeltaY = targetCameraY >= cameraY ? speed : -speed;
		}
		remainderX = 0;
		remainderY = 0;
		if (x != targetCameraX) {
			remainderX = absX % Math.abs(camStepX);
		}
		if (y != targetCameraY) {
			remainderY = absY % Math.abs(camStepY);
		}
	}

	/**
	 * Shows a text screen after a fade to black: type 11 fades in a zeroed buffer, and on its end
	 * drawTransition sets messageDone, after which drawMessageScreen draws the text and keyPressed
	 * accepts keys again.
	 */
	public final void startLoadingText(String text) {
		if (FrameCounter.depth > 1) {
			FrameCounter.reset();
		}
		textOverlay = true;
		messageDone = false;
		setSceneType(11);
		loadingText = text.toCharArray();
	}

	/**
	 * Draws the choice list over the dialog panel, one row per 12 px from y 268, the selected row
	 * in red (16711680). A selected entry wider than 190 px is clipped and, after 10 frames,
	 * scrolled 3 px per frame, restarting from -125 once past its full width.
	 */
	private void drawChoices(Graphics graphics) {
		if (!choiceOpen) {
			return;
		}
		drawDialogPanel(graphics);
		int y = 268;
		for (int i = 0; i < choiceTexts.length; i++) {
			if (selectedChoice == i) {
				graphics.setColor(16711680);
				fontRenderer.drawAlignedString(graphics, new StringBuffer().append(i + 1).append(".").toString(), 18,
						y, 20);
				char[] text = choiceTexts[i];
				int rowY = y;
				Graphics graphics1 = graphics;
				Navigator self = this;
				int width;
				if ((width = fontRenderer.measureText(text)) < 190) {
					self.fontRenderer.drawFormattedText(graphics1, text, 0, text.length, 190, 11, 30, rowY, 16711680,
							16267311, 16252904, 1);
				} else {
					// 过长的选项横向滚动显示
					graphics1.setClip(30, rowY, 190, 11);
					self.fontRenderer.drawFormattedText(graphics1, text, 0, text.length, 190 + self.scrollX, 11,
							30 - self.scrollX, rowY, 16711680, 16267311, 16252904, 1);
					self.scrollTicks++;
					if (self.scrollTicks >= 10) {
						self.scrollX += 3;
						if (self.scrollX >= width) {
							self.scrollX = -125;
						}
					}
					graphics1.setClip(0, 0, 240, 320);
				}
			} else {
				graphics.setColor(4079679);
				fontRenderer.drawAlignedString(graphics, new StringBuffer().append(i + 1).append(".").toString(), 18,
						y, 20);
				fontRenderer.drawFormattedText(graphics, choiceTexts[i], 0, choiceTexts[i].length, 190, 11, 30, y,
						4079679, 16267311, 16252904, 1);
			}
			y += 12;
		}
		choiceAnim.render(graphics, 0, 0);
		choiceAnim.restart();
	}

	/**
	 * Draws the panel from y 253 down, the portrait at dialogSlide and the status label at y 223,
	 * and advances the slide-in: four frames of panelSlide, while the portrait moves 12 px per
	 * frame, e.g. from 3 to 51.
	 */
	private void drawDialogPanel(Graphics graphics) {
		graphics.setColor(14866118);
		graphics.fillRect(0, 253, 240, 67);
		// 标题栏边框颜色
		graphics.setColor(3220507);
		graphics.fillRect(0, 253, 240, 1);
		graphics.setColor(13210479);
		graphics.fillRect(0, 254, 240, 1);
		graphics.setColor(8474412);
		graphics.fillRect(0, 255, 240, 1);
		graphics.setColor(4403491);
		graphics.fillRect(0, 256, 240, 2);
		graphics.setColor(7631228);
		graphics.fillRect(0, 258, 240, 2);
		graphics.setColor(8408878);
		graphics.fillRect(0, 262, 240, 1);
		graphics.setColor(3351836);
		graphics.fillRect(0, 263, 240, 1);
		graphics.setColor(6567965);
		graphics.fillRect(0, 318, 240, 2);
		graphics.fillRect(0, 316, 240, 1);

		graphics.drawImage(panelLeftImage, 0, 253 + panelTopImage.getHeight(), 0);
		DrawUtil.drawTiled(graphics, panelLeftImage, 0, 0, panelLeftImage.getWidth(), panelLeftImage.getHeight(), 2,
				240, 253 + panelTopImage.getHeight(), 24);
		graphics.drawImage(panelTopImage, 0, 253, 0);
		DrawUtil.drawTiled(graphics, panelTopImage, 0, 0, panelTopImage.getWidth(), panelTopImage.getHeight(), 2, 240,
				253, 24);
		graphics.drawImage(panelBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		DrawUtil.drawTiled(graphics, panelBottomImage, 0, 0, panelBottomImage.getWidth(),
				panelBottomImage.getHeight(), 2, 240, 320, 40);
		if (portraitId > 0) {
			heroAnim.y = 253;
			heroAnim.x = dialogSlide;
			heroAnim.render(graphics, 0, 0);
		}
		int x = 10;
		int barWidth = heartImage.getWidth() << 1;
		// With a portrait entering from the left the label sits at 230 minus twice the heart image
		// width; otherwise it starts at x 10.
		if (dialogReady && portraitId > 0) {
			x = 230 - barWidth;
		}
		graphics.setColor(16777215);
		int textWidth = fontRenderer.measureText(statusText);
		// The label background is the image plus one tiled copy, so the text is centred in twice
		// its width.
		int textX = x + ((sceneManager.background.getWidth() << 1) - textWidth >> 1);
		graphics.drawImage(sceneManager.background, x, 223, 0);
		DrawUtil.drawTiled(graphics, sceneManager.background, 0, 0, sceneManager.background.getWidth(),
				sceneManager.background.getHeight(), 2, x + sceneManager.background.getWidth(), 223, 0);
		graphics.setColor(4191487);
		fontRenderer.drawTextLines(graphics, statusText, 0, statusText.length, textX, 234);
		if (panelSlide >= 240) {
			dialogClosed = false;
			return;
		}
		panelSlide += 60;
		if (panelSlide > 240) {
			panelSlide = 240;
		}
		if (dialogReady) {
			dialogSlide += 12;
			return;
		}
		dialogSlide -= 12;
	}

	/**
	 * drawFormattedText returns where it stopped, kept in textEnd for paging in handleDialogKeys.
	 */
	private void drawDialogBox(Graphics graphics) {
		if (!dialogOpen) {
			return;
		}
		drawDialogPanel(graphics);
		textEnd = fontRenderer.drawFormattedText(graphics, dialogText, textScroll, dialogText.length, 200, 33, 20,
				268, 4079679, 16267311, 16252904, 1);
		dialogAnim.render(graphics, 0, 0);
		dialogAnim.restart();
	}

	/**
	 * Draws one frame for gameState 2 and 4. Rhythm-game and stage modes draw their own views;
	 * otherwise the first full-screen mode that applies (solid fill, message, story, late fade,
	 * skip page, dirty character screen, overlay) draws instead of the world. The world pass draws
	 * map and layers shifted 36 px down and the weather, then resets the translation for HUD,
	 * damage numbers, letterbox, transitions, icons, boss bar, dialogs and menus.
	 */
	public final void render(Graphics graphics) {
		switch (gameState) {
		case 2:
		case 4: {
			Graphics graphics1 = graphics;
			Navigator self = this;
			if (inCutscene) {
				Game.rhythmGame.render(graphics1);
				self.sceneManager.paintStatusBars(graphics1, 0, 0);
				self.drawMenuItems(graphics1);
				self.drawDialogBox(graphics1);
				self.drawSprites(graphics1);
				self.drawTransition(graphics1);
				if (self.actionMenu.isUiOpen()) {
					self.actionMenu.paint(graphics1);
					if (self.tooltip.isActive()) {
						self.tooltip.paint(graphics1);
					}
					return;
				}
				if (self.tooltip.isActive()) {
					self.tooltip.paint(graphics1);
				}
				if (self.textOverlay && self.messageDone) {
					self.drawMessageScreen(graphics1);
					return;
				}
				return;
			}
			if (self.inMenu) {
				self.sceneManager.paintHeaderBar(graphics1, 10);
				Game.stage.render(graphics1);
				self.drawDialogBox(graphics1);
				return;
			}
			if (self.solidFill) {
				self.applyShake(graphics1);
				graphics1.setColor(self.clearColor);
				graphics1.fillRect(0, 0, 240, 320);
				self.drawMenuItems(graphics1);
				self.drawSceneAnimation(graphics1);
				if (self.flashBlack) {
					self.drawStoryScreen(graphics1);
					return;
				}
				self.drawDialogBox(graphics1);
				self.drawChoices(graphics1);
				graphics1.translate(-graphics1.getTranslateX(), -graphics1.getTranslateY());
				if (self.tooltip.isActive()) {
					self.tooltip.paint(graphics1);
				}
				return;
			}
			if (self.textOverlay && self.messageDone) {
				self.drawMessageScreen(graphics1);
				return;
			}
			if (self.flashBlack) {
				self.drawStoryScreen(graphics1);
				return;
			}
			// The second half of the startFade flash draws fadeSource full-screen under the
			// falling white.
			if (self.fadingOut && self.fadeStep > self.fadeTotal >> 1) {
				self.fadeStep++;
				graphics1.setColor(0);
				if (self.fadeSource != null) {
					graphics1.drawImage(self.fadeSource, 0, 0, 0);
					self.dialogAnim.render(graphics1, self.dialogAnim.x - 120, 0);
					self.dialogAnim.restart();
				}
				self.drawFadeFlash(graphics1);
				return;
			}
			if (self.overlayVisible) {
				Graphics graphics2 = graphics1;
				Navigator self2 = self;
				DrawUtil.fillBackground(graphics2, 0);
				graphics2.setClip(20, 20, 200, 280);
				// The page scrolls up 3 px per frame inside a 200 x 280 clip and ends, notifying
				// listener, once scrolled past the text height.
				int textTop = 20 - self2.skipOffset;
				int textHeight = self2.fontRenderer.drawColoredWrappedText(graphics2, self2.skipLabel, 170, 20,
						textTop, 16777215, 16711680, -1);
				self2.skipOffset += 3;
				if (self2.skipOffset >= textHeight) {
					self2.overlayVisible = false;
					self2.skipOffset = 0;
					self2.listener.onEvent(0, 0, null);
				}
				graphics2.setClip(0, 0, 240, 320);
				graphics2.setColor(16777215);
				self2.fontRenderer.drawAlignedString(graphics2, "\u8df3\u8fc7", 240, 320, 40);
				return;
			}
			// A dirty character screen is drawn alone, without the world; an exception while
			// painting the menus falls through to the overlay check below.
			if (self.cutsceneActive && self.sceneManager.dirty) {
				self.sceneManager.drawScreen(graphics1);
				if (self.sceneManager.tutorialActive) {
					self.sceneManager.paintTutorial(graphics1);
					self.drawDialogBox(graphics1);
				}
				try {
					if (self.tooltip.isActive() && !self.actionMenu.isUiOpen()) {
						self.tooltip.paint(graphics1);
					}
					if (self.actionMenu.isUiOpen()) {
						self.actionMenu.paint(graphics1);
						if (self.tooltip.isActive()) {
							self.tooltip.paint(graphics1);
						}
						self.sceneManager.paint(graphics1);
						return;
					}
					self.sceneManager.paint(graphics1);
					return;
				} catch (Exception e) {
				}
			}
			if (self.sceneManager.overlayOpen) {
				self.sceneManager.paintOverlay(graphics1);
				if (self.tooltip.isActive()) {
					self.tooltip.paint(graphics1);
				}
				if (self.actionMenu.isUiOpen()) {
					self.actionMenu.paint(graphics1);
					self.sceneManager.paint(graphics1);
					return;
				}
				self.sceneManager.paint(graphics1);
				return;
			}

			// Shake, jolt and the 36-px shift all translate the same Graphics; the translation is
			// undone in full before the HUD.
			self.applyShake(graphics1);
			if (!self.joltPending) {
				if (self.joltStep == 1) {
					graphics1.translate(0, -2);
					self.joltStep++;
				}
			} else {
				self.joltPending = false;
				graphics1.translate(0, 2);
				self.joltStep++;
			}
			// Letterbox phase 4 keeps the world at the top edge; any other state leaves a 36-px
			// band above it.
			if (!self.transitionActive || self.transitionPhase != 4) {
				graphics1.translate(0, 36);
			}
			// While fxFlag is set the map background is replaced by a solid fill in the colour
			// held by fadeStep.
			if (self.fxFlag) {
				graphics1.setColor(self.fadeStep);
				graphics1.fillRect(-20, -20, 280, 360);
			} else {
				Game.map.drawBackground(graphics1, self.cameraX, self.cameraY);
			}
			Game.bottomLayer.draw(graphics1, self.cameraX, self.cameraY);
			// Draws each live hit effect in ring order, oldest first, from effectStart to the end
			// of the array and then from 0, and bumps each one's frame count in bits 28 to 31.
			if (self.effectCount != 0) {
				int count = self.effectCount;
				int start = self.effectStart;
				for (; start < 20 && count > 0; count--, start++) {
					int ex = self.effectQueue[start] >> 14 & 0x3fff;
					int ey = self.effectQueue[start] & 0x3fff;
					int frame = self.effectQueue[start] >> 28 & 0xf;
					self.drawEffectAt(graphics1, ex, ey, frame);
					frame++;
					self.effectQueue[start] &= 0xfffffff;
					self.effectQueue[start] |= frame << 28;
				}
				if (count > 0) {
					for (int k = 0; k < self.effectStart && count > 0; k++) {
						int ex = self.effectQueue[k] >> 14 & 0x3fff;
						int ey = self.effectQueue[k] & 0x3fff;
						int frame = self.effectQueue[k] >> 28 & 0xf;
						self.drawEffectAt(graphics1, ex, ey, frame);
						count--;
						frame++;
						self.effectQueue[k] &= 0xfffffff;
						self.effectQueue[k] |= frame << 28;
					}
				}
				// Effects leave from the oldest end once they have drawn 5 frames; a cleared slot
				// reads frame 0, which stops the loop.
				while ((self.effectQueue[self.effectStart] >> 28 & 0xf) >= 5) {
					self.effectQueue[self.effectStart] = 0;
					self.effectCount--;
					self.effectStart++;
					if (self.effectStart >= 20) {
						self.effectStart = 0;
					}
				}
			}
			Game.spriteLayer.draw(graphics1, self.cameraX, self.cameraY);
			Game.map.drawForeground(graphics1, self.cameraX, self.cameraY);
			self.drawSprites(graphics1);
			Game.map.drawOverlay(graphics1, self.cameraX, self.cameraY);
			// One frame of vertical light columns in the top 194 px, chosen by flashStyle; styles
			// outside 0 to 5 draw nothing.
			if (self.flashPending) {
				switch (self.flashStyle) {
				case 0:
					graphics1.setColor(15598336);
					graphics1.fillRect(118, 0, 6, 194);
					graphics1.setColor(16774460);
					graphics1.fillRect(119, 0, 4, 194);
					graphics1.setColor(16777215);
					graphics1.fillRect(120, 0, 2, 194);
					break;
				case 1:
					graphics1.setColor(15598336);
					graphics1.fillRect(107, 0, 33, 194);
					graphics1.setColor(16774460);
					graphics1.fillRect(108, 0, 31, 194);
					graphics1.setColor(16777215);
					graphics1.fillRect(109, 0, 29, 194);
					break;
				case 2:
					graphics1.setColor(4787969);
					graphics1.fillRect(72, 0, 96, 194);
					graphics1.setColor(11272192);
					graphics1.fillRect(73, 0, 94, 194);
					graphics1.setColor(16711936);
					graphics1.fillRect(74, 0, 92, 194);
					graphics1.setColor(16739853);
					graphics1.fillRect(75, 0, 90, 194);
					graphics1.setColor(16774460);
					graphics1.fillRect(76, 0, 88, 194);
					graphics1.setColor(16777215);
					graphics1.fillRect(79, 0, 82, 194);
					break;
				case 3:
					graphics1.setColor(4787969);
					graphics1.fillRect(96, 0, 48, 194);
					graphics1.setColor(11272192);
					graphics1.fillRect(97, 0, 46, 194);
					graphics1.setColor(16711936);
					graphics1.fillRect(98, 0, 44, 194);
					graphics1.setColor(16739853);
					graphics1.fillRect(99, 0, 42, 194);
					graphics1.setColor(16774460);
					graphics1.fillRect(100, 0, 40, 194);
					graphics1.setColor(16777215);
					graphics1.fillRect(103, 0, 34, 194);
					break;
				case 4:
					graphics1.setColor(15598336);
					graphics1.fillRect(72, 0, 6, 194);
					graphics1.fillRect(117, 0, 6, 194);
					graphics1.fillRect(160, 0, 6, 194);
					graphics1.setColor(16774460);
					graphics1.fillRect(73, 0, 4, 194);
					graphics1.fillRect(118, 0, 4, 194);
					graphics1.fillRect(161, 0, 4, 194);
					graphics1.setColor(16777215);
					graphics1.fillRect(74, 0, 2, 194);
					graphics1.fillRect(119, 0, 2, 194);
					graphics1.fillRect(162, 0, 2, 194);
					break;
				case 5:
					graphics1.setColor(16777215);
					graphics1.drawLine(80, 0, 80, 194);
					graphics1.drawLine(108, 0, 108, 194);
					graphics1.drawLine(133, 0, 133, 194);
					graphics1.drawLine(160, 0, 160, 194);
					break;
				default:
					break;
				}
				self.flashPending = false;
			}
			Game.topLayer.draw(graphics1, self.cameraX, self.cameraY);
			self.drawMenuItems(graphics1);
			self.drawSceneAnimation(graphics1);

			// 绘制闪烁标志
			if (self.sparkleOn) {
				// Column x positions and the y where each column ends, in map coordinates.
				int[] sxs = { 200, 264, 320, 152, 296 };
				int[] sys = { 212, 224, 240, 292, 296 };
				int[] sparkW = { 0, 1, 2, 1 };
				// Half-width 3 plus 0, 1, 2 or 1, so columns are 6, 8, 10 or 8 px wide across four
				// frames.
				int half = 3 + sparkW[self.sparkleFrame];
				for (int k = 0; k < sxs.length; k++) {
					int sx = sxs[k] - half - self.cameraX;
					int sh = sys[k] - self.cameraY;
					graphics1.setColor(16777215);
					graphics1.fillRect(sx, 0, half << 1, sh);
					graphics1.setColor(16705667);
					graphics1.drawLine(sx - 1, 0, sx - 1, sh - 2);
					graphics1.drawLine(sx + (half << 1), 0, sx + (half << 1), sh - 2);
					graphics1.setColor(13658139);
					graphics1.drawLine(sx - 2, 0, sx - 2, sh - 3);
					graphics1.drawLine(sx + (half << 1) + 1, 0, sx + (half << 1) + 1, sh - 3);
				}
				self.sparkleFrame++;
				if (self.sparkleFrame >= sparkW.length) {
					self.sparkleFrame = 0;
				}
			}

			// 绘制激光
			if (self.laserActive) {
				int count = self.laserPoints.length;
				for (int i = 0; i < count; i++) {
					boolean isFlash = false;
					// Unpacks a point: x from bits 16 to 30 and y from the low 16 bits, both moved
					// to screen space.
					int lx = (self.laserPoints[i] >> 16 & 0x7fff) - self.cameraX;
					int ly = (self.laserPoints[i] & 0xffff) - self.cameraY;
					if (self.laserPoints[i] < 0) {
						isFlash = true;
					}
					// A point is skipped only when both of its screen coordinates are 0 or less.
					if (lx > 0 || ly > 0) {
						self.laserSprite.sprite.render(graphics1, 0, self.laserFrame, lx, ly, self.laserSprite);
						graphics1.setColor(16777215);
						if (isFlash) {
							self.laserEnd = self.laserPoints[i] & 0x7fffffff;
							// Flash lines spread outward over four frames after resetTimer: stage
							// 0 draws 11 lines in each direction at the point, then 7, 3 and 1
							// lines from points 60, 100 and 140 px out on the diagonals.
							if (self.laserStage <= 3) {
								graphics1.setColor(16777215);
								int ox = (self.laserEnd >> 16 & 0x7fff) - self.cameraX;
								int oy = (self.laserEnd & 0xffff) - self.cameraY;
								if (self.laserStage == 0) {
									drawFlashLines(graphics1, ox, oy, 320, 320, 11, 0);
									drawFlashLines(graphics1, ox, oy, 320, 320, 11, 1);
									drawFlashLines(graphics1, ox, oy, 320, 320, 11, 2);
									drawFlashLines(graphics1, ox, oy, 320, 320, 11, 3);
								} else if (self.laserStage == 1) {
									drawFlashLines(graphics1, ox + 60, oy - 60, 320, 320, 7, 0);
									drawFlashLines(graphics1, ox + 60, oy + 60, 320, 320, 7, 1);
									drawFlashLines(graphics1, ox - 60, oy + 60, 320, 320, 7, 2);
									drawFlashLines(graphics1, ox - 60, oy - 60, 320, 320, 7, 3);
								} else if (self.laserStage == 2) {
									drawFlashLines(graphics1, ox + 100, oy - 100, 320, 320, 3, 0);
									drawFlashLines(graphics1, ox + 100, oy + 100, 320, 320, 3, 1);
									drawFlashLines(graphics1, ox - 100, oy + 100, 320, 320, 3, 2);
									drawFlashLines(graphics1, ox - 100, oy - 100, 320, 320, 3, 3);
								} else if (self.laserStage == 3) {
									drawFlashLines(graphics1, ox + 140, oy - 140, 320, 320, 1, 0);
									drawFlashLines(graphics1, ox + 140, oy + 140, 320, 320, 1, 1);
									drawFlashLines(graphics1, ox - 140, oy + 140, 320, 320, 1, 2);
									drawFlashLines(graphics1, ox - 140, oy - 140, 320, 320, 1, 3);
								}
							}
						} else {
							// Other points draw three wave lines from the rows picked by bytes 1
							// to 3 of the pattern, each from offset [1] to offset [laserFrame + 2]
							// of its row at slope [0] / 10 and three px thick; frame 3 draws none.
							// Example: slope 15 at x 20 gives y 30.
							int pattern = self.laserTable[self.laserPatterns[i]];
							if (self.laserFrame != 3) {
								for (int p = 1; p < 4; p++) {
									int wave = pattern >> (p << 3) & 0xff;
									byte x1 = self.laserWaves[wave][1];
									int y1 = self.laserWaves[wave][0] * x1 / 10;
									byte x2 = self.laserWaves[wave][self.laserFrame + 2];
									int y2 = self.laserWaves[wave][0] * x2 / 10;
									graphics1.drawLine(lx + x1, ly + y1, lx + x2, ly + y2);
									graphics1.drawLine(lx + x1 + 1, ly + y1, lx + x2 + 1, ly + y2);
									graphics1.drawLine(lx + x1 - 1, ly + y1, lx + x2 - 1, ly + y2);
								}
							}
						}
					}
				}
				// The laser ends after frameCount(0) frames of its sprite.
				self.laserFrame++;
				if (self.laserFrame >= self.laserSprite.sprite.frameCount(0)) {
					self.laserFrame = 0;
					self.laserActive = false;
				}
				self.laserStage++;
			}

			// 绘制击杀动画
			if (Game.player.superSkillPrompt && self.bossKill != null) {
				self.bossKill.render(graphics1, 0, 0);
				if (self.bossKill.isDone()) {
					self.bossKill.play();
				} else {
					self.bossKill.update();
				}
			}

			// 绘制地名动画
			if (self.resumeFlag) {
				graphics1.setColor(16777215);
				int width;
				int lineW = (width = self.fontRenderer.measureText(self.areaName)) + 4;
				int lineX = 240 - lineW >> 1;
				graphics1.drawLine(lineX, 100, lineX + lineW, 100);
				graphics1.drawLine(lineX, 101, lineX + lineW, 101);
				int textX = 240 - width >> 1;
				graphics1.setClip(textX, 100 - self.popupHeight, width, self.popupHeight);
				self.fontRenderer.drawShadowedText(graphics1, self.areaName, textX, 100 - self.popupHeight, 16777215,
						0);
				graphics1.setClip(0, 0, 240, 320);
				switch (self.popupState) {
				case 0:
					self.popupHeight++;
					if (self.popupHeight >= 16) {
						self.popupHeight = 16;
						self.popupState = 1;
					}
					break;
				case 1:
					self.popupTimer++;
					if (self.popupTimer >= 10) {
						self.popupState = 2;
					}
					break;
				case 2:
					self.popupHeight--;
					if (self.popupHeight <= 0) {
						self.resumeFlag = false;
						self.resumeLoaded = false;
					}
					break;
				default:
					break;
				}
			}

			// 绘制提示框
			if (!self.dialogOpen && !self.choiceOpen) {
				if (self.textPending) {
					char[] text = self.messageQueue[self.messageHead];
					int width;
					int boxWidth = (width = self.fontRenderer.measureText(text)) + 4 + 10;
					graphics1.setColor(16766827);
					graphics1.fillRect(3, 240 - self.messageY, boxWidth, 25);
					graphics1.setColor(531216);
					graphics1.fillRect(5, 240 - self.messageY + 2, boxWidth - 4, 21);
					graphics1.setColor(16777215);
					self.fontRenderer.drawTextLine(graphics1, text, 10, 247 - self.messageY);
					if (self.messageY < 25) {
						self.messageY += 3;
						if (self.messageY >= 25) {
							self.messageY = 0;
							self.messageHead++;
							if (self.messageHead >= 100) {
								self.messageHead = 0;
							}
							self.messagePending--;
							if (self.messagePending == 0) {
								self.textPending = false;
								self.messageHead = 0;
								self.messageTail = 0;
							}
						}
					}
				}
			}

			// 绘制雨，雪，气泡效果
			if (!self.fxFlag && (self.fxType > 0 && self.fxType != 6)) {
				// Type 2 particles grow through three sizes, fall speed px per frame and drift
				// sideways by speed >> phase, turning at each cycle end; past the bottom they
				// restart near the top.
				if (self.fxType == 2) {
					graphics1.setColor(16777215);
					int count = self.bubbleX.length;
					for (int i = 0; i < count; i++) {
						self.bubblePhase[i]++;
						int px = self.bubbleX[i];
						int py = self.bubbleY[i];
						byte phase = self.bubblePhase[i];
						if (phase == 1) {
							graphics1.fillRect(px, py, 2, 2);
						} else if (phase == 2) {
							graphics1.fillRect(px - 1, py, 3, 2);
							graphics1.fillRect(px, py - 1, 1, 4);
						} else if (phase == 3) {
							graphics1.fillRect(px - 2, py, 4, 2);
							graphics1.fillRect(px - 1, py - 1, 2, 4);
						}
						self.bubbleY[i] += self.bubbleSpeed[i];
						self.bubbleX[i] += self.smallBubbleX[i] ? self.bubbleSpeed[i] >> self.bubblePhase[i]
								: -(self.bubbleSpeed[i] >> self.bubblePhase[i]);
						if (self.bubbleY[i] > 320) {
							self.bubbleX[i] = Game.random(0, 240);
							self.bubbleY[i] = Game.random(-40, 40);
						}
						if (self.bubblePhase[i] >= 3) {
							self.bubblePhase[i] = 0;
							self.smallBubbleX[i] = !self.smallBubbleX[i];
						}
					}
				} else if (self.fxType != 3 && self.fxType != 7 && self.fxType != 8) {
					// Type 5 bubbles move left speed px per frame and re-enter 240 to 480 px to
					// the right once past -240.
					if (self.fxType == 5) {
						int count = self.bubbleX.length;
						for (int i = 0; i < count; i++) {
							if (self.smallBubbleX[i]) {
								graphics1.drawImage(self.bubbleImage, self.bubbleX[i], self.bubbleY[i], 0);
							} else {
								graphics1.drawImage(self.bubbleImageAlt, self.bubbleX[i], self.bubbleY[i], 0);
							}
							self.bubbleX[i] -= self.bubbleSpeed[i];
							if (self.bubbleX[i] < -240) {
								self.bubbleX[i] = Game.random(240, 480);
								self.bubbleY[i] = Game.random(0, 284
										- (self.smallBubbleX[i] ? self.bubbleImage.getHeight()
												: self.bubbleImageAlt.getHeight()));
							}
						}
					}
				} else if (self.fadeBuffer != null) {
					DrawUtil.drawPixels(graphics1, self.fadeBuffer, 0, 120, 0, 0, 120, 160, true);
					DrawUtil.drawPixels(graphics1, self.fadeBuffer, 0, 120, 0, 160, 120, 160, true);
					DrawUtil.drawPixels(graphics1, self.fadeBuffer, 0, 120, 120, 0, 120, 160, true);
					DrawUtil.drawPixels(graphics1, self.fadeBuffer, 0, 120, 120, 160, 120, 160, true);
				}
			}

			if (!self.transitionActive || self.transitionPhase != 4) {
				graphics1.translate(0, -36);
			}
			graphics1.setClip(0, 0, 240, 320);
			// Status bars are hidden in letterbox phases 1 and 4.
			if (!self.transitionActive || self.transitionPhase != 1 && self.transitionPhase != 4) {
				self.sceneManager.paintStatusBars(graphics1, 0, 0);
			}

			if (self.caption != null) {
				graphics1.setColor(self.caption.color);
				graphics1.setFont(BitmapFont.smallFont);
				int lineY = 0;
				int count = self.caption.lines.length;
				for (int i = 0; i < count; i += 2) {
					// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so each line is centred on
					// x 120, the first ending at y 160.
					graphics1.drawChars(self.caption.text, self.caption.lines[i], self.caption.lines[i + 1], 120,
							lineY + 160, 33);
					lineY += BitmapFont.smallFont.getHeight();
				}
				graphics1.setFont(BitmapFont.smallFont);
				self.captionTimer++;
				if (self.captionTimer > 30) {
					self.caption = null;
					self.captionTimer = 0;
				}
			}

			// messageAnim follows the player 40 px below and stops after one play.
			if (self.messageAnimActive) {
				self.messageAnim.x = Game.player.x;
				self.messageAnim.y = Game.player.y + 40;
				self.messageAnim.render(graphics1, self.cameraX, self.cameraY);
				self.messageAnim.update();
				if (self.messageAnim.isDone()) {
					self.messageAnimActive = false;
				}
			}

			// Undoes every translation above, so the HUD below uses plain screen coordinates.
			graphics1.translate(-graphics1.getTranslateX(), -graphics1.getTranslateY());

			if (self.headerActive) {
				self.headerColor = 16776960;
				self.drawScrollTextLine(graphics1, self.headerText, 5, 30);
			}

			graphics1.setClip(0, 0, 240, 320);

			// 绘制伤害数字
			if (self.damageCount != 0) {
				// Walks the damage list head to tail; the +36 puts numbers back under the world's
				// 36-px shift, now undone. Digits are drawn from the rightmost: dx starts at x +
				// count * width / 2 - width and moves left by the width minus an overlap. Example:
				// 3 hp digits 10 px wide draw at x + 5, x - 3 and x - 11.
				for (int k = self.damageHead; k >= 0; k = self.damageNext[k]) {
					byte frame = self.damageFrame[k];
					Actor target;
					int x = (target = self.damageSprites[k]).x - self.cameraX;
					byte digitStart = self.digitOffsets[k];
					byte digitCount = self.damageDigitCount[k];
					if (self.damageIsBar[k]) {
						int y = target.y - self.damageOffsetY[k] - self.barCapImage.getHeight()
								- self.qiBarImage.getHeight() - self.cameraY + 36;
						graphics1.drawImage(self.barCapImage, x - (self.barCapImage.getWidth() >> 1), y, 0);
						int digitW = self.qiBarImage.getWidth() / 10;
						int dx = x + (digitCount * digitW >> 1) - digitW;
						int dy = y + self.barCapImage.getHeight();
						for (int d = 0; d < digitCount; d++) {
							DrawUtil.drawRegion(graphics1, self.qiBarImage, dx, dy,
									digitW * self.digitBuffer[digitStart + d], 0, digitW,
									self.qiBarImage.getHeight());
							dx -= digitW - 3;
						}
						continue;
					}
					// Hp numbers rise 8 px per frame of age.
					int y = target.y - self.damageOffsetY[k] - self.cameraY - (frame << 3) + 36;
					int digitW = self.hpBarImage.getWidth() / 10;
					int height = self.hpBarImage.getHeight();
					int dx = x + (digitCount * digitW >> 1) - digitW;
					for (int d = 0; d < digitCount; d++) {
						DrawUtil.drawRegion(graphics1, self.hpBarImage, dx, y,
								digitW * self.digitBuffer[digitStart + d], 0, digitW, height);
						dx -= digitW - 2;
					}
				}
			}

			// 上下黑边
			if (self.transitionActive && self.transitionPhase != 4) {
				if (self.transitionBar > 0) {
					graphics1.setColor(0);
					graphics1.fillRect(0, 0, 240, self.transitionBar);
					graphics1.fillRect(0, 320 - self.transitionBar, 240, self.transitionBar);
				}
				if (self.transitionPhase == 0) {
					if (self.transitionBar < 40) {
						self.transitionBar += 2;
					}
					if (self.transitionBar >= 40) {
						self.transitionBar = 40;
						self.transitionPhase = 1;
						self.listener.onEvent(0, 0, null);
					}
				} else if (self.transitionPhase == 2) {
					self.transitionBar -= 2;
					if (self.transitionBar <= 0) {
						self.transitionBar = 0;
						self.transitionActive = false;
						self.listener.onEvent(0, 0, null);
					}
				}
			}
			self.drawTransition(graphics1);

			// 绘制底部图标
			if ((Game.activeListener == null
					|| !self.textOverlay && Game.activeListener != null && Game.activeListener.isFinished())
					&& !self.actionMenu.isUiOpen() && !self.cutsceneActive) {
				graphics1.drawImage(self.leftIcon, 4, 293, 0);
				graphics1.drawImage(self.rightIcon, 236, 293, Graphics.RIGHT | Graphics.TOP);
			}

			// 绘制首领血条
			Monster focus;
			// The focus actor's bar shows while no script runs and the actor is visible and
			// engaged; its fill is 132 * hp / maxHp wide, e.g. 33 px at 50 of 200.
			if (!self.textOverlay && (Game.activeListener == null || Game.activeListener.isFinished())
					&& (focus = self.entityPool.focusEntity) != null && focus.visible && focus.engaged) {
				graphics1.setColor(4984068);
				graphics1.fillRect(50, 290, 140, 12);
				graphics1.setColor(14148064);
				graphics1.fillRect(51, 291, 138, 10);
				graphics1.setColor(4918275);
				graphics1.fillRect(52, 292, 136, 8);
				graphics1.setColor(0);
				graphics1.fillRect(53, 293, 134, 6);
				int barW = 132 * focus.hp / focus.maxHp;
				graphics1.setColor(12197383);
				graphics1.fillRect(54, 294, barW, 4);
				graphics1.setColor(15676954);
				graphics1.fillRect(54, 294, barW, 3);
				graphics1.setColor(16679277);
				graphics1.fillRect(54, 295, barW, 1);
				self.fontRenderer.drawScrollingText(graphics1, focus.name.toCharArray(), 50, 275, 0, 16507954, 0);
			}
			self.drawDialogBox(graphics1);
			self.drawChoices(graphics1);
			// The screen-flash buffer from setScreenFlash covers everything drawn so far.
			if (self.screenFlash) {
				DrawUtil.drawPixels(graphics1, self.overlayBuffer, 0, 120, 0, 0, 120, 160, true);
				DrawUtil.drawPixels(graphics1, self.overlayBuffer, 0, 120, 0, 160, 120, 160, true);
				DrawUtil.drawPixels(graphics1, self.overlayBuffer, 0, 120, 120, 0, 120, 160, true);
				DrawUtil.drawPixels(graphics1, self.overlayBuffer, 0, 120, 120, 160, 120, 160, true);
				graphics1.setClip(0, 0, 240, 320);
			}
			self.sceneManager.drawTopBar(graphics1);
			// A character screen that is not dirty is drawn over the world and ends the frame.
			if (self.cutsceneActive && !self.sceneManager.dirty) {
				self.sceneManager.drawScreen(graphics1);
				if (self.sceneManager.tutorialActive) {
					self.sceneManager.paintTutorial(graphics1);
				}
				self.sceneManager.drawScreenFrame(graphics1, true, true);
				return;
			}
			if (self.actionMenu.isUiOpen()) {
				self.actionMenu.paint(graphics1);
				if (self.tooltip.isActive()) {
					self.tooltip.paint(graphics1);
				}
				self.sceneManager.paint(graphics1);
				return;
			}
			if (self.tooltip.isActive()) {
				self.tooltip.paint(graphics1);
			}
			// The first half of the startFade flash is drawn over the finished scene.
			if (self.fadingOut && self.fadeStep <= self.fadeTotal >> 1) {
				self.fadeStep++;
				self.drawFadeFlash(graphics1);
				return;
			}
			self.sceneManager.paint(graphics1);
			CharacterScreen screen = self.sceneManager;
			// Marquee text scrolls left 3 px per frame and restarts at the right edge once fully
			// off screen.
			if (screen.marqueeText != null) {
				graphics1.setColor(3086097);
				graphics1.fillRect(0, screen.marqueeY, 240, 16);
				screen.textRenderer.drawStyledText(graphics1, screen.marqueeText, 0, screen.marqueeText.length,
						screen.marqueeX, screen.marqueeY + 2, 4849460, 16267311);
				screen.marqueeX -= 3;
				if (screen.marqueeX < -screen.marqueeWidth) {
					screen.marqueeX = 240;
				}
			}
			// 倒计时
			if (self.timerTicks != 0) {
				int digitW = self.hpBarImage.getWidth() / 10;
				graphics1.setColor(16711680);
				DrawUtil.drawDigits(graphics1, self.timerTicks / 10, self.hpBarImage, digitW, 0, 230, 41);
				if ((FrameCounter.ticks & 1) == 0) {
					graphics1.drawRect(0, 36, 239, 283);
				} else {
					graphics1.drawRect(1, 37, 237, 281);
					graphics1.drawRect(2, 38, 235, 279);
					graphics1.drawRect(3, 39, 233, 277);
				}
			}
			// FrameCounter.ticks counts world frames drawn; addCombo measures hit gaps in it.
			FrameCounter.ticks++;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Loads the fixed sprites and images the scene draws with and has the character screen build
	 * its panels, menus and HUD; a failure to fetch the bubble bytes is swallowed, leaving them
	 * null.
	 */
	private void loadResources() {
		dialogAnim = new Animation();
		spriteLoader.load((short) 35, dialogAnim);
		dialogAnim.x = 222;
		dialogAnim.y = 313;
		dialogAnim.reset();
		choiceAnim = new Animation();
		spriteLoader.load((short) 137, choiceAnim);
		choiceAnim.x = 222;
		choiceAnim.y = 313;
		choiceAnim.reset();
		markerAnim = new Animation();
		spriteLoader.load((short) 34, markerAnim);
		markerAnim.value = 3;
		menuAnim = new Animation();
		spriteLoader.load((short) 140, menuAnim);
		menuAnim.play();
		messageAnim = new Animation();
		spriteLoader.load((short) 141, messageAnim);
		messageAnim.play();
		laserSprite = new Animation();
		spriteLoader.load((short) 135, laserSprite);
		laserSprite.play();
		hpBarImage = imageCache.getImage((short) 220);
		qiBarImage = imageCache.getImage((short) 219);
		barCapImage = imageCache.getImage((short) 221);
		panelLeftImage = imageCache.getImage((short) 227);
		panelTopImage = imageCache.getImage((short) 229);
		panelBottomImage = imageCache.getImage((short) 228);
		heartImage = imageCache.getImage((short) 30);
		sceneManager.initPanels();
		textTable = TextTable.getInstance();
		textTable.getText((short) 27);
		sceneManager.initMenus();
		leftIcon = imageCache.getImage((short) 42);
		rightIcon = imageCache.getImage((short) 57);
		sceneManager.initHud();
		try {
			bubbleData = imageCache.getBytes(79);
			bubbleAltData = imageCache.getBytes(80);
		} catch (Exception e) {
		}
		short[] ids = { 142, 143 };
		int length = effectSprites.length;
		for (int i = 0; i < length; i++) {
			effectSprites[i] = new Animation();
			spriteLoader.load(ids[i], effectSprites[i]);
			effectSprites[i].play();
		}
	}

	public final void showMessageAnim() {
		messageAnimActive = true;
		if (messageAnim != null) {
			messageAnim.reset();
		}
	}

	public final void setSolidFill(boolean enabled, int color) {
		solidFill = enabled;
		clearColor = color;
	}

	/**
	 * Shifts the frame 3 px down on even counts and up on odd ones, so the view shakes while
	 * enabled.
	 */
	private void applyShake(Graphics graphics) {
		if (!shakeEnabled) {
			return;
		}
		shakeOffset++;
		if ((shakeOffset & 1) == 0) {
			graphics.translate(0, 3);
			return;
		}
		graphics.translate(0, -3);
	}

	/**
	 * Sets the alpha of the white buffer from fadeStep: rising 15 per frame to 255 at fadeStep 17,
	 * then 510 - 15 * fadeStep, reaching 0 at 34; nothing is drawn past fadeTotal.
	 */
	private void drawFadeFlash(Graphics graphics) {
		if (fadeStep > fadeTotal) {
			return;
		}
		int length = fadeBuffer.length;
		for (int i = 0; i < length; i++) {
			fadeBuffer[i] &= 0xffffff;
			if (fadeStep <= fadeTotal >> 1) {
				fadeBuffer[i] |= fadeStep * 15 << 24;
			} else {
				fadeBuffer[i] |= 510 - fadeStep * 15 << 24;
			}
		}
		DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 0, 0, 120, 160, true);
		DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 0, 160, 120, 160, true);
		DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 120, 0, 120, 160, true);
		DrawUtil.drawPixels(graphics, fadeBuffer, 0, 120, 120, 160, 120, 160, true);
	}

	/**
	 * Counts a hit: the first starts a run and one within 20 ticks of the last counted hit extends
	 * it, the best count going into a game variable. A hit more than 20 ticks later while
	 * comboActive is still set counts nothing; only resetCombo ends a run. Example: hits at ticks
	 * 100, 110 and 125 make a combo of 3.
	 */
	public final void addCombo() {
		if (comboStart == 0) {
			comboStart = FrameCounter.ticks;
			comboCount++;
			comboMax = comboMax > comboCount ? comboMax : comboCount;
			Game.setVar("\u8fde\u51fb\u6570", comboMax);
			comboActive = true;
			comboReset = 0;
			return;
		}
		if (comboActive && FrameCounter.ticks - comboStart < 20) {
			comboStart = FrameCounter.ticks;
			comboCount++;
			comboMax = comboMax > comboCount ? comboMax : comboCount;
			Game.setVar("\u8fde\u51fb\u6570", comboMax);
			comboActive = true;
		}
		if (!comboActive) {
			comboStart = FrameCounter.ticks;
			comboCount++;
			comboMax = comboMax > comboCount ? comboMax : comboCount;
			Game.setVar("\u8fde\u51fb\u6570", comboMax);
			comboActive = true;
			comboReset = 0;
		}
	}

	public final void resetCombo() {
		comboCount = 0;
		comboActive = false;
	}

	public final void showText(String text) {
		fontRenderer.loadFont(text);
	}

	/**
	 * Shows a one-line header revealed by drawScrollTextLine, starting again from its first
	 * character.
	 */
	public final void setHeaderText(char[] text) {
		headerActive = true;
		this.headerText = text;
		textOffset = 0;
		textLength = 0;
	}

	/**
	 * Starts the story text screen, which replaces the world in render; its '$' pages are advanced
	 * by confirm keys in processInputQueue.
	 */
	public final void startStoryText(char[] text, int background, int color) {
		flashBlack = true;
		this.scrollText = text;
		storyBackground = background;
		headerColor = color;
		textOffset = 0;
		textLength = 0;
		textAlpha = 255;
		textFinished = false;
		textPaused = false;
	}

	/**
	 * Draws the story screen: optional line rain, menu items, then the current page at textAlpha.
	 * Once the text is finished it fades by 25 per frame, 11 frames from 255, then clears the
	 * screen's state and notifies listener; until then dialogAnim is drawn unless paused.
	 */
	private void drawStoryScreen(Graphics graphics) {
		DrawUtil.fillBackground(graphics, storyBackground);
		if (rainEnabled) {
			graphics.setColor(8159133);
			for (int i = 0; i < scrollCols.length; i++) {
				for (int j = 0; j < 3; j++) {
					int y;
					// Each column has 3 segments spaced length + 120 apart; all move up 32 px per
					// frame, and the column jumps down by one period when its first segment is
					// above the top.
					if ((y = scrollRows[i] + (scrollLengths[i] + 120) * j) < 320) {
						graphics.drawLine(scrollCols[i], y, scrollCols[i], y + scrollLengths[i]);
					}
				}
				scrollRows[i] -= scrollStep;
				if (scrollRows[i] + scrollLengths[i] <= 0) {
					scrollRows[i] = scrollRows[i] + scrollLengths[i] + 120;
				}
			}
		}
		drawMenuItems(graphics);
		graphics.setColor(headerColor);
		fontRenderer.alpha = textAlpha;
		drawScrollTextLine(graphics, scrollText, 2, 0);
		fontRenderer.resetAlpha();
		if (textFinished) {
			textAlpha -= 25;
			if (textAlpha < 0) {
				rainEnabled = false;
				textFinished = false;
				textPaused = false;
				textAlpha = 255;
				flashBlack = false;
				listener.onEvent(0, 0, null);
				return;
			}
		} else if (!textPaused) {
			dialogAnim.render(graphics, dialogAnim.x - 120, 0);
			dialogAnim.restart();
		}
	}

	/**
	 * Measures the current page for vertical centring, then every delay calls reveals one more
	 * character, skipping '&' runs, and stops at '$' or the text end. Lines are 16 px: '&' adds
	 * one, as does passing 200 px of width. Example: a two-line page gives y (320 - 32) / 2 = 144,
	 * minus lift.
	 */
	private void drawScrollTextLine(Graphics graphics, char[] text, int delay, int lift) {
		int height = 16;
		int lineW = 0;
		int i = textOffset;
		int length = text.length;
		for (; i < length; i++) {
			char ch;
			if ((ch = text[i]) == '&') {
				height += 16;
			} else {
				if (ch == '$') {
					break;
				}
				int w = fontRenderer.getCharWidth(ch);
				if (lineW + w > 200) {
					height += 16;
					lineW = w;
				} else {
					lineW += w;
				}
			}
		}
		int y = (320 - height >> 1) - lift;
		fontRenderer.drawFormattedText(graphics, text, textOffset, textLength, 200, 320, 20, y, headerColor, 16711680,
				0, 0);
		textTick++;
		if (textTick < delay) {
			return;
		}
		textTick = 0;
		int next;
		// At the page end or the text end a pause is lifted and nothing more is revealed.
		if ((next = textOffset + textLength) >= text.length - 1) {
			if (textPaused) {
				textPaused = false;
			}
			return;
		}
		if (text[next] == '$') {
			if (textPaused) {
				textPaused = false;
			}
			return;
		}
		next++;
		for (char c = text[next]; c == '&'; c = text[next]) {
			next++;
			if (next >= text.length) {
				break;
			}
		}
		textLength = next - textOffset;
	}

	/**
	 * Letterbox control: begin grows the bars (phase 0), end shrinks them (phase 2), show puts
	 * them at full size (phase 1), lock hides them and the world shift (phase 4), cancel drops
	 * them at once.
	 */
	public final void beginLetterbox() {
		transitionActive = true;
		transitionPhase = 0;
		transitionBar = 0;
	}

	public final void endLetterbox() {
		transitionPhase = 2;
	}

	public final void showLetterbox() {
		transitionActive = true;
		transitionPhase = 1;
		transitionBar = 40;
	}

	public final void lockLetterbox() {
		transitionActive = true;
		transitionPhase = 4;
	}

	public final void cancelLetterbox() {
		transitionActive = false;
	}

	/**
	 * Advances one play frame, in gameState 2 only. A pending character-screen task stops
	 * everything but the script. Otherwise input is drained and the first matching mode takes the
	 * frame: text overlay, tutorial dialog, dialog, choice list, camera glide, character screen,
	 * tooltip; in open play it runs the script, countdown, world, damage ages, follow camera,
	 * combat and the listener wait.
	 */
	public final void update() {
		switch (gameState) {
		case 2: {
			Navigator self = this;
			if (!inCutscene && !self.inMenu) {
				if (self.sceneManager.pendingTask != null) {
					if (!self.loaderRunning) {
						self.updateScript();
					}
					return;
				}
				self.processInputQueue();
				// 同步当前金钱标记
				Achievements achievements = Achievements.getInstance();
				int gold = Game.player.getMoney();
				if (Game.getVar("\u5f53\u524d\u91d1\u94b1") != achievements.trackedGold) {
					Game.setVar("\u5f53\u524d\u91d1\u94b1", achievements.trackedGold);
				}
				if (achievements.trackedGold <= gold) {
					achievements.trackedGold = gold;
					Game.setVar("\u5f53\u524d\u91d1\u94b1", gold);
				}
				if (self.textOverlay) {
					checkGameOverFlag();
					return;
				}
				if (self.sceneManager.tutorialActive) {
					self.sceneManager.updateTutorial();
				}
				if (self.sceneManager.tutorialActive && self.dialogOpen) {
					self.handleDialogKeys();
					return;
				}
				if (!self.cutsceneActive) {
					FrameCounter.activeTicks++;
				}
				// Newly unlocked achievements are shown only while no script runs and notices are
				// not suppressed; each set bit i of the mask adds titles[i].
				if ((Game.activeListener == null || Game.activeListener.isFinished())
						&& !self.sceneManager.suppressNotices) {
					Achievements.getInstance().check();
					long mask;
					if ((mask = Achievements.getInstance().unlockedMask) != 0L) {
						int count = 0;
						String[] names = new String[64];
						for (int i = 0; i < 64; i++) {
							if ((mask >> i & 1L) != 0L) {
								names[count] = Achievements.getInstance().titles[i];
								count++;
							}
						}
						self.sceneManager.showNotices(count, names);
					}
				}
				int length = self.effectSprites.length;
				for (int i = 0; i < length; i++) {
					if (self.effectSprites[i] != null) {
						self.effectSprites[i].restart();
					}
				}
				if (self.dialogOpen) {
					self.entityPool.updateEntities();
					self.updateWorld();
					self.handleDialogKeys();
					return;
				}
				if (self.choiceOpen) {
					self.entityPool.updateEntities();
					self.updateWorld();
					if (!self.dialogClosed) {
						// Key bits 1 to 3 pick one of the first three entries at once, 11 and 13
						// move the highlight within the list and 0 confirms it; held is cleared
						// after every frame so one press acts once.
						if (self.choiceTexts.length > 0 && self.keyState.isPressed(1)) {
							self.selectedChoice = 0;
							self.selectChoice();
						} else if (self.choiceTexts.length >= 2 && self.keyState.isPressed(2)) {
							self.selectedChoice = 1;
							self.selectChoice();
						} else if (self.choiceTexts.length >= 3 && self.keyState.isPressed(3)) {
							self.selectedChoice = 2;
							self.selectChoice();
						} else if (self.keyState.isPressed(11)) {
							if (self.selectedChoice > 0) {
								self.selectedChoice--;
							}
							self.scrollTicks = 0;
							self.scrollX = 0;
						} else if (self.keyState.isPressed(13)) {
							if (self.selectedChoice < self.choiceTexts.length - 1) {
								self.selectedChoice++;
							}
							self.scrollTicks = 0;
							self.scrollX = 0;
						} else if (self.keyState.isPressed(0)) {
							self.selectChoice();
						}
						self.keyState.held = 0;
					}
					return;
				}
				if (self.cameraMoving) {
					if (self.cameraX == self.targetCameraX && self.cameraY == self.targetCameraY) {
						self.cameraMoving = false;
						if (self.listener != null) {
							self.listener.onEvent(0, 0, null);
							self.listener = null;
						}
					} else {
						// Near the goal each axis crawls: inside remainder px its step becomes
						// remainder / (1 + camSteps / 3), at least 1. An axis closer than one step
						// snaps, and an x snap ends the frame before y moves.
						int slowdown = 1 + self.camSteps / 3;
						if (self.cameraX != self.targetCameraX) {
							int abs;
							if ((abs = Math.abs(self.cameraX - self.targetCameraX)) <= self.remainderX) {
								boolean positive = self.camDeltaX > 0;
								self.camDeltaX = self.remainderX / slowdown;
								if (self.camDeltaX == 0) {
									self.camDeltaX = positive ? 1 : -1;
								} else if (!positive) {
									self.camDeltaX = -self.camDeltaX;
								}
							}
							if (abs < Math.abs(self.camDeltaX)) {
								self.cameraX = self.targetCameraX;
								self.entityPool.updateEntities();
								self.updateWorld();
								return;
							}
							self.cameraX += self.camDeltaX;
						}
						if (self.cameraY != self.targetCameraY) {
							int abs;
							if ((abs = Math.abs(self.cameraY - self.targetCameraY)) <= self.remainderY) {
								boolean positive = self.camDeltaY > 0;
								self.camDeltaY = self.remainderY / slowdown;
								if (self.camDeltaY == 0) {
									self.camDeltaY = positive ? 1 : -1;
								} else if (!positive) {
									self.camDeltaY = -self.camDeltaY;
								}
							}
							if (abs < Math.abs(self.camDeltaY)) {
								self.cameraY = self.targetCameraY;
							} else {
								self.cameraY += self.camDeltaY;
							}
						}
					}
					self.entityPool.updateEntities();
					self.updateWorld();
					return;
				}
				if (self.cutsceneActive) {
					if (self.tooltip.isActive()) {
						self.tooltip.update();
						return;
					}
					self.sceneManager.updateScreen();
					return;
				}
				if (self.tooltip.isActive()) {
					Game.spriteLayer.update();
					Game.topLayer.update();
					Game.bottomLayer.update();
					self.tooltip.update();
					return;
				}
				if (!self.actionMenu.isUiOpen() && !self.sceneManager.overlayOpen) {
					if (!self.loaderRunning) {
						self.updateScript();
					}
					if (self.timerTicks != 0) {
						self.timerTicks--;
						// At zero the pending script replaces the active one and runs at once.
						if (self.timerTicks <= 0 && self.pendingListener != null) {
							Game.activeListener = null;
							self.pendingListener.reset();
							Game.activeListener = self.pendingListener;
							self.pendingListener = null;
							Game.activeListener.execute();
						}
					}
					self.updateWorld();
					if (self.lastActionTime == 0L && Game.activeListener == null
							|| Game.activeListener != null && Game.activeListener.isFinished()) {
						self.lastActionTime = FrameCounter.ticks;
					}
					// 伤害数字老化并移出链表
					if (self.damageHead >= 0) {
						int k = self.damageHead;
						while (k >= 0) {
							self.damageFrame[k]++;
							byte next = self.damageNext[k];
							// An entry is unlinked after 8 frames and its digits zeroed; when it
							// was the head, the next entry becomes head.
							if (self.damageFrame[k] >= 8) {
								self.damageSprites[k] = null;
								byte base = self.digitOffsets[k];
								for (int d = 0; d < 5; d++) {
									self.digitBuffer[base + d] = 0;
								}
								byte prev = self.damagePrev[k];
								self.damageNext[k] = -1;
								self.damagePrev[k] = -1;
								self.damageFrame[k] = 0;
								self.damageCount--;
								if (self.damageCount == 0) {
									self.damageTail = -1;
								}
								if (self.damageHead == k) {
									self.damageHead = next;
									if (next >= 0) {
										self.damagePrev[next] = -1;
									}
									k = next;
									continue;
								}
								self.damageNext[prev] = next;
								self.damagePrev[next] = prev;
							}
							k = next;
						}
					}
					// 镜头跟随指定角色
					GameMap map;
					if (!self.cameraFrozen && self.followEntity && (map = Game.map) != null) {
						Actor target;
						if ((target = RoleManager.getInstance().getEntity(self.followName)) == null) {
							self.followEntity = false;
						} else {
							int tx = target.x;
							int ty = target.y;
							if (target.hasFollower()) {
								tx = target.follower.x;
								ty = target.follower.y;
							}
							int dx = tx - self.cameraX;
							int dy = ty - self.cameraY;
							// Keeps the actor, or its follower, 100 to 140 px from the left and
							// 170 to 190 px from the top of the 240 x 320 view, clamped to the
							// map. Example: a target at x 300 with the camera at 0 moves the
							// camera to 160.
							if (dx < 100) {
								self.cameraX -= 100 - dx;
								if (self.cameraX < 0) {
									self.cameraX = 0;
								}
							}
							if (dy < 170) {
								self.cameraY -= 170 - dy;
								if (self.cameraY < 0) {
									self.cameraY = 0;
								}
							}
							int right = 240 - dx;
							int bottom = 320 - dy;
							if (right < 100) {
								self.cameraX += 100 - right;
								int maxX = map.width - 240;
								if (self.cameraX > maxX) {
									self.cameraX = maxX;
								}
							}
							if (bottom < 130) {
								self.cameraY += 130 - bottom;
								int maxY = map.height - 284;
								if (self.cameraY > maxY) {
									self.cameraY = maxY;
								}
							}
						}
					}
					self.entityPool.updateCombat();
					if (self.waitTime != 0L) {
						self.waitTime -= 100L;
						if (self.waitTime <= 0L) {
							self.waitTime = 0L;
							if (self.listener != null && self.listener.opcode == 42) {
								self.listener.onEvent(0, 0, null);
							}
						}
					}
				}
				break;
			}
			// In rhythm-game or stage mode only dialog keys, the script and the game-over check
			// run here.
			if (self.dialogOpen) {
				self.handleDialogKeys();
			}
			if (!self.loaderRunning) {
				self.updateScript();
			}
			if (self.textOverlay) {
				checkGameOverFlag();
				return;
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Loader thread body: each pass does one step of the sequence for gameState and then
	 * increments stateStep; an exception ends the thread quietly.
	 */
	public final void run() {
		try {
			while (loaderRunning) {
				LoadingScreen.loaderStepCounted = false;
				switch (gameState) {
				// New game: step 0 sets up counters, laser tables and the menu, 1 loads resources,
				// 2 creates the first scene script, and each later pass runs that script on this
				// thread until it finishes or changes gameState.
				case 1: {
					Navigator self = this;
					switch (stateStep) {
					case 0:
						Game.canvas.setScene(self);
						FrameCounter.init();
						self.initLaserTables();
						InventoryItem.countUsed = 0;
						InventoryItem.countBought = 0;
						InventoryItem.countSold = 0;
						InventoryItem.countLost = 0;
						self.actionMenu.reset();
						break;
					case 1:
						self.loadResources();
						break;
					case 2:
						Game.activeListener = new ScriptInterpreter(DEFAULT_SCENE);
						break;
					default:
						self.updateScript();
						if (Game.activeListener != null && self.gameState == 1) {
							break;
						}
						self.loaderRunning = false;
						break;
					}
					self.stateStep++;
					continue;
				}
				// Loading a save: stateStep starts at 0, which does nothing; 1 loads resources, 2
				// builds a default player if none exists, 3 reads the save, 4 returns to play with
				// the area-name popup. A failing step is skipped and the next still runs.
				case 3: {
					Navigator self = this;
					try {
						switch (self.stateStep) {
						case 1:
							Game.canvas.setScene(self);
							self.boxActive = false;
							self.activeBox = null;
							Game.activeListener = null;
							self.loadResources();
							self.initLaserTables();
							break;
						case 2:
							if (Game.player == null) {
								Player player;
								(player = new Player()).name = "\u6587\u6e05\u69d0";
								Game.player = player;
								player.loadRole("role1.dat");
								player.direction = 1;
								player.applyState();
							}
							break;
						case 3: {
							self.resetScene();
							// The header's play time, realm and money are read and dropped; the
							// area name follows.
							ByteArrayInputStream stream = new ByteArrayInputStream(Game.saveData);
							DataInputStream input = new DataInputStream(stream);
							input.readInt();
							input.readShort();
							input.readInt();
							self.areaName = input.readUTF().toCharArray();
							self.resumeLoaded = true;
							// Kind 107 reveals the loaded scene with shrinking wedges.
							self.setSceneType(107);
							self.entityPool.load(input);
							Game.map.load(input);
							self.showAreaName();
							Game.player.load(input);
							AchievementTracker.getInstance().readFrom(input);
							Game.load(input);
							Achievements.getInstance().readFrom(input);
							MusicPlayer.getInstance().load(input);
							if (input.readBoolean()) {
								String scriptName = input.readUTF();
								self.listener = new ScriptInterpreter(scriptName);
								self.listener.pc = input.readInt();
							}
							Game.player.qi = input.readShort();
							// The saved value must still be read to keep the stream position;
							// input starts unblocked after a load.
							self.blockInput = input.readBoolean();
							self.blockInput = false;
							self.skipAllowed = input.readBoolean();
							self.setFxState(input.readInt(), input.readBoolean(), input.readInt(), input.readInt());
							InventoryItem.showHint = input.readBoolean();
							Game.player.refreshPotions();
							self.loadFlags(input);
							self.loadMenus(input);
							Game.navigator.refreshActors();
							AchievementTracker.getInstance().refresh();
							break;
						}
						case 4: {
							self.cutsceneActive = false;
							self.gameState = 2;
							FrameCounter.reset();
							self.cameraFrozen = false;
							self.followEntity = false;
							self.cameraMoving = false;
							self.followPlayer();
							AchievementTracker.getInstance().refresh();
							Game.setVar("saveStatus", 1);
							self.handleSceneCommand(0);
							self.loaderRunning = false;
							Game.spriteLayer.insert(Game.player);
							self.resumeFlag = true;
							self.popupState = 0;
							self.popupHeight = 0;
							self.popupTimer = 0;
							Menu.showUnlockHints();
							break;
						}
						default:
							break;
						}
					} catch (Exception e) {
					}
					self.stateStep++;
					continue;
				}
				case 4: {
					Navigator self = this;
					// Saving: writes the header that the load skips, then the body, stores it and
					// waits a second; exceptions are swallowed, so the state always returns to
					// play.
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream output = new DataOutputStream(stream);
					try {
						output.writeInt(Achievements.getInstance().playTime);
						output.writeShort(Game.player.getRealm());
						output.writeInt(Game.player.getMoney());
						output.writeUTF(new String(self.areaName));
						self.saveFlagsAndData(output);
						Game.writeSave(stream.toByteArray());
						output.close();
						stream.close();
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
					self.actionMenu.reset();
					self.gameState = 2;
					CharacterScreen screen;
					(screen = self.sceneManager).saving = false;
					screen.saveStep = 0;
					self.loaderRunning = false;
					return;
				}
				default:
					continue;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts a countdown of seconds * 10 update calls after which scriptName runs, or cancels it
	 * when enabled is false.
	 */
	public final void setCountdown(String scriptName, int seconds, boolean enabled) {
		if (!enabled) {
			timerTicks = 0;
			pendingListener = null;
			return;
		}
		timerTicks = seconds * 10;
		pendingListener = new ScriptInterpreter(scriptName);
	}

	/**
	 * Once GAMEOVER is 1, closes the menu's dialogs, clears the scene and script and goes back to
	 * the main menu.
	 */
	private static void checkGameOverFlag() {
		if (Game.getVar("GAMEOVER") != 1) {
			return;
		}
		Game.actionMenu.subMenuOpen = false;
		Game.actionMenu.confirmOpen = false;
		Game.actionMenu.remindOpen = false;
		Game.actionMenu.processing = false;
		FrameCounter.reset();
		Game.navigator.resetScene();
		Game.activeListener = null;
		Game.navigator.blockInput = false;
		returnToMainMenu();
	}

	/**
	 * Runs a step of the active script when it is ready; a finished script is dropped, with
	 * listener if it is the same object, and any open treasure box. While a script runs, fxFlag is
	 * cleared before each ready check.
	 */
	private void updateScript() {
		ScriptInterpreter script;
		if ((script = Game.activeListener) == null) {
			return;
		}
		if (script.isFinished()) {
			if (listener == Game.activeListener) {
				listener = null;
			}
			Game.activeListener = null;
			if (activeBox != null) {
				activeBox = null;
				boxActive = false;
			}
			return;
		}
		handleSceneCommand(0);
		if (!script.isReady()) {
			return;
		}
		script.execute();
	}

	/**
	 * Updates the layers, player, effects, boxes and actors, except during the post-load area
	 * popup; then, once no script runs, applies a pending facing to focusMonster.
	 */
	private void updateWorld() {
		if (resumeFlag && resumeLoaded) {
			return;
		}
		Game.spriteLayer.update();
		if (Game.player != null) {
			Game.player.update();
		}
		this.entityPool.updateEffects();
		RoleManager roles = this.entityPool;
		for (int i = 0; i < roles.boxCount; i++) {
			roles.boxes[i].update();
		}
		Game.topLayer.update();
		this.entityPool.updateEntities();
		Game.bottomLayer.update();
		Navigator self = this;
		if (pendingMenuClose && (Game.activeListener == null || Game.activeListener.isFinished())) {
			self.pendingMenuClose = false;
			if (self.focusMonster != null) {
				self.focusMonster.direction = self.focusMonsterValue;
				self.focusMonster.applyDirection();
				self.focusMonster = null;
			}
		}
	}

	/**
	 * Key presses go to the cutscene or menu view while one is open, and are queued for the update
	 * loop only otherwise: that loop does not drain the queue while a view is open, so a queued
	 * press would reach the hero and the menus only after it. Nothing is queued while input is
	 * locked or the loading text is still fading in.
	 */
	public final void keyPressed(int keyCode) {
		if (!inputLocked && (!textOverlay || messageDone)) {
			// In rhythm-game mode the tooltip takes keys first, then the finished text screen,
			// where only -7 counts; otherwise the rhythm game gets the key, and keyState too while
			// a dialog is open.
			if (inCutscene) {
				if (tooltip.isActive()) {
					tooltip.onKey(keyCode);
					return;
				}
				if (textOverlay && messageDone) {
					checkGameOver(keyCode);
					return;
				}
				if (textOverlay) {
					return;
				}
				Game.rhythmGame.keyPressed(keyCode);
				if (dialogOpen) {
					this.keyState.held = 0;
					this.keyState.onKey(keyCode);
					return;
				}
				return;
			}
			if (inMenu) {
				Game.stage.keyPressed(keyCode);
				if (dialogOpen) {
					this.keyState.held = 0;
					this.keyState.onKey(keyCode);
					return;
				}
				return;
			}
			queueInput(keyCode, 0);
		}
	}

	public final ScriptInterpreter getListener() {
		return listener;
	}

	/**
	 * Closes the action menu's dialogs, drops Game.navigator and the active script, and switches
	 * to a new main menu.
	 */
	public static void returnToMainMenu() {
		if (Game.actionMenu != null) {
			Game.actionMenu.subMenuOpen = false;
			Game.actionMenu.confirmOpen = false;
			Game.actionMenu.remindOpen = false;
			Game.actionMenu.processing = false;
		}
		FrameCounter.reset();
		Game.navigator = null;
		Game.activeListener = null;
		MainMenuScreen menu;
		FrameCounter.setScreen(menu = new MainMenuScreen());
		menu.resetScene();
	}

	/**
	 * Runs the confirm action for the tooltip's mode: script questions pass 200 to listener, 6
	 * starts loading, 10 starts saving on the loader thread, 112 equips item 0 in its slot if the
	 * player's realm is high enough, and modes not listed go to the character screen.
	 */
	public final void onConfirm() {
		Player player = Game.player;
		switch (tooltip.mode) {
		case 6:
			loadGame();
			return;
		case 7:
		case 115:
		case 118:
		case 120:
			if (listener != null) {
				listener.onEvent(200, 0, null);
				return;
			}
			break;
		case 10: {
			Navigator self = this;
			CharacterScreen screen;
			(screen = this.sceneManager).saving = true;
			screen.saveStep = 0;
			self.gameState = 4;
			self.stateStep = 0;
			self.startLoader();
			return;
		}
		case 12:
			return;
		case 13:
			return;
		case 14:
			return;
		case 20:
			Game.actionMenu.openMenu(Game.actionMenu.menuMode);
			return;
		case 109:
			if (Game.gameMode == 2 && !Menu.storyUnlocked) {
				Game.player.startInvulnerable(50);
				player.hp = player.maxHp;
				Game.setVar("\u590d\u6d3b\u4e00\u6b21", 1);
				return;
			}
			if (actionMenu != null) {
				actionMenu.openMenu(2);
				return;
			}
			break;
		case 110:
			if (listener != null) {
				listener.onEvent(200, 0, null);
				return;
			}
			break;
		case 112: {
			ItemDef item;
			// equippedItems is indexed by slot - 1, so item slots count from 1.
			if ((item = Game.getItem((short) 0)).requiredLevel > player.getRealm()) {
				tooltip.show(TextTable.getInstance().getText((short) 34));
				return;
			}
			InventoryItem old;
			if ((old = player.equippedItems[item.slot - 1]) != null) {
				old.unequip();
			}
			InventoryItem created;
			(created = new InventoryItem((short) 0)).equip();
			player.equippedItems[item.slot - 1] = created;
			return;
		}
		case 114:
			Game.actionMenu.openMenu(1);
			return;
		case 116:
			actionMenu.openMenu(4);
			return;
		default:
			this.sceneManager.confirm();
			break;
		}
	}

	/**
	 * Switches to a loading screen and runs the load sequence (gameState 3) on the loader thread
	 * from step 0.
	 */
	public final void loadGame() {
		AchievementTracker.getInstance().reset();
		MusicPlayer.getInstance().stop();
		LoadingScreen screen;
		(screen = new LoadingScreen()).init();
		FrameCounter.setScreen(screen);
		gameState = 3;
		stateStep = 0;
		startLoader();
	}

	/**
	 * Cancel counterpart of onConfirm: script questions get 400, mode 20 answers the action menu's
	 * callback, and 109 shows the loading-text screen built from Player.storyText.
	 */
	public final void onCancel() {
		switch (tooltip.mode) {
		case 7:
		case 12:
		case 115:
		case 118:
		case 120:
			if (listener != null) {
				listener.onEvent(400, 0, null);
				return;
			}
			break;
		case 20:
			Game.actionMenu.callback.onEvent(0, 0, null);
			return;
		case 109:
			Game.navigator.startLoadingText(Player.storyText);
			return;
		case 110:
			if (listener != null) {
				listener.onEvent(400, 0, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releases are queued in every mode, so their held bits are cleared when the play loop next
	 * drains the queue.
	 */
	public final void keyReleased(int keyCode) {
		queueInput(keyCode, 1);
		if (inCutscene) {
			Game.rhythmGame.keyReleased();
			return;
		}
		if (inMenu) {
			Game.stage.keyReleased();
			return;
		}
	}

	/**
	 * Pages or closes the dialog on key bit 14 or 5 once the panel has slid in; other keys are
	 * cleared. A page that reaches the end of the text closes the dialog, advancing the tutorial
	 * or notifying listener, and frees the portrait sprite except sprite 68.
	 */
	private void handleDialogKeys() {
		if (dialogClosed) {
			return;
		}
		if (!this.keyState.isPressed(14) && !this.keyState.isPressed(5)) {
			this.keyState.held = 0;
			return;
		}
		this.keyState.held = 0;
		// textEnd is 0 until the first page has been drawn.
		if (textEnd == 0) {
			return;
		}
		// More text remains: the next page starts where the last one stopped.
		if (textEnd < dialogText.length - 1) {
			textScroll = textEnd;
			return;
		}
		if (sceneManager.tutorialActive) {
			sceneManager.waiting = false;
			sceneManager.currentStep++;
		} else {
			listener.onEvent(0, 0, null);
		}
		Navigator self = this;
		if (heroAnim != null && self.heroAnim.sprite != null && self.heroAnim.sprite.id != 68) {
			SpriteLoader.getInstance().releaseSprite(self.heroAnim.sprite);
			self.heroAnim.images = null;
		}
		self.heroAnim.sprite = null;
		self.dialogOpen = false;
		self.portraitId = 0;
		self.dialogReady = true;
		textScroll = textEnd;
		choiceResult = 0;
	}

	/**
	 * Shows the loading screen, locks input and runs the new-game sequence (gameState 1) on the
	 * loader thread.
	 */
	public final void startNewGame() {
		showLoading();
		Game.activeListener = null;
		gameState = 1;
		stateStep = 0;
		inputLocked = true;
		startLoader();
	}

	/**
	 * Each call starts a new thread on run().
	 */
	private void startLoader() {
		loaderRunning = true;
		new Thread(this).start();
	}

	public final LoadingScreen showLoading() {
		inputLocked = true;
		LoadingScreen screen;
		(screen = new LoadingScreen()).init();
		FrameCounter.setScreen(screen);
		return screen;
	}

	/**
	 * Builds the random laser tables: each wave row gets a slope of -20 to 20 and four offsets
	 * moving away from 0 by 1 to 15 each, keeping the first offset's sign, 0 counting as negative;
	 * each table entry packs four row indexes of 0 to 99. Example: a start of 5 with steps 3 and 7
	 * gives 5, 8, 15.
	 */
	private void initLaserTables() {
		laserWaves = new byte[100][5];
		int length = laserWaves.length;
		for (int i = 0; i < length; i++) {
			laserWaves[i][0] = (byte) Game.random(-20, 20);
			byte offset = (byte) Game.random(-20, 20);
			for (int j = 1; j < 5; j++) {
				laserWaves[i][j] = offset;
				if (offset > 0) {
					offset += Game.random(1, 15);
				} else {
					offset -= Game.random(1, 15);
				}
			}
		}
		laserTable = new int[400];
		for (int i = 0; i < laserTable.length; i++) {
			laserTable[i] = Game.random(0, 99) << 24 | Game.random(0, 99) << 16 | Game.random(0, 99) << 8
					| Game.random(0, 99) & 0xff;
		}
	}

	/**
	 * Returns to play and unlocks input.
	 */
	public final void resumeGame() {
		gameState = 2;
		inputLocked = false;
		FrameCounter.reset();
	}

	/**
	 * Centres the camera on the player horizontally at once, keeping the current vertical centre,
	 * unless the camera is frozen or following an actor.
	 */
	public final void centerCamera() {
		if (cameraFrozen) {
			return;
		}
		if (followEntity) {
			return;
		}
		if (Game.player == null) {
			return;
		}
		setCameraTarget(Game.player.x, Game.navigator.cameraY + (Game.navigator.viewHeight >> 1));
		snapCamera();
	}

	public final void setFollow(boolean enabled, String name) {
		followEntity = enabled;
		this.followName = name;
	}

	/**
	 * The same dead-zone follow as update uses for another actor: keeps the player, or its
	 * follower, 100 to 140 px from the view's left and 170 to 190 px from its top, clamped to the
	 * map; skipped when frozen or following an actor.
	 */
	public final void followPlayer() {
		if (cameraFrozen) {
			return;
		}
		if (followEntity) {
			return;
		}
		GameMap map;
		if ((map = Game.map) == null) {
			return;
		}
		Player player;
		if ((player = Game.player) == null) {
			return;
		}
		int px = player.x;
		int py = player.y;
		if (player.hasFollower()) {
			px = player.follower.x;
			py = player.follower.y;
		}
		int dx = px - cameraX;
		int dy = py - cameraY;
		if (dx < 100) {
			cameraX -= 100 - dx;
			if (cameraX < 0) {
				cameraX = 0;
			}
		}
		if (dy < 170) {
			cameraY -= 170 - dy;
			if (cameraY < 0) {
				cameraY = 0;
			}
		}
		int right = 240 - dx;
		int bottom = 320 - dy;
		if (right < 100) {
			cameraX += 100 - right;
			int maxX = map.width - 240;
			if (cameraX > maxX) {
				cameraX = maxX;
			}
		}
		if (bottom < 130) {
			cameraY += 130 - bottom;
			int maxY = map.height - 284;
			if (cameraY > maxY) {
				cameraY = maxY;
			}
		}
	}

	/**
	 * Starts the area-name popup for the current map.
	 */
	public final void showAreaName() {
		resumeFlag = true;
		popupState = 0;
		popupHeight = 0;
		popupTimer = 0;
		updateAreaName();
	}

	/**
	 * Looks up the current map id in the character screen's area table; a map not in it gets a
	 * fixed fallback name.
	 */
	public final void updateAreaName() {
		int mapId = Game.map.mapId;
		int length = sceneManager.areaNames.length;
		for (int i = 0; i < length; i++) {
			if (sceneManager.areaIds[i] == mapId) {
				areaName = sceneManager.areaNames[i];
				return;
			}
		}
		areaName = "\u672a\u77e5".toCharArray();
	}

	/**
	 * Fills the overlay buffer with color at alpha 255 - percent * 255 / 100, so percent is
	 * transparency: 40 gives 153 and 100 gives 0. Disabling frees the buffer.
	 */
	public final void setScreenFlash(boolean enabled, int percent, int color) {
		screenFlash = enabled;
		if (enabled) {
			int alpha = 255 - percent * 255 / 100;
			overlayBuffer = new int[19200];
			int length = overlayBuffer.length;
			for (int i = 0; i < length; i++) {
				overlayBuffer[i] = alpha << 24 | color;
			}
			return;
		}
		overlayBuffer = null;
	}

	/**
	 * Opens the choice list like openDialog, with portrait ids 69 and 72 shown without a portrait;
	 * the highlight starts on the first entry.
	 */
	public final void openChoices(char[][] choices) {
		Rect bounds = new Rect();
		keyState.held = 0;
		panelSlide = 10;
		textScroll = 0;
		choiceResult = 0;
		textEnd = 0;
		dialogCounter = 0;
		scrollTicks = 0;
		scrollX = 0;
		if (portraitId > 0 && portraitId != 69 && portraitId != 72) {
			spriteLoader.load(portraitId, heroAnim);
			heroAnim.value = 0;
			heroAnim.reset();
			dialogSlide = 3;
			heroAnim.measure(bounds);
			if (!dialogReady) {
				dialogSlide = 237;
			}
			dialogClosed = true;
			choiceOpen = true;
			selectedChoice = 0;
			this.choiceTexts = choices;
			return;
		}
		portraitId = 0;
		dialogClosed = true;
		choiceOpen = true;
		selectedChoice = 0;
		this.choiceTexts = choices;
	}

	/**
	 * Reports the selected index as the second onEvent argument, then frees the portrait sprite
	 * except sprite 68 and closes the list.
	 */
	private void selectChoice() {
		listener.onEvent(0, selectedChoice, null);
		if (heroAnim != null && heroAnim.sprite != null && heroAnim.sprite.id != 68) {
			SpriteLoader.getInstance().releaseSprite(heroAnim.sprite);
			heroAnim.images = null;
		}
		heroAnim.sprite = null;
		choiceOpen = false;
		portraitId = 0;
		dialogReady = true;
	}

	public final void closeCutscene() {
		cutsceneActive = false;
	}

	public final void openCutscene() {
		cutsceneActive = true;
	}

	/**
	 * Lifecycle hooks for CharacterScreen: end() hands the screen to the in-game menu (its
	 * tutorial script opens a menu page), begin() returns it to play when the script is done.
	 */
	public final void begin() {
		closeCutscene();
	}

	public final void end() {
		openCutscene();
	}

	public final void resetViewSize() {
		viewWidth = 240;
		viewHeight = 284;
	}

	public final void setFullView(int width, int height) {
		viewWidth = 240;
		viewHeight = 320;
	}

	/**
	 * Loads the tip image once, with white made transparent; a failure leaves it null, so a later
	 * call tries again.
	 */
	public final void loadTipImage() {
		if (tipImage != null) {
			return;
		}
		try {
			byte[] bytes = imageCache.getBytes(201);
			tipImage = Image.createImage(bytes, 0, bytes.length);
			tipImage = DrawUtil.makeTransparent(tipImage, 16777215);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Hands text to the character screen and switches it to state 11.
	 */
	public final void showScreenMessage(String text, int value) {
		Game.navigator.sceneManager.screenMessage = text.toCharArray();
		Game.navigator.sceneManager.state = 11;
	}
}
