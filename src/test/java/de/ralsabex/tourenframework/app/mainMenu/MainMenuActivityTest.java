package de.ralsabex.tourenframework.app.mainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
	}

	@Test
	public void launcherOpensMainMenuWithTitleAndButtons() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();

		assertEquals(activity.getString(R.string.title_long), activity.getTitle().toString());
		for (int id : new int[] { R.id.buttonAll, R.id.buttonMap, R.id.buttonGallery, R.id.buttonFiltered1,
				R.id.buttonFiltered6, R.id.buttonFavorites, R.id.buttonHistory, R.id.buttonImprint,
				R.id.buttonContentPacks, R.id.buttonMoreApps })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("Alle Touren", ((Button) activity.findViewById(R.id.buttonAll)).getText().toString());
	}
}
