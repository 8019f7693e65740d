package com.fs.arpg;

/**
 * Paired start and finish hooks; implementors define what each does.
 */
public abstract interface Lifecycle {
	public abstract void begin();
	public abstract void end();
}
