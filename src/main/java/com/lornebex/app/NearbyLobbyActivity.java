package com.lornebex.app;

import android.app.Activity;

/** SKELETON: issue 7 fills it. */
public class NearbyLobbyActivity extends Activity {
}
