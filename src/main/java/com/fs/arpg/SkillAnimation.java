package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One attack or skill of the player: its sequence table and whether it is unlocked. begin()
 * loads the sprite's images before the skill plays; end() frees them when it is over.
 *
 * Format (read), in the player role file (Player.readAnims): boolean unlocked; UTF name (shown
 * when the skill is learned); then an AnimationSet (AnimationSet.read format).
 */
public final class SkillAnimation {
	public boolean unlocked;
	public String name;
	/** Skill level; starts at 0 and is not part of the file. */
	public int level;
	public AnimationSet animation;

	public final void read(DataInputStream in) throws IOException {
		unlocked = in.readBoolean();
		name = in.readUTF();
		animation = AnimationSet.read(in);
	}

	public final void begin() {
		AnimationManager manager = AnimationManager.getInstance();
		manager.imagesFor(manager.get(animation.id));
	}

	public final void end() {
		AnimationManager.getInstance().release(animation.id);
	}
}
