/*
 * Activity that shows the about layout, started by the meter from its logo and its menu.
 */
package com.ralbedex.vuMeter;

import android.app.Activity;
import android.os.Bundle;

/** Shows what the app is. */
public class myAbout extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
