package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * One display list of the play scene, drawn in one pass of Navigator's render: Game.bottomLayer
 * under everything, Game.spriteLayer (the hero, NPCs, monsters, boxes) and Game.topLayer over the
 * map's foreground (projectiles, items on the ground). Elements are Actors, Animations (treasure
 * boxes), Projectiles and InventoryItems, kept in depth order: a larger y is drawn later.
 */
public final class Layer {
	/** Size of a new list's storage; it doubles when full. */
	private static final int INITIAL_SIZE = 16;

	private Object[] items = new Object[INITIAL_SIZE];
	private int count;

	/**
	 * Appends an element that is not in the list yet; the next update() puts it in depth order.
	 */
	public final void add(Object item) {
		if (item == null || this.indexOf(item) >= 0) {
			return;
		}
		this.ensureRoom();
		this.items[this.count++] = item;
	}

	/**
	 * Adds an element at its place in depth order, behind the elements with the same y.
	 */
	public final void insert(Object item) {
		if (item == null || this.indexOf(item) >= 0) {
			return;
		}
		this.ensureRoom();
		int y = yOf(item);
		int index = this.count;
		while (index > 0 && yOf(this.items[index - 1]) > y) {
			this.items[index] = this.items[index - 1];
			index--;
		}
		this.items[index] = item;
		this.count++;
	}

	public final void remove(Object item) {
		int index = this.indexOf(item);
		if (index < 0) {
			return;
		}
		System.arraycopy(this.items, index + 1, this.items, index, this.count - index - 1);
		this.count--;
		this.items[this.count] = null;
	}

	/**
	 * Sets the element's position and moves it to its new place in depth order (if it is in the
	 * list).
	 */
	public final void move(Object item, int x, int y) {
		setPosition(item, x, y);
		if (this.indexOf(item) >= 0) {
			this.remove(item);
			this.insert(item);
		}
	}

	/**
	 * Sets the element's position and adds it (again) at its place in depth order.
	 */
	public final void placeAt(Object item, int x, int y) {
		setPosition(item, x, y);
		this.remove(item);
		this.insert(item);
	}

	/**
	 * One animation tick for the actors in the list, then the depth order is restored (elements
	 * moved since the last update).
	 */
	public final void update() {
		for (int i = 0; i < this.count; i++) {
			if (this.items[i] instanceof Actor) {
				((Actor) this.items[i]).updateLayer();
			}
		}
		// Insertion sort: the list is nearly sorted from the last frame, and equal y keep their
		// order.
		for (int i = 1; i < this.count; i++) {
			Object item = this.items[i];
			int y = yOf(item);
			int j = i;
			while (j > 0 && yOf(this.items[j - 1]) > y) {
				this.items[j] = this.items[j - 1];
				j--;
			}
			this.items[j] = item;
		}
	}

	/**
	 * Draws every element in list order, shifted by the camera position.
	 */
	public final void draw(Graphics graphics, int cameraX, int cameraY) {
		for (int i = 0; i < this.count; i++) {
			Object item = this.items[i];
			if (item instanceof Actor) {
				((Actor) item).render(graphics, cameraX, cameraY);
			} else if (item instanceof Animation) {
				((Animation) item).render(graphics, cameraX, cameraY);
			} else if (item instanceof Projectile) {
				((Projectile) item).render(graphics, cameraX, cameraY);
			} else if (item instanceof InventoryItem) {
				((InventoryItem) item).render(graphics, cameraX, cameraY);
			}
		}
	}

	/** Empties the list and keeps its storage. */
	public final void clear() {
		for (int i = 0; i < this.count; i++) {
			this.items[i] = null;
		}
		this.count = 0;
	}

	/** Empties the list and gives back storage it grew on a crowded map. */
	public final void reset() {
		this.items = new Object[INITIAL_SIZE];
		this.count = 0;
	}

	private int indexOf(Object item) {
		for (int i = 0; i < this.count; i++) {
			if (this.items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	private void ensureRoom() {
		if (this.count == this.items.length) {
			Object[] bigger = new Object[this.items.length << 1];
			System.arraycopy(this.items, 0, bigger, 0, this.count);
			this.items = bigger;
		}
	}

	private static int yOf(Object item) {
		if (item instanceof Actor) {
			return ((Actor) item).y;
		}
		if (item instanceof Animation) {
			return ((Animation) item).y;
		}
		if (item instanceof Projectile) {
			return ((Projectile) item).y;
		}
		if (item instanceof InventoryItem) {
			return ((InventoryItem) item).y;
		}
		return 0;
	}

	private static void setPosition(Object item, int x, int y) {
		if (item instanceof Actor) {
			((Actor) item).x = x;
			((Actor) item).y = y;
		} else if (item instanceof Animation) {
			((Animation) item).x = x;
			((Animation) item).y = y;
		} else if (item instanceof Projectile) {
			((Projectile) item).x = x;
			((Projectile) item).y = y;
		} else if (item instanceof InventoryItem) {
			((InventoryItem) item).x = x;
			((InventoryItem) item).y = y;
		}
	}
}
