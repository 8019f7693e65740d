package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An actor's sequence table for one action: which sequence of sprite id to show for each
 * direction and variant, and the sound of each frame. Variants are the facings of a monster
 * (toward the player left or right) or the combo steps of a player attack. Part 0 is an offset
 * added to every sequence the set picks (a skill can switch to another block of sequences).
 *
 * Format (AnimationSet.read), found inside role files (DataInputStream, big-endian):
 *   short id                            sprite id (/anim/<id>.dat, see AnimationResource)
 *   ubyte variants                      at least 1
 *   ubyte directions                    at least 1; 4 for the actor directions 0-3
 *   variants x directions x short seq   row = variant, column = direction
 *   ubyte partCount; partCount x short part
 *   variants x { ubyte n; n x short sound }
 *                                       sound id for entry i of the variant's sequences, -1 = none;
 *                                       entries past n are silent
 */
public final class AnimationSet {
	public short id;
	/** Number of variants (monster facings). */
	public int facingCount;
	/** Number of variants (player combo steps); the same count as facingCount. */
	public byte comboStepCount;
	private int directions;
	private short[] sequences;
	private short[] parts;
	private short[][] sounds;

	public static AnimationSet read(DataInputStream in) throws IOException {
		AnimationSet set = new AnimationSet();
		set.id = in.readShort();
		int variants = in.readUnsignedByte();
		set.facingCount = variants;
		set.comboStepCount = (byte) variants;
		set.directions = in.readUnsignedByte();
		set.sequences = new short[variants * set.directions];
		for (int i = 0; i < set.sequences.length; i++) {
			set.sequences[i] = in.readShort();
		}
		set.parts = new short[in.readUnsignedByte()];
		for (int i = 0; i < set.parts.length; i++) {
			set.parts[i] = in.readShort();
		}
		set.sounds = new short[variants][];
		for (int v = 0; v < variants; v++) {
			short[] row = set.sounds[v] = new short[in.readUnsignedByte()];
			for (int i = 0; i < row.length; i++) {
				row[i] = in.readShort();
			}
		}
		return set;
	}

	/**
	 * The sequence for a direction and variant. Unknown variants use variant 0 and directions
	 * wrap, so a one-direction set serves every direction.
	 */
	public final short sequenceFor(int direction, int variant) {
		if (sequences.length == 0) {
			return 0;
		}
		if (variant < 0 || variant >= facingCount) {
			variant = 0;
		}
		if (direction < 0) {
			direction = 0;
		}
		return (short) (sequences[variant * directions + direction % directions] + getPart(0));
	}

	public final int getAction(int direction, int variant) {
		return sequenceFor(direction, variant);
	}

	/**
	 * Sound id for entry frame of a variant's sequence, -1 for none.
	 */
	public final int soundAt(int variant, int frame) {
		return sound(variant, frame);
	}

	public final int getSound(int variant, int frame) {
		return sound(variant, frame);
	}

	private int sound(int variant, int frame) {
		if (variant < 0 || variant >= sounds.length || frame < 0 || frame >= sounds[variant].length) {
			return -1;
		}
		return sounds[variant][frame];
	}

	public final int getPart(int index) {
		return index < parts.length ? parts[index] : 0;
	}

	public final void setPart(short part) {
		if (parts.length == 0) {
			parts = new short[1];
		}
		parts[0] = part;
	}

	public final void adjust(int delta) {
		setPart((short) (getPart(0) + delta));
	}

	/**
	 * Shows the sequence for the actor's direction and variant (Actor.facing: a monster's facing,
	 * the hero's combo step). It neither rewinds nor binds the sprite.
	 */
	public final void apply(Actor actor) {
		actor.sequence = sequenceFor(actor.direction, actor.facing);
	}

	/**
	 * True when the set shows nothing: no sequences, or only negative ones (RoleManager checks a
	 * monster's stun set with it).
	 */
	public final boolean isEmpty() {
		for (int i = 0; i < sequences.length; i++) {
			if (sequences[i] >= 0) {
				return false;
			}
		}
		return true;
	}
}
