/*
 * Builds matching show and hide animations for a type code and hands both to the listener as one
 * pair, show first. Both public methods share create(), differing only in the unit and the slide
 * distances passed in.
 */
package com.valretix.util.anim;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.valretix.android.ad.anim.AnimationPairListener;
import com.valretix.common.bean.SizeInfo;

/**
 * 按动画类型生成一对显示/隐藏动画: 0 淡入淡出, 1 水平滑动, 2 缩放, 3 垂直滑动; 其他类型为null.
 */
public final class AnimationManager {
	private static AnimationManager instance;

	private AnimationManager() {
	}

	/**
	 * The context is not used; one shared instance is kept.
	 */
	public static synchronized AnimationManager getInstance(Context context) {
		if (instance == null) {
			instance = new AnimationManager();
		}
		return instance;
	}

	/**
	 * Slides move by the view's own size.
	 */
	public void play(int type, AnimationPairListener listener, long duration) {
		// With RELATIVE_TO_SELF, 1f means one full width or height of the animated view.
		listener.onAnimationPair(create(type, true, Animation.RELATIVE_TO_SELF, 1f, 1f, duration),
				create(type, false, Animation.RELATIVE_TO_SELF, 1f, 1f, duration));
	}

	/**
	 * Slides move by the given size in pixels.
	 */
	public void createAnimations(int type, SizeInfo size, AnimationPairListener listener, long duration) {
		listener.onAnimationPair(create(type, true, Animation.ABSOLUTE, size.width, size.height, duration),
				create(type, false, Animation.ABSOLUTE, size.width, size.height, duration));
	}

	private static Animation create(int type, boolean show, int unit, float width, float height, long duration) {
		Animation animation;
		switch (type) {
		case 0:
			animation = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			break;
		case 1:
			// Horizontal slide: showing enters from one width to the right and ends in place;
			// hiding leaves to the left by one width. For example, with 300 px the show starts at
			// x=300 and the hide ends at x=-300.
			animation = show ? new TranslateAnimation(unit, width, unit, 0, unit, 0, unit, 0)
					: new TranslateAnimation(unit, 0, unit, -width, unit, 0, unit, 0);
			break;
		case 2:
			// Scales from zero or to zero around the view's centre, at 0.5 of its own size on each
			// axis.
			animation = show ? new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f) : new ScaleAnimation(1f, 0f, 1f, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			break;
		case 3:
			// Vertical slide: showing rises from one height below its place, and hiding moves up
			// by one height.
			animation = show ? new TranslateAnimation(unit, 0, unit, 0, unit, height, unit, 0)
					: new TranslateAnimation(unit, 0, unit, 0, unit, 0, unit, -height);
			break;
		default:
			// Unknown types return before a duration is set, so the listener gets null for both
			// animations.
			return null;
		}
		animation.setDuration(duration);
		return animation;
	}
}
