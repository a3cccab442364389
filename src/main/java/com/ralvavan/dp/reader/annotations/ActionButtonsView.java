/*
 * Floating panel of three annotation buttons (create note, show notes, bookmark) with a note
 * counter, which fades in to a resting opacity and then fades out again. After inflation the
 * buttons are bound; each tap forces full opacity, replays the fade and forwards a request to
 * every registered AnnotationsPanelListener. The owner feeds state back through setNumberOfNotes
 * and setEditable, which update the counter, the bookmark check and the resting opacity used by
 * the next show(). hide and refresh switch visibility, which show() alone never changes.
 */
package com.ralvavan.dp.reader.annotations;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.utils.ButtonUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActionButtonsView extends LinearLayout implements AnnotationsPanelView {
    protected View showNotesContainer;
    protected ImageView showNotesButton;
    protected ImageView createNoteButton;
    protected ToggleButton bookmarkButton;
    protected TextView notesCounter;
    /**
     * Target opacity of show(); updateRestingAlpha sets it to 0.5 or 1, and the click handlers
     * raise it to 1 only for the length of one show() call.
     */
    public float restingAlpha = 1.0f;
    /**
     * Iteration works on a snapshot, so a listener added during a notification is not called in
     * that pass.
     */
    protected CopyOnWriteArrayList<AnnotationsPanelListener> listeners = new CopyOnWriteArrayList<AnnotationsPanelListener>();
    protected int numberOfNotes;

    public ActionButtonsView(Context context) {
        super(context);
    }

    public ActionButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so these fields stay null until this runs;
        // later methods such as setNumberOfNotes depend on it having run.
        createNoteButton = (ImageView) findViewById(IdResources.button_create_note);
        showNotesButton = (ImageView) findViewById(IdResources.button_show_notes);
        showNotesContainer = findViewById(IdResources.button_show_notes_container);
        bookmarkButton = (ToggleButton) findViewById(IdResources.button_bookmark);
        showNotesButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        createNoteButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        bookmarkButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        bookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() reads restingAlpha when it builds the animation, so raising it to 1 for
                // that one call makes a tap fade to full opacity, and the saved value is then
                // restored for later shows. Example: with no notes and no bookmark the resting
                // value is 0.5, the tap animates to 1, and 0.5 applies again afterwards.
                float alpha = restingAlpha;
                restingAlpha = 1;
                show();
                restingAlpha = alpha;
                notifyBookmarkToggled();
            }
        });
        notesCounter = (TextView) findViewById(IdResources.notes_counter);

        showNotesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float alpha = restingAlpha;
                restingAlpha = 1;
                show();
                restingAlpha = alpha;
                notifyShowNotes();
            }
        });

        createNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float alpha = restingAlpha;
                restingAlpha = 1;
                show();
                restingAlpha = alpha;
                notifyCreateNote();
            }
        });
    }

    /**
     * Bound to the create-note button; each listener receives onDeleteRequested.
     */
    void notifyCreateNote() {
        for (AnnotationsPanelListener listener : listeners) {
            listener.onDeleteRequested();
        }
    }

    /**
     * Bound to the show-notes button; each listener receives onAddRequested.
     */
    void notifyShowNotes() {
        for (AnnotationsPanelListener listener : listeners) {
            listener.onAddRequested();
        }
    }

    /**
     * Bound to the bookmark toggle; each listener receives onCancelRequested.
     */
    void notifyBookmarkToggled() {
        for (AnnotationsPanelListener listener : listeners) {
            listener.onCancelRequested();
        }
    }

    private void updateRestingAlpha() {
        restingAlpha = 1;
        // Dims the panel to half opacity only when the page has neither notes nor a bookmark: 0
        // notes and unchecked gives 0.5, while 1 note or a checked bookmark gives 1. Only the
        // field changes; the new value takes effect on the next show().
        if (this.numberOfNotes == 0 && !bookmarkButton.isChecked()) {
            restingAlpha = 0.5f;
        } else {
            restingAlpha = 1;
        }
    }

    @Override
    public void setNumberOfNotes(int numberOfNotes) {
        this.numberOfNotes = numberOfNotes;
        // With zero notes the whole show-notes container is hidden and the counter text is left as
        // it was; otherwise 3 notes shows the text "3".
        if (numberOfNotes == 0) {
            showNotesContainer.setVisibility(GONE);
        } else {
            showNotesContainer.setVisibility(VISIBLE);
            notesCounter.setText(Integer.toString(numberOfNotes));
        }
        updateRestingAlpha();
    }

    @Override
    public void setEditable(boolean canEdit) {
        // The flag drives only the bookmark toggle's checked state, which in turn feeds the
        // resting opacity.
        bookmarkButton.setChecked(canEdit);
        updateRestingAlpha();
    }

    @Override
    public void addListener(AnnotationsPanelListener listener) {
        // Null listeners are ignored; a listener added twice is notified twice.
        if (null != listener) {
            this.listeners.add(listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the panel restarts the fade-in before the normal touch handling runs.
        show();
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // Cancelling first stops a fade-out in progress so the new fade-in starts from the current
        // opacity.
        animate().cancel();
        // Fades to restingAlpha over 800 ms; when that ends, the listener schedules a fade to 0
        // that waits 1500 ms and lasts 1000 ms.
        animate().alpha(restingAlpha).setStartDelay(0).setDuration(800).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animate().alpha(0).setStartDelay(1500).setDuration(1000);
                // Clearing the listener keeps the end of the fade-out from running this callback
                // again and scheduling another fade.
                animate().setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    @Override
    public void hide() {
        // GONE removes the panel from layout; show() does not undo this, only refresh() does.
        setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        setVisibility(View.VISIBLE);
    }
}
