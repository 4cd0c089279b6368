/*
 * Animation listener that FadeOutRunnable attaches to its fade-out. When the animation ends, it
 * sets the runnable's image view to GONE and removes its drawable. The start and repeat callbacks
 * do nothing.
 */
package de.ralsabex.tourenframework.app.mainMenu;

import android.view.View;
import android.view.animation.Animation;

/*
 * Hides and clears the image when the fade out animation has ended
 */
class FadeOutAnimationListener implements Animation.AnimationListener {

	private final FadeOutRunnable runnable;

	
	FadeOutAnimationListener(FadeOutRunnable runnable) {
		this.runnable=runnable;
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		runnable.imageView.setVisibility(View.GONE);
		runnable.imageView.setImageDrawable(null);
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
	}


	@Override
	public void onAnimationStart(Animation animation) {
	}
}
