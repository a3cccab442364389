/*
 * Holds the player's interface text in five languages and returns the entry for the device
 * language picked once at construction. getInstance builds the single instance lazily; its
 * constructor turns the default Locale into a two-letter code, then loadStrings fills one HashMap
 * per language with the same keys. getString picks a map by that code on every call and looks the
 * key up in it. All five maps stay in memory whichever language is in use, and key names are
 * identical in every map while only the values are translated.
 */
package com.ralvavan.playeranime.localization;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizedStrings
{
	/**
	 * Created on the first getInstance call and never cleared, so the language read from the
	 * default Locale at that moment holds for every later lookup.
	 */
	private static LocalizedStrings instance = null;

	/**
	 * The five maps are filled only by loadStrings, and each one gets the same 23 keys, so a key
	 * found in one map is found in all of them.
	 */
	private Map<String, String> frenchStrings;

	private Map<String, String> englishStrings;

	private Map<String, String> turkishStrings;

	private Map<String, String> italianStrings;

	private Map<String, String> russianStrings;

	/**
	 * Always one of FR, TR, IT, RU or EN after construction; getString compares against exactly
	 * these strings.
	 */
	private String languageCode;

	private LocalizedStrings()
	{
		// Locale.equals compares language, country and variant exactly. French matches fr_FR or
		// plain fr, Turkish only tr_TR, and Russian only ru_RU. Italian is matched on language
		// alone, with any country. Any other variant, such as fr_CA, falls through to English.
		if (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH))
		{
			languageCode = "FR";
		}
		else if (Locale.getDefault().equals(new Locale("tr", "TR")))
		{
			languageCode = "TR";
		}
		else if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage()))
		{
			languageCode = "IT";
		}
		else if (Locale.getDefault().equals(new Locale("ru", "RU")))
		{
			languageCode = "RU";
		}
		else
		{
			languageCode = "EN";
		}
		// Runs after languageCode is set but loads every language regardless, so the code only
		// steers lookups, not what is loaded.
		loadStrings();
	}

	/**
	 * Being synchronized, two threads racing on the first call share one instance instead of each
	 * building and loading its own.
	 */
	public static synchronized LocalizedStrings getInstance()
	{
		if (instance == null)
		{
			instance = new LocalizedStrings();
		}
		return instance;
	}

	private void loadStrings()
	{
		/* FRENCH */
		frenchStrings = new HashMap<String, String>();
		// Lookups are case-sensitive: this key is OK in upper case, others are lower case with
		// underscores, and menu_Instructions keeps its capital I, so callers must pass exactly
		// these spellings.
		frenchStrings.put("OK", "Ok");

		frenchStrings.put("pages", "Pages");
		frenchStrings.put("loading_comic_data", "Chargement des données de la BD…");
		frenchStrings.put("loading_pictures", "Chargement des images…");

		frenchStrings.put("loading", "Chargement…");

		frenchStrings.put("menu_Instructions", "Instructions");
		frenchStrings.put("menu_go_to", "Aller à");
		frenchStrings.put("menu_settings", "Préférences");
		frenchStrings.put("menu_pages", "Pages");
		frenchStrings.put("menu_scenes", "Scenes");

		frenchStrings.put("dialog_button_cancel", "Annuler");
		frenchStrings.put("dialog_scene", "Scene");
		frenchStrings.put("dialog_page", "Page");

		frenchStrings.put("inSelection_buy_button", "Acheter");
		frenchStrings.put("inSelection_display_next", "Afficher la suite");
		frenchStrings.put("inSelection_close_window", "Fermer cette fenêtre");
		frenchStrings.put("inSelection_back_librairy", "Retour bibliothèque");

		frenchStrings.put("info_touchez_les_zones_pour", "Pendant la lecture, touchez les zones ci-dessous pour :");
		// The embedded newline characters split this value into three numbered lines, one per zone
		// that the info_touchez_les_zones_pour text introduces.
		frenchStrings.put("info_1_2_3_zone", "1) Aller à la  zone précédente\n2) Aller à prochaine zone \n3) Afficher / Cacher la barre de navigation");
		frenchStrings.put("info_poweredBy", "produit par : ");

		frenchStrings.put("prefs_readingSpeed", "Vitesse de Lecture");
		frenchStrings.put("prefs_swap_to_anim", "Balayage Av./Arr.");
		frenchStrings.put("prefs_use_trackball", "Utiliser le keypad");

		/* ENGLISH */
		englishStrings = new HashMap<String, String>();
		englishStrings.put("OK", "Ok");

		englishStrings.put("pages", "Pages");
		englishStrings.put("loading_comic_data", "Loading comic data…");
		englishStrings.put("loading_pictures", "Loading pictures…");

		englishStrings.put("loading", "Loading…");

		englishStrings.put("menu_Instructions", "Instructions");
		englishStrings.put("menu_go_to", "Go to");
		englishStrings.put("menu_settings", "Settings");
		englishStrings.put("menu_pages", "Pages");
		englishStrings.put("menu_scenes", "Scenes");

		englishStrings.put("dialog_button_cancel", "Cancel");
		englishStrings.put("dialog_scene", "Scene");
		englishStrings.put("dialog_page", "Page");

		englishStrings.put("inSelection_buy_button", "Buy");
		englishStrings.put("inSelection_display_next", "Display next");
		englishStrings.put("inSelection_close_window", "Close this window");
		englishStrings.put("inSelection_back_librairy", "Back to the library");
		// The key keeps its French wording in every map; only the value changes per language.
		englishStrings.put("info_touchez_les_zones_pour", "While reading, touch the areas below  to :");
		englishStrings.put("info_1_2_3_zone", "1) Go to previous zone \n2) Go to next zone \n3) Display / Hide the control bar");
		englishStrings.put("info_poweredBy", "powered by : ");

		englishStrings.put("prefs_readingSpeed", "Reading speed");
		englishStrings.put("prefs_swap_to_anim", "Swap to animate");
		englishStrings.put("prefs_use_trackball", "Use keypad");

		/* TURKISH */
		turkishStrings = new HashMap<String, String>();
		turkishStrings.put("OK", "Tamam");

		turkishStrings.put("pages", "Sayfalar");
		turkishStrings.put("loading_comic_data", "Veriler yükleniyor…");
		turkishStrings.put("loading_pictures", "Resimler yükleniyor…");

		turkishStrings.put("loading", "Yükleniyor…");

		turkishStrings.put("menu_Instructions", "Talimatlar");
		turkishStrings.put("menu_go_to", "Git");
		turkishStrings.put("menu_settings", "Ayarlar");
		turkishStrings.put("menu_pages", "Sayfalar");
		turkishStrings.put("menu_scenes", "Sahneler");

		turkishStrings.put("dialog_button_cancel", "Vazgeç");
		turkishStrings.put("dialog_scene", "Sahne");
		turkishStrings.put("dialog_page", "Sayfa");

		turkishStrings.put("inSelection_buy_button", "Satın Al");
		turkishStrings.put("inSelection_display_next", "Sonraki");
		turkishStrings.put("inSelection_close_window", "Bu ekranı kapat");
		turkishStrings.put("inSelection_back_librairy", "Kütüphaneye geri dön");
		turkishStrings.put("info_touchez_les_zones_pour", "Oynatma sırasında aşağıdaki ekranda yer alan bölümlere dokunun");
		turkishStrings.put("info_1_2_3_zone", "1) Öncekine git \n2) Sonrakine git \n3) Göster/ Gizle");
		turkishStrings.put("info_poweredBy", "Tarafından\u00a0: ");

		turkishStrings.put("prefs_readingSpeed", "Okuma hızı");
		turkishStrings.put("prefs_swap_to_anim", "Eylem için sürükleyin");
		turkishStrings.put("prefs_use_trackball", "Klavyeyi kullanın");

		/* ITALIAN */
		italianStrings = new HashMap<String, String>();
		italianStrings.put("OK", "OK");

		italianStrings.put("pages", "Pagine");
		italianStrings.put("loading_comic_data", "Caricamento dati fumetto in corso…");
		italianStrings.put("loading_pictures", "Caricamento immagini in corso…");

		italianStrings.put("loading", "Caricamento in corso…");

		italianStrings.put("menu_Instructions", "Istruzioni…");
		italianStrings.put("menu_go_to", "Vai a");
		italianStrings.put("menu_settings", "Impostazioni");
		italianStrings.put("menu_pages", "Pagine");
		italianStrings.put("menu_scenes", "Scene");

		italianStrings.put("dialog_button_cancel", "Annulla");
		italianStrings.put("dialog_scene", "Scena");
		italianStrings.put("dialog_page", "Pagina");

		italianStrings.put("inSelection_buy_button", "Acquista");
		italianStrings.put("inSelection_display_next", "Visualizza successiva");
		italianStrings.put("inSelection_close_window", "Chiudi finestra");
		italianStrings.put("inSelection_back_librairy", "Torna alla libreria");
		italianStrings.put("info_touchez_les_zones_pour", "Durante la lettura, tocca le seguenti zone per:");
		italianStrings.put("info_1_2_3_zone", "1) Andare alla zona precedente\n2) Andare alla zona successiva\n3) Mostrara / nascondere la barra di controllo");
		italianStrings.put("info_poweredBy", "powered by: ");

		italianStrings.put("prefs_readingSpeed", "Velocità di lettura");
		italianStrings.put("prefs_swap_to_anim", "Passa all'animazione");
		italianStrings.put("prefs_use_trackball", "Utilizza la tastiera");

		/* RUSSIAN */
		russianStrings = new HashMap<String, String>();
		russianStrings.put("OK", "Да");

		russianStrings.put("pages", "Страницы");
		russianStrings.put("loading_comic_data", "Загрузка комиксов…");
		russianStrings.put("loading_pictures", "Загрузка изображений…");

		russianStrings.put("loading", "Загрузка…");

		russianStrings.put("menu_Instructions", "Инструкции…");
		russianStrings.put("menu_go_to", "Перейти");
		russianStrings.put("menu_settings", "Настройки");
		russianStrings.put("menu_pages", "Страницы");
		russianStrings.put("menu_scenes", "Сцены");

		russianStrings.put("dialog_button_cancel", "Отмена");
		russianStrings.put("dialog_scene", "Сцены");
		russianStrings.put("dialog_page", "Страница");

		russianStrings.put("inSelection_buy_button", "Купить");
		russianStrings.put("inSelection_display_next", "Показать следующее");
		russianStrings.put("inSelection_close_window", "Закройте окно");
		russianStrings.put("inSelection_back_librairy", "Вернуться в Библиотеку");
		russianStrings.put("info_touchez_les_zones_pour", "Во время чтения прикоснитесь к области ниже:");
		russianStrings.put("info_1_2_3_zone", "1) Переход к предыдущей области \n2) Переход к следующей области \n3) Показать / скрыть панель управления");
		russianStrings.put("info_poweredBy", "Питание от: ");

		russianStrings.put("prefs_readingSpeed", "Скорость чтения");
		russianStrings.put("prefs_swap_to_anim", "Перейти к анимации");
		russianStrings.put("prefs_use_trackball", "Используйте клавиатуру");

	}

	public String getString(String key)
	{
		// Falls through FR, TR, IT and RU to English, so any other code reads the English map. For
		// example, with IT, menu_go_to yields Vai a, while a key absent from the chosen map yields
		// null from HashMap.get rather than the English text.
		return (languageCode.equals("FR")? frenchStrings.get(key) :
            (languageCode.equals("TR")? turkishStrings.get(key) :
                (languageCode.equals("IT")? italianStrings.get(key) :
                    (languageCode.equals("RU")? russianStrings.get(key) :
                        englishStrings.get(key)))));
	}
}
