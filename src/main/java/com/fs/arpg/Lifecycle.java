/*
 * Declares two argument-less hooks, begin and end.
 */
package com.fs.arpg;

public interface Lifecycle {
	void begin();
	void end();
}
