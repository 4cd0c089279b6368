package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.ralsabex.tourenframework.app.datapacks.DataManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CloseShieldInputStream;

public class ImageViewAsyncLoad {

	/**
	 * Lookup order is: asset, local drawable, asset thumbnail, remote download.
	 * imageLoadingFinished can fire twice: once for a small thumbnail and again when the remote
	 * image arrives.
	 */
	public static void loadImageAsync(final ImageView iv, String imageName, String remoteURL, final ImageViewAsyncLoadListener listener) {
		// Image names without a path are looked up in the pictures folder.
		String processedImageName;
		// Examples: "a.jpg" becomes "pictures/a.jpg", and "/maps/x.png" becomes "maps/x.png".
		if (imageName.contains("/")) {
			// Image has full path within asset bundle:
			if (imageName.startsWith("/")) {
				// Remove leading slash
				processedImageName = imageName.substring(1);
			} else {
				processedImageName = imageName;
			}
		} else {
			processedImageName = "pictures/" + imageName;
		}

		// openFd throws for compressed assets too, which then falls through to the next
		// source.
		try (AssetFileDescriptor fd = iv.getContext().getAssets().openFd(processedImageName);
				InputStream in = fd.createInputStream()) {
			Drawable d = Drawable.createFromStream(in, null);
			iv.setImageDrawable(d);
			if (listener != null) {
				listener.imageLoadingFinished();
			}
		} catch (IOException e) {
			// The image is not inside the asset bundle
			Drawable d = DataManager.localDrawableForName(iv.getContext(), processedImageName);
			if (d != null) {
				iv.setImageDrawable(d);
				if (listener != null) {
					listener.imageLoadingFinished();
				}
			} else {
				// We do not have the resolution locally, but maybe a smaller thumbnail:
				try {
					// Trail maps get no thumbnail lookup.
					if (!processedImageName.startsWith("trailmaps/")) {
						// "pictures/a.jpg" becomes "thumbs/a.jpg". Names without "pictures/" are
						// opened unchanged.
						String thumbImage = processedImageName.replace("pictures/", "thumbs/");
						InputStream in = iv.getContext().getAssets().open(thumbImage);
						d = Drawable.createFromStream(in, null);
						in.close();
						iv.setImageDrawable(d);
						if (listener != null) {
							listener.imageLoadingFinished();
						}
					}
				} catch (IOException e2) {
					Log.e(null, "Unable to load image thumbnail: "+imageName);
				}

				// If we have a decent thumbnail (at least 200px wide), don't get the full resolution photo
				if ((iv.getDrawable() == null) || (iv.getDrawable().getIntrinsicWidth() < 200)) {
					initIfNotInited(iv.getContext());
					ImageLoader.getInstance().displayImage(remoteURL, iv, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (listener != null) {
								listener.imageLoadingFinished();
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							// Cancellation is reported as NETWORK_DENIED, which the default
							// listener does not toast.
							onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.NETWORK_DENIED, null));
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if (listener != null) {
								listener.imageLoadingFailed(view.getContext(), failReason);
							}
						}
					});
				} else {
					if (listener != null) {
						listener.imageLoadingFinished();
					}
				}
			}
		}
	}

	/**
	 * Initializes the Universal Image Loader with a disk cache in the "uil-cache" folder.
	 */
	public static void initIfNotInited(Context ctx) {
		// The loader is initialized once per process; later calls do nothing.
		if(!isInited()) {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
	        .memoryCacheExtraOptions(3000, 3000)
	        .defaultDisplayImageOptions(defaultOptions)
	        .diskCache(new UnlimitedDiscCache(new File(StorageUtils.getCacheDirectory(ctx),"uil-cache")) {

	        	/**
	        	 * If the regular save fails, the stream is copied again from its start to a
	        	 * temporary file which is renamed to the cache file if it is not empty.
	        	 */
	        	@Override
	        	public boolean save (String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
	        		/* we use CloseShieldInputStream, because UnlimitedDiscCache would close imageStream,
	        		 * but we need imageStream again for a second try to save the image data.
	        		 * The mark keeps what the first try read, for the second try to read again.
	        		 */
	        		imageStream = new BufferedInputStream(imageStream);
	        		imageStream.mark(Integer.MAX_VALUE);
	        		boolean ret = super.save(imageUri, new CloseShieldInputStream(imageStream), listener);
	        		// Save failed?
	    			if (ret == false) {
	    				// The temp file sits next to the cache file. copyFile closes imageStream
	    				// and the temp output.
	    				File imageFile = getFile(imageUri);
	    				File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
	    				// Do a non-atomic save to cache. Ignore callback events.
	    				imageStream.reset();
	    				FileHelper.copyFile(imageStream, new FileOutputStream(tmpFile));
	    				// Did temporary file get created with reasonable size?
	    				if (tmpFile.length() > 0) {
	    					// The rename result becomes the save result. An empty temp file leaves
	    					// ret false.
	    					ret = tmpFile.renameTo(imageFile);
	    				}
	    			}
	    			return ret;
	        	}

	        })
	        .build();
	        ImageLoader.getInstance().init(config);
		}
	}

	private static boolean isInited() {
		return ImageLoader.getInstance().isInited();
	}

	public static void cancelCurrentDisplay(ImageView iv, boolean butWriteToCache) {
		// Before initialization there is nothing to cancel.
		if(isInited()) {
			ImageLoader.getInstance().cancelDisplayTask(iv);
		}
	}

	/**
	 * @see com.nostra13.universalimageloader.core.ImageLoader#loadImageSync(String)
	 */
	public static Bitmap loadImageSync(Context context, String uri) {
		// Blocks the calling thread until the bitmap is loaded.
		initIfNotInited(context);
		return ImageLoader.getInstance().loadImageSync(uri);
	}
}
