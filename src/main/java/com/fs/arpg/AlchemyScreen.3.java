/*
 * Routes key presses for a multi-page in-game menu whose page is picked by state: an item bag with
 * an action bar (1), a skill grid over three books (2), an item list for compose or refine (3,
 * then 8 for the second pick), two quest lists (4), a system menu (6) and a book viewer (7). While
 * active is false, keys only move state through 0 to 6 and open the chosen page. Once a page is
 * open, it keeps its own cursor and scroll fields, and backing out usually clears active. Work
 * that needs a yes/no answer goes to messageBox with a mode number. Game.mainScreen.callback, when
 * set, is invoked once and cleared as some pages close.
 */
package com.fs.arpg;
import javax.microedition.lcdui.Image;

public final class AlchemyScreen {

	private byte[] refinePlayerLevels = new byte[]{1, 1, 1, 1, 1, 40, 40, 50, 50};

	private ItemTemplate template;

	public String[] itemNames;

	/**
	 * Three display names, indexed by bookTypeIndex (0 to 2) in the skill page and in the
	 * missing-book and manual-change messages.
	 */
	private String[] bookNames = { "\u5929\u4e66", "\u9752\u5143", "\u7384\u5929" };

	boolean active = false;

	boolean menuBusy;

	/**
	 * Selected page, 0 to 8. handleKey2 cycles it through 0 to 6 while closed, and pages move it
	 * to 7 and back to 1 or 6.
	 */
	int state = 1;

	/**
	 * First visible row of the six-column bag grid. The grid shows five rows, so the cursor stays
	 * within page*6 to page*6+29.
	 */
	private int page;

	private int scrollY;

	private int contentHeight;

	private boolean mainListFocused;

	private boolean sideListFocused;

	private int listSelection;

	private int sideListCursor;

	private int sideListScroll;

	private int mainListCursor;

	private int mainListScroll;

	private boolean selectedFirst = false;

	private Button[] sideQuests;

	private Button[] mainQuests;

	private boolean dirty2;

	private boolean showingItemTip;

	private Button selectedQuest;

	private boolean hasItemReward;

	char cancelChars[];

	char buttonText[];

	char titleText[];

	char createText[];

	char indexText[];

	char descChars[];

	char createText2[];

	char hintText[];

	Image bgImage;

	private ItemSlot[] bagItems;

	private ItemSlot selectedItem;

	private boolean loaded;

	/**
	 * Number of bag tabs; leftIndex stays in 0 to maxTabs-1.
	 */
	private int maxTabs = 3;

	private int markedCity;

	Image iconImage;

	private AnimatedSprite chargeAnimation;

	TextTable stringTable;

	TextRenderer textRenderer;

	MessageBox messageBox;

	private SmsShop dialogHost;

	private MapState mapState;

	/**
	 * Identity mapping, so the chosen menu item always equals menuCursor.
	 */
	private int[] menuOrder = new int[]{0, 1, 2, 3, 4, 5, 6};

	private int menuCursor = 0;

	int menuPage;

	private int leftIndex;

	private int cursorSlot;

	private int detailCursor;

	boolean busy;

	private int groupCount;

	private int stepCount;

	private char[] insetText;

	private char[] menuTexts;

	private int windowWidth;

	private int windowHeight;

	/**
	 * Action numbers for the bag action bar, in display order; groupCount says how many entries
	 * are valid.
	 */
	private int[] actionIds;

	private ItemSlot[] items = null;

	/**
	 * True while keys move between subTabs on page 3, and false once the cursor is inside the
	 * items list.
	 */
	private boolean cursorVisible = true;

	private int subTab = 0;

	private int currentIndex = 0;

	/**
	 * First visible row of the seven-row items list on pages 3 and 8.
	 */
	private int subIndex = 0;

	public boolean busy2 = false;

	short[] linkEnds;

	private int bookIndex;

	private int bookScroll;

	private int bookCursor;

	/**
	 * Field initializers run in order, so bookIndex is still 0 here and the viewer starts on entry
	 * list 0.
	 */
	private int[] bookList = BookRegistry.getInstance().getEntries(bookIndex);

	private boolean bookListMode = true;

	private boolean selectingCell;

	private int bookTypeIndex;

	/**
	 * Cell in the 3x3 skill grid, 0 to 8, row-major with three cells per row.
	 */
	private int cellIndex;

	private String[] detailLines;

	private String skillName;

