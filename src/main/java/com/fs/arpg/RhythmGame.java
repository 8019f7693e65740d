/*
 * Runs a timed key-press mini-game. selectTrack copies a note layout and gives each note a random
 * key digit, reset(1) starts the clock, and keyPressed records presses. render, called each frame,
 * draws the lines between notes, judges the current note, then draws every note with a closing
 * ring. Each note row holds {x << 16 | y, key digit, target ms, state << 16 | frame}. Clearing all
 * notes sets a game variable to 1 before endGame. A miss calls endGame without it. endGame
 * releases the sprite, clears Game.rhythmGame and notifies the navigator listener.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class RhythmGame implements MenuView {
	/**
	 * render judges notes only when this is non-zero, but only reset(1) sets startTime.
	 */
	private int	mode;
	private Animation	view;
	/**
	 * Index of the next note to judge; line segments ending at or before it use the second color.
	 */
	private int	step;
	private long startTime;
	private int	   elapsed;
	private int   pressedKey;

		/**
		 * System.arraycopy in selectTrack copies row references, so the key and state writes
		 * during play land in these rows themselves.
		 */
		final int[][] layoutA = {
	            {5243000, 0, 1500, 0},
	            {10485880, 0, 3000, 0},
	            {7864520, 0, 4500, 0}};
	    
		final int[][] layoutB = {
		            {5243000, 0, 1500, 0},
		            {10485880, 0, 3000, 0},
		            {10485960, 0, 4500, 0},
		            {5243080, 0, 6000, 0}};
		final int[][] layoutC = {
		            {5243000, 0, 1500, 0},
		            {10485880, 0, 3000, 0},
		            {10485960, 0, 4500, 0},
		            {5243080, 0, 6000, 0},
		            {7864480, 0, 7500, 0}};
		
		/**
		 * Null until selectTrack runs, and render reads it, so selectTrack must come before the
		 * first render.
		 */
		int[][] track = null;

		public RhythmGame() {
			this.view = new Animation();
			this.step = 0;
			this.startTime = 0L;
			this.elapsed = 0;

			try {
				this.view = new Animation();
				// A failed sprite load is swallowed, leaving an unprepared Animation.
				SpriteLoader.getInstance().load((short) 129, this.view);
				this.view.prepare();
			} catch (Exception ignored) {}

			// reset(0) starts no clock; play needs reset(1).
			reset(0);
		}

		/**
		 * Difficulties 0, 1 and 4 give three notes, 2 gives four and 3 gives five; any other value
		 * keeps the previous track.
		 */
		public final void selectTrack(int difficulty) {
			switch (difficulty) {
				case 0:
				case 1:
				case 4:
					this.track = new int[this.layoutA.length][];
					System.arraycopy(this.layoutA, 0, this.track, 0, this.layoutA.length);
					break;
				case 2:
					this.track = new int[this.layoutB.length][];
					System.arraycopy(this.layoutB, 0, this.track, 0, this.layoutB.length);
					break;
				case 3:
					this.track = new int[this.layoutC.length][];
					System.arraycopy(this.layoutC, 0, this.track, 0, this.layoutC.length);
			}

			for (int i = 0; i < this.track.length; i++)
				this.track[i][1] = Game.random(0, 9);
		}

		public final void reset(int mode) {
			this.mode = mode;
			this.step = 0;
			this.elapsed = 0;
			this.pressedKey = 0;
			if (mode == 1) {
				this.startTime = System.currentTimeMillis();
			}
		}

		public final void keyPressed(int keyCode) {
			// While the tooltip is active, keys go to it and never count as a press.
			if (Game.navigator.tooltip.isActive()) {
				Game.navigator.tooltip.onKey(keyCode);
				return;
			}
			// Holds the last key code pressed; zero means nothing pending.
			this.pressedKey = keyCode;
		}

		public final void keyReleased() {
			// A press released before the next render is never judged.
			this.pressedKey = 0;
		}

		/**
		 * After this, Game.rhythmGame no longer points at this game, which render checks before
		 * drawing notes.
		 */
		private static void endGame() {
			Game.navigator.inCutscene = false;
			RhythmGame game = Game.rhythmGame;
			game.view.release();
			Game.rhythmGame = null;

			if (Game.navigator.listener != null) {
				Game.navigator.listener.onEvent(0, 0, null);
			}
		}

		private boolean matchesKey(int key) {

			// With no press pending, pressedKey is 0 and digit is -48, so no non-negative key
			// matches.
			int digit = this.pressedKey - 48;
			
			
			if (digit == key) return true;
			return false;
		}

		public final void render(Graphics g) {
	        for (int i = 1; i < this.track.length; i++) {
	            int color = 16777215;
	            
	            int x0 = this.track[(i - 1)][0] >> 16 & 0xFFFF;
	            int y0 = this.track[(i - 1)][0] & 0xFFFF;
	            int x1 = this.track[i][0] >> 16 & 0xFFFF;
	            int y1 = this.track[i][0] & 0xFFFF;
	            if (this.step >= i) {
	              color = 16776960;
	            }
	            g.setColor(color);
	            g.drawLine(x0, y0, x1, y1);
	            g.drawLine(x0 - 1, y0 - 1, x1 - 1, y1 - 1);
	            // Three offset lines thicken each segment.
	            g.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1);
	          }
	          // Judging uses a window of 200 ms either side of the target. The right key inside it
	          // marks the note hit and advances. A wrong key inside it, any key before it, or no
	          // right key by its end ends the game.
	          if (this.mode != 0) {
	            // All notes judged: the success path.
	            if (this.step >= this.track.length) {
	              Game.setVar("游戏结束", 1);
	              endGame();
	            } else {
	              this.elapsed = 
	                ((int)(System.currentTimeMillis() - this.startTime));
	              
	              
	              int[] note = this.track[this.step];
	              int time = note[2];
	              int expectedKey = note[1];
	              // For a target of 3000 ms, the right digit from 2800 to 3200 hits; any key at
	              // 2700 ends the game; nothing by 3201 ends it.
	              if ((this.elapsed >= time - 200) && (this.elapsed <= time + 200) && 
                  (matchesKey(expectedKey))) {
	                // Packs state 1 with frame 0, starting the hit animation.
	                note[3] = 65536;
	                this.step += 1;
	                // Clears the press so it cannot count toward the next note.
	                this.pressedKey = 0;
	              }
	              else if ((this.elapsed>= time - 200) && (this.elapsed <= time + 200) && 
	                (this.pressedKey != 0) && (!matchesKey(expectedKey)))  {
	                endGame();
	              }
	              else if ((this.elapsed < time - 200) && 
	                (this.pressedKey != 0)) {
	                endGame();
	              }
	              else if (this.elapsed > time + 200) {
	                endGame();
	              }
	            }
	          }
	          // A game that just ended has released its sprite: nothing more to draw.
	          if (Game.rhythmGame != this) return;

	          for (int i = 0; i < this.track.length; i++) {
	            int[] note = this.track[i];
	            int x = note[0] >> 16 & 0xFFFF;
	            int y = note[0] & 0xFFFF;
	            int time = note[2];
	            int key = note[1];
	            // State 0 loops frames 0 and 1 of animation key, state 1 plays frames 0 to 3 of
	            // animation key + 20, then 131072 packs state 2, and state 2 holds frame 0.
	            int state = note[3] >> 16 & 0xFFFF;
	            int frame = note[3] & 0xFFFF;
	            if (state == 0) {
	            	this.view.sprite.drawFrame(g, key + 0, frame, x, y, this.view);
		              if (time - this.elapsed <= 1500) {
		                // The radius shrinks in 100 ms steps: 1500 ms left gives 60, 500 gives 30,
		                // 200 ms late gives 9, so no ring; the shift keeps it even.
		                int radius = (time - this.elapsed) / 100 * 3 + 15;
		                radius = radius >> 1 << 1;
		                if (radius >= 15) {
		                  g.setColor(268435455);
		                  g.drawArc(x - radius - 2, y - radius - 2, 
		                    (radius << 1) + 4, (radius << 1) + 4, 0, 360);
		                  g.drawArc(x - radius - 1, y - radius - 1, 
		                    (radius << 1) + 2, (radius << 1) + 2, 0, 360);
		                  g.drawArc(x - radius, y - radius, radius << 1, 
		                    radius << 1, 0, 360);
		                }
		              }
		              frame++;
		              if (frame >= 2) frame = 0; 
		              note[3] = (state << 16 | frame & 0xFFFF);
	            }else if (state == 1) {
	              this.view.sprite.drawFrame(g, key + 20, frame, x, y, this.view);
	              frame++;
	              if (frame >= 4) {
	                note[3] = 131072;
	              } else
	                note[3] = (state << 16 | frame & 0xFFFF);
	            }
	            else if (state == 2) {
	              this.view.sprite.drawFrame(g, key + 0, 0, x, y, this.view);
	            }
	          }
	        }
}
