package com.lornebex.app;

import android.app.Activity;

/** SKELETON: issue 3 fills it. */
public class PlacementActivity extends Activity {
}
