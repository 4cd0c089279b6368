/*
 * Abstract view for one filter part; subclasses implement the SQL condition text, Bundle
 * initialization, reset and key hooks.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A part of the Filter.
 */
public abstract class FilterSubview extends View {

	public FilterSubview(Context context) {
		super(context);
	} 
	
	abstract public String sqlConditions();
	
	abstract public void initFromBundle(Bundle bundle);	
	
	abstract public void resetFilter();
	
	abstract public String key();	
}
