package com.lornebex.app;

import android.app.Activity;

/** SKELETON: issue 5 fills it. */
public class DuelPickActivity extends Activity {
}
