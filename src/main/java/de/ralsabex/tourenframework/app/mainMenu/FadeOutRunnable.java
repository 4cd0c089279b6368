/*
 * Runnable that MainMenuActivity.showAd posts two seconds after the ad image appears. It shows the
 * action bar again and starts the fade_out animation on the image. It then attaches a
 * FadeOutAnimationListener, which hides and clears the image once the fade ends.
 */
package de.ralsabex.tourenframework.app.mainMenu;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.talmelix.fahrradguide.bayern.R;

/*
 * Shows the action bar and fades out the image
 */
class FadeOutRunnable implements Runnable {

	final MainMenuActivity activity;
	final ImageView imageView;


	FadeOutRunnable(MainMenuActivity activity, ImageView imageView) {
		this.activity=activity;
		this.imageView=imageView;
	}


	@Override
	public void run() {
		activity.getSupportActionBar().show();
		Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
		assert(fadeOut!=null);
		imageView.startAnimation(fadeOut);
		fadeOut.setAnimationListener(new FadeOutAnimationListener(this));
	}

}
