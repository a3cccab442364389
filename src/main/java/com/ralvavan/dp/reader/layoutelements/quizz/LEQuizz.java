/*
 * Coordinates a set of quiz elements listed by ID in its description. Each incoming action is
 * copied once per child ID and run through performOnAveActions, and the children report back
 * through setCheckResult or setSubmitResult. A check sums the collected counts and shows a popup
 * with the percentage and the right and wrong counts. A submit sends a start request, one score
 * request per result and an end request to a QuizzWebServerControllerListener taken from the
 * reader settings. The result lists are cleared at the start of each check or submit, so they hold
 * only the latest run.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups quiz elements: forwards actions to them, shows the check results and submits them
 */
public class LEQuizz extends LayoutElement<LEQuizzDescription> implements ActionResultListener<Map<String, String>> {

    /**
     * startSubmit maps to the verb "launched"; the other two steps map to "completed".
     */
    public enum SubmitStep {
        startSubmit, scoreSubmit, endSubmit
    };

    /**
     * One child's contribution to a check; LEElementQuizz reports a total of 1 with a correct
     * count of 1 or 0.
     */
    public class CheckResult {
        public int correctCount;
        public int totalCount;

        public CheckResult(int count, int total) {
            correctCount = count;
            totalCount = total;

        }

        public int getCorrectCount() {
            return correctCount;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * A question's result on submit: its answer, whether it is right, and its score.
     */
    public class SubmitResult {
        public String response;
        public boolean success;
        public float score;

        public SubmitResult(String answer, boolean right, float value) {
            response = answer;
            success = right;
            score = value;
        }

        public String getResponse() {
            return response;
        }

        public boolean isSuccess() {
            return success;
        }

        public float getScore() {
            return score;
        }
    }

    /**
     * Popup margin unit of 10dp; createResultPopup uses one or two times this value.
     */
    protected int padding;
    // results collected by a check action
    protected List<CheckResult> checkResults;
    // results collected by a submit action
    protected List<Object> submitResults;
    /**
     * Stays null unless the reader settings provide a listener at preload, and sendSubmission does
     * nothing while it is null.
     */
    protected WebServerControllerListener webServerListener;

    public LEQuizz(Context context) {
        super(context);
        padding = Pixels.convertDipsToPixels(getContext(), 10);
        checkResults = new ArrayList<CheckResult>();
        submitResults = new ArrayList<Object>();
    }

    /**
     * Reads the reader settings from the description, which is set only after construction.
     */
    @Override
    public void onPreload() {
        // The listener is stored only when the settings provide one, so an earlier value is kept
        // otherwise.
        if (getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null) {
            // get the Web Server Controller listener
            webServerListener = getLayoutElementDescription().getReaderSettings()
                    .getWebServerControllerListener();
        }
    }

    @Override
    public void onLoad() {
        // Load dispatches a load action to the child elements, which restore their saved answers.
        if (_layoutElementDescription.isAutoSaved()) {
            // Only auto-saved quizzes restore their children's answers on load.
            dispatchAction(new AveGenAction("load"));
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
        // The mirror of onLoad: auto-saved quizzes tell every child to save its answer when
        // unloaded.
        if (_layoutElementDescription.isAutoSaved()) {
            dispatchAction(new AveGenAction("save"));
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        // A quiz has no gesture handler, so a LayoutElementPopup hosting it adds no event well.
        return null;
    }

    /**
     * Each child gets its own copy of the action, with its content ID set to that child's ID, and
     * all copies are run together in one performOnAveActions call.
     */
    private void performOnAllElements(AveGenAction actionDesc) {

        List<AveActionDescription> layoutElementsActions = new ArrayList<AveActionDescription>();

        for (String layoutElementId : getLayoutElementDescription().getLayoutElementIds()) {
            AveGenAction genAction = new AveGenAction(actionDesc);
            genAction.setContentId(layoutElementId);
            layoutElementsActions.add(genAction);
        }

        performOnAveActions(layoutElementsActions);
    }

    /**
     * Only save, show, resetSelection and load are forwarded to the children; other names are
     * dropped.
     */
    public void dispatchAction(AveGenAction actionDesc) {
        if (actionDesc.getActionName().equals("save")) {
            performOnAllElements(actionDesc);
        } else if (actionDesc.getActionName().equals("show")) {
            performOnAllElements(actionDesc);
        } else if (actionDesc.getActionName().equals("resetSelection")) {
            performOnAllElements(actionDesc);
        } else if (actionDesc.getActionName().equals("load")) {
            performOnAllElements(actionDesc);
        }
    }

    @Override
    public void onActionResult(AveGenAction action, List<Map<String, String>> results) {
        // Nothing
    }

    @Override
    public void onGenAction(View v, AveGenAction actionDesc) {
        if (actionDesc.getActionName().equals("check")) {
            // Clearing first means the totals only cover the children that answer this check.
            checkResults.clear();

            performOnAllElements(actionDesc);

            int count = 0;
            int total = 0;

            // Null entries are skipped when summing.
            for (CheckResult result : checkResults) {
                if (result != null) {
                    count += result.getCorrectCount();
                    total += result.getTotalCount();
                }
            }

            // The percentage is truncated integer math, and Math.max guards against a zero total.
            // For example, 2 right of 3 gives 66 with 1 wrong, and no results give 0%.
            PopupWindow resultsPopup = createResultPopup(count, total - count, (int) (((float) count / (float) Math.max(total, 1)) * 100));
            // The result popup opens below the view that sent the check.
            resultsPopup.showAsDropDown(v);

        } else if (actionDesc.getActionName().equals("submit")) {
            // Cleared so that the submission contains only this run's answers.
            submitResults.clear();

            performOnAllElements(actionDesc);

            // The children added their results to the list while performOnAllElements ran.
            sendSubmission(submitResults);

        } else {
            dispatchAction(actionDesc);
        }
    }

    private PopupWindow createResultPopup(int rightAnswers, int wrongAnswers, int percentage) {
        PopupWindow resultsPopup = new PopupWindow(getContext());
        resultsPopup.setBackgroundDrawable(getResources().getDrawable(EngineResources.drawable.afdpreaderengine_popup_background));
        resultsPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        resultsPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        resultsPopup.setOutsideTouchable(true);
        resultsPopup.setFocusable(false);
        resultsPopup.setTouchable(false);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsRes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Rows get double horizontal padding and top padding; the last row also gets bottom
        // padding.
        paramsRes.setMargins(padding * 2, padding, padding * 2, 0);

        LinearLayout.LayoutParams paramsLast = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsLast.setMargins(padding * 2, padding, padding * 2, padding);

        TextView pourcentage = new TextView(getContext());
        // Each string resource takes the number as its format argument.
        pourcentage.setText(getResources().getString(EngineResources.string.afdpreaderengine_lequizz_check_percentresult, percentage));
        pourcentage.setTextColor(Color.BLACK);

        TextView good = new TextView(getContext());
        good.setText(getResources().getString(EngineResources.string.afdpreaderengine_lequizz_check_correctanswers, rightAnswers));
        good.setTextColor(Color.BLACK);

        TextView wrong = new TextView(getContext());
        wrong.setText(getResources().getString(EngineResources.string.afdpreaderengine_lequizz_check_incorrectanswers, wrongAnswers));
        wrong.setTextColor(Color.BLACK);
        contentLayout.addView(pourcentage, paramsRes);
        contentLayout.addView(good, paramsRes);
        contentLayout.addView(wrong, paramsLast);

        resultsPopup.setContentView(contentLayout);

        return resultsPopup;
    }

    public void setCheckResult(int correctCount, int totalCount) {
        CheckResult checkResult = new CheckResult(correctCount, totalCount);
        if (!checkResults.contains(checkResult)) {
            checkResults.add(checkResult);
        }
    }

    public void setSubmitResult(String response, boolean success, float score) {
        // Results are added in the order the children report, and this order is kept in the
        // submission.
        submitResults.add(new SubmitResult(response, success, score));
    }

    public void sendSubmission(List<Object> results) {

        // If the listener is set
        if (webServerListener != null && webServerListener instanceof QuizzWebServerControllerListener) {

            // Three kinds of requests are sent in order: one start, one per result, then one
            // completion.
            QuizzWebServerControllerListener quizzListener = (QuizzWebServerControllerListener) webServerListener;

            // add a first request for the launched verb
            Map<String, Object> defaultMap = buildSubmissionMap(SubmitStep.startSubmit, null);
            quizzListener.onRequestReceived(defaultMap);

            // add the layout element results
            float scores = 0;
            // Each result is cast to SubmitResult, and its score is summed for the average.
            for (Object result : results) {
                // build the default data map
                defaultMap = buildSubmissionMap(SubmitStep.scoreSubmit, result);
                quizzListener.onRequestReceived(defaultMap);
                scores += ((SubmitResult) result).getScore();
            }

            // add the last datamap for the completed verb: success when the average score is at
            // least 0.5, no response, the average score
            float average = scores / Math.max(results.size(), 1);
            // For example, scores 1, 0 and 1 average 0.67, which is reported as a success. An
            // empty list gives 0 / 1 = 0 and is reported as a failure.
            defaultMap = buildSubmissionMap(SubmitStep.endSubmit, new SubmitResult(null, average >= 0.5f, average));
            quizzListener.onRequestReceived(defaultMap);

        }
    }

    public Map<String, Object> buildSubmissionMap(SubmitStep step, Object stepContent) {
        // Only startSubmit is reported as "launched"; scoreSubmit and endSubmit are both
        // "completed".
        String verbDisplay = "completed";
        if (step == SubmitStep.startSubmit) {
            verbDisplay = "launched";
        }

        // Verb Id prefix
        String verbIdPrefix = "http://adlnet.gov/expapi/verbs/";

        // Get the connection element for the Quizz element
        QuizzConnectionData quizzConnectionData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
        // The connection data comes from the reader settings, so the description must carry
        // settings that include it.
        String endPoint = quizzConnectionData.getEndPoint();
        String name = quizzConnectionData.getUserName();
        String password = quizzConnectionData.getPassword();
        String accountPToken = quizzConnectionData.getAccountHomePage();
        String accountName = quizzConnectionData.getAccountName();
        String actorName = quizzConnectionData.getActorName();
        String actorMail = quizzConnectionData.getActorMail();

        // Prepare a defaultMap with generic values
        Map<String, Object> defaultMap = new HashMap<String, Object>();
        // Actor valued by description
        defaultMap.put("EDUCATION_DATAMAP_ENDPOINT", endPoint);
        defaultMap.put("EDUCATION_DATAMAP_USERNAME", name);
        defaultMap.put("EDUCATION_DATAMAP_PASSWORD", password);
        defaultMap.put("EDUCATION_DATAMAP_ACCOUNT_HOMEPAGE", accountPToken);
        defaultMap.put("EDUCATION_DATAMAP_ACCOUNT_NAME", accountName);
        defaultMap.put("EDUCATION_DATAMAP_ACTOR_NAME", actorName);
        defaultMap.put("EDUCATION_DATAMAP_ACTOR_MBOX", actorMail);

        defaultMap.put("EDUCATION_DATAMAP_GROUPING_ID", "http://apps.example/app/com.example.reader");

        // Quizz LayoutElement Settings
        defaultMap.put("EDUCATION_DATAMAP_OBJECT_ID", getLayoutElementDescription().getActivityId());
        // The activity ID, name and description are the same in every request of a submission.
        defaultMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", getLayoutElementDescription().getActivityName());
        defaultMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", getLayoutElementDescription().getActivityDescription());

        // verb values
        defaultMap.put("EDUCATION_DATAMAP_VERB_ID", verbIdPrefix + verbDisplay);
        // The verb ID is the fixed prefix followed by the display word.
        defaultMap.put("EDUCATION_DATAMAP_VERB_DISPLAY", verbDisplay);

        // Add the result entries when there is step content
        if (stepContent != null) {
            SubmitResult result = (SubmitResult) stepContent;
            // Success and score are stored as strings, for example "true" and "1.0". The response
            // is null in the end request.
            defaultMap.put("EDUCATION_DATAMAP_RESULT_SUCESS", String.valueOf(result.isSuccess()));
            defaultMap.put("EDUCATION_DATAMAP_RESULT_REPONSE", result.getResponse());
            defaultMap.put("EDUCATION_DATAMAP_RESULT_SCORE", String.valueOf(result.getScore()));
        }

        return defaultMap;

    }
}
