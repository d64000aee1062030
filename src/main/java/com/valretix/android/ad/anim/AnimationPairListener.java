/*
 * Lets an animation lookup return its show and hide animations in one call.
 */
package com.valretix.android.ad.anim;

import android.view.animation.Animation;

/**
 * Receives the show and hide animations of one animation type; both are null for an unknown type.
 */
public interface AnimationPairListener {
	void onAnimationPair(Animation showAnimation, Animation hideAnimation);
}
