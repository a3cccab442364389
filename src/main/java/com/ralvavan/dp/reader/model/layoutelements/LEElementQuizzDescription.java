/*
 * Describes one quiz field: its kind as a string, the choices for a multiple-choice field, a
 * default text and the expected answer. isCorrectAnswer compares a given answer against the
 * expected one.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a quiz: typed or chosen among choices, with its default text and correct answer.
 */
public class LEElementQuizzDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private String elementType;
    /**
     * A live list with no setter; choices are added through getChoices().
     */
    private List<String> choices = new ArrayList<String>();
    private String defaultText;
    private String correctAnswer;

    /**
     * "multiChoice" (picked from the choices) or "textChoice" (typed).
     */
    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public List<String> getChoices() {
        return choices;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public void setCorrectAnswer(String correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    /**
     * @return whether the answer is the correct one, ignoring case and surrounding spaces.
     */
    public boolean isCorrectAnswer(String answer) {
        // Returns false when either side is null. Otherwise both are trimmed and compared ignoring
        // case: " Paris " against "paris" gives true, while "Paris." gives false.
        return answer != null && correctAnswer != null && answer.trim().equalsIgnoreCase(correctAnswer.trim());
    }
}
