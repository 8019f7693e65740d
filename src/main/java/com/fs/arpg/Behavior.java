package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A status on one monster, put there by a hit (Monster.behavior). The same class serves as the
 * source of such a status (the hero's weaponStatus, a monster's or projectile role's
 * statusSource): triggers decides whether a hit passes it on, create makes the running copy.
 * Types: 0 poison (loses value hp every 10 ticks), 1 slow (walks at half speed), 2 bound (cannot
 * leave its spot), 3 frozen (encased in ice: neither thinks nor moves, drawn as a block of ice).
 * Statuses of types 2 and 3 are dropped by Monster.update once they end.
 */
public final class Behavior {
	public int type;
	/** Strength: hp lost per poison tick. */
	public int value;
	/** Ticks the status lasts; 0 = until the monster dies. */
	public int duration;
	/** Percent chance that a hit passes the status on. */
	public int chance = 100;
	public boolean active;
	private int ticks;
	private int savedSpeed;

	public Behavior() {
	}

	public Behavior(int type, int value, int duration, int chance) {
		this.type = type;
		this.value = value;
		this.duration = duration;
		this.chance = chance;
	}

	/**
	 * Whether a hit on the monster passes the status on: never to one that already carries a
	 * running status, else by chance.
	 */
	public final boolean triggers(Monster target) {
		if (target.behavior != null && target.behavior.active) {
			return false;
		}
		return Game.random(0, 100) < chance;
	}

	/** A running copy of this source, ready to be put on a monster. */
	public final Behavior create() {
		Behavior copy = new Behavior(type, value, duration, chance);
		copy.active = true;
		return copy;
	}

	/** One tick on the monster (Monster.update calls it while the monster lives). */
	public final void update(Monster monster) {
		if (!active) {
			return;
		}
		if (ticks == 0) {
			begin(monster);
		}
		ticks++;
		switch (type) {
		case 0:
			if (ticks % 10 == 0 && monster.hp > 1) {
				monster.hp -= value;
				if (monster.hp < 1) {
					monster.hp = 1;
				}
				monster.updateHpPercent();
			}
			break;
		case 2:
			monster.nextX = monster.x;
			monster.nextY = monster.y;
			break;
		default:
			break;
		}
		if (duration > 0 && ticks >= duration) {
			end(monster);
		}
	}

	private void begin(Monster monster) {
		switch (type) {
		case 1:
			savedSpeed = monster.moveSpeed;
			monster.moveSpeed = monster.moveSpeed >> 1;
			monster.step = monster.step >> 1;
			break;
		case 2:
			monster.holdPosition = true;
			break;
		case 3:
			monster.frozen = true;
			break;
		default:
			break;
		}
	}

	private void end(Monster monster) {
		active = false;
		switch (type) {
		case 1:
			monster.moveSpeed = savedSpeed;
			break;
		case 2:
			monster.holdPosition = false;
			break;
		case 3:
			monster.frozen = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the status over the monster: a block of ice for type 3 (in place of the monster), a
	 * small coloured mark above its head for the others.
	 */
	public final void draw(Graphics g, Monster monster) {
		if (!active) {
			return;
		}
		int sx = monster.x;
		int sy = monster.y;
		Navigator scene = Game.navigator;
		if (scene != null) {
			sx -= scene.cameraX;
			sy -= scene.cameraY;
		}
		Rect r = new Rect();
		monster.getBounds(r);
		if (r.isEmpty()) {
			r.set(-8, -24, 8, 0);
		}
		if (type == 3) {
			monster.draw(g, monster.x - sx, monster.y - sy);
			g.setColor(0xA0D8F0);
			g.drawRect(sx + r.left - 1, sy + r.top - 1, r.getWidth() + 1, r.getHeight() + 1);
			g.setColor(0xE0F4FF);
			g.drawLine(sx + r.left + 2, sy + r.top + 2, sx + r.left + 6, sy + r.top + 2);
			return;
		}
		g.setColor(type == 0 ? 0x40C040 : type == 1 ? 0x4080FF : 0xC0C0C0);
		g.fillArc(sx - 3, sy + r.top - 8, 6, 6, 0, 360);
	}
}
