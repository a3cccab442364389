/*
 * Shows a high score dialog for one score key. The constructor loads the stored scores for that
 * key, sorts them and builds the list, with a footer row holding a name field and the new score.
 * show() must run before any save, because saveScore reads the dialog field that show() assigns. A
 * save stores the score once, adds it to the in-memory list, re-sorts it and refreshes the list.
 * Cancelling or pressing Close calls the dismiss listener.
 */
package com.ralvavan.dp.reader.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.Highscore;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.Collections;
import java.util.List;

public class HighscoreDialog {

    private Context context;

    private EditText nameInput;
    private ListView scoreList;
    private TextView scoreText;

    private LinearLayout contentLayout;
    private LinearLayout footerLayout;

    private AlertDialog dialog;

    private DismissListener dismissListener;
    private AFGenAdapter<Highscore> scoreAdapter;
    private List<Highscore> highscores;
    private InputMethodManager inputMethodManager;

    private String scoreKey;

    private long score = 0;

    /**
     * Set on the first save and never cleared, so each dialog instance stores at most one score.
     */
    private boolean scoreSaved = false;

    public HighscoreDialog (Context context, String scoreKey, DismissListener listener, long score) {
        this.context = context;
        this.scoreKey = scoreKey;
        this.dismissListener = listener;
        this.score = score;

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The list is sorted in place by Highscore's natural order. The adapter and addScore share
        // this same list, so a refresh only needs to re-sort it and notify the adapter.
        highscores = ReaderStateManager.getCurrent().getHighscores(scoreKey);
        Collections.sort(highscores);

        scoreAdapter = new AFGenAdapter<Highscore>(context, highscores, HighscoreItem.class);

        buildViews();
    }

    private void buildViews() {
        scoreList = new ListView(context);
        scoreList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(scoreList);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        footerLayout = new LinearLayout(context);
        nameInput = new EditText(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(0, 0, 25, 0);
        // A weight of 1 lets the name field take the width left beside the score text.
        nameInput.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        nameInput.setSingleLine();
        nameInput.setHint(EngineResources.StringResources.afdpreaderengine_name_request);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Returns true for every editor action, including the enter key, so any such action saves
        // the score.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveScore();
                return true;
            }
        });

        scoreText = new TextView(context);
        p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 10 dip right margin is converted to pixels so the gap is the same on any screen
        // density.
        p.setMargins(0, 0, Pixels.convertDipsToPixels(context, 10), 0);
        scoreText.setLayoutParams(p);
        scoreText.setGravity(Gravity.RIGHT);
        scoreText.setTextSize(18f);

        footerLayout.addView(nameInput);
        footerLayout.addView(scoreText);

        scoreText.setText(String.valueOf(score));
        // The footer is the list's last row and scrolls with the scores. saveScore removes it once
        // the score is stored.
        scoreList.addFooterView(footerLayout);
        nameInput.requestFocus();
    }


    public void addScore(String name, long value) {
        highscores.add(new Highscore(name, value));
    }

    public void refreshScores() {
        Collections.sort(highscores);
        scoreAdapter.notifyDataSetChanged();
    }

    public void show() {
        // The adapter is set only after buildViews has added the footer, an order older Android
        // versions require for footer views.
        scoreList.setAdapter(scoreAdapter);

        dialog = new AlertDialog.Builder(context)
        .setView(contentLayout)
        .setTitle(EngineResources.StringResources.afdpreaderengine_scores)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissListener.onDialogClosed();
            }
        })
        .setNegativeButton(EngineResources.StringResources.afdpreaderengine_dialog_btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissListener.onDialogClosed();
            }
        })
        .setNeutralButton("Save", null)
        .create();

        // The dialog must be shown first, because getButton returns null until then.
        dialog.show();

        // Let the name input receive focus and the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Save has no click listener in the builder, since a builder listener would also close the
        // dialog. Setting the listener on the button here keeps the dialog open, so the user sees
        // the updated list.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScore();
            }
        });

        scrollToLastScore();
    }

    private void scrollToLastScore() {
        // Posted so the selection runs after the list has laid out its rows. Selecting position
        // count - 1 shows the last score row, just above the footer.
        scoreList.post(new Runnable() {
            @Override
            public void run() {
                scoreList.setSelection(scoreAdapter.getCount() - 1);
            }
        });
    }

    private void saveScore() {
        // Removing the footer and disabling Save prevents saving twice; the flag also guards the
        // enter key once the footer is gone.
        if (scoreSaved) {
            return;
        }
        scoreSaved = true;
        // The footer is removed and Save disabled before storing. The flag still blocks a second
        // save from the name field's editor action.
        scoreList.removeFooterView(footerLayout);

        Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (b != null) {
            b.setEnabled(false);
        }

        // The score is both persisted and added to the local list, so the list shows the new entry
        // without reloading from the manager.
        ReaderStateManager.getCurrent().saveHighscore(scoreKey, new Highscore(nameInput.getText().toString(), score));
        addScore(nameInput.getText().toString(), score);
        refreshScores();
        // Uses the name field's window token to close the soft keyboard opened for it.
        inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    public interface DismissListener {
        void onDialogClosed();
    }

}
