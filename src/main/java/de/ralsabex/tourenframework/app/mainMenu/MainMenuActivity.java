/*
 * Main menu screen. On a fresh start, onCreate may show an ad splash image. It also switches the
 * data bundle if the intent names one, cancels this app's notifications, and wires each button to
 * open a list, map, gallery, web page or content pack activity with intent extras. showAd hides
 * the action bar and posts a FadeOutRunnable, which restores the bar and fades the image after
 * 2000 ms. onPause sets isPaused and onResume clears it, so configuration changes re-show the ad
 * only while the screen is visible. Menu key releases are consumed until nine quick releases in a
 * row, and debuggable builds get an extra Debugging menu entry.
 */
package de.ralsabex.tourenframework.app.mainMenu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.advertising.AdBackgroundSplashHelper;
import de.ralsabex.tourenframework.app.contentpacks.ContentpacksActivity;
import de.ralsabex.tourenframework.app.datapacks.DataManager;
import de.ralsabex.tourenframework.app.gallery.GalleryActivity;
import de.ralsabex.tourenframework.app.helpers.DebugActivity;
import de.ralsabex.tourenframework.app.helpers.DebugHelper;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.location.LocationAwareActivity;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;
import de.ralsabex.tourenframework.app.map.MapActivity;
import de.ralsabex.tourenframework.app.webView.DatenschutzHelper;
import de.ralsabex.tourenframework.app.webView.WebViewActivity;

public class MainMenuActivity extends LocationAwareActivity {

	/**
	 * Menu key releases counted since the last reset; onKeyUp hands the key on only once this
	 * exceeds 8.
	 */
	private int keyCounter=0;
	
	/**
	 * Event time of the last counted menu key release, or 0 after a reset; a gap of more than 3000
	 * ms from it resets the count.
	 */
	private long lastMenuButtonUpTime;

	/**
	 * Static, so it lasts for the whole process across activity recreations and limits the handler
	 * install below to a single call.
	 */
	private static boolean exceptionHandlerInstalled;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageViewAsyncLoad.initIfNotInited(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_activity);

		// once per process: a crash writes a log before the previous handler runs
		if (!exceptionHandlerInstalled) {
			DebugHelper.installUncaughtExceptionHandler(getApplicationContext());
			exceptionHandlerInstalled = true;
		}
		
		// The splash shows only on a fresh start, not when recreating from saved state; false lets
		// the helper choose a new image.
		if (savedInstanceState==null)
			showAd(false);

		// switch to the data bundle given in the intent
		String newDBLName = getIntent().getStringExtra("dataBundleName");
		// If the extra is absent, the current data bundle stays as it is.
		if (newDBLName!=null)
			(new DataManager(this)).setCurrentDataBundleName(newDBLName);

		setTitle(getResources().getString(R.string.title_long));

		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();	// remove all notifications of this app

