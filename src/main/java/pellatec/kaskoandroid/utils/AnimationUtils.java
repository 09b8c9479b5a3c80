/*
 * Builds Android view animations for view transitions, all timed and eased from two settings in
 * Constants. getAnimationPair and getReverseAnimationPair choose a slide type's in and out
 * animations, and the reverse swaps the directions so that going back mirrors going forward. Every
 * slide, translate and scale factory takes its duration from getViewFlipSpeed and its easing from
 * getInterpolator, which both read Constants.interpolatorType, so that one value changes speed and
 * easing together. The alpha animations keep linear easing.
 */
package pellatec.kaskoandroid.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
	/**
	 * noAnimation yields a pair whose animations are null, so a caller gets nothing to start.
	 */
	public enum animationType {
		slideLeft, slideRight, noAnimation
	}
	
	public static AnimationPair getAnimationPair(animationType animationType) {
		AnimationPair animationPair = null;
		
		switch (animationType) {
		// slideLeft moves content leftward: the new view enters from the right edge while the old
		// one leaves to the left.
		case slideLeft:
			animationPair = new AnimationPair(animationType, inFromRightAnimation(), outToLeftAnimation());
			break;
			
		case slideRight:
			animationPair = new AnimationPair(animationType, inFromLeftAnimation(), outToRightAnimation());
			break;
			
		case noAnimation:
			animationPair = new AnimationPair(animationType, null, null);
			break;	
		}
		
		return animationPair;
	}

	public static AnimationPair getReverseAnimationPair(animationType animationType) {
		AnimationPair animationPair = null;
		
		switch (animationType) {
		// Reversed slideLeft plays the mirror image, with the new view coming from the left and
		// the old one leaving to the right, and it marks the pair reversed. The noAnimation case
		// does not set the flag.
		case slideLeft:
			animationPair = new AnimationPair(animationType, inFromLeftAnimation(), outToRightAnimation(), true);
			break;
			
		case slideRight:
			animationPair = new AnimationPair(animationType, inFromRightAnimation(), outToLeftAnimation(), true);
			break;
			
		case noAnimation:
			animationPair = new AnimationPair(animationType, null, null);
			break;	
		}
		
		return animationPair;
	}
	
	
	
	/**
	 * The four-delta TranslateAnimation constructor takes absolute pixel offsets, unlike the
	 * parent-relative slides below. fillAfter keeps the view at its end position once the
	 * animation finishes.
	 */
	public static Animation translateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, boolean fillAfter) {
		Animation translateAnim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		translateAnim.setDuration(getViewFlipSpeed());
		translateAnim.setInterpolator(getInterpolator());
		
		translateAnim.setFillAfter(fillAfter);
		return translateAnim;
	}
	
	/**
	 * In this typed variant, each value is read as absolute, relative to self or relative to
	 * parent according to its type argument. Fill-after stays at the Animation default.
	 */
	public static Animation translateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
		Animation translateAnim = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
		translateAnim.setDuration(getViewFlipSpeed());
		translateAnim.setInterpolator(getInterpolator());
		
		return translateAnim;
	}
	
	public static Animation alphaAnimation(float fromAlpha, float toAlpha, boolean fillAfter) {
		Animation alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnim.setFillAfter(fillAfter);
		alphaAnim.setDuration(getViewFlipSpeed());
		// Fades use linear easing regardless of interpolatorType, though their duration still
		// follows it.
		alphaAnim.setInterpolator(new LinearInterpolator());
		
		return alphaAnim;
	}
	
	public static Animation fadeInAnimation(boolean fillAfter) {
		return alphaAnimation(0, 1, fillAfter);
	}
	
	public static Animation fadeOutAnimation(boolean fillAfter) {
		return alphaAnimation(1, 0, fillAfter);
	}
	
	
	
	public static Animation expandVerticalAnimation() {
		// Scales the height from 0 to 1 with the width fixed and the pivot at the view's top-left,
		// so the view unrolls downward from its top edge. contractVerticalAnimation runs the same
		// motion in reverse.
		Animation eva = new ScaleAnimation(
				1, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		eva.setDuration(getViewFlipSpeed());
		eva.setInterpolator(getInterpolator());
		
		return eva;
	}
	
	public static Animation contractVerticalAnimation() {
		Animation cva = new ScaleAnimation(
				1, 1, 1, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		cva.setDuration(getViewFlipSpeed());
		cva.setInterpolator(getInterpolator());
		
		return cva;
	}
	
	public static Animation inFromRightAnimation() {
		// RELATIVE_TO_PARENT 1.0 is one full parent width, so the view starts just beyond the
		// parent's right edge and ends in place.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

		inFromRight.setDuration(getViewFlipSpeed());
		inFromRight.setInterpolator(getInterpolator());
		
		return inFromRight;
	}

	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		
		outtoLeft.setDuration(getViewFlipSpeed());
		outtoLeft.setInterpolator(getInterpolator());
		
		return outtoLeft;
	}

	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		
		inFromLeft.setDuration(getViewFlipSpeed());
		inFromLeft.setInterpolator(getInterpolator());
		
		return inFromLeft;
	}

	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		
		outtoRight.setDuration(getViewFlipSpeed());
		outtoRight.setInterpolator(getInterpolator());
		
		return outtoRight;
	}
	
	public static Animation inFromBottomAnimation() {
		// The vertical counterpart starts one parent height below and rises into place. It pairs
		// with outToTopAnimation, which moves the old view up by one parent height.
		Animation inFromBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

		inFromBottom.setDuration(getViewFlipSpeed());
		inFromBottom.setInterpolator(getInterpolator());
		
		return inFromBottom;
	}
	
	public static Animation outToTopAnimation() {
		Animation outtoTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
		
		outtoTop.setDuration(getViewFlipSpeed());
		outtoTop.setInterpolator(getInterpolator());
		
		return outtoTop;
	}
	
	
	
	/**
	 * Reads the duration table at index interpolatorType, so that value must stay within the
	 * table's seven entries. With the current value 2, this gives 600 ms.
	 */
	public static int getViewFlipSpeed() {
		return Constants.VIEW_FLIP_SPEED_MS[Constants.interpolatorType];
	}
	
	public static Interpolator getInterpolator() {
		BaseInterpolator interpolator = null;
		
		// Cases 0 to 6 line up with the seven VIEW_FLIP_SPEED_MS entries. With interpolatorType 2
		// the easing is accelerate-decelerate, and unlisted values fall back to accelerate.
		switch (Constants.interpolatorType) {
		case 0:
			interpolator = new AccelerateInterpolator();
			break;
		
		case 1:
			interpolator = new DecelerateInterpolator();
			break;
		
		case 2:
			interpolator = new AccelerateDecelerateInterpolator();
			break;
		
		case 3:
			interpolator = new AnticipateInterpolator();
			break;
		
		case 4:
			interpolator = new OvershootInterpolator();
			break;
			
		case 5:
			interpolator = new AnticipateOvershootInterpolator();
			break;
			
		case 6:
			interpolator = new BounceInterpolator();
			break;
		
		default:
			interpolator = new AccelerateInterpolator();
			break;
		}
		
		return interpolator;
	}
}
