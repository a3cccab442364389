/*
 * Holds the two mail strings, a subject and a header, for the error report, in French and English.
 * One lazily created instance chooses its language once, from the default locale, when it is
 * built. getString then looks keys up in that language's map. Both texts contain the literal token
 * -appName-, which nothing here replaces.
 */
package com.ralvavan.debugtools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Localized strings used by the debug tools error report mail.
 */
public class DebugToolsStrings {
    /**
     * Created on the first getInstance call and reused after that, so the language chosen then
     * stays fixed even if the default locale changes later.
     */
    private static DebugToolsStrings instance;

    /**
     * Always "FR" or "EN" after construction, since the constructor assigns one or the other.
     */
    private String language;
    private Map<String, String> frenchStrings;
    private Map<String, String> englishStrings;

    private DebugToolsStrings() {

        // Only an exact fr_FR or bare fr locale matches. For example, fr_CA or fr_BE compares
        // unequal to both and gets English.
        if (Locale.getDefault().equals(Locale.FRANCE) || (Locale.getDefault().equals(Locale.FRENCH)))
            language = "FR";
        else
            language = "EN";

        initStrings();
    }

    /**
     * Synchronized so that threads racing on the first call still create a single instance.
     */
    public static synchronized DebugToolsStrings getInstance() {
        if (instance == null)
            instance = new DebugToolsStrings();

        return instance;
    }

    private void initStrings() {
        frenchStrings = new HashMap<String, String>();
        frenchStrings.put("debugtools_mail_subject", "Rapport d'Erreur, -appName- Android");
        frenchStrings
                .put("debugtools_mail_header",
                        "Une erreur est survenue lors de votre dernière utilisation de -appName-, cliquez sur 'Envoyer' pour nous permettre de corriger cette erreur.");

        englishStrings = new HashMap<String, String>();
        englishStrings.put("debugtools_mail_subject", "Error Report, -appName- Android");
        englishStrings
                .put("debugtools_mail_header",
                        "An error occured in your last session with -appName-, please click 'Send' to help us fixing this problem.");
    }

    /**
     * Returns null for a key that is not in the map. The initial empty string would only survive
     * if language were neither code, which the constructor rules out.
     */
    public String getString(String key) {
        String result = "";
        if (language.equals("FR"))
            result = frenchStrings.get(key);
        else if (language.equals("EN"))
            result = englishStrings.get(key);

        return result;
    }
}
