/*
 * Provides a quiz answer field whose input mode follows the description's element type:
 * "multiChoice" opens a dropdown list of choices and "textChoice" edits text with the soft
 * keyboard. onPreload posts the creation of the answer field, the overlay image and the choices
 * popup to the handler. Taps arrive through QuizzGestureListener, which calls showChoices. While
 * the parent scale changes, a bitmap snapshot of the element is shown in an overlay in place of
 * the field; refreshTask restores the live field one second after the last change. Answers persist
 * in LayoutElementStore under the element ID. Check and submit results are reported back to the
 * LEQuizz view that sent the action.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.Pixels;

import java.util.List;
import java.util.Map;

/**
 * A quiz answer field, filled either from a list of choices or by text input
 */
public class LEElementQuizz extends LayoutElement<LEElementQuizzDescription> implements
        AdapterView.OnItemClickListener,
        ActionResultListener<Map<String, String>> {
    /**
     * Base text size in sp. It is also the upper bound for textSizeSp.
     */
    private static final int TEXT_SIZE = 12;

    /**
     * Created in initSizes and returned by getEventWellListener, so taps on the element reach
     * showChoices.
     */
    private QuizzGestureListener gestureListener;
    protected EditText answerField;
    protected PopupWindow choicesPopup;
    protected ListView choicesList;
    private ArrayAdapter<String> choicesAdapter;
    /**
     * The same bitmap is passed back to getSelfBitmap on each capture, so a later snapshot can
     * reuse it.
     */
    protected Bitmap snapshot;

    /**
     * The choices list is never measured narrower than this width, and popupOffset moves the
     * dropdown left and up by 10dp.
     */
    private int minPopupWidth;
    private int popupOffset;

    private LEImage overlayImage;
    /**
     * True from captureSnapshot until refreshTask runs. While it is true, further captures are
     * skipped and the answer field's onMeasure takes its size straight from the specs.
     */
    private boolean snapshotInProgress;
    /**
     * Computed in onPreload from the element width. setFactorScale multiplies it by the parent
     * scale.
     */
    private int textSizeSp = TEXT_SIZE;

    public LEElementQuizz(Context context) {
        super(context);
        initSizes();
    }

    /**
     * Called from the constructor, so the gesture listener and the pixel sizes exist before any
     * view is created.
     */
    public void initSizes() {
        gestureListener = new QuizzGestureListener(this);
        popupOffset = Pixels.convertDipsToPixels(getContext(), 10);
        minPopupWidth = Pixels.convertDipsToPixels(getContext(), 150);

    }

    /**
     * Builds both the transparent overlay image and the answer field, but adds only the field as a
     * child; updateOverlayVisibility adds the overlay later.
     */
    private void createAnswerField() {
        overlayImage = new LEImage(getContext());
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlayImage.setLayoutParams(viewParams);
        overlayImage.setBackgroundColor(Color.TRANSPARENT);
        overlayImage.setVisibility(VISIBLE);
        LEImageDescription bitmapDescription = new LEImageDescription();
        overlayImage.setLayoutElementDescription(bitmapDescription);

        answerField = new EditText(getContext()) {

            /**
             * Touches are ignored unless the field has focus
             */
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // The field only becomes focused after showChoices has enabled focus for
                // "textChoice". Until then, returning false leaves the touch unconsumed, so it
                // goes to the element's gesture handling.
                if (answerField.isFocused())
                    return super.onTouchEvent(ev);

                return false;
            }

            /**
             * While a snapshot is in progress, the size is taken from the specs as is
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (!snapshotInProgress) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // This keeps the field exactly at the size given by its parent while the
                    // overlay stands in for it.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                }
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
            }
        };

        answerField.setTextSize(TEXT_SIZE);
        answerField.setTextColor(Color.BLACK);
        answerField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        answerField.setBackgroundColor(Color.TRANSPARENT);
        // The field starts out unfocusable and unclickable. showChoices enables all three flags
        // for "textChoice", and the focus listener below clears them again.
        answerField.setFocusable(false);
        answerField.setFocusableInTouchMode(false);
        answerField.setClickable(false);
        answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        viewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        answerField.setLayoutParams(viewParams);
        ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only the Done action hides the keyboard and is consumed; other actions return false so
        // the default handling runs.
        answerField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }

                return handled;
            }
        });
        answerField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus is lost, the field returns to its unfocusable state, so the next tap
                // again goes through the gesture listener.
                if (v == answerField && !hasFocus) {
                    answerField.setFocusable(false);
                    answerField.setFocusableInTouchMode(false);
                    answerField.setClickable(false);
                } else if (v == answerField) {
                }
            }
        });
        addView(answerField);
    }

    /**
     * The popup starts unfocusable and untouchable. showChoices enables both flags just before
     * showing it, and onItemClick disables them again.
     */
    private void createChoicesPopup() {
        choicesPopup = new PopupWindow(getContext());
        choicesPopup.setBackgroundDrawable(getResources().getDrawable(EngineResources.drawable.afdpreaderengine_popup_background));
        choicesPopup.setWidth(LayoutParams.WRAP_CONTENT);
        choicesPopup.setHeight(LayoutParams.WRAP_CONTENT);
        choicesPopup.setOutsideTouchable(true);
        choicesPopup.setFocusable(false);
        choicesPopup.setTouchable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        choicesList = new ListView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec,
                    int heightMeasureSpec) {
                // The width is forced to exactly the widest item plus padding, capped at 400dp.
                // For example, a 200px widest item with 10px padding on each side gives 220px when
                // 400dp is larger.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(measureContentWidth() + getPaddingLeft() + getPaddingRight(), Pixels.convertDipsToPixels(getContext(), 400)), MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            public int measureContentWidth() {
                // Starting from minPopupWidth means a list with short or no items is still 150dp
                // wide.
                int maxWidth = minPopupWidth;
                ListAdapter adapter = getAdapter();

                View itemView = null;
                // Measure each item and keep the widest
                for (int i = 0; i < adapter.getCount(); i++) {
                    // The previous item view is passed back as the convert view, so measuring can
                    // reuse one view.
                    itemView = adapter.getView(i, itemView, this);
                    itemView.measure(MeasureSpec.UNSPECIFIED,
                            MeasureSpec.UNSPECIFIED);
                    if (itemView.getMeasuredWidth() > maxWidth)
                        maxWidth = itemView.getMeasuredWidth();
                }

                return maxWidth;
            }

        };
        choicesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        choicesList.setOnItemClickListener(this);
        // choicesAdapter must already exist here; onPreload creates it before calling this method.
        choicesList.setAdapter(choicesAdapter);
        choicesList.setBackgroundColor(Color.DKGRAY);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        content.addView(choicesList, params);
        choicesPopup.setContentView(content);
    }

    @Override
    public void onPreload() {
        // All views are created inside this runnable, so answerField, overlayImage and the choices
        // popup stay null until the handler runs it.
        _handler.post(new Runnable() {

            @Override
            public void run() {
                // The list items are the description's choices, shown with the engine's quiz popup
                // item layout.
                choicesAdapter = new ArrayAdapter<String>(getContext(), EngineResources.layout.afdpreaderengine_quizzelement_popup_item, getLayoutElementDescription().getChoices());
                createAnswerField();
                createChoicesPopup();

                answerField.setHint(getLayoutElementDescription().getDefaultText());

                overlayImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                overlayImage.preload();

                // The unscaled bounds width is converted to dips, then scaled so that a width
                // equal to Pixels.convertPixelsToDips(134, 2f) gives TEXT_SIZE.
                int sizeSP = Pixels.convertPixelsToDips(getContext(), (int) (getBounds().size.width / getParentScale()));
                // The result is then moved halfway toward TEXT_SIZE and capped at it, using
                // integer math. For example, sizeSP 7 gives 7 + 5/2 = 9, while sizeSP 20 gives 20
                // - 4 = 16, which is capped to 12.
                sizeSP = (sizeSP * TEXT_SIZE / Pixels.convertPixelsToDips(134, 2f));

                // "heuristic" sur la taille de la police pour éviter un rendu
                // too much trop gros,
                textSizeSp = Math.min(sizeSP + (TEXT_SIZE - sizeSP) / 2, TEXT_SIZE);
                answerField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                // Removing the padding lets the text use the whole element area.
                answerField.setPadding(0, 0, 0, 0);
            }
        });
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    protected void onRestoreLEState() {
        // The saved answer is restored only for persistent descriptions, after the base class has
        // restored its own state.
        super.onRestoreLEState();

        if (_layoutElementDescription.isPersistent()) {
            restoreAnswer();
        }
    }

    @Override
    protected boolean onSaveLEState() {
        // For persistent descriptions the answer is written to the store before the base class
        // result is returned.
        if (_layoutElementDescription.isPersistent()) {
            saveAnswer();
        }

        return super.onSaveLEState();
    }

    /**
     * Resizes the field to the current bounds, shows it, and hides the overlay with an animation.
     * It then clears snapshotInProgress so that the next scale change can capture again.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            if (answerField != null) {
                answerField
                        .setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
                answerField.setVisibility(VISIBLE);
                answerField.invalidate();
            }
            overlayImage.setVisibilityWithAnimation(INVISIBLE, 200);
            requestLayout();
            invalidate();

            snapshotInProgress = false;
        }
    };

    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale);
        // Removing the pending refresh before reposting it with a 1000 ms delay means the field is
        // restored one second after the last scale change. Only the first change in such a series
        // captures a snapshot, because snapshotInProgress blocks later captures. The text size
        // then becomes textSizeSp times the parent scale; for example, 9 at scale 1.5 gives 13.5.
        _handler.removeCallbacks(refreshTask);
        captureSnapshot();
        _handler.postDelayed(refreshTask, 1000);
                // Change text size as well
                if (answerField != null)
                    answerField.setTextSize((float) (textSizeSp * getParentScale()));
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return gestureListener;
    }

    /**
     * Draws the element into the snapshot bitmap, puts it in the overlay and swaps the overlay in
     * for the field. An OutOfMemoryError is only printed, and the overlay is left unchanged.
     */
    public void captureSnapshot() {
        if (!snapshotInProgress && overlayImage != null) {
            snapshotInProgress = true;
            try {
                snapshot = getSelfBitmap(snapshot);
                overlayImage.setImageBitmap(snapshot);
                updateOverlayVisibility();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    public void updateOverlayVisibility() {
        // First capture: the overlay is not a child yet, so it is added visible and the field is
        // hidden.
        if (overlayImage != null && overlayImage.getParent() == null) {
            overlayImage.setVisibility(VISIBLE);
            answerField.setVisibility(INVISIBLE);
            addView(overlayImage);
        } else if (overlayImage != null && overlayImage.getParent() != null && overlayImage.getVisibility() == INVISIBLE) {
            overlayImage.setVisibilityWithAnimation(VISIBLE, 0);
            answerField.setVisibility(INVISIBLE);
        } else if (overlayImage == null) {
            createAnswerField();
            addView(overlayImage);
            answerField.setVisibility(INVISIBLE);
        } else if (overlayImage != null && overlayImage.getParent() != null && overlayImage.getVisibility() == VISIBLE && answerField.getVisibility() == VISIBLE) {
            overlayImage.stopVisibilityAnimation();
            overlayImage.setVisibility(INVISIBLE);
            overlayImage.setVisibilityWithAnimation(VISIBLE, 0);
            answerField.setVisibility(INVISIBLE);
        }

    }

    /*
     * AdapterView.OnItemClickListener
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View item, int pos, long id) {
        // The chosen choice becomes the answer, and its color is reset from any green or red left
        // by a check.
        answerField.setText(choicesAdapter.getItem(pos));
        answerField.setTextColor(Color.BLACK);
        if (getLayoutElementDescription().getElementType()
                .equalsIgnoreCase("multiChoice")) {

            choicesPopup.setFocusable(false);
            choicesPopup.setTouchable(false);
            choicesPopup.dismiss();
        }
    }

    private void restoreAnswer() {
        String layoutElementId = _layoutElementDescription.getID();

        // An absent value defaults to an empty string, and a null result is also shown as empty.
        String answer = LayoutElementStore.getInstance(getContext()).getLayoutElementValue(layoutElementId, "quizz_element_value", "");
        answerField.setText(answer == null ? "" : answer);
    }

    /**
     * Called by QuizzGestureListener on a confirmed single tap. Element types other than
     * "multiChoice" and "textChoice" do nothing here.
     */
    public void showChoices() {
        if (getLayoutElementDescription().getElementType()
                .equalsIgnoreCase("multiChoice")) {
            // The popup is made focusable and touchable only while it is open, so that the list
            // can take the selection.
            choicesPopup.setFocusable(true);
            choicesPopup.setTouchable(true);

            // Immediately show the choices
            choicesPopup.showAsDropDown(answerField, -popupOffset, -popupOffset);
        } else if (getLayoutElementDescription().getElementType()
                .equalsIgnoreCase("textChoice")) {
            answerField.setFocusable(true);
            answerField.setFocusableInTouchMode(true);
            answerField.setClickable(true);
            // The field must first be made focusable and take focus, so that showSoftInput has a
            // focused target.
            answerField.requestFocus();

            // Show the soft keyboard
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(answerField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void saveAnswer() {
        String layoutElementId = _layoutElementDescription.getID();

        // Writes under the same element ID and key that restoreAnswer reads.
        LayoutElementStore.getInstance(getContext()).setLayoutElementValue(layoutElementId, "quizz_element_value", answerField.getText());
    }

    private void showCorrectAnswer() {
        // Replaces the current answer with the description's correct answer, shown in black.
        answerField.setText(_layoutElementDescription.getCorrectAnswer());
        answerField.setTextColor(Color.BLACK);
    }

    private void checkAnswer() {
        // An empty answer keeps its color. A non-empty one turns green when the description
        // accepts it and red otherwise.
        if (!TextUtils.isEmpty(answerField.getText().toString())) {
            if (_layoutElementDescription.isCorrectAnswer(answerField
                    .getText().toString())) {
                answerField.setTextColor(Color.GREEN);
            } else {
                answerField.setTextColor(Color.RED);

            }
        }

    }

    private void resetAnswer() {
        // Clears the answer text and its check color.
        answerField.setText("");
        answerField.setTextColor(Color.BLACK);
        choicesList.setItemChecked(-1, true);
    }

    /**
     * Handles the four action names that LEQuizz dispatches to each element; any other name is
     * ignored.
     */
    public void performAction(AveGenAction actionDesc) {
        if (actionDesc.getActionName().equals("save")) {
            saveAnswer();
        } else if (actionDesc.getActionName().equals("show")) {
            showCorrectAnswer();
        } else if (actionDesc.getActionName().equals("resetSelection")) {
            resetAnswer();
        } else if (actionDesc.getActionName().equals("load")) {
            restoreAnswer();
        }
    }

    @Override
    public void onGenAction(View v, AveGenAction actionDesc) {
        // Here v is the LEQuizz that sent the action. A check colors the field, then reports one
        // question with a correct count of 1 or 0.
        if (actionDesc.getActionName().equals("check")) {
            checkAnswer();

            if (v instanceof LEQuizz) {
                boolean result = getLayoutElementDescription().isCorrectAnswer(
                        answerField.getText().toString());

                ((LEQuizz) v).setCheckResult(result ? 1 : 0, 1);
            }
        } else if (actionDesc.getActionName().equals("submit")) {
            // Each element reports as one question its answer, and a score of 1 when it is right
            // or 0.
            if (v instanceof LEQuizz) {
                // The answer is read once, so the reported answer and the correctness result come
                // from the same text.
                String answer = answerField.getText().toString();
                boolean result = getLayoutElementDescription().isCorrectAnswer(answer);

                ((LEQuizz) v).setSubmitResult(answer, result, result ? 1 : 0);
            }
        } else {
            // All other action names, such as save, show, resetSelection and load, go to
            // performAction.
            performAction(actionDesc);
        }
    }

    /**
     * Results are ignored.
     */
    @Override
    public void onActionResult(AveGenAction action,
            List<Map<String, String>> results) {
    }

}
