/*
 * Shows a grid of image thumbnails and opens a swipeable full-size view at the tapped position.
 * Names and subject primary keys come from intent extras when present. Otherwise they are read
 * from the zNLSubject table, keeping only rows whose thumbnail text is non-empty, and in vario
 * apps also filtered by a content-pack condition. imageNames and imagePKs stay parallel by index,
 * and both are handed to ImagePagerActivity together with the position. The inner adapter loads
 * each thumbnail from the app's assets through the shared ImageLoader.
 */
package de.ralsabex.tourenframework.app.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.BaseActivity;
import de.ralsabex.tourenframework.app.contentpacks.VarioHelper;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.LinkedList;

public class GalleryActivity extends BaseActivity {
	
	/**
	 * Intent extra key for the long array of subject primary keys; ImagePagerActivity reads it
	 * under the same key.
	 */
	public static final String IMAGE_PKS = "IMAGE_PKS";

	/**
	 * Thumbnail file names, aligned index by index with imagePKs; the length of this array is the
	 * grid's item count.
	 */
	String[] imageNames;
	
	/**
	 * Primary keys parallel to imageNames, so imagePKs[i] is the subject shown by imageNames[i].
	 */
	long[] imagePKs;

	/**
	 * Options handed to every displayImage call made by the adapter.
	 */
	DisplayImageOptions options;

    GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_image_grid_activity);

        // Only a missing name array triggers the database fallback, so a caller that sends names
        // without keys leaves imagePKs null, and it is passed on as null.
        imageNames = getIntent().getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES");
        imagePKs = getIntent().getLongArrayExtra(IMAGE_PKS);
        
        if (imageNames == null) {
            // The trailing space is needed so the optional WHERE clause can be appended directly.
            String q = "SELECT s.zThumbnailText, s.z_pk FROM zNLSubject s ";
            if (VarioHelper.isVarioApp(this))
                q += "WHERE " + VarioHelper.contentPacksCondition(this);
            
            Cursor c = DBHelper.get(this).sql(q);
            LinkedList<String> names = new LinkedList<String>();
            LinkedList<Long> pks = new LinkedList<Long>();
            
            // A name and its key are added together, so the lists stay aligned; e.g. rows
            // (a.png,1), (null,2), (b.png,3) give names [a.jpg, b.jpg] and keys [1, 3].
            while(c.moveToNext()) {
                String thumb = c.getString(0);
                if (thumb != null && thumb.length() != 0) {
                    // String.replace changes every occurrence of ".png", not only a trailing one;
                    // e.g. "x.png" becomes "x.jpg".
                    thumb = thumb.replace(".png", ".jpg");
                    names.add(thumb);
                    pks.add(c.getLong(1));
                }
            }
            c.close();
            
            imageNames = names.toArray(new String[names.size()]);
            // Unboxes the keys into a primitive array, the type the pager activity reads with
            // getLongArray.
            imagePKs = new long[pks.size()];
            for(int i = 0; i < pks.size(); i++)
                imagePKs[i] = pks.get(i);
        }
        
        gridView = (GridView)findViewById(R.id.gridview);
        // The adapter reads imageNames at the time of each call, so the arrays must be filled
        // before this point, as they are above.
        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes imageNames and imagePKs directly, because the adapter maps
                // position n to imageNames[n].
                startImagePagerActivity(position);
            }
        });
    }

    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", imageNames);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        intent.putExtra(IMAGE_PKS, imagePKs);
        startActivity(intent);
    }

    /**
     * Builds each cell straight from imageNames by position; getItem returns null, so there are no
     * item objects.
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled cells keep their ViewHolder in the view tag, which avoids repeating the
            // findViewById lookups.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.gallery_grid_thumbnail, parent, false);
                holder = new ViewHolder();
                assert view != null;
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.imageView.setImageResource(R.drawable.default_thumbnail); // In order to properly clear previously set images (view reuse)
            String thumbFile = imageNames[position];

            // Names may arrive with or without the folder prefix; e.g. "a.jpg" becomes
            // "thumbs/a.jpg", while "thumbs/a.jpg" stays unchanged.
            if (!thumbFile.startsWith("thumbs/"))
            	thumbFile = "thumbs/" + thumbFile;

            ImageLoader.getInstance().displayImage("assets://" + thumbFile, holder.imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                	Log.w("GalleryActivity.ImageAdapter", "unable to load: " + imageUri);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Converts byte progress to a percentage; e.g. current 512 of total 2048 gives
                    // Math.round(25.0f) = 25.
                    holder.progressBar.setProgress(Math.round(100.0f * current / total));
                }
            });

            return view;
        }

        /**
         * Caches the two child views of one grid cell.
         */
        class ViewHolder {
            ImageView imageView;
            ProgressBar progressBar;
        }
    }
}
