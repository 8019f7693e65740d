package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music: one MIDI track at a time from the resource "/" + name, looping, at the
 * volume of the settings gauge (0..5). Media errors only leave the game silent.
 */
public final class MusicPlayer {
	private static MusicPlayer instance;

	/** Volume step 0..5 shown by the settings gauge; 0 is silent. */
	public int volume = 3;

	/** Name of the track that plays or played last, null for none. */
	private String track;

	/** Whether the track should be heard (it is silent while volume is 0). */
	private boolean wanted;

	private javax.microedition.media.Player player;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	private MusicPlayer() {
	}

	/**
	 * Plays the named track from its start, looping; the track already playing keeps on.
	 */
	public final synchronized void play(String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		if (this.wanted && this.player != null && name.equals(this.track)) {
			return;
		}
		this.close();
		this.track = name;
		this.wanted = true;
		this.open();
	}

	/** Stops the music; restoreState() can play the same track again. */
	public final synchronized void stop() {
		this.wanted = false;
		this.close();
	}

	/** Stops the music and forgets the track. */
	public final synchronized void flush() {
		this.stop();
		this.track = null;
	}

	/** Plays the last track again after stop() (or after the game was interrupted). */
	public final synchronized void restoreState() {
		if (this.track == null) {
			return;
		}
		this.close();
		this.wanted = true;
		this.open();
	}

	public final synchronized void volumeUp() {
		if (this.volume < 5) {
			this.volume++;
			this.applyVolume();
		}
	}

	public final synchronized void volumeDown() {
		if (this.volume > 0) {
			this.volume--;
			this.applyVolume();
		}
	}

	/**
	 * Part of the save game: whether music plays (boolean) and the track name (UTF, "" for none).
	 * load reads the same two fields and starts that track.
	 */
	public final synchronized void save(DataOutputStream out) throws IOException {
		out.writeBoolean(this.wanted && this.track != null);
		out.writeUTF(this.track == null ? "" : this.track);
	}

	public final synchronized void load(DataInputStream in) throws IOException {
		boolean playing = in.readBoolean();
		String name = in.readUTF();
		this.close();
		this.track = name.length() == 0 ? null : name;
		this.wanted = playing && this.track != null;
		this.open();
	}

	/** Starts the wanted track when the volume is above 0. */
	private void open() {
		if (!this.wanted || this.track == null || this.volume == 0) {
			return;
		}
		try {
			InputStream in = this.getClass().getResourceAsStream("/" + this.track);
			if (in == null) {
				return;
			}
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.realize();
			this.player.prefetch();
			this.player.setLoopCount(-1);
			this.setLevel();
			this.player.start();
		} catch (Exception e) {
			this.close();
		}
	}

	private void close() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.close();
		} catch (Exception e) {
		}
		this.player = null;
	}

	/** Volume 0 silences the track; raising it again starts the track anew. */
	private void applyVolume() {
		if (this.volume == 0) {
			this.close();
		} else if (this.player == null) {
			this.open();
		} else {
			this.setLevel();
		}
	}

	private void setLevel() {
		VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(this.volume * 20);
		}
	}
}
