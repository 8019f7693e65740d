/*
 * Runs a compiled scene script command by command, driving actors, camera, dialogs, items and mini
 * games through the Game, Navigator and RoleManager singletons. The constructor loads the bytes,
 * reads the label table and the command count, and leaves the shared reader at command 0. execute
 * then reads commands in order, advancing pc once per command, and returns as soon as a command
 * sets paused. A paused command is resumed by a callback into onEvent, which switches on the last
 * opcode and usually calls clearWait so the next execute goes on. While a sub script from opcode
 * 27 is ready, it runs in place of this one; the alias table, the pack archive and the box counter
 * are static and shared by every interpreter.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Runs one compiled scene script (from the /out.idx pack, or the plain resource /ts1.dat).
 *
 * Script file (big-endian; strings as ByteStreamReader.readString, i.e. DataInput UTF): short
 * labelCount, labelCount x {string name, short commandIndex}; short commandCount; then the
 * commands, each {short length, byte opcode, operands}, where length counts the bytes after
 * itself (opcode and operands). Commands are numbered from 0. The operands of each opcode are
 * what its case in execute reads, in that order. Jumps: command 62 jumps to a label and goes on
 * with the command after the labelled one (command 114, a string, can serve as the label's
 * marker); commands 75 and 12/13 (a Condition, then short target; the jump is taken when the
 * condition fails) go on with command target itself, which must lie after the current command.
 */
public final class ScriptInterpreter {
	/**
	 * Alias name to replacement text, filled by opcodes 110 and 111 and read by resolveAlias and
	 * expandAliases. Being static, an alias set by one script is seen by every other interpreter
	 * until some reset clears it.
	 */
	private static Hashtable aliases = new Hashtable();

	/**
	 * Must run before any interpreter is built for a file other than ts1.dat, because the
	 * constructor reads those files from archive. Later calls keep the archive that is already
	 * open.
	 */
	public static void initArchive() {
		if (archive == null)
			// 加载资源文件
			archive = new PackArchive("/out.idx", "/out.pkg");
	}

	/**
	 * Leaves reader, scriptData and codeLength unset; assignScripts fills them by hand for its
	 * per-entity copies.
	 */
	public ScriptInterpreter() {
	}

	/**
	 * Expects the reader at the very start of the script bytes. Each label name maps to its
	 * command index as an Integer; a repeated name keeps the last index read. On return the reader
	 * sits on the command-count short.
	 */
	private void loadLabels() {
		labels.clear();
		short labelCount = reader.readShort();
		for (int i = 0; i < labelCount; i++) {
			labels.put(reader.readString(), new Integer(reader.readShort()));
		}
	}

	/**
	 * A load exception is swallowed, so the reader is still given whatever scriptData holds.
	 */
	public ScriptInterpreter(String fileName) {
		scriptName = fileName;
		try {
			if (scriptName.equals("ts1.dat"))
				scriptData = DrawUtil.readResource("/" + scriptName);
			else
				scriptData = archive.readBytes(scriptName);
		} catch (Exception e) {
		}
		reader = new ByteStreamReader();
		reader.setData(scriptData);
		loadLabels();
		// Read after the labels because the command count follows the label table; the reader is
		// then at command 0.
		codeLength = reader.readShort();
	}

	/**
	 * Returns the replacement when the name is an alias, otherwise the name unchanged.
	 */
	public static String resolveAlias(String name) {
		if (!aliases.isEmpty()) {
			String alias = (String) aliases.get(name);
			if (alias == null) {
				return name;
			} else {
				return alias;
			}
		} else {
			return name;
		}
	}

	/**
	 * Passes the text through DrawUtil.replace once per alias key, in the Hashtable's enumeration
	 * order, so when one replacement contains another key the result depends on that order. The
	 * loop's update clause does the replacement after the body has fetched the key.
	 */
	private String expandAliases(String text) {
		if (!aliases.isEmpty()) {
			String name;
			for (Enumeration e = aliases.keys(); e.hasMoreElements(); text = text
					.indexOf(text) == -1 ? text : DrawUtil.replace(text, name,
					(String) aliases.get(name)))
				name = (String) e.nextElement();

		}
		return text;
	}

	/**
	 * Readiness is decided by the innermost sub script only: walk to the end of the subScript
	 * chain and require it to be neither finished nor paused. While a sub script waits, the outer
	 * script therefore reports not ready as well.
	 */
	public final boolean isReady() {
		ScriptInterpreter inner;
		for (inner = this; inner.subScript != null; inner = inner.subScript)
			;
		if (!inner.isFinished() && !inner.paused)
			return true;
		else
			return false;
	}

	/**
	 * Rewinds to command 0 and rereads the labels. codeLength is kept, so the skip(2) steps over
	 * the count. It also empties the static alias table for all interpreters.
	 */
	public final void reset() {
		reader.pos = 0;
		paused = false;
		pc = 0;
		loadLabels();
		reader.skip(2);
		aliases.clear();
	}

	/**
	 * Ends the script rather than continuing it: pc jumps to codeLength with the pause cleared, so
	 * isFinished turns true and execute runs nothing more.
	 */
	public final void resume() {
		paused = false;
		pc = codeLength;
	}

	public final void pause() {
		paused = true;
	}

	/**
	 * Descends while the next sub script is still ready and unpauses the interpreter it stops at.
	 * With no sub script, or a sub script that is paused or finished, this interpreter itself is
	 * unpaused.
	 */
	public final void clearWait() {
		ScriptInterpreter inner;
		for (inner = this; inner.subScript != null && inner.subScript.isReady(); inner = inner.subScript)
			;
		inner.paused = false;
	}

