package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Reads and keeps the sprite definitions (AnimationResource) by id, and keeps the images that
 * Effects and Actors draw with (those have no Animation of their own to hold images).
 * SpriteLoader uses the same definitions for Animations.
 */
public final class AnimationManager {
	private static AnimationManager instance;

	/**
	 * AnimationResource by sprite id. Definitions stay once read (they are small); release only
	 * frees images, so Monster.release can always look a sprite up here.
	 */
	final SortedShortMap table = new SortedShortMap(40);

	/**
	 * Images by AnimationResource.cacheKey: Animation objects used only as image holders, filled
	 * by SpriteImageLoader.
	 */
	final SortedShortMap cache = new SortedShortMap(20);

	public static AnimationManager getInstance() {
		if (instance == null) {
			instance = new AnimationManager();
		}
		return instance;
	}

	private AnimationManager() {
	}

	/**
	 * The definition of sprite id, read from /anim/<id>.dat on first use. A missing or broken file
	 * gives a sprite that draws nothing (AnimationResource.empty), so callers always get one.
	 */
	public final AnimationResource get(short id) {
		AnimationResource res = (AnimationResource) table.get(id);
		if (res != null) {
			return res;
		}
		try {
			DataInputStream in = DrawUtil.openResource(new StringBuffer("/anim/").append(id).append(".dat").toString());
			res = AnimationResource.read(id, in);
			in.close();
		} catch (Exception e) {
			res = AnimationResource.empty(id);
		}
		table.put(id, res);
		return res;
	}

	/**
	 * The cached images of a sprite, loaded on first use. Null if they cannot be loaded.
	 */
	final Animation imagesFor(AnimationResource res) {
		Animation holder = (Animation) cache.get(res.cacheKey);
		if (holder != null) {
			return holder;
		}
		holder = new Animation();
		holder.sprite = res;
		holder.data = res.data;
		res.loader.load(holder);
		if (!holder.hasImages()) {
			return null;
		}
		cache.put(res.cacheKey, holder);
		return holder;
	}

	/**
	 * Binds sprite id to an effect and loads its images; sequence and frame stay as they are.
	 */
	public final void load(short id, Effect effect) {
		effect.sprite = get(id);
		imagesFor(effect.sprite);
	}

	/**
	 * Binds sprite id to an actor (Actor.sprite) and loads its images.
	 */
	public final void load(short id, Actor actor) {
		actor.sprite = get(id);
		imagesFor(actor.sprite);
	}

	/**
	 * Frees a sprite's images: the cached holder and the ImageCache entries of its image ids.
	 * Whoever still draws it loads them again on the next draw.
	 */
	public final void release(AnimationResource res) {
		if (res == null) {
			return;
		}
		cache.remove(res.cacheKey);
		ImageCache images = ImageCache.getInstance();
		for (int i = 0; i < res.imageIds.length; i++) {
			images.evict(res.imageIds[i]);
		}
	}

	public final void release(short id) {
		release((AnimationResource) table.get(id));
	}
}
