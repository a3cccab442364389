package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.ralvavan.utils.ResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.LocaleUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LanguagesManager {

    private Context context;
    private Locale defaultLocale;
    private List<Locale> authorizedLocales;

    public interface LanguagesInitializationListener {
        public void onLanguagesInitialized();
    }

    public LanguagesManager(Context context){
        this.context = context;
        this.defaultLocale = Locale.ENGLISH;
        this.authorizedLocales = new ArrayList<Locale>();
    }

    /**
     * Loads configuration from file.
     * Init languages config with the values defined in this file.
     * Set present language properly after initializing values.
     * The file is parsed by an asynchronous task.
     * When task ends, if there is an initialization listener, corresponding method is called.
     *
     * @param fileName          the name of the file to load.
     * @param initializationListener    the listener to be notified when languages has been fully initialized.
     */
    public void loadConfigurationFromFile(String fileName, LanguagesInitializationListener initializationListener) {
        ParseSettingsXmlTask task = new ParseSettingsXmlTask();
        task.setLanguagesInitializationListener(initializationListener);
        task.execute(fileName);
    }

    /**
     * @see #loadConfigurationFromFile(String, LanguagesInitializationListener)
     */
    public void loadConfigurationFromFile(String fileName) {
        loadConfigurationFromFile(fileName, null);
    }


    public void loadConfiguration(String defaultLanguage, List<String> authorizedLanguages){
        setDefaultLanguage(defaultLanguage);
        setAuthorizedLanguages(authorizedLanguages);
        applyApprovedLanguage();
    }

    public void loadConfiguration(Locale defaultLanguage, List<Locale> authorizedLanguages){
        setDefaultLocale(defaultLanguage);
        setAuthorizedLocales(authorizedLanguages);
        applyApprovedLanguage();
    }

    /**
     * Sets the default language saved in string format.
     * Parses string to create a java Locale object.
     *
     * @param language   the default language as a string.
     */
    public void setDefaultLanguage(String language) {
        Locale locale = null;
        try {
            // The parse result can be null or throw; in both cases setDefaultLocale falls back to
            // English.
            locale = LocaleUtils.toLocale(language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setDefaultLocale(locale);
    }

    /**
     * Sets the authorized languages saved as string values.
     * Parses each language to create a java Locale object.
     *
     * @param languages     the list of authorized languages as strings.
     */
    public void setAuthorizedLanguages(List<String> languages) {
        List<Locale> locales = new ArrayList<Locale>();
        Locale temp;
        // Entries that fail to parse or parse to null are dropped. Throws if the list itself is
        // null.
        for (String language : languages) {
            try {
                temp = LocaleUtils.toLocale(language);
                if (temp != null) {
                    locales.add(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setAuthorizedLocales(locales);
    }

    /**
     * Sets the default locale (language).
     * @param defaultLocale    the default locale.
     */
    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;

        // if the default locale is not set, set it to english by default.
        if (this.defaultLocale == null) {
            this.defaultLocale = Locale.ENGLISH;
        }
    }

    /**
     * Sets the authorized locales (languages).
     * @param authorizedLocales     the list of authorized locales.
     */
    public void setAuthorizedLocales(List<Locale> authorizedLocales) {
        this.authorizedLocales.clear();
        // The list is copied into the existing field list, so later changes to the caller's list
        // have no effect here.
        this.authorizedLocales.addAll(authorizedLocales);
    }

    /**
     * Checks if the current language is authorized (from the list of
     * authorized locales).
     * If it is not the case, sets the language to the default language.
     */
    public void applyApprovedLanguage() {

        // Only the language part of the locales is compared, so with English authorized, a current
        // en_US locale is accepted unchanged.
        if (!isLocaleAuthorized(context.getResources().getConfiguration().locale)) {

            Configuration config = context.getResources().getConfiguration();
            // The Configuration instance held by the resources is changed directly, then pushed
            // back through updateConfiguration. The JVM default locale is set too, so
            // locale-dependent formatting matches the resources.
            config.locale = defaultLocale;
            Locale.setDefault(defaultLocale);
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Checks if the current language is authorized.
     *
     * @param currentLocale the locale to check.
     * @return true if no language restriction is set or if the current language is one of the authorized languages.
     */
    private boolean isLocaleAuthorized(Locale currentLocale) {

        // An empty authorized list means no restriction, so every locale is accepted.
        boolean localeAuthorized = isAuthorizedLocalesEmpty();

        if (!isAuthorizedLocalesEmpty()) {
            // The loop stops at the first matching language.
            for (Iterator<Locale> it = this.authorizedLocales.iterator(); it.hasNext()
                    && !localeAuthorized;) {
                if (it.next().getLanguage().equals(currentLocale.getLanguage())) {
                    localeAuthorized = true;
                }
            }
        }

        return localeAuthorized;
    }

    private boolean isAuthorizedLocalesEmpty() {
        return this.authorizedLocales.isEmpty();
    }

    private class ParseSettingsXmlTask extends AsyncTask<String, Void, Void> {

        private LanguagesInitializationListener _languagesInitializationListener = null;
        private ApplicationConfigurationDocumentHandler _parsedDocumentHandler = null;

        public ParseSettingsXmlTask() {
        }

        public void setLanguagesInitializationListener(LanguagesInitializationListener languagesInitializationListener) {
            _languagesInitializationListener = languagesInitializationListener;
        }

        private void notifyLanguagesInitialized() {
            if (_languagesInitializationListener != null) {
                _languagesInitializationListener.onLanguagesInitialized();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // With no argument, an empty name is passed on; the failure is caught below and the
            // configuration is left unchanged.
            String fileName = (params.length > 0) ? params[0] : "";

            ApplicationConfigurationDocumentHandler documentHandler = new ApplicationConfigurationDocumentHandler();

            try {
                SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
                SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
                XMLReader myXMLReader = mySAXParser.getXMLReader();
                myXMLReader.setContentHandler(documentHandler);
                InputSource myInputSource = new InputSource(ResourceUtils.getInputStream(context, getClass(), fileName));
                myXMLReader.parse(myInputSource);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            // The configuration is applied only when the handler reports that parsing finished; a
            // partial parse changes nothing.
            if(documentHandler.isParsingFinished()){
                // The parsed values are kept here and applied later on the main thread.
                _parsedDocumentHandler = documentHandler;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, whether or not parsing succeeded, so
            // the listener is always notified.
            if (_parsedDocumentHandler != null) {
                LanguagesManager.this.loadConfiguration(_parsedDocumentHandler.getLanguageDefault(), _parsedDocumentHandler.getLanguagesAuthorized());
            }
            notifyLanguagesInitialized();
        }
    }
}