	private String hintString;

	private char[] inputText;

	/**
	 * True when the cursor has moved past the grid onto the closing notice in inputText; select
	 * does nothing there.
	 */
	private boolean atEnd;

	private int cursorIndex;

	/**
	 * Chooses the compose path over the refine path on pages 3 and 8.
	 */
	boolean composeMode;

	/**
	 * Digit codes 50, 52, 53, 54 and 56 are the MIDP Canvas KEY_NUM2, 4, 5, 6 and 8 values. Each
	 * shares a case with a negative code, so both act as up, left, select, right and down; -7
	 * mostly backs out.
	 */
	public final void handleKey2(int keyCode) {
		// Closed: only the page chooser responds. Up and down wrap state through 0 to 6, and
		// select calls resetState before setting active, so the page opens from a fresh state.
		if (!active) {
			switch (keyCode) {
				case -7:
					Game.mainScreen.menuOpen = false;
					return;
				case -6:
				case -5:
				case 53:
					resetState();
					active = true;
					return;
				case -2:
				case 56:
					if (state < 6) {
						state++;
						return;
					} else {
						state = 0;
						return;
					}
				case -1:
				case 50:
					if (state > 0) {
						state--;
						return;
					} else {
						state = 6;
						return;
					}
				default:
					return;
			}
		}
		// An unfinished overlay swallows every key while a page is open.
		if (Game.overlay != null && !Game.overlay.isFinished()) {
			return;
		}
		switch (state) {
			case 0:
				if (keyCode == -7) {
					active = false;
				}
				return;
			case 1:
				// A pending action bar takes all keys through handleKey until busy is cleared.
				if (busy) {
					handleKey(keyCode);
					return;
				} else if (loaded) {
					// Every key at tab level resets the slot cursor, so entering the grid always
					// starts at slot 0.
					cursorSlot = 0;
					switch (keyCode) {
						case -7:
							active = false;
							if (Game.mainScreen.callback != null) {
								Game.mainScreen.callback.invoke(0, 0, null);
								Game.mainScreen.callback = null;
							}
							return;
						case -6:
						case -5:
						case 53:
							// An empty tab cannot be entered. loadLeftItems is re-run to refresh
							// bagItems before slot 0 becomes the shown item.
							if (bagItems.length != 0) {
								loaded = false;
								loadLeftItems(leftIndex);
								selectedItem = bagItems[cursorSlot];
								textRenderer.reset();
								detailCursor = 0;
							}
							return;
						case -4:
						case 54:
							if (leftIndex < maxTabs - 1) {
								leftIndex++;
								loadLeftItems(leftIndex);
							}
							return;
						case -3:
						case 52:
							if (leftIndex > 0) {
								leftIndex--;
								loadLeftItems(leftIndex);
							}
							return;
						default:
							return;
					}
				} else if (keyCode == -7) {
					textRenderer.reset();
					detailCursor = 0;
					selectedItem = null;
					cursorSlot = 0;
					page = 0;
					loaded = true;
					return;
				} else if (bagItems.length != 0) {
					keys: switch (keyCode) {
						case -6:
						case -5:
						case 53:
							// Items with template id 30 or type 7 open no action bar.
							if (selectedItem != null && selectedItem.template.id != 30 && selectedItem.template.type != 7) {
								insetText = null;
								int groupType = selectedItem.getCategory();
								busy = true;
								stepCount = 0;
								StringBuffer sb = new StringBuffer();
								int i = 0;
								// Categories 1 and 2 add three actions, 3 to 5 add two, and 0 and
								// 8 add one. Every other category except 9 gets only the closing
								// action, which is added below. actionIds must hold at least four
								// entries.
								switch (groupType) {
									case 0:
										stringTable.appendText((short) 54, sb);
										sb.append(' ');
										actionIds[0] = 5;
										i++;
										break;
									case 1:
									case 2:
										stringTable.appendText((short) 52, sb);
										sb.append(' ');
										actionIds[0] = 2;
										i++;
										stringTable.appendText((short) 231, sb);
										sb.append(' ');
										actionIds[1] = 3;
										i++;
										stringTable.appendText((short) 50, sb);
										sb.append(' ');
										actionIds[2] = 0;
										i++;
										break;
									case 3:
									case 4:
									case 5:
										stringTable.appendText((short) 52, sb);
										sb.append(' ');
										actionIds[0] = 2;
										i++;
										stringTable.appendText((short) 231, sb);
										sb.append(' ');
										actionIds[1] = 3;
										i++;
										break;
									case 8:
										stringTable.appendText((short) 50, sb);
										sb.append(' ');
										actionIds[0] = 0;
										i++;
										break;
									case 9:
										// this category offers no actions
										busy = false;
										break keys;
									default:
										break;
								}
								// The closing action, number 4, is always last, so i ends as the
								// action count. Example: category 1 gives actions 2, 3, 0, 4 and a
								// groupCount of 4.
								stringTable.appendText((short) 53, sb);
								actionIds[i] = 4;
								i++;
								groupCount = i;
								menuTexts = sb.toString().toCharArray();
								// The bar is 16 wide per action, so four actions give 64; its
								// height is two text lines.
								windowWidth = groupCount << 4;
								windowHeight = textRenderer.getLineHeight() << 1;
							}
							break;
						case -4:
						case 54:
							// Right moves one slot, and the page advances when the cursor reaches
							// the sixth row of the view. Example: on page 0, moving from slot 29
							// to 30 gives 30 - 0 >= 30, so page becomes 1.
							if (cursorSlot < bagItems.length - 1) {
								cursorSlot++;
								if (cursorSlot - (page * 6) >= 30) {
									page++;
								}
							}
							break;
						case -3:
						case 52:
							if (cursorSlot > 0) {
								cursorSlot--;
								if (cursorSlot < page * 6) {
									page--;
								}
							}
							break;
						case -2:
						case 56:
							// Down moves one row of six, or jumps to the last slot when six or
							// fewer remain from the cursor. Example: with 10 items, slot 5 goes to
							// 9.
							if (cursorSlot < bagItems.length - 6) {
								cursorSlot += 6;
							} else if (bagItems.length - cursorSlot <= 6) {
								cursorSlot = bagItems.length - 1;
							}
							if (cursorSlot - (page * 6) >= 30) {
								page++;
							}
							break;
						case -1:
						case 50:
							// Up moves a row only from the second row on; the top row does not
							// wrap.
							if (cursorSlot >= 6) {
								cursorSlot -= 6;
								if (cursorSlot < page * 6) {
									page--;
								}
							}
							break;
						default:
							break;
					}
					// Runs after every grid key, including the category 9 early break, so the
					// detail pane follows the slot under the cursor.
					selectedItem = bagItems[cursorSlot];
					textRenderer.reset();
					detailCursor = 0;
					return;
				} else {
					return;
				}
			case 2:
				// While selectingCell is set, the cursor is inside the current book's grid;
				// otherwise keys act on the book itself.
				if (selectingCell) {
					switch (keyCode) {
						case -7:
							// Back leaves the grid and reloads the details of cell 0.
							selectingCell = false;
							atEnd = false;
							cellIndex = 0;
							loadSkillInfo(cellIndex);
							return;
						case -6:
						case -5:
						case 53:
							if (!atEnd) {
								// The skill index is bookTypeIndex*9 + cellIndex, e.g. book 1 cell
								// 4 is 13. Checks run in order and the first failure shows its
								// message and stops. They test: already learned; book 0's first
								// row while skill 0 is unlearned; book item 125, 126 or 127
								// missing; and book 2 not yet enabled by its game variable, which
								// asks a mode 15 confirmation instead.
								if (Game.player.learnedSkills[(bookTypeIndex * 3 * 3) + cellIndex]) {
									messageBox.showText(stringTable.getText((short) 228));
									return;
								} else if (bookTypeIndex == 0 && cellIndex < 3 && !Game.player.learnedSkills[0]) {
									messageBox.showMessage("\u6559\u5b66\u8fc7\u7a0b\u4e2d\u4e0d\u80fd\u5b66\u4e60\u6280\u80fd\u3002");
									return;
								} else if (bookTypeIndex == 0 && Game.player.getItemCount((short) 125) == 0 && cellIndex >= 3) {
									messageBox.showMessage("\u6ca1\u6709{\u5929\u4e66\u79d8\u7c4d}\u65e0\u6cd5\u4e60\u5f97\u6b64\u6280\u80fd\u3002");
									return;
								} else if (bookTypeIndex == 1 && Game.player.getItemCount((short) 126) == 0) {
									messageBox.showMessage("\u6ca1\u6709{\u9752\u5143\u79d8\u7c4d}\u65e0\u6cd5\u4e60\u5f97\u6b64\u6280\u80fd\u3002");
									return;
								} else if (bookTypeIndex == 2 && Game.player.getItemCount((short) 127) == 0) {
									messageBox.showMessage("\u6ca1\u6709{\u7384\u5929\u79d8\u7c4d}\u65e0\u6cd5\u4e60\u5f97\u6b64\u6280\u80fd\u3002");
									return;
								} else if (bookTypeIndex == 2 && Game.getVariable("\u6fc0\u6d3b\u7384\u5929") == 0) {
									messageBox.mode = 15;
									messageBox.confirm("\u6fc0\u6d3b\u7384\u5929\u6cd5\u8bc0\u9700\u898110\u4e2a\u771f\u5143\uff0c\u662f\u5426\u6fc0\u6d3b\uff1f".toCharArray());
									return;
								}

								// each skill level requires the previous level of the same skill
								if (cellIndex % 3 != 0) {
									int previous;
									// Example: cell 4 of book 1 needs index 12 learned. The
									// message names that skill from the first '|' field of
									// detailLines at the same index.
									if (!Game.player.learnedSkills[(previous = (bookTypeIndex * 3 * 3) + cellIndex - 1)]) {
										StringBuffer errSb;
										(errSb = new StringBuffer()).append("\u60a8\u672a\u5b66\u4e60\u6280\u80fd{");
										errSb.append(new StringBuffer(DrawUtil.split(detailLines[previous], '|')[0]).append("\u7b49\u7ea7").append(previous % 3 + 1).toString()).append("}\u4e0d\u80fd\u4e60\u5f97").append(skillName).append(hintString);
										messageBox.showMessage(errSb.toString());
										return;
									}
								}
								// A required level above the player's level blocks learning.
								// Otherwise selectSkill marks the skill and a mode 9 confirmation
								// is shown.
								if (Game.player.skillLevels[(bookTypeIndex * 3 * 3) + cellIndex] > Game.player.level) {
									messageBox.showText(stringTable.getText((short) 190));
									return;
								} else {
									Game.player.selectSkill((bookTypeIndex * 3 * 3) + cellIndex);
									StringBuffer sb = new StringBuffer("\u662f\u5426\u5b66\u4e60\u6280\u80fd{").append(skillName).append("}\uff1f");
									messageBox.mode = 9;
									messageBox.confirm(sb.toString().toCharArray());
								}
							}
							return;
						case -4:
						case 54:
							// Right walks row-major through cells 0 to 8. Stepping past 8 keeps
							// cellIndex at 8 and shows the closing notice.
							cellIndex++;
							if (cellIndex > 8) {
								cellIndex = 8;
								atEnd = true;
								inputText = new StringBuffer("\u9700\u8981\u4e60\u5f97{").append(bookNames[bookTypeIndex]).append("\u79d8\u7c4d\u4e0a\u7684\u5168\u90e8\u6280\u80fd}\u624d\u53ef\u83b7\u5f97\u6b64\u795e\u5668\u56fe\u7eb8\u3002").toString().toCharArray();
								return;
							} else {
								loadSkillInfo(cellIndex);
								return;
							}
						case -3:
						case 52:
							// Left from the notice clears atEnd after the decrement, so it lands
							// on cell 7; left from cell 0 wraps to 8.
							cellIndex--;
							if (atEnd) {
								atEnd = false;
							} else if (cellIndex < 0) {
								cellIndex = 8;
							}
							loadSkillInfo(cellIndex);
							return;
						case -2:
						case 56:
							// Down adds three cells; from the bottom row it shows the notice
							// instead.
							if (cellIndex < 6) {
								cellIndex += 3;
								loadSkillInfo(cellIndex);
								return;
							} else {
								atEnd = true;
								inputText = new StringBuffer("\u9700\u8981\u4e60\u5f97{").append(bookNames[bookTypeIndex]).append("\u79d8\u7c4d\u4e0a\u7684\u5168\u90e8\u6280\u80fd}\u624d\u53ef\u83b7\u5f97\u6b64\u795e\u5668\u56fe\u7eb8\u3002").toString().toCharArray();
								return;
							}
						case -1:
						case 50:
							// Up from the notice returns to the same cell; from the top row it
							// stays put.
							if (atEnd) {
								atEnd = false;
							} else if (cellIndex >= 3) {
								cellIndex -= 3;
							}
							loadSkillInfo(cellIndex);
							return;
						default:
							return;
					}
				} else {
					switch (keyCode) {
						case -7:
							active = false;
							return;
						// Switching manual needs the book item for books 1 and 2, while book 0
						// needs none. manualIndex is stored before applyManual and refreshStats
						// run.
						case -6:
							if ((bookTypeIndex == 1 && !Game.player.hasItem((short) 126, 1)) || (bookTypeIndex == 2 && !Game.player.hasItem((short) 127, 1))) {
								StringBuffer sb = new StringBuffer();
								sb.append("\u8fd8\u672a\u5f97\u5230").append(bookNames[bookTypeIndex]).append("\u79d8\u7c4d\uff0c\u65e0\u6cd5\u88c5\u5907\u3002");
								Game.mainScreen.tipBar.show(sb.toString());
								return;
							}
							Game.player.manualChanged = true;
							Game.player.manualIndex = bookTypeIndex;
							messageBox.showMessage(new StringBuffer().append("\u6cd5\u8bc0\u66f4\u6362\u4e3a").append(bookNames[bookTypeIndex]).toString());
							Game.player.applyManual();
							Game.player.refreshStats();
							return;
						case -5:
						case 53:
							selectingCell = true;
							return;
						// Up and down cycle the three books with wraparound and reset the cell to
						// 0.
						case -2:
						case 56:
							cellIndex = 0;
							bookTypeIndex++;
							if (bookTypeIndex > 2) {
								bookTypeIndex = 0;
							}
							loadSkillInfo(cellIndex);
							return;
						case -1:
						case 50:
							cellIndex = 0;
							bookTypeIndex--;
							if (bookTypeIndex < 0) {
								bookTypeIndex = 2;
							}
							loadSkillInfo(cellIndex);
							return;
						default:
							return;
					}
				}
			case 3:
				// While busy2 is set, page 3 ignores every key.
				if (!busy2) {
					if (cursorVisible) {
						switch (keyCode) {
							case -7:
								active = false;
								if (Game.mainScreen.callback != null) {
									Game.mainScreen.callback.invoke(0, 0, null);
									Game.mainScreen.callback = null;
									return;
								}
								return;
							case -6:
							case -5:
							case 53:
								// The list is entered only when openList has produced items.
								if (items != null) {
									cursorVisible = false;
									return;
								}
								return;
							case -4:
							case 54:
								// Left and right cycle subTab through 0 to 2 and reload items
								// through openList.
								subTab++;
								if (subTab > 2) {
									subTab = 0;
								}
								openList(subTab);
								return;
							case -3:
							case 52:
								subTab--;
								if (subTab < 0) {
									subTab = 2;
								}
								openList(subTab);
								return;
							default:
								return;
						}
					} else {
						switch (keyCode) {
							case -7:
								cursorVisible = true;
								if (Game.mainScreen.callback != null) {
									Game.mainScreen.callback.invoke(0, 0, null);
									Game.mainScreen.callback = null;
									return;
								}
								return;
							case -6:
							case -5:
							case 53:
								// Type 7 items cannot be picked. composeMode chooses between the
								// compose path and the refine path.
								if (items[currentIndex].template.type != 7) {
									if (composeMode) {
										selectForCompose();
									} else {
										checkRefine();
									}
								}
								return;
							case -4:
							case 54:
								// Right keeps a seven-row window: it scrolls when the cursor
								// reaches the eighth row, and passing the last item resets both to
								// 0.
								currentIndex++;
								if (currentIndex - subIndex >= 7) {
									subIndex++;
								}
								if (currentIndex > items.length - 1) {
									currentIndex = 0;
									subIndex = 0;
								}
								selectItem(items[currentIndex]);
								return;
							case -3:
							case 52:
								// Left past the first item wraps to the last and puts it on the
								// window's bottom row. Example: 10 items give a currentIndex of 9
								// and a subIndex of 3.
								currentIndex--;
								if (currentIndex < subIndex) {
									subIndex--;
								}
								if (currentIndex < 0) {
									currentIndex = items.length - 1;
									subIndex = items.length > 7 ? (currentIndex - 7) + 1 : 0;
								}
								selectItem(items[currentIndex]);
								return;
							default:
								return;
						}
					}
				} else {
					return;
				}
			case 4:
				// Two confirmation layers sit on top of the lists. dirty2 is the first layer and
				// showingItemTip is the second. The -6 key opens the second layer only when
				// hasItemReward is set.
				if (dirty2 && !showingItemTip) {
					if (keyCode == -7) {
						dirty2 = false;
					}
					if (keyCode == -6 && hasItemReward) {
						showingItemTip = true;
					}
					return;
				} else if (dirty2 && showingItemTip) {
					if (keyCode == -7) {
						showingItemTip = false;
					}
					return;
				} else {
					switch (keyCode) {
						case -7:
							// At list-choice level, back closes the page. Inside a list, it
							// returns to list choice and resets the side list position, but keeps
							// the main list's.
							if (!sideListFocused && !mainListFocused) {
								active = false;
								return;
							} else if (sideListFocused || mainListFocused) {
								sideListFocused = false;
								mainListFocused = false;
								sideListCursor = 0;
								sideListScroll = 0;
								return;
							} else {
								return;
							}
						case -2:
						case 56:
							if (!mainListFocused && !sideListFocused) {
								// With neither list open, down and up pick the list (0 main, 1
								// side), clamped without wrap.
								listSelection++;
								if (listSelection > 1) {
									listSelection = 1;
								}
								return;
							}
							if (mainListFocused) {
								// Lists show three rows. Example: at scroll 0, moving cursor 2 to
								// 3 gives 0 + 3 - 1 < 3, so scroll becomes 1.
								if (mainListCursor < mainQuests.length - 1) {
									mainListCursor++;
									if ((mainListScroll + 3) - 1 < mainListCursor) {
										mainListScroll++;
									}
								}
								return;
							}
							if (sideListFocused && sideQuests != null) {
								if (sideListCursor < sideQuests.length - 1) {
									sideListCursor++;
									if ((sideListScroll + 3) - 1 < sideListCursor) {
										sideListScroll++;
									}
								}
								return;
							}
							// otherwise falls through to the select handling
						case -6:
						case -5:
						case 53:
							textRenderer.reset();
							if (!mainListFocused && !sideListFocused) {
								if (listSelection == 0) {
									mainListFocused = true;
								}
								// The side list opens only when sideQuests exists.
								if (listSelection == 1 && sideQuests != null) {
									sideListFocused = true;
								}
								return;
							}
							if (mainListFocused) {
								selectedQuest = mainQuests[mainListCursor];
								// Only a completed or claimable quest opens the first confirmation
								// layer; other quests do nothing.
								if (selectedQuest.completed || selectedQuest.claimable) {
									dirty2 = true;
									return;
								}
							} else if (sideListFocused) {
								selectedQuest = sideQuests[sideListCursor];
								if (selectedQuest.completed || selectedQuest.claimable) {
									selectedQuest = sideQuests[sideListCursor];
									dirty2 = true;
									return;
								}
							} else if (selectedQuest != null) {
								return;
							}
							return;
						case -1:
						case 50:
							if (!mainListFocused && !sideListFocused) {
								listSelection--;
								if (listSelection < 0) {
									listSelection = 0;
								}
								return;
							}
							// Up scrolls the window so its top row follows the cursor.
							if (mainListFocused && mainListCursor > 0) {
								mainListCursor--;
								if (mainListCursor < mainListScroll) {
									mainListScroll = mainListCursor;
								}
								return;
							}
							if (sideListFocused && sideQuests != null && sideListCursor > 0) {
								sideListCursor--;
								if (sideListCursor < sideListScroll) {
									sideListScroll = sideListCursor;
								}
							}
							return;
						default:
							return;
					}
				}
			case 5:
				switch (keyCode) {
					case -7:
						active = false;
						return;
					default:
						return;
				}
			case 6:
				switch (menuPage) {
					case 0:
						// The cursor stops at menuListSize - 1: items 0 to 5 with Game.mode 2,
						// otherwise 0 to 4.
						int menuListSize = menuOrder.length - 1;
						if (Game.mode != 2) {
							menuListSize--;
						}

						switch (keyCode) {
							case -7:
								active = false;
								return;
							case -6:
							case -5:
							case 53:
								// While menuBusy is set, select is ignored. Otherwise each item
								// either asks a messageBox confirmation with a mode number or
								// switches state or menuPage.
								if (!menuBusy) {
									int menuItem = menuOrder[menuCursor];
									char message[] = null;
									switch (menuItem) {
										case 0:
											message = stringTable.getText((short) 185);
											// Item 0 is refused with text 185 while a blocking
											// script runs or the story is at stage 0, and asks a
											// mode 10 confirmation otherwise. The blocking case
											// also drops the pending callback.
											if (mapState.script != null && mapState.script.running && mapState.script.blocking) {
												messageBox.showText(message);
												Game.mainScreen.callback = null;
											} else if (Game.storyState.stage == 0) {
												messageBox.showText(message);
											} else {
												messageBox.mode = 10;
												message = stringTable.getText((short) 182);
												messageBox.confirm(message);
											}
											break;
										case 1:
											// Item 1 needs an existing save and sets mainScreen as
											// the message box owner before the mode 6
											// confirmation.
											if (!Game.hasSave()) {
												messageBox.showText("\u60a8\u6ca1\u6709\u5b58\u6863".toCharArray());
											} else {
												messageBox.owner = Game.mainScreen;
												messageBox.mode = 6;
												message = stringTable.getText((short) 104);
												messageBox.confirm(message);
											}
											break;
										case 2:
											// Item 2 opens the book viewer page.
											state = 7;
											break;
										case 3:
											menuPage = 3;
											break;
										case 4:
											menuPage = 4;
											break;
										case 5:
											// Items 5 and 6 share the same mode 4 confirmation.
											message = stringTable.getText((short) 70);
											messageBox.mode = 4;
											messageBox.confirm(message);
											break;
										case 6:
											message = stringTable.getText((short) 70);
											messageBox.mode = 4;
											messageBox.confirm(message);
											break;
										default:
											break;
									}
								}
								return;
							case -2:
							case 56:
								if (menuCursor < menuListSize - 1) {
									menuCursor++;
								}
								return;
							case -1:
							case 50:
								if (menuCursor > 0) {
									menuCursor--;
								}
								return;
							default:
								return;
						}
					case 3:
						switch (keyCode) {
							case -7:
								menuPage = 0;
								return;
							case -4:
							case 54:
								// Page 3 hands left and right to the SkillManager singleton's
								// paging.
								SkillManager.getInstance().nextPage();
								return;
							case -3:
							case 52:
								SkillManager.getInstance().previousPage();
								return;
							default:
								return;
						}
					case 4:
						switch (keyCode) {
							case -7:
								menuPage = 0;
								return;
							case -2:
							case 56:
								// Text scrolls only when contentHeight exceeds 170, in steps of
								// 16, between 0 and contentHeight - 32. Example: a height of 200
								// allows up to 168.
								if (contentHeight > 170) {
									scrollY += 16;
									if (scrollY >= contentHeight - 32) scrollY = contentHeight - 32;
								}
								return;
							case -1:
							case 50:
								if (contentHeight > 170) {
									scrollY -= 16;
									if (scrollY < 0) scrollY = 0;
								}
								return;
							default:
								return;
						}
					default:
						return;
				}
			case 7:
				// In bookListMode, keys pick the category bookIndex; otherwise they move inside
				// its entries.
				if (bookListMode) {
					switch (keyCode) {
						case -7:
							// Back resets the viewer to category 0 and returns to the system menu
							// page.
							bookIndex = 0;
							bookList = BookRegistry.getInstance().getEntries(bookIndex);
							bookScroll = 0;
							bookCursor = 0;
							state = 6;
							return;
						case -6:
						case -5:
						case 53:
							if (bookList != null) {
								bookListMode = false;
								bookScroll = 0;
								bookCursor = 0;
							}
							return;
						case -2:
						case 56:
							// Categories 0 to 3 come from BookRegistry. Index 4 holds no list, so
							// select cannot enter it.
							if (bookIndex < 4) {
								bookIndex++;
							}
							if (bookIndex == 4) {
								bookList = null;
							} else {
								bookList = BookRegistry.getInstance().getEntries(bookIndex);
							}
							bookScroll = 0;
							bookCursor = 0;
							return;
						case -1:
						case 50:
							if (bookIndex > 0) {
								bookIndex--;
							}
							// Up is clamped at 0 and refetches the list, which also restores a
							// list after leaving index 4.
							bookList = BookRegistry.getInstance().getEntries(bookIndex);
							bookScroll = 0;
							bookCursor = 0;
							return;
						default:
							return;
					}
				} else {
					switch (keyCode) {
						case -7:
							bookListMode = true;
							return;
						case -2:
						case 56:
							if (bookList != null) {
								// Once the cursor is four rows below the window top, the window
								// scrolls before the cursor moves, so five rows show. Example:
								// scroll 0, cursor 4 becomes scroll 1, cursor 5.
								if (bookCursor < bookList.length - 1) {
									if (bookCursor - bookScroll >= 4) bookScroll++;
									bookCursor++;
								}
							}
							return;
						case -1:
						case 50:
							if (bookList != null) {
								if (bookCursor > 0) {
									// Up scrolls back when the cursor sits on the window's top
									// row.
									if (bookScroll == bookCursor) bookScroll--;
									bookCursor--;
								}
							}
							return;
						default:
							return;
					}
				}
			case 8:
				switch (keyCode) {
					case -7:
						// Back returns to the bag page, resets the list position and passes 200 to
						// a pending callback before clearing it.
						state = 1;
						currentIndex = 0;
						subIndex = 0;
						if (Game.mainScreen.callback != null) {
							Game.mainScreen.callback.invoke(200, 0, null);
							Game.mainScreen.callback = null;
						}
						return;
					case -6:
					case -5:
					case 53:
						if (composeMode) {
							confirmCompose();
						} else {
							// selectedFirst decides which of the two items is the target and which is
							// the material.
							ItemSlot target = selectedFirst ? selectedItem : items[currentIndex];
							ItemSlot material = !selectedFirst ? selectedItem : items[currentIndex];
							// The target's type must be one more than the material's targetType.
							// If it is not, the message names the required type from a fixed
							// table.
							if (target.template.type != material.template.targetType + 1) {
								StringBuffer sb = null;
								sb = new StringBuffer();
								sb.append(material.template.name).append("\u53ea\u80fd\u7ed9{");
								int requiredType = material.template.targetType + 1;
								String typeName = null;
								switch (requiredType) {
									case 0: typeName = "\u666e\u901a\u7269\u54c1"; break;
									case 1: typeName = "\u6b66\u5668"; break;
									case 2: typeName = "\u9632\u5177"; break;
									case 3: typeName = "\u5934\u76d4"; break;
									case 4: typeName = "\u62a4\u81c2"; break;
									case 5: typeName = "\u62a4\u9774"; break;
									case 6: typeName = "\u6b66\u5c06\u5361"; break;
									case 8: typeName = "\u5b9d\u77f3"; break;
									case 9: typeName = "\u6750\u6599"; break;
									case 10: typeName = "\u56fe\u7eb8"; break;
									default: typeName = null; break;
								}
								sb.append(typeName);
								sb.append("}\u6dec\u70bc\u3002");
								messageBox.showMessage(sb.toString());
							} else if (target.level < material.template.requiredLevel) {
								StringBuffer sb = null;
								sb = new StringBuffer();
								sb.append(target.template.name).append("\u7684\u7269\u54c1\u7b49\u7ea7\u6ca1\u6709\u8fbe\u5230{").append(material.template.requiredLevel).append("\u7ea7}\uff0c\u65e0\u6cd5\u6dec\u70bc\u3002");
								messageBox.showMessage(sb.toString());
							} else {
								// Passing both checks asks a mode 111 confirmation, with different
								// text when the target is already refined.
								messageBox.mode = 111;
								if (target.isRefined()) {
									messageBox.confirm("\u9009\u62e9\u6dec\u70bc\u4f1a{\u8986\u76d6\u539f\u6709\u7684\u6dec\u70bc\u6548\u679c}\uff0c\u662f\u5426\u7ee7\u7eed".toCharArray());
								} else {
									messageBox.confirm("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u6dec\u70bc".toCharArray());
								}
							}
						}
						return;
					case -4:
					case 54:
						// Navigation matches page 3, but it refreshes the text through
						// buildSimpleDescription instead of selectItem.
						currentIndex++;
						if (currentIndex - subIndex >= 7) {
							subIndex++;
						}
						if (currentIndex > items.length - 1) {
							currentIndex = 0;
							subIndex = 0;
						}
						buildSimpleDescription(items[currentIndex]);
						return;
					case -3:
					case 52:
						currentIndex--;
						if (currentIndex < subIndex) {
							subIndex--;
						}
						if (currentIndex < 0) {
							currentIndex = items.length - 1;
							subIndex = items.length > 7 ? (currentIndex - 7) + 1 : 0;
						}
						buildSimpleDescription(items[currentIndex]);
						return;
					default:
						return;
				}
			default:
				return;
		}
	}
}