		/*
		 * Layout
		 */			
		findViewById(R.id.buttonAll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Full list with the all-items title and filterType Touren, and no additional
				// conditions.
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				intent.putExtra("title", getResources().getString(R.string.title_all));
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});

		
		findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, MapActivity.class);
				intent.putExtra("title", getResources().getString(R.string.title_all));
				intent.putExtra("filterType", "Map");
				startActivity(intent);
			}
		});

		
		findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, GalleryActivity.class);
				intent.putExtra("title", "Bilder");
				startActivity(intent);
			}
		});	
		
		findViewById(R.id.buttonFiltered1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				// additionalConditions is an SQL fragment handed to the list. The first three
				// buttons split zDouble_0 into below 2, 2 to 5, and above 5. BETWEEN is inclusive,
				// so a value of exactly 2 or exactly 5 falls in the middle band only.
				intent.putExtra("additionalConditions", " zDouble_0 < 2 ");
				// The list title is the pressed button's own label text.
				intent.putExtra("title", ((Button) v).getText());
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});
		findViewById(R.id.buttonFiltered2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				intent.putExtra("additionalConditions", " zDouble_0 BETWEEN 2 AND 5 ");
				intent.putExtra("title", ((Button) v).getText());
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});
		findViewById(R.id.buttonFiltered3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				intent.putExtra("additionalConditions", " zDouble_0 > 5  ");
				intent.putExtra("title", ((Button) v).getText());
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});
		
		findViewById(R.id.buttonFiltered4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				// These three buttons select rows whose zInteger_1 equals 0, 1 or 2 respectively.
				intent.putExtra("additionalConditions", " zInteger_1 == 0 ");
				intent.putExtra("title", ((Button) v).getText());
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});
		findViewById(R.id.buttonFiltered5).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				intent.putExtra("additionalConditions", " zInteger_1 == 1 ");
				intent.putExtra("title", ((Button) v).getText());
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});
		findViewById(R.id.buttonFiltered6).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				intent.putExtra("additionalConditions", " zInteger_1 == 2 ");
				intent.putExtra("title", ((Button) v).getText());
				intent.putExtra("filterType", "Touren");
				startActivity(intent);
			}
		});
			
		
		findViewById(R.id.buttonFavorites).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				// Favorites list with a fixed title and no filterType extra.
				intent.putExtra("favorites", true);
				intent.putExtra("title", "Favoriten");
				startActivity(intent);
			}
		});
		findViewById(R.id.buttonHistory).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ItemsListActivity.class);
				intent.putExtra("history", true);
				// The history list also asks ItemsListActivity to hide its sort button.
				intent.putExtra("noSortButton", true);
				intent.putExtra("title", "Chronik");
				startActivity(intent);
			}
		});	
		
		findViewById(R.id.buttonImprint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, WebViewActivity.class);
				intent.putExtra("document", "Impressum.html");
				startActivity(intent);
			}
		});	
			
		findViewById(R.id.buttonContentPacks).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, ContentpacksActivity.class);
				startActivity(intent);
			}
		});	
		
 		findViewById(R.id.buttonMoreApps).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, WebViewActivity.class);
				intent.putExtra("document", "moreApps/moreApps.html");
				intent.putExtra("title", "Weitere Apps");
				startActivity(intent);
			}
		});	 
        
 		DatenschutzHelper.addDatenschutzButton(this);
 		
	}
	
	
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        // Blocks onConfigurationChanged from showing the ad until onResume clears the flag.
        isPaused=true;
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only while visible and on a tablet does a configuration change re-show the ad. It passes
		// true, so the helper keeps the current image and only picks it for the new orientation.
		if (!isPaused)			
			if (LayoutUtils.isTabletDevice(this))
				showAd(true);
	}

	
	/**
	 * Set in onPause and cleared in onResume; only onConfigurationChanged reads it.
	 */
	boolean isPaused;
	
	
	
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        isPaused = false;

        // On tablets, every resume shows the ad and may pick a new image (false). On other
        // devices, only the fresh-start call in onCreate shows it.
        if (LayoutUtils.isTabletDevice(this))
			showAd(false);
    }
	
	
    private void showAd(boolean dontChangeFromCurrentImage) {
		// The dontShowAd intent extra turns the splash off entirely; a null drawable from the
		// helper below also means nothing is shown.
		if (getIntent().getBooleanExtra("dontShowAd", false))
			return;
		// The helper is told whether the screen is currently in landscape, so it can return an
		// image for that orientation.
		Drawable ad = AdBackgroundSplashHelper.get().currentImageForIOLandscape(
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, this, dontChangeFromCurrentImage);
		if (ad == null)
			return;
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setImageDrawable(ad);
		imageView.setVisibility(View.VISIBLE);
		// The action bar stays hidden while the image is visible; FadeOutRunnable shows it again.
		getSupportActionBar().hide();
		// A Handler created here posts to the UI thread, because showAd runs only from lifecycle
		// callbacks. So the runnable can touch views 2000 ms later.
		new Handler().postDelayed(new FadeOutRunnable(this, imageView), 2000);
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    

	@Override
	protected boolean shouldShowPlayServicesErrorDialog() {
		return true;
	}

		
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// the menu key is consumed until it has been released nine times in a row
		if (keyCode==KeyEvent.KEYCODE_MENU) {
			// Example: releases at 1000 and 2000 ms count 1 and 2. A release at 6000 ms is more
			// than 3000 ms after 2000, so it resets both fields without counting. The next release
			// then counts as 1. The very first release has lastMenuButtonUpTime 0 and always
			// counts.
			if (lastMenuButtonUpTime>0 && (event.getEventTime()-lastMenuButtonUpTime) > 3000) {
				keyCounter=0;
				lastMenuButtonUpTime =0;
			} else {
				lastMenuButtonUpTime=event.getEventTime();
				keyCounter++;
				// The ninth quick release (counter 9), and every quick one after it, goes to the
				// default key handling; releases one to eight fall through to return true and are
				// consumed.
				if (keyCounter>8)
					return super.onKeyUp(keyCode, event);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The extra entry appears only when DebugHelper.isDebuggable reports true; its click opens
		// DebugActivity and returns true to mark the click as handled.
		if (DebugHelper.isDebuggable(this)) {
			menu.add("Debugging").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(MainMenuActivity.this, DebugActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}
		// Returning true makes the inflated menu visible.
		return true;
	}

	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	  
}
