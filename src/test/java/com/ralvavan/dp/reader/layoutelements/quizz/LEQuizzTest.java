/*
 * Parses one-page issues holding a quizz element and elementQuizz fields, and wires every element
 * to one AveActionController. check sends a "check" action for the quiz through the controller and
 * reads the score popup's lines joined by " / ". The first test checks once with nothing answered,
 * then answers one field right and one wrong and checks again, also reading the field colours. The
 * second types an answer into an auto-saved quiz's field, unloads and reloads the page, and
 * expects the answer to remain.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A quiz of two fields on a page: its check asks each field through the reader's action controller
 * and shows the score.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEQuizzTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Checks the quiz, as a "check" action aimed at it does, and gives the score popup's lines. */
    private static String check(AveActionController controller, LEQuizz quiz) {
        // A generic "check" action whose contentId is the quiz's id, performed with the quiz as
        // its source.
        AveGenAction check = new AveGenAction("check");
        check.setContentId("quiz");
        controller.performAction(quiz, check);
        // The most recent popup known to the application's shadow; its content view holds one
        // TextView per score line.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup lines = (ViewGroup) popup.getContentView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getChildCount(); i++) {
            // Lines are joined with " / ", so three lines read as a single string.
            text.append(i > 0 ? " / " : "").append(((TextView) lines.getChildAt(i)).getText());
        }
        // Dismissed before returning, so no popup is left showing when the next check runs.
        popup.dismiss();
        return text.toString();
    }

    @Test
    public void theCheckScoresTheAnswersGivenAndNoAnswerAsWrong() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The quiz names its fields by id, separated by ";"; capital is a multiChoice field with
        // Lisbon correct, river a textChoice field expecting Tagus.
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<quizz id=\"quiz\" relativeFrame=\"0 0 0.1 0.1\" layoutElementIds=\"capital;river\"/>"
                + "<elementQuizz id=\"capital\" relativeFrame=\"0.1 0.2 0.5 0.1\" elementType=\"multiChoice\" choices=\"Porto;Lisbon\" correctAnswer=\"Lisbon\"/>"
                + "<elementQuizz id=\"river\" relativeFrame=\"0.1 0.5 0.5 0.1\" elementType=\"textChoice\" correctAnswer=\"Tagus\"/>");
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 0, 0));
        LEQuizz quiz = (LEQuizz) container.getChildrenCollection().get("quiz");
        LEElementQuizz capital = (LEElementQuizz) container.getChildrenCollection().get("capital");
        LEElementQuizz river = (LEElementQuizz) container.getChildrenCollection().get("river");
        AveActionController controller = new AveActionController(activity, document);
        controller.addElements(container.getLayoutElements());
        // Every element reports to the controller, so actions raised by the fields reach it too.
        for (LayoutElement<?> element : container.getLayoutElements()) {
            element.setOnActionListener(controller);
        }

        // No answers at all count as wrong: 0 of 2 right gives 0%.
        assertEquals("Score: 0% / Correct answers: 0 / Wrong answers: 2", check(controller, quiz));

        // the capital picked among the choices, a wrong river typed
        assertTrue(Pages.gesture(capital, GestureReceiver.GestureType.SingleTapUpConfirmed));
        // A tap on a multiChoice field opens its choices popup.
        assertTrue(capital.choicesPopup.isShowing());
        // Position 1 is the second choice, Lisbon, the correct one.
        capital.choicesList.performItemClick(null, 1, 1);
        assertTrue(Pages.gesture(river, GestureReceiver.GestureType.SingleTapUpConfirmed));
        // A tap on a textChoice field focuses its answer field for typing.
        assertTrue(river.answerField.isFocused());
        river.answerField.setText("Douro");
        shadowOf(Looper.getMainLooper()).idle();

        // One of two right gives 50%.
        assertEquals("Score: 50% / Correct answers: 1 / Wrong answers: 1", check(controller, quiz));
        // After a check the correct answer is shown green and the wrong one red.
        assertEquals(Color.GREEN, capital.answerField.getCurrentTextColor());
        assertEquals(Color.RED, river.answerField.getCurrentTextColor());
    }

    @Test
    public void anAutoSavedQuizKeepsTheAnswersWhenItsPageIsLeftAndShownAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // autoSaved="true" makes the quiz keep its answers across a reload of the page.
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<quizz id=\"quiz\" relativeFrame=\"0 0 0.1 0.1\" layoutElementIds=\"river\" autoSaved=\"true\"/>"
                + "<elementQuizz id=\"river\" relativeFrame=\"0.1 0.5 0.5 0.1\" elementType=\"textChoice\" correctAnswer=\"Tagus\"/>");
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 0, 0));
        LEElementQuizz river = (LEElementQuizz) container.getChildrenCollection().get("river");
        AveActionController controller = new AveActionController(activity, document);
        controller.addElements(container.getLayoutElements());
        for (LayoutElement<?> element : container.getLayoutElements()) {
            element.setOnActionListener(controller);
        }
        // The answer is typed before the page is left.
        river.answerField.setText("Tagus");

        // Unloaded as if left towards the left, then loaded again; idling lets the reload's posted
        // work run.
        container.unload(PageDirection.LEFT);
        container.load();
        shadowOf(Looper.getMainLooper()).idle();

        // The same field object shows the saved answer again after the reload.
        assertEquals("Tagus", river.answerField.getText().toString());
    }
}
