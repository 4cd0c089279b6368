/*
 * Tests the debugging screen that the main menu offers only when the app is flagged debuggable.
 * The first test sets that flag, then walks the screen's buttons: save a log, export it through a
 * chooser, delete one log, delete all. A log file with modified time 0 shows what each step must
 * keep or remove. The second test sends the crash button's exception to the default
 * uncaught-exception handler and expects it to leave one log file.
 */
package de.ralsabex.tourenframework.app.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;
import de.talmelix.fahrradguide.bayern.AppStart;
import de.talmelix.fahrradguide.bayern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@Before
	public void setUp() throws Exception {
		AppStart.prepareHost();
	}

	private static RoboMenu optionsMenu() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		return options;
	}

	@Test
	public void debuggingOptionSavesSendsAndDeletesLogs() throws Exception {
		// Without FLAG_DEBUGGABLE the options menu has no "Debugging" item. The flag is then set
		// on the package info that the shadow package manager holds.
		assertNull(optionsMenu().findMenuItem("Debugging"));
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		optionsMenu().findMenuItem("Debugging").click();
		// The menu item starts DebugActivity through the application, so the intent is read from
		// the application's shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		File dir = DebugHelper.logFilesDirectory();
		// A second file with modified time 0 is older than any log saved now. It must survive the
		// single delete and go only with delete all.
		new File(dir, "other-app.log.gz").createNewFile();
		new File(dir, "other-app.log.gz").setLastModified(0);

		debug.findViewById(R.id.butDebugSaveLogNow).performClick();
		File[] logs = dir.listFiles();
		assertEquals(2, logs.length);
		// The saved file's name is taken from between the single quotes in the toast.
		File saved = new File(dir, ShadowToast.getTextOfLatestToast().replaceAll(".*'(.*)'.*", "$1"));
		assertTrue(saved.length() > 0);

		debug.findViewById(R.id.butDebugExportLog).performClick();
		// Item 0 has to be the log just saved, because the chooser's stream is asserted to point
		// at it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(debug).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose EXTRA_STREAM is the saved file's URI.
		assertEquals(Uri.fromFile(saved).getPath(), ((Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		debug.findViewById(R.id.butDebugDeleteLog).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The list choice is confirmed with the positive button. Idling runs the deletion, after
		// which only the older file is left.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new File[] { new File(dir, "other-app.log.gz") }, dir.listFiles());

		debug.findViewById(R.id.butDebugDeleteAllLogs).performClick();
		// Delete all also removes the file this screen did not write.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void crashButtonEndsInHandlerWritingLog() throws Exception {
		// The main menu is set up before the crash, and the default handler called below is
		// expected to write the log.
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		try {
			debug.findViewById(R.id.butDebugCrash).performClick();
		} catch (RuntimeException crash) {
			// Under Robolectric the exception reaches the caller instead of ending the process, so
			// the test passes it to the default handler itself.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		}
		// Exactly one file: the log the handler wrote for this crash.
		assertEquals(1, DebugHelper.logFilesDirectory().listFiles().length);
	}
}
