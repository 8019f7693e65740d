package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on its first start it reads the application properties, creates the canvas and the
 * objects every scene needs, and shows the main menu behind a loading screen.
 */
public final class GameMidlet extends MIDlet {
	/** Set once destroyApp ran. */
	private boolean destroyed;

	protected final void startApp() {
		if (Game.canvas == null) {
			Game.midlet = this;
			this.readProperties();
			ScriptInterpreter.initArchive();
			Game.platform = new Platform();
			Game.linkProvider = new LinkProvider();
			Game.actionMenu = new Menu();
			Game.actionMenu.loadResources();
			FrameCounter canvas = new FrameCounter();
			Game.canvas = canvas;
			MainMenuScreen menu = new MainMenuScreen();
			FrameCounter.setScreen(menu);
			menu.resetScene();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.begin();
			return;
		}
		// Back from pauseApp.
		Display.getDisplay(this).setCurrent(Game.canvas);
		Game.canvas.begin();
		MusicPlayer.getInstance().restoreState();
	}

	protected final void pauseApp() {
		if (Game.canvas != null) {
			Game.canvas.pause();
		}
		MusicPlayer.getInstance().stop();
	}

	protected final void destroyApp(boolean unconditional) {
		this.destroyed = true;
		if (Game.canvas != null) {
			Game.canvas.running = false;
		}
		MusicPlayer.getInstance().flush();
	}

	/** Ends the game; the main loop calls it when Game.canvas.running was cleared. */
	final void exit() {
		if (this.destroyed) {
			return;
		}
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/**
	 * Carrier settings from the JAD: "Game-Mode", "Channel", "Login-URL", "Link-Name"; the help
	 * text is text 157 (the in-game help page shows the same), the about text names the MIDlet.
	 */
	private void readProperties() {
		Game.gameMode = this.intProperty("Game-Mode");
		Game.channel = this.intProperty("Channel");
		Game.loginUrl = this.getAppProperty("Login-URL");
		Game.defaultLinkName = this.getAppProperty("Link-Name");
		if (Game.defaultLinkName == null) {
			Game.defaultLinkName = "QQ\u6e38\u620f\u4e2d\u5fc3";
		}
		Game.helpText = TextTable.getInstance().getText((short) 157);
		StringBuffer about = new StringBuffer();
		about.append(this.property("MIDlet-Name"));
		about.append("&\u7248\u672c\uff1a").append(this.property("MIDlet-Version"));
		about.append("&").append(this.property("MIDlet-Vendor"));
		Game.aboutText = about.toString().toCharArray();
	}

	private String property(String name) {
		String value = this.getAppProperty(name);
		return value == null ? "" : value;
	}

	private int intProperty(String name) {
		try {
			return Integer.parseInt(this.property(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
