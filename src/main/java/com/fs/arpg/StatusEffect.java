package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A status on the hero. A monster's hit passes its hitEffect on as Player.onHitEffect (0 poison:
 * loses value hp every 10 ticks; 1 drain: loses value true qi every 10 ticks; 2 slow: walks at half
 * speed); Player.activeBuff holds a buff (4 bound to a monster, such as a locked-on foe; 5 thorns:
 * an attacker takes value percent of its attack back). create makes a running copy of a source.
 */
public final class StatusEffect {
	public int type;
	public int value;
	/** Ticks the status lasts; 0 = until removed. */
	public int duration;
	public boolean active;
	/** The monster a bound buff (type 4) follows. */
	public Monster target;
	private int ticks;
	private int savedSpeed = -1;

	public StatusEffect() {
	}

	public StatusEffect(int type, int value, int duration) {
		this.type = type;
		this.value = value;
		this.duration = duration;
	}

	/** A running copy of this source. */
	public final StatusEffect create() {
		StatusEffect copy = new StatusEffect(type, value, duration);
		copy.active = true;
		return copy;
	}

	/** Binds the buff to a monster; null (the monster is gone) ends it. */
	public final void bind(Monster monster) {
		target = monster;
		if (monster == null) {
			active = false;
		}
	}

	/** One tick on the hero (Player.update calls it every tick); ends itself when its time is up. */
	public final void apply(Player player) {
		if (!active) {
			return;
		}
		ticks++;
		switch (type) {
		case 0:
			if (ticks % 10 == 0 && player.hp > 1 && !player.invulnerable) {
				player.hp -= value;
				if (player.hp < 1) {
					player.hp = 1;
				}
			}
			break;
		case 1:
			if (ticks % 10 == 0) {
				player.addTrueQi(-value);
			}
			break;
		case 2:
			if (savedSpeed < 0) {
				savedSpeed = player.moveSpeed;
				player.moveSpeed = player.moveSpeed >> 1;
			}
			break;
		default:
			break;
		}
		if (duration > 0 && ticks >= duration) {
			remove(player);
			if (player.onHitEffect == this) {
				player.onHitEffect = null;
			}
		}
	}

	/** Ends the status and undoes what it changed on the hero. */
	public final void remove(Player player) {
		active = false;
		if (type == 2 && savedSpeed >= 0) {
			player.moveSpeed = savedSpeed;
			savedSpeed = -1;
		}
	}

	/** A small coloured mark above the hero's head while the status runs. */
	public final void draw(Graphics g, Player player) {
		if (!active) {
			return;
		}
		int sx = player.x;
		int sy = player.y;
		Navigator scene = Game.navigator;
		if (scene != null) {
			sx -= scene.cameraX;
			sy -= scene.cameraY;
		}
		g.setColor(type == 0 ? 0x40C040 : type == 1 ? 0x8040C0 : type == 2 ? 0x4080FF : 0xFFD040);
		g.fillArc(sx - 3, sy - 48, 6, 6, 0, 360);
	}
}
