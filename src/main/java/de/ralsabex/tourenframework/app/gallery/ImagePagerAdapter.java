/*
 * Builds the pages of a view pager from an array of image names. Each page is a frame holding a
 * full-size image view and a centered progress bar; it is added to the container and returned as
 * the page key. The image is then fetched asynchronously from the additional-resources server
 * path. The listener hides the spinner whether loading finishes or fails. destroyItem removes that
 * same frame, which is why isViewFromObject compares by identity.
 */
package de.ralsabex.tourenframework.app.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;

import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoadListener;

/**
 * One page per image name, an image with a progress bar until it is loaded. A name without a path
 * is a tour picture in pictures/, others (trailmaps/...) keep their path, the same paths under
 * which ContentPackContentDownloader caches them.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private final Context ctx;
	private final String[] imageNames;
	/**
	 * Subject keys parallel to the image names, or null.
	 */
	public long[] imagePKs;

	public ImagePagerAdapter(Context ctx, String[] imageNames, long[] imagePKs) {
		this.ctx = ctx;
		this.imageNames = imageNames;
		this.imagePKs = imagePKs;
	}

	@Override
	public int getCount() {
		return imageNames.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FrameLayout page = new FrameLayout(ctx);
		ImageView iv = new ImageView(ctx);
		final ProgressBar progress = new ProgressBar(ctx);
		page.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		page.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		container.addView(page);

		String name = imageNames[position];
		// Example: "a.jpg" becomes "pictures/a.jpg", "/trailmaps/x.png" loses its leading slash to
		// "trailmaps/x.png", and "trailmaps/x.png" stays as it is. Joining with "/" below
		// therefore puts one slash between the server path and the relative path.
		String path = !name.contains("/") ? "pictures/" + name : name.startsWith("/") ? name.substring(1) : name;
		ImageViewAsyncLoad.loadImageAsync(iv, name, AppConfig.getAdditionalResourcesWebserverPath(ctx) + "/" + path,
				new ImageViewAsyncLoadListener() {
					@Override
					public void imageLoadingFinished() {
						progress.setVisibility(View.GONE);
					}

					@Override
					public void imageLoadingFailed(Context ctx, FailReason failReason) {
						// The super call keeps the listener's default failure handling before the
						// spinner is hidden.
						super.imageLoadingFailed(ctx, failReason);
						progress.setVisibility(View.GONE);
					}
				});
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
