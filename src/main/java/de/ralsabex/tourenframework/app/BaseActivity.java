/*
 * Every screen built on this activity takes its title from the "title" extra of the starting
 * intent. When that extra is absent, the title the platform set stays.
 */
package de.ralsabex.tourenframework.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the "title" extra of the starting intent as the screen title. Callers put a String or the
 * CharSequence of a button label.
 */
public class BaseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CharSequence title = getIntent().getCharSequenceExtra("title");
		if (title != null)
			setTitle(title);
	}
}
