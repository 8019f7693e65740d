package com.fs.arpg;

/**
 * Base of the play scene (Navigator). The scene API that scripts and actors drive is Navigator's
 * own; this holds only the state Navigator keeps under no other name.
 */
public abstract class BaseScene {
	/**
	 * Whether the hero's follower (its mount) stays visible while a script runs (script op 36).
	 * Navigator sets it when the scene is built; while it is off, Player hides it during scripts.
	 */
	boolean followerVisible;
}