	/**
	 * Runs commands until one pauses or the script ends. Each command must consume exactly its
	 * operands, because the next command is read from wherever the reader stops.
	 */
	public final void execute() {
		if (!isReady())
			return;
		// A running sub script takes this call instead. Once it finishes, onEvent(0, 0, null) runs
		// with opcode still 27, which drops the sub script and ends this script's wait.
		if (subScript != null && subScript.isReady()) {
			subScript.execute();
			if (subScript.isFinished())
				onEvent(0, 0, null);
			return;
		}
		while (pc < codeLength) {
			int commandEnd = -1;
			try {
				// The length is an unsigned 16-bit count of the bytes after itself, so commandEnd
				// is where the next command starts. Example: length 5 read at pos 10 leaves pos 12
				// and gives commandEnd 17.
				commandEnd = reader.readShort() & 0xffff;
				commandEnd += reader.pos;
				// Kept in a field because onEvent later switches on it to know which wait it is
				// ending.
				opcode = reader.readByte();
				switch (opcode) {
				// Only the first player is created; a second create prints an error and changes
				// nothing. loadRole comes before the reset and stat steps, and hp and trueQi are
				// filled only after recalcStats and applySkills have set the maxima.
				case 2: { // create the player
					String name = reader.readString();
					if (Game.player != null) {
						System.out.println("CreateActor ERROR:Actor has existed!");
						break;
					}
					Player hero = new Player();
					hero.name = name;
					Game.player = hero;
					hero.loadRole("role1.dat");
					hero.resetForNewGame();
					Menu.showUnlockHints();
					hero.direction = 1;
					hero.applyState();
					hero.mode = 0;
					hero.recalcStats();
					hero.applySkills();
					hero.hp = hero.maxHp;
					hero.trueQi = hero.maxTrueQi;
					break;
				}

				// The role file is loaded even when the name is already taken, but a new Monster
				// is added only for an unused name. A template with count 1 makes the NPC inactive
				// and not walking.
				case 3: { // add an NPC
					String roleFile = reader.readString();
					String npcName = reader.readString();
					byte level = reader.readByte();
					RoleManager roles = RoleManager.getInstance();
					MonsterTemplate template = roles.loadRoleFile(roleFile);
					if (!roles.entitiesByName.containsKey(npcName)) {
						Monster npc = new Monster();
						npc.template = template;
						npc.name = npcName;
						npc.level = level;
						int hp = 0;
						if (hp <= 0) {
							npc.hp = 0;
							npc.hpPercent = 0;
						} else {
							npc.hp = hp;
							npc.maxHp = hp;
							npc.hpPercent = npc.hp * 100 / npc.maxHp;
						}
						npc.hostile = template.enabled;
						npc.state = 2;
						if (template.count == 1) {
							npc.active = false;
							npc.setWalking(false);
						}
						npc.applyState();
						npc.applyLevel();
						roles.addEntity(npc);
					}
					break;
				}

				// Sets a facing from an unsigned byte. Names are tried as an entity, then the
				// player's name, then a box. Game.player must exist whenever the name is not an
				// entity.
				case 4: {
					String name = reader.readString();
					int direction = reader.readByte() & 0xff;
					RoleManager roles = RoleManager.getInstance();
					Monster npc = roles.getEntity(name);
					if (npc != null) {
						npc.direction = direction;
						npc.applyState();
						break;
					}
					if (name.equals(Game.player.name)) {
						Game.player.direction = direction;
						Game.player.applyState();
						break;
					}
					TreasureBox box = roles.findBox(name);
					if (box != null) {
						box.direction = direction;
						box.refreshBounds();
					}
					break;
				}

				// Operands: name, x, y, walking flag. Lookup order is entity, player, box; the
				// player is moved with pathTo and the camera follows.
				case 5: { // place an actor
					String name = reader.readString();
					short x = reader.readShort();
					short y = reader.readShort();
					boolean walking = reader.readBool();
					RoleManager roles = RoleManager.getInstance();
					Monster npc = roles.getEntity(name);
					if (npc != null) {
						npc.placeAt(x, y);
						// Packs x into the high 16 bits and y into the low 16; for example x 3, y
						// 5 gives 0x00030005. The mask keeps a negative y out of the x half.
						npc.homePos = x << 16 | y & 0xffff;
						if (npc.canMove()) {
							npc.setWalking(walking);
						}
						break;
					}
					if (name.equals(Game.player.name)) {
						Game.player.pathTo(x, y);
						Game.navigator.centerCamera();
						Game.navigator.followPlayer();
						break;
					}
					TreasureBox box = roles.findBox(name);
					if (box != null) {
						Game.spriteLayer.placeAt(box, x, y);
					}
					break;
				}

				// Disabling removes the actor from its layer. Enabling adds an NPC only if it was
				// hidden, to the top layer when its template is solid, else the bottom layer when
				// flipped, else the sprite layer.
				case 6: { // show or hide an actor
					String name = reader.readString();
					boolean isEnabled = reader.readBool();
					RoleManager mgr = RoleManager.getInstance();
					Monster npc = mgr.getEntity(name);
					if (npc != null) {
						if (!isEnabled) {
							npc.removeFromLayer();
							npc.visible = false;
							break;
						}
						if (!npc.visible) {
							npc.visible = true;
							mgr.setFocus(npc);
							npc.applyState();
							if (npc.template.solid) {
								Game.topLayer.add(npc);
								break;
							}
							if (npc.template.flipped) {
								Game.bottomLayer.add(npc);
								break;
							}
							Game.spriteLayer.add(npc);
						}
						break;
					}
					TreasureBox boxRef = mgr.findBox(name);
					if (boxRef != null) {
						if (!isEnabled) {
							boxRef.visible = false;
							Game.spriteLayer.remove(boxRef);
							break;
						}
						boxRef.visible = true;
						Game.spriteLayer.add(boxRef);
						break;
					}
					if (name.equals(Game.player.name)) {
						if (!isEnabled) {
							Game.spriteLayer.remove(Game.player);
							Game.player.visible = false;
							break;
						}
						if (!Game.player.visible) {
							Game.player.visible = true;
							Game.spriteLayer.add(Game.player);
						}
					}
					break;
				}

				case 7:
					setActorPaths();
					break;

				// Waits until onEvent case 8. The dialog text goes through alias expansion while
				// the status text does not. The pressed-key state is cleared as the dialog opens.
				case 8: { // dialog line
					paused = true;
					Navigator nav = Game.navigator;
					nav.statusText = reader.readString().toCharArray();
					nav.dialogText = expandAliases(reader.readString()).toCharArray();
					nav.portraitId = reader.readShort();
					nav.portraitFrame = reader.readByte();
					nav.dialogReady = reader.readBool();
					nav.openDialog();
					nav.listener = this;
					nav.keyState.pressed = 0;
					break;
				}

				// Unblocking input also clears waitForRelease and the player's queued combo.
				case 9: {
					boolean block = reader.readBool();
					if (!block)
						Game.navigator.waitForRelease = false;
					Game.navigator.blockInput = block;
					if (!block)
						Game.player.comboQueued = false;
					break;
				}

				case 10: {
					Game.navigator.skipAllowed = reader.readBool();
					break;
				}

				// Replaces the whole map and then shows the area name.
				case 11: {
					String mapFile = reader.readString();
					Game.map = new GameMap(mapFile);
					Game.navigator.showAreaName();
					break;
				}

				// Opcodes 12 and 13 behave the same way.
				case 12:
					jumpUnless();
					break;

				case 13:
					jumpUnless();
					break;

				case 16:
					Game.setVar(reader.readString(), reader.readInt());
					break;

				case 17:
					Game.addStat(reader.readString(), reader.readInt());
					break;

				// Operands x, y, speed, fast flag; the flag is read inside the call, after speed.
				// The wait ends in onEvent 18, or at once when moveTo snaps.
				case 18: {
					paused = true;
					short x = reader.readShort();
					short y = reader.readShort();
					byte speed = reader.readByte();
					moveTo(x, y, reader.readBool(), speed);
					break;
				}

				// The named entity must exist. Turning hostile also clears its alert and walking
				// flags and puts it in state 2.
				case 19: {
					String name = reader.readString();
					boolean hostile = reader.readBool();
					Monster enemy = RoleManager.getInstance().getEntity(name);
					enemy.hostile = hostile;
					if (enemy.hostile) {
						enemy.alerted = false;
						enemy.walking = false;
						enemy.state = 2;
						enemy.applyState();
					}
					break;
				}

				case 20:
					playActorAnimations();
					break;

				case 21:
					addSubScript();
					break;

				case 22:
					assignScripts();
					break;

				// Does not pause; only registers this script as listener, so a later onEvent 23
				// can finish the navigator's pending task.
				case 23:
					Game.navigator.listener = this;
					Game.navigator.refreshActors();
					AchievementTracker.getInstance().refresh();
					break;

				// The image id is kept in value so that releaseImage, called from onEvent 24 after
				// the fade, can evict that same image.
				case 24: { // show an image
					paused = true;
					Game.navigator.listener = this;
					value = reader.readShort();
					Image showPic = ImageCache.getInstance().getImage((short) value);
					Game.navigator.startFade(showPic);
					break;
				}

				case 25: { // task progress
					paused = true;
					short taskIndex = reader.readShort();
					BagEntry task = AchievementTracker.getInstance().get(taskIndex);
					// BagEntry.done is already set once the objectives are met (update), so it cannot
					// guard against a second hand-in; without the notice this command would wait for
					// ever. The scripts check the quest state before handing in.
					if (task != null) {
						task.done = true;
						task.complete();
						// The notice is text table entry 23, a colon and the task title.
						StringBuffer notice = new StringBuffer();
						TextTable.getInstance().appendTo((short) 23, notice);
						notice.append(":");
						notice.append(task.title);
						Game.navigator.listener = this;
						Game.navigator.tooltip.show(notice.toString()
								.toCharArray());
					}
					break;
				}

				// Operands: sub script file, then target text. Game.skipping stays set until
				// onEvent 27 clears it together with the sub script. Empty target text leaves
				// extraText null; opcode 33 shows a non-empty one after loading.
				case 27: { // call a sub script
					paused = true;
					Game.skipping = true;
					Game.navigator.waitForRelease = false;
					String subName = reader.readString();
					String targetName = reader.readString();
					if (targetName != null && targetName.length() > 0)
						Game.navigator.extraText = targetName.toCharArray();
					else
						Game.navigator.extraText = null;
					subScript = new ScriptInterpreter(subName);
					break;
				}

				case 28:
					showChoiceList();
					break;

				// Moves pc to the end; the pc++ below then leaves it past codeLength, so the loop
				// stops and isFinished is true.
				case 29:
					pc = codeLength;
					break;

				case 30:
					showTalkBox();
					break;

				// Six string operands: role file, cost, amount, open script, close script, label.
				// boxCounter is static, so default labels are numbered across all scripts; the
				// third unnamed box gets the escaped prefix followed by 3.
				case 32: { // add a treasure box
					boxCounter++;
					String roleFile = reader.readString();
					String costStr = reader.readString();
					String amountStr = reader.readString();
					String castScript = reader.readString();
					String contactScript = reader.readString();
					String label = reader.readString();
					if (label.length() == 0)
						label = "\u5b9d\u7bb1\u540d\u79f0" + boxCounter;
					StringBuffer boxTag = new StringBuffer();
					boxTag.append(label).append(Game.navigator.areaName);
					RoleManager roles = RoleManager.getInstance();
					// cached by the role id in the file name, like every role template
					RoleData template = roles.loadRoleFile(roleFile);
					int cost;
					// A leading digit means a literal number, otherwise a variable name. An empty
					// cost or amount makes charAt throw, and the catch then skips the rest of this
					// command after boxCounter has already been raised.
					if (Character.isDigit(costStr.charAt(0))) {
						cost = Integer.parseInt(costStr);
					} else {
						cost = Game.getVar(costStr);
					}
					int amount;
					if (Character.isDigit(amountStr.charAt(0))) {
						amount = Integer.parseInt(amountStr);
					} else {
						amount = Game.getVar(amountStr);
					}
					TreasureBox box = new TreasureBox(label, cost, amount);
					box.template = template;
					SpriteLoader.getInstance().register(template.typeId, box);
					ScriptInterpreter entryScript = null;
					ScriptInterpreter exitScript = null;
					// An empty name or the text "null" means the box has no script for that event.
					if (castScript.length() > 0 && !castScript.equals("null")) {
						entryScript = new ScriptInterpreter(castScript);
					}
					if (contactScript.length() > 0
							&& !contactScript.equals("null")) {
						exitScript = new ScriptInterpreter(contactScript);
					}
					box.openScript = entryScript;
					box.closeScript = exitScript;
					box.refreshBounds();
					box.applyFrame();
					Game.spriteLayer.add(box);
					roles.addBox(box);
					break;
				}

				// With true, the load path: end waiting, resume a locked game, refresh actors and
				// quests, restore saved NPC levels, then wait on a tooltip if opcode 27 left extra
				// text. With false, flush music and start a new game unless input is locked.
				case 33: {
					boolean isLoad = reader.readBool();
					Navigator nav = Game.navigator;
					if (isLoad) {
						Game.waiting = false;
						if (nav.inputLocked)
							nav.resumeGame();
						nav.followPlayer();
						Game.navigator.refreshActors();
						AchievementTracker.getInstance().refresh();
						restoreStates();
						if (nav.extraText != null
								&& nav.extraText.length != 0) {
							nav.listener = this;
							nav.tooltip.show(nav.extraText);
							paused = true;
						}
						break;
					}
					MusicPlayer.getInstance().flush();
					if (!nav.inputLocked) {
						nav.resetScene();
						nav.startNewGame();
					}
					break;
				}

				// Type 0 picks an attack animation and type 2 a skill, which also becomes the
				// player's mode; any other type leaves skill null. Forgetting ends the wait at
				// once without a notice.
				case 34: { // learn or forget a skill
					paused = true;
					boolean learn = reader.readBool();
					short type = reader.readShort();
					short key = reader.readShort();
					SkillAnimation skill = null;
					switch (type) {
					case 0:
						skill = Game.player.attackAnims[key];
						break;
					case 2:
						skill = Game.player.skillAnims[key];
						Game.player.mode = key;
						break;
					default:
						break;
					}
					if (!learn) {
						skill.unlocked = false;
						clearWait();
						break;
					}
					// Learning attack 0 sets its level to 0 instead of unlocking it. The notice
					// waits in onEvent 34, which needs text-table variable 118 to be nonzero
					// before it resumes.
					if (!skill.unlocked) {
						if (type == 0 && key == 0)
							skill.level = 0;
						else
							skill.unlocked = true;
					}
					StringBuffer notice = new StringBuffer();
					notice.append("\u83b7\u5f97\u6280\u80fd\uff1a");
					notice.append(skill.name);
					Game.navigator.listener = this;
					Game.player.applySkills();
					Game.navigator.tooltip.show(notice.toString().toCharArray());
					break;
				}

				case 36: {
					boolean isVisible = reader.readBool();
					Game.navigator.followerVisible = isVisible;
					break;
				}

				// The leading flag is read only to step past it.
				case 37: {
					reader.readBool();
					String musicName = reader.readString();
					MusicPlayer.getInstance().play(musicName);
					System.out.println("LoadMusic " + musicName);
					break;
				}

				// Starting or stopping FrameCounter follows the fill flag.
				case 38: {
					boolean enabled = reader.readBool();
					int color = reader.readInt();
					Game.navigator.setSolidFill(enabled, color);
					if (enabled) {
						FrameCounter.start();
						break;
					}
					FrameCounter.stop();
					break;
				}

				case 39:
					restoreSprites();
					break;

				// The navigator calls back after the delay, and onEvent 42 resumes.
				case 42: {
					paused = true;
					short delay = reader.readShort();
					Game.navigator.setListener(this, delay);
					break;
				}

				case 43: { // change a player stat
					paused = true;
					boolean isPositive = reader.readBool();
					short attrIdx = reader.readShort();
					int deltaVal = reader.readShort();
					// Stat 8 gains are tripled once the boost has been bought; for example +50
					// becomes +150, and the notice shows 150. A loss is applied as the negated
					// amount.
					if (isPositive && attrIdx == 8 && Menu.expBoostBought) {
						deltaVal *= 3;
					}
					StringBuffer sb = new StringBuffer();
					if (isPositive)
						sb.append(TextTable.getInstance().get((short) 24));
					else
						sb.append(TextTable.getInstance().get((short) 25));
					Game.player.addStatValue(attrIdx, isPositive ? deltaVal : -deltaVal);
					Game.navigator.listener = this;
					sb.append(Player.getStatName(attrIdx)).append(deltaVal);
					Game.navigator.tooltip.show(sb.toString().toCharArray());
					// Holds the stat index after the command.
					value = attrIdx;
					break;
				}

				case 45: { // tooltip, optionally timed
					paused = true;
					String tipText = expandAliases(reader.readString());
					boolean timed = reader.readBool();
					Game.navigator.listener = this;
					if (timed) {
						// big-endian 64-bit value read straight from the buffer
						ByteStreamReader in = reader;
						long delay = (in.buf[in.pos] & 0xffL) << 56 | (in.buf[in.pos + 1] & 0xffL) << 48
								| (in.buf[in.pos + 2] & 0xffL) << 40 | (in.buf[in.pos + 3] & 0xffL) << 32
								| (in.buf[in.pos + 4] & 0xffL) << 24 | (in.buf[in.pos + 5] & 0xffL) << 16
								| (in.buf[in.pos + 6] & 0xffL) << 8 | in.buf[in.pos + 7] & 0xffL;
						// Advances past the eight bytes read straight from buf. Example: bytes 00
						// 00 00 00 00 00 03 E8 give a delay of 1000.
						in.pos += 8;
						Game.navigator.tooltip.showWithKey(tipText.toCharArray(), delay);
						break;
					}
					Game.navigator.tooltip.show(tipText.toCharArray());
					break;
				}

				// State 2 first sends scene command 0. Any queued combo, busy flag and key state
				// are cleared and the mode is reset to 0.
				case 46: {
					byte state = reader.readByte();
					if (state == 2)
						Game.navigator.handleSceneCommand(0);
					Game.player.comboQueued = false;
					Game.player.busy = false;
					Game.player.state = state;
					Game.player.applyState();
					Game.player.setMode(0);
					Game.navigator.keyState.pressed = 0;
					break;
				}

				case 48: { // move the camera to the player
					paused = true;
					boolean isImmediate = reader.readBool();
					byte speed = reader.readByte();
					int tx = Game.player.x;
					int ty = Game.player.y;
					// With a focus entity and the player at y 170 or more, the target is raised by
					// 170 minus half the view height; for a view height of 320 and y 400, that
					// gives 400 - (170 - 160) = 390.
					if (RoleManager.getInstance().focusEntity != null
							&& ty >= 170) {
						ty -= 170 - (Game.navigator.viewHeight >> 1);
					}
					moveTo(tx, ty, isImmediate, speed);
					break;
				}

				case 49: {
					String name = reader.readString();
					boolean attacking = reader.readBool();
					Monster npc = RoleManager.getInstance().getEntity(name);
					if (npc != null)
						npc.setAttacking(attacking);
					break;
				}

				case 50:
					openItemList();
					break;

				// The conditional flag is stored in the field and decides whether this command
				// waits; onEvent 51 resumes it.
				case 51: { // talk box with a portrait
					String actorName = reader.readString();
					short animId = reader.readShort();
					short frame = reader.readShort();
					short px = reader.readShort();
					short py = reader.readShort();
					boolean refresh = reader.readBool();
					conditional = reader.readBool();
					if (conditional) {
						paused = true;
					}
					boolean closeOnUse = reader.readBool();
					Animation anim = new Animation();
					SpriteLoader.getInstance().register(animId, anim);
					anim.animFrame = frame;
					anim.posX = px;
					anim.posY = py;
					anim.prepare();
					Game.navigator.listener = this;
					Game.navigator.setMenuItem(anim, actorName, refresh,
							conditional, closeOnUse);
					break;
				}

				// Gives the named NPC's menu entry no animation, with refresh on and the other two
				// flags off.
				case 52: {
					String npcName = reader.readString();
					Game.navigator.setMenuItem(null, npcName, true, false,
							false);
					break;
				}

				case 53:
					showMarkers();
					break;

				// Puts the player in state 2, raises the overlay with its skip label and offset
				// -200, then waits for onEvent 55.
				case 55: {
					paused = true;
					Game.player.state = 2;
					Game.player.applyState();
					Game.navigator.handleSceneCommand(0);
					Navigator nav = Game.navigator;
					nav.overlayVisible = true;
					nav.skipOffset = -200;
					nav.skipLabel = reader.readString().toCharArray();
					nav.listener = this;
					paused = true;
					break;
				}

				// True flushes pending roles and false clears all of them.
				case 57: {
					boolean clearAll = reader.readBool();
					RoleManager roles = RoleManager.getInstance();
					if (clearAll) {
						roles.flushPending();
						break;
					}
					roles.clearAll();
					break;
				}

				case 58: {
					int layer = reader.readByte() & 0xff;
					Game.player.setMode(layer);
					break;
				}

				case 60: {
					short itemIdx = reader.readShort();
					Game.player.useItem(itemIdx);
					break;
				}

				// The unlock result goes into the variable named by text entry 113: 1 with no
				// prompt when index 0 has the story unlock or index 5 has the lock item, otherwise
				// 0. Index 0 opens the action menu; other indices show a choice prompt in mode 20,
				// with text only for index 5.
				case 61: { // open a locked box
					paused = true;
					byte equipIdx = reader.readByte();
					String equipVarName = new String(TextTable.getInstance().get((short) 113));
					Game.actionMenu.callback = this;
					if (equipIdx == 0 && Menu.storyUnlocked) { // 如果是装备中有钥匙记录的话，那么直接跳过
						Game.setVar(equipVarName, 1);
						clearWait();
						break;
					}
					if (equipIdx == 5 && Menu.fairyLockBought) {
						Game.setVar(equipVarName, 1);
						clearWait();
						break;
					}
					Game.setVar(equipVarName, 0);
					StringBuffer prompt = new StringBuffer();
					if (equipIdx == 0) {
						Game.actionMenu.menuMode = equipIdx;
						Game.actionMenu.openMenu(Game.actionMenu.menuMode);
						break;
					}
					if (equipIdx == 5) {
						prompt.append("\u7384\u5929\u5fa1\u5b9d\u8bc0\uff1a\u5f00\u542f\u4e0a\u9501\u5b9d\u7bb1{\u4e0d\u9700\u8981\u94a5\u5319}\u3002");
						prompt.append("&\u662f\u5426\u7acb\u5373\u5f00\u542f\u7384\u5929\u5fa1\u5b9d\u8bc0\uff1f");
					}
					Game.navigator.tooltip.mode = 20;
					Game.navigator.tooltip.showChoice(prompt.toString().toCharArray());
					Game.actionMenu.menuMode = equipIdx;
					break;
				}

				// A label missing from the table throws before the reader moves, so the catch only
				// skips this command and execution goes on in order.
				case 62: { // jump to a label
					String label = resolveAlias(reader.readString());
					int target = ((Integer) labels.get(label)).intValue();
					// Rewinds to the first command. The scan below skips commands 0 to target; for
					// target 3 it leaves pc at 4, the decrement makes it 3, and the pc++ after the
					// switch gives 4, the command right after the labelled one.
					reader.pos = 0;
					paused = false;
					pc = 0;
					loadLabels();
					reader.skip(2);
					while (pc <= target) {
						short len = reader.readShort();
						System.out.println("\u8df3\u8fc7\u7684\u7c7b\u578b="
								+ reader.readByte());
						reader.skip(len - 1);
						pc++;
					}
					pc--;
					break;
				}

				case 64:
					spawnProjectiles();
					break;

				// Clears the role paths and sets the static loaded flag; true also updates the
				// player's follower.
				case 67: {
					boolean loaded = reader.readBool();
					RoleManager.getInstance().clearPaths();
					RoleManager.loaded = loaded;
					if (loaded)
						Game.player.updateFollower();
					break;
				}

				case 75: { // jump to a line
					short targetLine = reader.readShort();
					jumpTo(targetLine);
					System.out.println("Jump " + targetLine);
					break;
				}

				// Operands: animation id, scene and a direction byte, passed to the map.
				case 76: {
					SpriteLoader.getInstance();
					short animId = reader.readShort();
					short animScene = reader.readShort();
					byte animDir = reader.readByte();
					Game.map.startAction(animId, animScene, animDir);
					break;
				}

				// Waits for onEvent 78. Type 1 begins the letterbox and type 0 ends an active
				// transition, both waiting for the callback. Otherwise type 0 and 3 cancel, 2
				// shows and 4 locks at a 240x320 view, and these four resume at once; any other
				// value waits without a letterbox change.
				case 78: { // clouds
					paused = true;
					int cloudType = reader.readByte() & 0xff;
					Game.navigator.listener = this;
					Game.navigator.resetViewSize();
					if (cloudType == 1) {
						Game.navigator.beginLetterbox();
						break;
					}
					if (cloudType == 0) {
						if (Game.navigator.transitionActive) {
							Game.navigator.endLetterbox();
							break;
						}
						Game.navigator.cancelLetterbox();
						clearWait();
						break;
					}
					if (cloudType == 2) {
						Game.navigator.showLetterbox();
						clearWait();
						break;
					}
					if (cloudType == 3) {
						Game.navigator.cancelLetterbox();
						clearWait();
						break;
					}
					if (cloudType == 4) {
						Game.navigator.lockLetterbox();
						Game.navigator.setFullView(240, 320);
						clearWait();
					}
					break;
				}

				case 79: {
					paused = true;
					int background = reader.readInt();
					int color = reader.readInt();
					char[] scrollTxt = reader.readString().toCharArray();
					Navigator nav = Game.navigator;
					nav.listener = this;
					nav.startStoryText(scrollTxt, background, color);
					break;
				}

				// Lookup order is entity, box, player. An entity or box is also unregistered and
				// destroyed, while the player is only hidden. A name matching none of them clears
				// the effect flags.
				case 80: { // remove an actor
					String name = reader.readString();
					RoleManager roles = RoleManager.getInstance();
					Monster actor = roles.getEntity(name);
					if (actor != null) {
						actor.removeFromLayer();
						actor.visible = false;
						roles.removeEntity(actor);
						actor.destroy();
						break;
					}
					TreasureBox box = roles.findBox(name);
					if (box != null) {
						box.visible = false;
						roles.removeBox(box);
						Game.spriteLayer.remove(box);
						box.destroy();
						break;
					}
					if (name.equals(Game.player.name)) {
						Game.spriteLayer.remove(Game.player);
						Game.player.visible = false;
						break;
					}
					roles.clearEffectFlags();
					break;
				}

				case 81: {
					paused = true;
					int sceneType = reader.readByte();
					Game.navigator.listener = this;
					// A scene type of 0 is replaced by Game.random(1, 8).
					if (sceneType == 0)
						sceneType = Game.random(1, 8);
					Game.navigator.setSceneType(sceneType);
					break;
				}

				case 82: {
					String focusTarget = reader.readString();
					byte action = reader.readByte();
					// The literal name curbox stands for the navigator's active box.
					if (focusTarget.equals("curbox")) {
						focusTarget = Game.navigator.activeBox.name;
					}
					Game.navigator.handleItemAction(focusTarget, action);
					break;
				}

				case 83: {
					Game.navigator.cameraFrozen = reader.readBool();
					break;
				}

				// Selectors 0 to 9 do nothing. Any other value sets waitForRelease and the
				// listener without pausing.
				case 84:
					switch (reader.readByte()) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						break;
					default:
						Game.navigator.waitForRelease = true;
						Game.navigator.spare = 0;
						Game.navigator.listener = this;
						break;
					}
					break;

				// Changing the target index also shows the area name again.
				case 85: {
					short targetIndex = reader.readShort();
					Game.map.targetIndex = targetIndex;
					Game.navigator.showAreaName();
					break;
				}

				// The escaped variable is first reset to 0. Mode 0 is the rhythm game: sub 0
				// creates it without waiting, sub 1 reuses the existing one and waits, and any
				// other sub does both.
				case 86: { // mini games
					Game.setVar("\u6e38\u620f\u7ed3\u675f", 0);
					value = reader.readByte();
					subValue = reader.readByte();
					if (value == 0) {
						if (subValue != 1) {
							Game.rhythmGame = new RhythmGame();
							Game.rhythmGame.selectTrack(subValue);
							Game.navigator.inCutscene = true;
						}
						if (subValue != 0) {
							paused = true;
							// the game's end reaches this script through onEvent case 86
							Game.navigator.listener = this;
							Game.navigator.keyState.pressed = 0;
							Game.rhythmGame.reset(1);
						}
					}
					// Mode 1 is the stage game: sub 0 creates it, 2 and 4 switch stage without
					// waiting, 5 releases its images and tasks and drops it, 6 creates a fresh
					// stage and waits, and any other sub switches the existing stage and waits.
					if (value == 1) {
						if (subValue == 0) {
							Game.stage = new StageScene();
							Game.navigator.inMenu = true;
							break;
						}
						if (subValue != 2 && subValue != 4) {
							if (subValue == 5) {
								Game.navigator.inMenu = false;
								StageScene stage = Game.stage;
								ImageCache cache = ImageCache.getInstance();
								cache.releaseImage(stage.cloudImage);
								cache.releaseImage(stage.cloudDarkImage);
								cache.releaseImage(stage.rockImage);
								cache.releaseImage(stage.sideImage);
								cache.releaseImage(stage.bulletImage);
								stage.bossTask.release();
								stage.bossShieldTask.release();
								stage.mountTask.release();
								stage.shieldTask.release();
								Game.stage = null;
								break;
							}
							if (subValue == 6) {
								Game.navigator.listener = this;
								Game.stage = new StageScene();
								Game.navigator.inMenu = true;
								Game.stage.setStage(subValue);
								paused = true;
								break;
							}
							paused = true;
							Game.navigator.listener = this;
							Game.stage.setStage(subValue);
							break;
						}
						Game.stage.setStage(subValue);
					}
					break;
				}

				// The short operand is read and ignored. The active flag is set only when the
				// named entity exists.
				case 87: {
					String actorName = reader.readString();
					boolean isActive = reader.readBool();
					reader.readShort();
					String scriptFile = reader.readString();
					Monster target = RoleManager.getInstance().getEntity(actorName);
					if (target != null) {
						if (scriptFile != null && scriptFile.length() != 0)
							new ScriptInterpreter(scriptFile);
						target.active = isActive;
					}
					break;
				}

				// The trailing string operand is read only to step past it.
				case 88: {
					String name = reader.readString();
					short mode = reader.readShort();
					reader.readString();
					Monster npc = RoleManager.getInstance().getEntity(name);
					if (npc != null)
						npc.setMode(mode);
					break;
				}

				case 89:
					setNpcLevels();
					break;

				// Opens a cutscene; onEvent 91 closes it and resumes.
				case 91:
					paused = true;
					Game.navigator.listener = this;
					Game.navigator.openCutscene();
					break;

				case 92: {
					String title = reader.readString();
					Game.navigator.startLoadingText(title);
					break;
				}

				// Amplitude and level are read to consume the operands; only the on/off flag is
				// passed on.
				case 94: {
					boolean shakeOn = reader.readBool();
					byte shakeAmplitude = reader.readByte();
					int shakeLevel = reader.readInt();
					Game.navigator.setShakeEnabled(shakeOn);
					break;
				}

				case 95: {
					String header = reader.readString();
					Game.navigator.setHeaderText(header.toCharArray());
					break;
				}

				case 96: {
					boolean follow = reader.readBool();
					String followName = reader.readString();
					Game.navigator.setFollow(follow, followName);
					break;
				}

				// Operands are read as locked, kind, color, alpha, while setFxState takes kind
				// first.
				case 97: {
					boolean locked = reader.readBool();
					short kind = reader.readShort();
					int color = reader.readInt();
					int alpha = reader.readInt();
					Game.navigator.setFxState(kind, locked, color, alpha);
					break;
				}

				case 98:
					setTaskState();
					break;

				// Tutorial 0, 2 and 4 select resources /t1, /t3 and /t5. Any other value leaves
				// the name empty and reads "/". The first short of that file is skipped, the
				// second becomes scriptLength, and the wait ends in onEvent 99.
				case 99: { // run a refine script
					byte tutorial = reader.readByte();
					StringBuffer fileName = new StringBuffer();
					switch (tutorial) {
					case 0:
						fileName.append("t1");
						break;
					case 2:
						fileName.append("t3");
						break;
					case 4:
						fileName.append("t5");
						break;
					default:
						break;
					}
					paused = true;
					Game.navigator.listener = this;
					CharacterScreen screen = Game.navigator.sceneManager;
					screen.tutorialActive = true;
					byte[] data = DrawUtil.readResource("/" + fileName.toString());
					screen.scriptReader = new ByteStreamReader(data);
					screen.scriptReader.readShort();
					screen.scriptLength = screen.scriptReader.readShort();
					screen.currentStep = 0;
					break;
				}

				case 100:
					setPlayerWalkPath();
					break;

				case 101: {
					boolean walk = reader.readBool();
					if (!walk) {
						Game.player.walkPath = null;
						break;
					}
					Game.navigator.listener = this;
					Game.player.startWalk();
					break;
				}

				case 102: { // random value into a variable
					String varName = reader.readString();
					short low = reader.readShort();
					int high = reader.readShort();
					// The upper bound shrinks by the hero's randomHighCut; for example, 1 to 10 with a
					// cut of 3 becomes random(1, 7).
					if (Game.player.randomHighCut != 0) {
						high -= Game.player.randomHighCut;
					}
					Game.setVar(varName, Game.random(low, high));
					break;
				}

				// Six shorts: id, frame, x, y, speed, frame count. The single image is released as
				// soon as the animation is prepared; the wait ends in onEvent 103.
				case 103: { // play an animation
					paused = true;
					short animId = reader.readShort();
					short frame = reader.readShort();
					short animx = reader.readShort();
					short animy = reader.readShort();
					short speed = reader.readShort();
					short frameCount = reader.readShort();
					Animation anim = new Animation();
					SpriteLoader.getInstance().register(animId, anim);
					anim.animFrame = frame;
					anim.posX = animx;
					anim.posY = animy;
					anim.prepare();
					Game.navigator.listener = this;
					ImageCache.getInstance().releaseImage(anim.singleImage);
					Game.navigator.setSceneAnimation(anim, true, speed, frameCount);
					break;
				}

				case 104:
					Game.navigator.setSceneAnimation(null, false, 0, 0);
					break;

				// value selects the action, subValue is its argument and talkName a variable name
				// or text, all kept in fields for onEvent 105.
				case 105: {
					value = reader.readShort();
					subValue = reader.readShort();
					talkName = reader.readString();
					if (value == 0) {
						Game.player.playTalkAnim();
						break;
					}
					// Writes the index of the first of four escaped variables that is at least as
					// large as the other three, checked in order; the fourth needs to be strictly
					// larger. Example: 5, 5, 2, 1 stores 0, since ties go to the earlier one. If
					// none qualifies the variable is left alone.
					if (value == 1) {
						if (Game.getVar("\u597d\u611f\u5ea6_\u4e01\u5f53") >= Game
								.getVar("\u597d\u611f\u5ea6_\u82cf\u5a49")
								&& Game.getVar("\u597d\u611f\u5ea6_\u4e01\u5f53") >= Game
										.getVar("\u597d\u611f\u5ea6_\u5c0f\u7389")
								&& Game.getVar("\u597d\u611f\u5ea6_\u4e01\u5f53") >= Game
										.getVar("\u597d\u611f\u5ea6_\u7389\u83b2")) {
							Game.setVar(talkName, 0);
							break;
						}
						if (Game.getVar("\u597d\u611f\u5ea6_\u82cf\u5a49") >= Game
								.getVar("\u597d\u611f\u5ea6_\u4e01\u5f53")
								&& Game.getVar("\u597d\u611f\u5ea6_\u82cf\u5a49") >= Game
										.getVar("\u597d\u611f\u5ea6_\u5c0f\u7389")
								&& Game.getVar("\u597d\u611f\u5ea6_\u82cf\u5a49") >= Game
										.getVar("\u597d\u611f\u5ea6_\u7389\u83b2")) {
							Game.setVar(talkName, 1);
							break;
						}
						if (Game.getVar("\u597d\u611f\u5ea6_\u5c0f\u7389") >= Game
								.getVar("\u597d\u611f\u5ea6_\u82cf\u5a49")
								&& Game.getVar("\u597d\u611f\u5ea6_\u5c0f\u7389") >= Game
										.getVar("\u597d\u611f\u5ea6_\u4e01\u5f53")
								&& Game.getVar("\u597d\u611f\u5ea6_\u5c0f\u7389") >= Game
										.getVar("\u597d\u611f\u5ea6_\u7389\u83b2")) {
							Game.setVar(talkName, 2);
							break;
						}
						if (Game.getVar("\u597d\u611f\u5ea6_\u7389\u83b2") > Game
								.getVar("\u597d\u611f\u5ea6_\u4e01\u5f53")
								&& Game.getVar("\u597d\u611f\u5ea6_\u7389\u83b2") > Game
										.getVar("\u597d\u611f\u5ea6_\u5c0f\u7389")
								&& Game.getVar("\u597d\u611f\u5ea6_\u7389\u83b2") > Game
										.getVar("\u597d\u611f\u5ea6_\u82cf\u5a49")) {
							Game.setVar(talkName, 3);
						}
						break;
					}
					// Shows talkName as story text in white with rain on and text paused, and
					// waits.
					if (value == 2) {
						paused = true;
						char[] chars = talkName.toCharArray();
						Navigator nav = Game.navigator;
						nav.listener = this;
						nav.startStoryText(chars, 0, 0xffffff);
						nav.rainEnabled = true;
						nav.textPaused = true;
					}
					if (value == 3) {
						if (subValue == 0) {
							Game.navigator.flagOn = true;
							Game.navigator.loadTipImage();
						} else if (subValue == 1) {
							Game.navigator.flagOn = false;
						}
					}
					// Sub 0 hides the player, spawns the super skill and sets qi to 100; any other
					// sub unhides.
					if (value == 4) {
						if (subValue == 0) {
							Game.player.hidden = true;
							Game.player.spawnSuperSkill();
							Game.player.qi = 100;
						} else
							Game.player.hidden = false;
					}
					if (value == 5) {
						Game.navigator.sparkleOn = (subValue == 0);
						Game.navigator.sparkleFrame = 0;
					}
					// Sub 0 adds item 200. Sub 1 waits and calls onEvent itself with step 0, which
					// shows the equip prompt for item 200.
					if (value == 6) {
						if (subValue == 0) {
							Game.player.addItem((short) 200, 1, true);
						} else if (subValue == 1) {
							paused = true;
							step = 0;
							onEvent(0, 0, null);
						}
					}
					if (value == 8) {
						// bookUnlocked takes the comparison's result (book 0, 天书, usable). Locking
						// it also resets the player's mode.
						if (!(bookUnlocked = subValue == 1)) {
							Game.player.mode = 1;
							Game.player.dirty = true;
						}
						Game.player.applySkills();
						Game.player.recalcStats();
					}
					break;
				}

				case 106:
					removeMapScripts();
					break;

				case 107:
					moveActors();
					break;

				case 108: {
					boolean pauseAll = reader.readBool();
					if (pauseAll) {
						Game.map.pauseAll();
						break;
					}
					Game.map.resumeAll();
					break;
				}

				case 109: {
					boolean enabled = reader.readBool();
					int seconds = reader.readInt();
					String countdownScript = reader.readString();
					Game.navigator.setCountdown(countdownScript, seconds, enabled);
					break;
				}

				// Defines an alias, replacing any earlier value.
				case 110: {
					String alias = reader.readString();
					String replacement = reader.readString();
					aliases.put(alias, replacement);
					break;
				}

				// Appends the alias-resolved suffix to the alias's current value; for X = "ab" and
				// suffix "c" the result is "abc". An undefined alias starts from the text "null",
				// as StringBuffer appends a null String.
				case 111: {
					String alias = reader.readString();
					String suffix = resolveAlias(reader.readString());
					String joined = new StringBuffer().append((String) aliases.get(alias))
							.append(suffix).toString();
					aliases.put(alias, joined);
					break;
				}

				// A non-empty caption is placed 320 minus padding down (padding 40 gives y 280)
				// and starts at x 240. An empty caption hides the marquee.
				case 112: { // refine screen caption
					String caption = reader.readString();
					short textPadding = reader.readShort();
					CharacterScreen screen = Game.navigator.sceneManager;
					if (caption != null && caption.length() != 0) {
						screen.marqueeY = 320 - textPadding;
						screen.marqueeText = caption.toCharArray();
						screen.marqueeWidth = screen.textRenderer.measureString(caption);
						screen.marqueeX = 240;
						break;
					}
					screen.marqueeText = null;
					break;
				}

				// Consumes an int operand with no effect.
				case 113:
					reader.readInt();
					break;

				// Consumes a string with no effect; opcode 62 can use such a command as a label's
				// marker.
				case 114:
					reader.readString();
					break;

				case 115:
					showDialogOptions();
					break;

				// Reads count entries of name, x and y into parallel arrays, then one speed;
				// onEvent 116 resumes.
				case 116: {
					paused = true;
					short count = reader.readShort();
					String[] names = new String[count];
					int[] targetX = new int[count];
					int[] targetY = new int[count];
					for (int i = 0; i < count; i++) {
						names[i] = reader.readString();
						targetX[i] = reader.readShort();
						targetY[i] = reader.readShort();
					}
					short speed = reader.readShort();
					Game.navigator.setMoveTargets(count, names, targetX, targetY, speed);
					break;
				}

				default:
					break;
				}
			} catch (Exception e) {
				// A command that failed part way is skipped whole, so the next one is read from
				// its start.
				if (commandEnd >= 0)
					reader.pos = commandEnd;
			}
			// The failed command is counted too. When a command paused, pc already points at the
			// next command, so the next execute resumes there.
			pc++;
			if (paused) {
				return;
			}
		}
	}

	/**
	 * A paused script at the end still counts as unfinished until its wait is cleared.
	 */
	public final boolean isFinished() {
		if (pc >= codeLength && !paused)
			return true;
		else
			return false;
	}

	/**
	 * If either coordinate is negative, both come from the variables BOSSX and BOSSY. The step
	 * count byte sizes the path of shorts that follows.
	 */
	private void setPlayerWalkPath() {
		int bossX = reader.readShort();
		int bossY = reader.readShort();
		byte bossStepCount = reader.readByte();
		if (bossX < 0 || bossY < 0) {
			bossX = Game.getVar("BOSSX");
			bossY = Game.getVar("BOSSY");
		}
		short[] path = new short[bossStepCount];
		for (int i = 0; i < bossStepCount; i++) {
			path[i] = reader.readShort();
		}
		Game.player.walkPath = path;
		Game.player.startX = bossX;
		Game.player.startY = bossY;
	}

	/**
	 * Waits until every listed actor has walked its waypoints: value holds the actor count, and
	 * onEvent 107 counts finishes in subValue. Waypoint values are unsigned bytes; an unknown name
	 * moves the player.
	 */
	private void moveActors() {
		paused = true;
		short count = reader.readShort();
		value = count;
		subValue = 0;

		for (int i = 0; i < count; i++) {
			String spriteName = reader.readString();
			int waypointCount = reader.readByte() & 0xFF;
			int[] xPos = new int[waypointCount];
			int[] yPos = new int[waypointCount];
			int[] facingHints = new int[waypointCount];
			boolean[] doActions = new boolean[waypointCount];
			for (int j = 0; j < waypointCount; j++) {
				xPos[j] = reader.readByte() & 0xFF;
				yPos[j] = reader.readByte() & 0xFF;
				facingHints[j] = reader.readByte() & 0xFF;
				doActions[j] = reader.readBool();
			}
			Actor target = RoleManager.getInstance().getEntity(spriteName);
			if (target == null) {
				target = Game.player;
			}
			target.waypointIndex = 0;
			target.walking = true;
			target.waypointX = xPos;
			target.waypointY = yPos;
			target.waypointFacing = facingHints;
			target.waypointActions = doActions;

			Game.navigator.listener = this;
		}
	}

	/**
	 * Matching keys are gathered in a first pass and removed in a second, so the index-based keyAt
	 * and valueAt scan runs on an unchanged collection. Every script with the given name is
	 * removed.
	 */
	private void removeMapScripts() {
		String targetName = reader.readString();
		short[] foundIdxs = new short[Game.map.scripts.size()];
		int foundCount = 0;
		int total = Game.map.scripts.size();

		for (int i = 0; i < total; i++) {
			ScriptInterpreter script = (ScriptInterpreter) Game.map.scripts.valueAt(i);
			if (script.scriptName.equals(targetName)) {
				foundIdxs[foundCount] = Game.map.scripts.keyAt(i);
				foundCount++;
			}
		}

		for (int i = 0; i < foundCount; i++) {
			Game.map.scripts.remove(foundIdxs[i]);
		}
	}

	/**
	 * Action 0 marks the task failed, marks every node of its next chain accepted, shows the title
	 * with the equipped text and refreshes. Action 1 resets done, accepts the chain and raises the
	 * main or side escaped counter plus the overall one. Other actions do nothing.
	 */
	private void setTaskState() {
		short taskIndex = reader.readShort();
		short action = reader.readShort();
		BagEntry task = AchievementTracker.getInstance().get(taskIndex);
		switch (action) {
		case 0: {
			task.done = false;
			task.failed = true;
			BagEntry node = task;
			task.done = false;
			for (; node != null; node = node.next) {
				node.accepted = true;
			}
			Game.navigator.tooltip.show(new StringBuffer().append(task.title).append(" ")
					.append(Game.navigator.sceneManager.equippedText).toString().toCharArray());
			Game.navigator.refreshActors();
			AchievementTracker.getInstance().refresh();
			break;
		}

		case 1: {
			BagEntry node = task;
			task.done = false;
			for (; node != null; node = node.next) {
				node.accepted = true;
			}
			if (task.isMain)
				Game.addStat("\u4e3b\u7ebf\u4efb\u52a1", 1);
			else
				Game.addStat("\u652f\u7ebf\u4efb\u52a1", 1);
			Game.addStat("\u4efb\u52a1", 1);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Evicts the image id kept in value by opcode 24, then resumes.
	 */
	public final void releaseImage() {
		ImageCache.getInstance().evict((short) value);
		clearWait();
	}

	public final void proceed() {
		clearWait();
	}

	/**
	 * Unknown names fall back to the player. Only actors holding a saved sprite are restored, and
	 * clearing savedSprite lets the next override save again.
	 */
	private void restoreSprites() {
		short count = reader.readShort();
		RoleManager mgr = RoleManager.getInstance();
		for (int i = 0; i < count; i++) {
			Actor character = mgr.getEntity(reader.readString());
			if (character == null)
				character = Game.player;
			if (character.savedSprite != null) {
				character.sprite = character.savedSprite;
				character.sequence = character.savedSequence;
				character.applyFrame();
				character.savedSprite = null;
				character.applyState();
				character.frozen = false;
			}
		}
	}

	/**
	 * Called once the current command's operands are read, so the reader stands at command pc + 1;
	 * skip(len) steps over opcode and operands. Example: pc 5, target 8 skips commands 6 and 7,
	 * and pc ends at 7 so that execute's pc++ reads command 8. A target at or before pc skips to
	 * the end.
	 */
	private void jumpTo(int target) {
		for (pc++; pc != target && pc < codeLength; pc++) {
			short len = reader.readShort();
			reader.skip(len);
		}
		pc--;
	}

	/**
	 * Dispatches on the opcode of the command that paused, not on code. code is the event's key or
	 * result, choice a selected index, and sender the actor for case 20.
	 */
	public final void onEvent(int code, int choice, Object sender) {
		switch (opcode) {
		case 7:
			advanceCount();
			break;

		case 8:
			clearWait();
			break;

		case 18:
			clearWait();
			break;

		case 20:
			onActorDone(sender);
			break;

		case 23: {
			BagEntry pending = Game.navigator.sceneManager.pendingTask;
			if (pending != null && pending.handleKey(code)) {
				clearWait();
				Game.navigator.listener = null;
				Game.navigator.sceneManager.pendingTask = null;
			}
			break;
		}

		case 24:
			releaseImage();
			break;

		case 25:
			clearWait();
			Game.navigator.refreshActors();
			AchievementTracker.getInstance().refresh();
			Game.navigator.headerActive = false;
			break;

		case 27:
			Game.skipping = false;
			subScript = null;
			clearWait();
			break;

		case 28:
			Game.setVar(talkName, code);
			clearWait();
			break;

		// The item id comes from the high half of value, packed by showTalkBox, and step counts
		// the events. Step 1 shows one prompt: equip for types 1 to 3 (mode 7), refine for type 10
		// (mode 120) and temper for type 8 (mode 118). Any other type resumes at once.
		case 30: { // follow-up prompts after gaining an item
			step++;
			short itemId = (short) (value >> 16);
			if (step == 1) {
				ItemDef gained = Game.getItem(itemId);
				if (gained.type > 0 && gained.type <= 3) {
					Game.navigator.listener = this;
					ItemDef item = Game.getItem(itemId);
					StringBuffer prompt = new StringBuffer("\u83b7\u5f97{").append(item.name).append("}\uff0c")
							.append("\u662f\u5426\u7acb\u523b\u88c5\u5907?");
					Game.navigator.tooltip.mode = 7;
					Game.navigator.tooltip.showChoice(prompt.toString().toCharArray());
					break;
				} else {
					if (Game.getItem(itemId).type == 10) {
						Game.navigator.listener = this;
						ItemDef item = Game.getItem(itemId);
						String fullName = new String(item.name);
						// The product name is the item name without its last two characters.
						String product = fullName.substring(0, fullName.length() - 2);
						StringBuffer prompt = new StringBuffer("\u83b7\u5f97{").append(fullName)
								.append("}\uff0c\u53ef\u4ee5\u70bc\u5316\uff1a").append(product.toCharArray())
								.append("\u662f\u5426\u7acb\u523b\u70bc\u5316?");
						Game.navigator.tooltip.mode = 120;
						Game.navigator.tooltip.showChoice(prompt.toString().toCharArray());
						break;
					}
					if (Game.getItem(itemId).type == 8) {
						Game.navigator.listener = this;
						ItemDef item = Game.getItem(itemId);
						StringBuffer prompt = new StringBuffer("\u83b7\u5f97{").append(item.name)
								.append("}\uff0c\u529f\u80fd\uff1a").append(item.suffix)
								.append("\u662f\u5426\u7acb\u523b\u6dec\u70bc?");
						Game.navigator.tooltip.mode = 118;
						Game.navigator.tooltip.showChoice(prompt.toString().toCharArray());
						break;
					}
					clearWait();
				}
			} else {
				if (step == 2) {
					// A code of 200 is treated as the player confirming the prompt.
					if (code == 200 && Game.navigator.tooltip.mode == 7) {
						// Below the required realm, text 34 is shown and step becomes 3, so the
						// next event ends the wait.
						if (Game.getItem(itemId).requiredLevel > Game.player.getRealm()) {
							Game.navigator.tooltip.show(TextTable.getInstance().get((short) 34));
							step = 3;
							break;
						}
						byte slot = Game.getItem(itemId).type;
						// InventoryItem types 1 to 3 map to equipment slots 0 to 2. Any previous item in
						// the slot is discarded before the new one is equipped.
						InventoryItem oldItem = Game.player.equippedItems[slot - 1];
						InventoryItem newItem = new InventoryItem(itemId);
						if (oldItem != null)
							oldItem.discard();
						newItem.equip();
						Game.player.equippedItems[slot - 1] = newItem;
						Game.player.recalcStats();
						clearWait();
						break;
					}
					// Confirming a type 10 item opens skill selection and keeps waiting; declining
					// shows the guide text and moves to step 3.
					if (code == 200 && Game.getItem(itemId).type == 10) {
						Game.navigator.sceneManager.selectSkill(itemId);
						break;
					}
					if (code != 200 && Game.getItem(itemId).type == 10) {
						Game.navigator.tooltip
								.showText("\u5251\u8c31\u3001\u56fe\u7eb8\u53ef\u4ee5\u70bc\u5316\u51fa\u76f8\u5e94\u7684\u88c5\u5907\uff0c\u5a01\u529b\u65e0\u7a77\u3002\u8fdb\u5165{\u70bc\u5316}\u754c\u9762\u4e2d\uff0c\u9009\u62e9{\u88c5\u5907}\u9009\u9879\uff0c\u53ef\u4ee5\u627e\u5230\u83b7\u5f97\u7684\u5251\u8c31\u3001\u56fe\u7eb8\u8fdb\u884c\u70bc\u5316\u3002");
						step = 3;
						break;
					}
					if (code == 200 && Game.getItem(itemId).type == 8) {
						Game.navigator.sceneManager.beginRefine(itemId);
						break;
					}
					clearWait();
					break;
				}
				// At step 3 the scene manager's dirty flag is cleared before the wait ends.
				if (step == 3) {
					Game.navigator.sceneManager.dirty = false;
				}
			}
			clearWait();
			break;
		}

		case 33:
			clearWait();
			break;

		case 34: {
			String varName = new String(TextTable.getInstance().get((short) 118));
			if (Game.getVar(varName) == 0) {
				Game.setVar(varName, 1);
				break;
			}
			clearWait();
			break;
		}

		case 42:
			clearWait();
			break;

		case 43:
			clearWait();
			break;

		case 45:
			clearWait();
			break;

		case 48:
			clearWait();
			break;

		case 50:
			// Only an event with code equal to 100 ends this wait.
			if (code == 100) {
				clearWait();
			}
			break;

		case 51:
			clearWait();
			break;

		case 53:
			clearWait();
			break;

		case 55:
			clearWait();
			break;

		// The action menu stops calling back before the script resumes.
		case 61:
			Game.actionMenu.callback = null;
			clearWait();
			break;

		case 64:
			break;

		case 66:
			break;

		case 78:
			clearWait();
			break;

		case 79:
			clearWait();
			break;

		case 81:
			clearWait();
			break;

		case 84:
			clearWait();
			break;

		case 86:
			clearWait();
			break;

		case 91:
			Game.navigator.closeCutscene();
			clearWait();
			break;

		case 99:
			clearWait();
			break;

		case 101:
			clearWait();
			break;

		case 102:
			break;

		case 103:
			clearWait();
			break;

		// The first event shows the equip prompt for item 200 and keeps waiting. The next event
		// equips it in slot 0 only when code is 200, and then always resumes. Other values and
		// subValues resume at once.
		case 105: {
			if (value == 6 && subValue == 1) {
				if (step == 0) {
					Game.navigator.listener = this;
					ItemDef item = Game.getItem((short) 200);
					StringBuffer msg = new StringBuffer("\u83b7\u5f97{").append(item.name).append("}\uff0c")
							.append("\u662f\u5426\u7acb\u523b\u88c5\u5907?");
					step++;
					Game.navigator.tooltip.mode = 7;
					Game.navigator.tooltip.showChoice(msg.toString().toCharArray());
					break;
				}
				if (step == 1 && code == 200) {
					InventoryItem oldItem = Game.player.equippedItems[0];
					InventoryItem newItem = new InventoryItem((short) 200);
					if (oldItem != null)
						oldItem.discard();
					newItem.equip();
					Game.player.equippedItems[0] = newItem;
					Game.player.recalcStats();
				}
			}
			clearWait();
			break;
		}

		// Resumes once the number of finished movers reaches the count set by moveActors.
		case 107:
			subValue++;
			if (subValue >= value)
				clearWait();
			break;

		case 113:
			break;

		// Stores the chosen option's index in talkIndex.
		case 115:
			Game.setVar("talkIndex", choice);
			clearWait();
			break;

		case 116:
			clearWait();
			break;

		default:
			break;
		}
	}

	/**
	 * Operands are a Condition, then a short target. A nonzero result continues in order; zero
	 * skips ahead to the target command.
	 */
	private void jumpUnless() {
		Condition condition = new Condition();
		condition.parse(reader);
		short target = reader.readShort();
		if (condition.evaluate() != 0)
			return;
		jumpTo(target);
	}

	/**
	 * Puts marker sprite 34 over each listed actor, one frame byte each: a known actor gets it its
	 * bounds' height above its y, and an unknown name marks the player 50 above. Waits for onEvent
	 * 53.
	 */
	private void showMarkers() {
		paused = true;
		byte count = reader.readByte();
		Animation[] markers = new Animation[count];
		SpriteLoader loader = SpriteLoader.getInstance();
		RoleManager mgr = RoleManager.getInstance();
		Rect hitRect = new Rect();
		for (int i = 0; i < count; i++) {
			String actorName = reader.readString();
			short frame = reader.readByte();
			Actor npc = mgr.getEntity(actorName);
			Animation marker = new Animation();
			markers[i] = marker;
			if (npc == null) {
				npc = Game.player;
				npc.getBounds(hitRect);
				markers[i].posY = npc.y - 50;
			} else {
				npc.getBounds(hitRect);
				markers[i].posY = npc.y - hitRect.getHeight();
			}
			loader.register((short) 34, marker);
			marker.animFrame = frame;
			marker.prepare();
			marker.posX = npc.x;
		}

		Game.navigator.setOverlaySprites(markers, this);
	}

	/**
	 * Copies the ids into an array of the same length and opens the scene manager's list with it;
	 * onEvent 50 resumes only on code 100.
	 */
	private void openItemList() {
		paused = true;
		short count = reader.readShort();
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = reader.readShort();
		}
		short[] copied = new short[count];
		int j = 0;
		for (int i = 0; i < copied.length; i++) {
			copied[j] = values[i];
			j++;
		}
		short[] items = new short[j];
		System.arraycopy(copied, 0, items, 0, j);
		Game.navigator.listener = this;
		Game.navigator.sceneManager.open(items);
	}

	private static void restoreStates() {
		byte[] savedData;
		// Saved level data is keyed by the map's target index written as a decimal string.
		// If there is no entry, levels are left as they are.
		if ((savedData = (byte[]) Game.savedStates.get(new StringBuffer().append(
				"").append(Game.map.targetIndex).toString())) == null)
			return;
		// Example: progess 250 gives progress 2, so the loop skips one length-prefixed record and
		// the next one is read. A zero length marks an empty record.
		int progress = Game.getVar("progess") / 100;
		if (progress > Game.maxSaveIndex)
			return;

		try {
			DataInputStream input = new DataInputStream(
					new ByteArrayInputStream(savedData));
			for (int i = 0; i < progress - 1; i++) {
				short len;
				if ((len = input.readShort()) != 0)
					input.skip(len);
			}

			// This short is the chosen record's length; zero means nothing was saved for it.
			if (input.readShort() == 0)
				return;
			short levelAll = input.readShort();
			short namedCount = input.readShort();
			RoleManager mgr = RoleManager.getInstance();
			// The level for all entities is applied first to those that are hostile or whose
			// template is enabled. The named entries after it then override individual entities.
			for (int i = 0; i < mgr.entitiesByName.size(); i++) {
				Monster monster;
				if ((monster = mgr.entities[i]) != null
						&& (monster.hostile || monster.template.enabled)) {
					monster.level = levelAll;
					monster.applyLevel();
				}
			}

			if (namedCount == 0) {
				input.close();
				return;
			}

			for (int i = 0; i < namedCount; i++) {
				String name = input.readUTF();
				short level = input.readShort();
				Monster monster;
				if ((monster = (Monster) mgr.entitiesByName.get(name)) != null) {
					monster.level = level;
					monster.applyLevel();
				}
			}

			input.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Without the flag the items are removed and the script goes on. With it, type 7 items are
	 * added directly; other types show the item tooltip, and stackable items are used num times
	 * while others are added. That path then waits for onEvent 30.
	 */
	private void showTalkBox() {
		paused = true;
		conditional = reader.readBool();
		short itemIndex = reader.readShort();
		int num = reader.readByte();
		byte kind = reader.readByte();
		if (!conditional) {
			Game.player.removeItem(itemIndex, num);
			clearWait();
			return;
		}
		Game.navigator.listener = this;
		if (Game.getItem(itemIndex).type != 7) {
			Game.navigator.tooltip.showItem(conditional, Game.getItem(itemIndex), kind, num);
		} else if (Game.getItem(itemIndex).type == 7 && conditional) {
			Game.player.addItem(itemIndex, num, true);
			clearWait();
			return;
		}
		if (conditional) {
			if (InventoryItem.isStackable(itemIndex)) {
				InventoryItem tempItem = new InventoryItem(itemIndex);
				for (; num > 0; num--) {
					tempItem.use();
				}
			} else
				Game.player.addItem(itemIndex, num, true);
		}
		// item id in the high half, count in the low half
		value = itemIndex << 16 | num & 0xFFFF;
		subValue = kind;
		step = 0;
	}

	/**
	 * The answer variable is zeroed before the list appears, and onEvent 28 stores the chosen code
	 * in it. The lines are concatenated and their lengths let the tooltip split them again.
	 */
	private void showChoiceList() {
		paused = true;
		String actorName = expandAliases(reader.readString());
		talkName = reader.readString();
		Game.setVar(talkName, 0);
		byte lineCount = reader.readByte();
		StringBuffer fullText = new StringBuffer();
		int[] lengths = new int[lineCount];
		for (int j = 0; j < lineCount; j++) {
			String line = reader.readString();
			fullText.append(line);
			lengths[j] = line.length();
		}
		Game.navigator.listener = this;
		Game.navigator.tooltip.showList(fullText.toString()
				.toCharArray(), actorName.toCharArray(), lengths);
	}

	/**
	 * With repeat set and input not locked, waits until subValue actors finish, counted in value
	 * by onActorDone. Unknown names fall back to a box, then the player.
	 */
	private void playActorAnimations() {
		repeat = reader.readBool();
		subValue = reader.readShort();
		if (repeat && !Game.navigator.inputLocked) {
			value = 0;
			paused = true;
		}
		RoleManager mgr = RoleManager.getInstance();
		SpriteLoader loader = SpriteLoader.getInstance();
		for (int i = 0; i < subValue; i++) {
			String actorName = reader.readString();
			short spriteId = reader.readShort();
			short frame = reader.readShort();
			boolean holdFlag = reader.readBool();
			boolean loopFlag = reader.readBool();
			Actor actor = mgr.getEntity(actorName);
			if (actor == null) {
				actor = mgr.findBox(actorName);
			}
			if (actor == null) {
				actor = Game.player;
			}
			// Only the first override saves the actor's own animation, so several overrides in a
			// row still keep the original. restoreSprites (opcode 39) puts it back.
			if (actor.savedSprite == null) {
				actor.savedSprite = actor.sprite;
				actor.savedSequence = actor.sequence;
			}
			actor.frozen = false;
			actor.looping = false;
			actor.interrupted = false;
			actor.removeOnEvent = false;
			loader.register(spriteId, actor);
			actor.sequence = frame;
			actor.countHit = repeat;
			actor.applyFrame();
			actor.owner = this;
			// Neither flag freezes the animation, loop alone loops it, hold alone plays it
			// unfrozen and unlooped, and both remove the actor once it finishes.
			if (!holdFlag && !loopFlag) {
				actor.frozen = true;
				actor.looping = false;
			} else if (!holdFlag && loopFlag) {
				actor.frozen = false;
				actor.looping = true;
			} else if (holdFlag && !loopFlag) {
				actor.frozen = false;
				actor.looping = false;
			} else if (holdFlag && loopFlag) {
				actor.removeOnEvent = true;
			}
		}
	}

	/**
	 * Counts a finish only for actors started with repeat and detaches this script. Example: with
	 * subValue 3, the third counted finish resumes the script and resets value to 0.
	 */
	public final void onActorDone(Object sender) {
		Actor sprite = (Actor) sender;
		if (sender == null)
			return;
		if (sprite.countHit)
			value++;
		sprite.owner = null;
		// Entities are looked up first. Any other name that names a box is removed from both the
		// manager and the sprite layer; the player (playActorAnimations' fallback) stays.
		if (sprite.removeOnEvent) {
			Monster actor;
			if ((actor = RoleManager.getInstance().getEntity(sprite.name)) != null) {
				RoleManager.getInstance().removeEntity(actor);
				actor.removeFromLayer();
				actor.destroy();
			} else {
				TreasureBox box = RoleManager.getInstance().findBox(sprite.name);
				if (box != null) {
					RoleManager.getInstance().removeBox(box);
					box.destroy();
					Game.spriteLayer.remove(box);
				}
			}
		}
		if (value >= subValue && repeat) {
			clearWait();
			value = 0;
		}
	}

	/**
	 * One interpreter is shared by every listed position. Pixel coordinates become tiles by >> 4,
	 * so 40 maps to tile 2.
	 */
	private void addSubScript() {
		String scriptFileName = reader.readString();
		ScriptInterpreter script = new ScriptInterpreter(scriptFileName);
		byte tileCount = reader.readByte();
		for (int i = 0; i < tileCount; i++) {
			short tileX = reader.readShort();
			short tileY = reader.readShort();
			Game.map.addScript(script, tileX >> 4, tileY >> 4);
		}
	}

	/**
	 * A target starting with the escaped prefix addresses every entity. Except for the two exact
	 * escaped forms, the text from index 6 on is split at '^' into substrings, and names
	 * containing any of them are excluded. Entities whose slot already holds a script of that name
	 * keep it.
	 */
	private void assignScripts() {
		String targetName = reader.readString();
		byte slotIndex = reader.readByte();
		String scriptFile = reader.readString();
		RoleManager mgr = RoleManager.getInstance();
		ScriptInterpreter scriptInstance = new ScriptInterpreter(scriptFile);
		if (targetName.startsWith("\u6240\u6709")) {
			String[] exclusions = null;
			int exclusionCount = 0;
			if (!targetName.equals("\u6240\u6709NPC") && !targetName.equals("\u6240\u6709npc")) {
				exclusions = DrawUtil.split(targetName.substring(6), '^');
				exclusionCount = exclusions.length;
			}
			for (int i = 0; i < mgr.entitiesByName.size(); i++) {
				Monster entity;
				if ((entity = mgr.entities[i]) != null) {
					boolean assignScript = true;
					for (int j = 0; j < exclusionCount; j++) {
						if (entity.name.indexOf(exclusions[j]) != -1) {
							assignScript = false;
							break;
						}
					}
					if (assignScript
							&& (entity.getSlot(slotIndex) == null || !entity.getSlot(slotIndex).scriptName
									.equals(scriptInstance.scriptName))) {
						// each NPC gets its own copy sharing the loaded script bytes
						ScriptInterpreter clonedScript = new ScriptInterpreter();
						clonedScript.scriptName = scriptInstance.scriptName;
						clonedScript.reader = new ByteStreamReader();
						clonedScript.reader.setData(scriptInstance.scriptData);
						clonedScript.loadLabels();
						clonedScript.codeLength = clonedScript.reader.readShort();
						entity.setSlot(clonedScript, slotIndex);
					}
				}
			}
			return;
		}
		// A single target gets its own copy. When no entity has that name but the player does, the
		// script becomes the player's death dialog.
		Monster entity = mgr.getEntity(targetName);
		ScriptInterpreter singleScript = new ScriptInterpreter(scriptFile);
		if (entity == null && targetName.equals(Game.player.name)) {
			Game.player.deathDialog = singleScript;
			return;
		}
		entity.setSlot(singleScript, slotIndex);
	}

	/**
	 * A name not found as an entity but equal to the escaped all-NPC name sets the level of every
	 * entity. Other unknown names are ignored.
	 */
	private final void setNpcLevels() {
		short count = reader.readShort();
		for (int i = 0; i < count; i++) {
			String name = reader.readString();
			short level = reader.readShort();
			RoleManager mgr = RoleManager.getInstance();
			Monster actor;
			if ((actor = mgr.getEntity(name)) == null) {
				if (name.equals("\u6240\u6709NPC")) {
					int total = mgr.entitiesByName.size();
					for (int index = 0; index < total; index++) {
						Monster monster;
						if ((monster = mgr.entities[index]) != null) {
							monster.level = level;
							monster.applyLevel();
						}
					}
				}
			} else {
				actor.level = level;
				actor.applyLevel();
			}
		}
	}

	/**
	 * A fast move snaps the camera and resumes at once. Otherwise the navigator moves it at speed
	 * and calls back into onEvent to resume.
	 */
	private void moveTo(int x, int y, boolean fast, int speed) {
		if (fast) {
			Game.navigator.setCameraTarget(x, y);
			Game.navigator.snapCamera();
			clearWait();
			return;
		}
		Game.navigator.moveCameraTo(this, x, y, speed);
	}

	/**
	 * Coordinates are read as unsigned 16-bit values, so 0xFFFF becomes 65535. Unknown names move
	 * the player. value and subValue count completed paths through advanceCount.
	 */
	private void setActorPaths() {
		paused = true;
		short numPaths = reader.readShort();
		RoleManager mgr = RoleManager.getInstance();
		for (int i = 0; i < numPaths; i++) {
			String pathActorName = reader.readString();
			int pathLength = reader.readByte() & 0xFF;
			int[] xs = new int[pathLength];
			int[] ys = new int[pathLength];
			for (int pathIdx = 0; pathIdx < pathLength; pathIdx++) {
				xs[pathIdx] = reader.readShort() & 0xFFFF;
				ys[pathIdx] = reader.readShort() & 0xFFFF;
			}
			Monster actor;
			if ((actor = mgr.getEntity(pathActorName)) != null) {
				actor.pathTo(this, xs, ys);
			} else {
				Game.player.pathTo(this, xs, ys);
			}
		}

		value = numPaths;
		subValue = 0;
	}

	/**
	 * Called once per finished path; resumes when all value paths are done.
	 */
	public final void advanceCount() {
		subValue++;
		if (subValue >= value)
			clearWait();
	}

	/**
	 * The role id is the text between index 4 and the first dot, so role12.dat gives 12. Offsets
	 * are added to each projectile's position after init. The command does not wait, and step
	 * keeps the count.
	 */
	private void spawnProjectiles() {
		String roleFile = reader.readString();
		int roleId = Integer.parseInt(roleFile.substring(4, roleFile.indexOf(".")));
		int count = reader.readByte() & 0xff;
		short[] xs = new short[count];
		short[] ys = new short[count];
		short[] dirs = new short[count];
		for (int i = 0; i < count; i++) {
			xs[i] = reader.readShort();
			ys[i] = reader.readShort();
			dirs[i] = reader.readShort();
		}
		for (int i = 0; i < count; i++) {
			Projectile projectile = new Projectile();
			projectile.lastUpdate = FrameCounter.now;
			projectile.init(RoleManager.getInstance().getRoleInfo((short) roleId));
			projectile.setDirection(dirs[i]);
			Game.topLayer.placeAt(projectile, projectile.x + xs[i], projectile.y + ys[i]);
			projectile.adjustSpeed();
			RoleManager.getInstance().addEffect(projectile);
		}
		step = count;
	}

	/**
	 * The status text, portrait id and a byte count of options are read in that order. onEvent 115
	 * stores the picked index.
	 */
	private void showDialogOptions() {
		paused = true;
		// Cleared before the choices appear. onEvent case 115 stores the selected index from
		// choice.
		Game.setVar("talkIndex", 0);
		Navigator nav = Game.navigator;
		nav.statusText = reader.readString().toCharArray();
		nav.portraitId = reader.readShort();
		byte count = reader.readByte();
		char[][] options = new char[count][];
		for (int i = 0; i < count; i++) {
			options[i] = reader.readString().toCharArray();
		}
		nav.openChoices(options);
		nav.listener = this;
		nav.keyState.pressed = 0;
	}

	/**
	 * Shared pack archive, set by initArchive.
	 */
	private static PackArchive archive = null;

	/**
	 * The last command's opcode, left in place after it runs so onEvent knows which wait it is
	 * ending.
	 */
	int opcode = 0;

	/**
	 * True while a command waits for a callback; execute returns after the command that sets it.
	 */
	boolean paused;

	/**
	 * Index of the next command to run; it reaches codeLength or beyond when the script is done.
	 */
	public int pc;

	/**
	 * Command count from the script header.
	 */
	private int codeLength;

	public String scriptName;

	/**
	 * Raw script bytes, also handed to the per-entity copies made in assignScripts.
	 */
	private byte[] scriptData;

	/**
	 * Between commands it stands at the start of command pc.
	 */
	private ByteStreamReader reader;

	/**
	 * Script started by opcode 27; it runs in place of this one until onEvent 27 clears it.
	 */
	private ScriptInterpreter subScript;

	/**
	 * Label name to command index, rebuilt by loadLabels.
	 */
	private Hashtable labels = new Hashtable();

	// operands of the command being waited on; their meaning depends on the opcode
	private int value;

	/**
	 * Second operand of the waiting command, or a completion counter for opcodes 7, 20 and 107.
	 */
	private int subValue;

	/**
	 * Progress through the multi-event prompts in onEvent 30 and 105; opcode 64 also stores its
	 * projectile count here.
	 */
	private int step;

	/**
	 * Flag operand of opcodes 30 and 51.
	 */
	private boolean conditional;

	/**
	 * Variable name that receives the answer of opcode 28, or the name and text operand of opcode
	 * 105.
	 */
	private String talkName;

	/**
	 * Set by opcode 105 with value 8: true when subValue is 1.
	 */
	public static boolean bookUnlocked = true;

	/**
	 * Whether opcode 20 counts finished animations to end its wait.
	 */
	private boolean repeat;

	/**
	 * Numbers boxes created with an empty label; it is not reset here.
	 */
	private static int boxCounter;
}
