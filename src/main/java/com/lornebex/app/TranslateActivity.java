/*
 * Builds a translation screen in code with a direction toggle, a one-line input, a Translate
 * button, a centred result line and a hidden "Hear it" button. Each Translate tap sends the input
 * and the current direction to the shared Translator instance. It then looks up a clip for the
 * Selune side of the pair, which is the output when translating to Selune and the typed text
 * otherwise. That clip path is kept in `audio`, which both sets whether "Hear it" shows and is
 * what play() sends to WordSpeaker, starting right after each translation.
 */
package com.lornebex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** English to Selune and back over the app's words and phrases (Translator); plays the Selune side. */
public class TranslateActivity extends Activity {

    /**
     * True means English is typed and Selune comes out; only the direction button flips it.
     */
    private boolean toSelune = true;
    private EditText input;
    private TextView result;
    private Button hear;
    /**
     * Asset path of the clip for the last result, or null when there is nothing to play.
     */
    private String audio;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        // The same padding goes on the left, right and bottom; the top gets the smaller 12dp.
        int p = Ui.dp(this, 22);
        page.setPadding(p, Ui.dp(this, 12), p, p);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.iconButton(this, "<", v -> finish()));
        head.addView(Ui.heading(this, "Translate", 25, 0xFF4C1D95));
        page.addView(head);

        // The label has to match toSelune's starting value of true.
        Button direction = Ui.ghostButton(this, "English → Selune");
        page.addView(direction, lp(12));

        input = new EditText(this);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setHint("Type English");
        input.setTextColor(0xFF232033);
        input.setTypeface(Ui.nunito(this));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        LinearLayout box = new LinearLayout(this);
        box.setBackgroundResource(R.drawable.input_bg);
        int ip = Ui.dp(this, 12);
        box.setPadding(ip, ip / 2, ip, ip / 2);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        page.addView(box, lp(12));

        Button go = Ui.purpleButton(this, "Translate");
        page.addView(go, lp(12));

        result = Ui.tv(this, "", 26, 0xFF232033, true);
        result.setGravity(Gravity.CENTER_HORIZONTAL);
        page.addView(result, lp(24));

        hear = Ui.ghostButton(this, "Hear it");
        // Stays hidden until a translation finds a clip.
        hear.setVisibility(View.GONE);
        page.addView(hear, lp(12));

        // Flipping clears the shown result and hides Hear it, so output from the other direction
        // is not left on screen.
        direction.setOnClickListener(v -> {
            toSelune = !toSelune;
            direction.setText(toSelune ? "English → Selune" : "Selune → English");
            input.setHint(toSelune ? "Type English" : "Type Selune");
            result.setText("");
            hear.setVisibility(View.GONE);
        });
        go.setOnClickListener(v -> translate());
        hear.setOnClickListener(v -> play());
        setContentView(page);
    }

    /**
     * Full width, wrapped height, with the top margin converted from dp: lp(12) at density 2.0
     * gives a 24px margin.
     */
    private LinearLayout.LayoutParams lp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    private void translate() {
        String text = input.getText().toString();
        Translator t = Translator.get(this);
        String out = t.translate(text, toSelune);
        // Bold is set again on every run because setSelune below swaps the typeface, and an
        // English result shown after a Selune one would otherwise keep the Selune font.
        result.setTypeface(Ui.nunitoBold(this));
        // Null from Translator means none of the typed words are known, so there is no clip
        // either.
        if (out == null) {
            result.setText("No translation yet.");
            audio = null;
        } else {
            result.setText(out);
            // Only Selune output gets the Selune font.
            if (toSelune) Ui.setSelune(result);
            // The clip is keyed by the Selune text, so this passes the output going to Selune and
            // the typed input going the other way.
            audio = t.audioPathFor(toSelune ? out : text);
        }
        hear.setVisibility(audio == null ? View.GONE : View.VISIBLE);
        // Plays right away, so a found clip is heard without tapping Hear it.
        play();
    }

    /**
     * Does nothing without a clip; the rate is WordSpeaker.SLOW_RATE when slow speech is on and 1
     * otherwise, and a playback failure shows its message in a toast.
     */
    private void play() {
        if (audio == null) return;
        WordSpeaker.speakExclusive(this, audio, WordSpeaker.slowEnabled(this) ? WordSpeaker.SLOW_RATE : 1f,
                msg -> Toast.makeText(this, "Couldn't play that audio (" + msg + ")", Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback so a clip does not keep sounding after the screen leaves the foreground.
        WordSpeaker.stopExclusive();
    }
}
