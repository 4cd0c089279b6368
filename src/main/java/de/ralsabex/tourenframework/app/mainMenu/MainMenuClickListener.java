/*
 * Click listener that keeps a MainMenuActivity reference; its onClick has an empty body.
 */
package de.ralsabex.tourenframework.app.mainMenu;

import android.view.View;

class MainMenuClickListener implements View.OnClickListener {

	final MainMenuActivity activity;


	MainMenuClickListener(MainMenuActivity activity) {
		this.activity=activity;
	}


	@Override
	public void onClick(View v) {
	} 

}
