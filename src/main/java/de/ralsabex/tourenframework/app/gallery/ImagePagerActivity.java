/*
 * Shows the images in a swipeable pager. It starts at the position passed in the intent, or at the
 * saved position after the activity is recreated. It takes the parallel name and key arrays from
 * GalleryActivity and hands them to ImagePagerAdapter. Its menu action opens DetailsActivity for
 * the subject of the page currently shown.
 */
package de.ralsabex.tourenframework.app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.BaseActivity;
import de.ralsabex.tourenframework.app.details.DetailsActivity;

public class ImagePagerActivity extends BaseActivity {

    /**
     * Bundle key that keeps the current page across activity recreation.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_image_pager_activity);

        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        String[] imageUrls = bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
        long[] pks = bundle.getLongArray(GalleryActivity.IMAGE_PKS);
        // Defaults to the first page when the intent carries no position.
        int pagerPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent, so recreation returns to the page last
            // viewed rather than the one first tapped.
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before setCurrentItem. If the layout's pager is an ImagePager,
        // its override then fills in the headings for the starting page.
        pager.setAdapter(new ImagePagerAdapter(this, imageUrls, pks));
        pager.setCurrentItem(pagerPosition);
   
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_page_view, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The listener reads pager.getCurrentItem() at click time, so it always targets the page
        // visible then.
        menu.findItem(R.id.action_details).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ImagePagerActivity.this, DetailsActivity.class);
                // DetailsActivity receives the key as a String under "pk"; this needs imagePKs to
                // be non-null.
                intent.putExtra("pk", String.valueOf(((ImagePagerAdapter)pager.getAdapter()).imagePKs[pager.getCurrentItem()]));
                startActivity(intent);
                return true;
            }
        });
        return true;
    }
}
