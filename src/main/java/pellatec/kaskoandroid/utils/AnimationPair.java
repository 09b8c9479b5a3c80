/*
 * Holds an incoming and an outgoing view animation, together with the slide type that produced
 * them and whether they play the reversed direction. AnimationUtils builds these pairs, and for
 * noAnimation both animations are null.
 */
package pellatec.kaskoandroid.utils;

import android.view.animation.Animation;

public class AnimationPair {
	private AnimationUtils.animationType animationType;
	private Animation inAnimation;
	private Animation outAnimation;
	/**
	 * Stays false unless set through the four-argument constructor or setReversed. AnimationUtils
	 * passes true only from getReverseAnimationPair.
	 */
	private boolean isReversed;
	
	/**
	 * Leaves isReversed at its default of false.
	 */
	public AnimationPair(AnimationUtils.animationType animationType, Animation inAnimation, Animation outAnimation) {
		this.animationType = animationType;
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	public AnimationPair(AnimationUtils.animationType animationType, Animation inAnimation, Animation outAnimation, boolean isReversed) {
		this.animationType = animationType;
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
		this.isReversed = isReversed;
	}
	
	public AnimationUtils.animationType getAnimationType() {
		return animationType;
	}
	
	public void setAnimationType(AnimationUtils.animationType animationType) {
		this.animationType = animationType;
	}
	
	public Animation getInAnimation() {
		return inAnimation;
	}
	
	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}
	
	public Animation getOutAnimation() {
		return outAnimation;
	}
	
	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	public boolean isReversed() {
		return isReversed;
	}

	public void setReversed(boolean isReversed) {
		this.isReversed = isReversed;
	}
}
