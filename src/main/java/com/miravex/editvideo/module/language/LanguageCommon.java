/*
 * Keeps the app's language choice as an index into a fixed list of languages and applies the
 * resulting locale to a context's resources. updateResource reads the index saved under
 * LANGUAGE_KEY through Pref. When no valid index is saved, it falls back to the device locale and
 * records the matching index for later calls. Because a list position is what gets saved, the
 * order built by createALanguageList works as a stored format.
 */
package com.miravex.editvideo.module.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.miravex.editvideo.common.AppLog;
import com.miravex.editvideo.common.Pref;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageCommon {
    /**
     * Key for the chosen language's list index, not its code.
     */
    public static String LANGUAGE_KEY = "LANGUAGE_KEY";


    /**
     * Builds a new eleven-entry list on each call, where code and locale are the same two-letter
     * tag. Reordering entries changes what saved indexes mean; index 2 is German here.
     */
    public static ArrayList<Language> createALanguageList() {
        ArrayList<Language> languages = new ArrayList<>();

        //English
        Language language = new Language();
        language.setName("English");
        language.setCode("en");
        language.setLocale("en");
        languages.add(language);

        //French
        language = new Language();
        language.setName("Le français - French");
        language.setCode("fr");
        language.setLocale("fr");
        languages.add(language);

        //German
        language = new Language();
        language.setName("Deutsche - German");
        language.setCode("de");
        language.setLocale("de");
        languages.add(language);

        //Italian
        language = new Language();
        language.setName("Italiano - Italian");
        language.setCode("it");
        language.setLocale("it");
        languages.add(language);

        //Japanese
        language = new Language();
        language.setName("日本語 - Japanese");
        language.setCode("ja");
        language.setLocale("ja");
        languages.add(language);

        //Korean
        language = new Language();
        language.setName("한국어 - Korean");
        language.setCode("ko");
        language.setLocale("ko");
        languages.add(language);

        //Portuguese
        language = new Language();
        language.setName("Português - Portuguese");
        language.setCode("pt");
        language.setLocale("pt");
        languages.add(language);

        //Russian
        language = new Language();
        language.setName("P\u0443\u0441\u0441\u043a\u0438\u0439 - Russian");
        language.setCode("ru");
        language.setLocale("ru");
        languages.add(language);

        //Spanish
        language = new Language();
        language.setName("Español - Spanis");
        language.setCode("es");
        language.setLocale("es");
        languages.add(language);

        //Vietnamese
        language = new Language();
        language.setName("Tiếng Việt - Vietnamese");
        language.setCode("vi");
        language.setLocale("vi");
        languages.add(language);

        //Chinese
        language = new Language();
        language.setName("中国人 - Chinese");
        language.setCode("zh");
        language.setLocale("zh");
        languages.add(language);


        return languages;
    }


    /**
     * The configuration language is only logged; the method returns "vi" whatever that language
     * is.
     */
    public static String getLanguage(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        AppLog.Companion.e("Language", "getLanguage: " + language);
        return "vi";

    }


    public static Context updateResource(Context context) {
        Context newContext = context;
        Locale locale = Locale.getDefault();
        ArrayList<Language> languages = createALanguageList();

        // The default of -1 marks "nothing saved" and fails the range check below.
        int languageId = Pref.Companion.getInt(context, LANGUAGE_KEY, -1);
        // A saved index is used only within 0..size-1. For example, 2 gives Locale("de"), while -1
        // or 11 goes to the fallback.
        if (languageId >= 0 && languageId < languages.size()) {
            Language language = createALanguageList().get(languageId);
            locale = new Locale(language.getCode());
        } else {
            // No stored choice: remember the index matching the device language
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getCode().equals(locale.getLanguage())) {
                    Pref.Companion.putInt(context, LANGUAGE_KEY, i, false);
                }
            }
        }
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        // Setting both the default locale and the configuration keeps formatting and resource
        // lookups in agreement.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        // The same context comes back; the change lives in its updated Resources.
        return newContext;
    }
}
