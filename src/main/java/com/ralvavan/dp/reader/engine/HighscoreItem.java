/*
 * Builds one list row with a name column and a right-aligned score column, and fills it from a
 * Highscore each time the list adapter binds a model to it through updateModel.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.Highscore;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;

/**
 * One row of the highscore list: the player's name, and the score on the right, laid out like the
 * dialog's footer row where a new score is named.
 */
public class HighscoreItem extends LinearLayout implements AFIGenItem {

    private TextView nameText;
    private TextView scoreText;

    public HighscoreItem(Context context) {
        super(context);

        nameText = new TextView(context);
        // Weight 1 gives the name all the width the score leaves, so a long name is cut to one
        // line while the score stays fully visible.
        nameText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        nameText.setSingleLine();
        nameText.setTextSize(18f);

        scoreText = new TextView(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Keeps the score 10 dp clear of the row's right edge, whatever the screen density.
        p.setMargins(0, 0, Pixels.convertDipsToPixels(context, 10), 0);
        scoreText.setLayoutParams(p);
        scoreText.setGravity(Gravity.RIGHT);
        scoreText.setTextSize(18f);

        addView(nameText);
        addView(scoreText);
    }

    @Override
    public void updateModel(Object model) {
        // The adapter must pass a Highscore; any other model fails this cast.
        Highscore highscore = (Highscore) model;
        nameText.setText(highscore.getName());
        scoreText.setText(String.valueOf(highscore.getScore()));
    }
}
