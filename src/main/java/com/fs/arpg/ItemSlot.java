/*
 * Plain holder for one merchant slot's item, amount, cost and flags.
 */
package com.fs.arpg;

public final class ItemSlot{
	int itemId;
	boolean active;
	int amount;
	int cost;
	boolean sold;
	boolean locked;
	boolean selected;
	boolean hovered;
	Picture icon;
	Picture sprite;
	Merchant owner;
	int slot;
}
