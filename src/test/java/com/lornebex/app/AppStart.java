/*
 * A single Robolectric test that acts as a launcher. It resolves the activity class and builds an
 * Intent with typed extras from system properties, then runs the activity through setup. Next it
 * drains the main looper, lays out the decor view at 1080x1920 and draws it into an ARGB bitmap
 * written as PNG. Last, it walks the view tree depth-first and prints each visible, non-empty
 * text.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part as Android would. It launches the launcher activity (or the one
 * named by -Dstart.activity, with -Dstart.extras as a JSON object of extras), saves the screen as
 * target/start.png and prints the screen's texts. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Online.allowPatch(); // the host JDK refuses HTTP PATCH; Android sends it
        String name = System.getProperty("start.activity", "HomeActivity");
        // A name containing a dot is taken as fully qualified; anything else is looked up in the
        // app's package.
        Class<?> cls = Class.forName(name.contains(".") ? name : "com.lornebex.app." + name);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        JSONObject extras = new JSONObject(System.getProperty("start.extras", "{}"));
        // Booleans and integers become typed extras, and any other JSON value, such as a decimal
        // or a nested object, is passed as its string form. So {"boss":3,"bossName":"Mire Toad"}
        // gives an int extra and a string extra.
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = extras.get(k);
            if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(k, (Integer) v);
            else intent.putExtra(k, String.valueOf(v));
        }
        // setup() takes the activity through create, start, resume and becoming visible.
        @SuppressWarnings("unchecked")
        Activity a = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        // Runs tasks posted to the main thread, so work queued during startup is shown before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // There is no real window to size the views, so they are measured with EXACTLY specs and
        // laid out by hand before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream fo = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("Started " + cls.getSimpleName() + "; screen saved to " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Prints only TextViews that are shown and non-empty, parents before children in child order;
     * buttons are included since Button extends TextView.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
