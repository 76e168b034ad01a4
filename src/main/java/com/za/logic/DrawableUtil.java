package com.za.logic;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class DrawableUtil {

	/**
	 * Entries are matched in insertion order. The empty state set added last therefore matches
	 * anything and acts as the fallback.
	 */
	public static Drawable generatePressedSelector(
			Drawable pressedDrawable, Drawable selectDrawable,
			Drawable defaultDrawable) {
		
        StateListDrawable stateDrawable;  

        stateDrawable = new StateListDrawable();

        stateDrawable.addState(new int[] {
                android.R.attr.state_pressed }, pressedDrawable);  
        stateDrawable.addState(new int[] {
                android.R.attr.state_selected }, selectDrawable);
        stateDrawable.addState(new int[0], defaultDrawable);  

        return stateDrawable;
	}

}
