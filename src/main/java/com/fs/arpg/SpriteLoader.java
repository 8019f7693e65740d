package com.fs.arpg;

/**
 * Binds sprites to Animations by id: the definition comes from AnimationManager, the images are
 * attached to the Animation by the definition's SpriteImageLoader.
 */
public final class SpriteLoader {
	private static SpriteLoader instance;

	public static SpriteLoader getInstance() {
		if (instance == null) {
			instance = new SpriteLoader();
		}
		return instance;
	}

	private SpriteLoader() {
	}

	/**
	 * Binds sprite id to the animation and attaches its images, replacing what it showed before,
	 * and rewinds to the first entry (the sequence fields stay as they are). An unknown id binds a
	 * sprite that draws nothing.
	 */
	public final void load(short id, Animation animation) {
		animation.destroy();
		AnimationResource res = AnimationManager.getInstance().get(id);
		animation.sprite = res;
		animation.data = res.data;
		res.loader.load(animation);
		animation.frame = 0;
	}

	public final void loadAnimation(short id, Animation animation) {
		load(id, animation);
	}

	/**
	 * The scripts bind with register, then set animFrame/posX/posY and call prepare().
	 */
	public final void register(short id, Animation animation) {
		load(id, animation);
	}

	/**
	 * Binds sprite id to an actor (Actor.sprite) for a script animation; the script keeps the
	 * actor's own sprite in savedSprite first and then sets the sequence and calls applyFrame().
	 */
	public final void register(short id, Actor actor) {
		AnimationManager.getInstance().load(id, actor);
	}

	/**
	 * Frees the images of sprite id (see AnimationManager.release).
	 */
	public final void release(int id) {
		AnimationManager.getInstance().release((short) id);
	}

	public final void releaseSprite(AnimationResource sprite) {
		AnimationManager.getInstance().release(sprite);
	}
}
