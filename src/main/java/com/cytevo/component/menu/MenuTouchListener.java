/*
 * Sets the adapter's press state to 0 on ACTION_DOWN and to 1 on ACTION_UP or ACTION_CANCEL, then
 * rebinds its rows. Other actions are consumed with no change.
 */
package com.cytevo.component.menu;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

public class MenuTouchListener implements View.OnTouchListener {

	private ArrayAdapter<?> weakAdapater;
	
	/**
	 * The adapter must be a MenuAdapter, because onTouch casts it.
	 */
	public MenuTouchListener(ArrayAdapter<?> adapter) {
		weakAdapater = adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((MenuAdapter)weakAdapater).setPressState(1);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((MenuAdapter)weakAdapater).setPressState(0);
		} else {
			return true;
		}

		weakAdapater.notifyDataSetChanged();
		return true;
	}

}
