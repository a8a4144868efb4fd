package com.miravex.editvideo.module.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.miravex.editvideo.common.AppLog;
import com.miravex.editvideo.common.Pref;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A saved preference stores an index into the language list built here, so the list order is part
 * of the stored data.
 */
public class LanguageCommon {
    public static String LANGUAGE_KEY = "LANGUAGE_KEY";


    /**
     * Builds a fresh list on each call, and a language's position is its saved index (German is
     * 2). Reordering or inserting entries changes what existing saved indexes mean.
     */
    public static ArrayList<Language> createALanguageList() {
        ArrayList<Language> languages = new ArrayList<>();

        //English
        Language e = new Language();
        e.setName("English");
        e.setCode("en");
        e.setLocale("en");
        languages.add(e);

        //French
        e = new Language();
        e.setName("Le français - French");
        e.setCode("fr");
        e.setLocale("fr");
        languages.add(e);

        //German
        e = new Language();
        e.setName("Deutsche - German");
        e.setCode("de");
        e.setLocale("de");
        languages.add(e);

        //Italian
        e = new Language();
        e.setName("Italiano - Italian");
        e.setCode("it");
        e.setLocale("it");
        languages.add(e);

        //Japanese
        e = new Language();
        e.setName("日本語 - Japanese");
        e.setCode("ja");
        e.setLocale("ja");
        languages.add(e);

        //Korean
        e = new Language();
        e.setName("한국어 - Korean");
        e.setCode("ko");
        e.setLocale("ko");
        languages.add(e);

        //Portuguese
        e = new Language();
        e.setName("Português - Portuguese");
        e.setCode("pt");
        e.setLocale("pt");
        languages.add(e);

        //Russian
        e = new Language();
        e.setName("P\u0443\u0441\u0441\u043a\u0438\u0439 - Russian");
        e.setCode("ru");
        e.setLocale("ru");
        languages.add(e);

        //Spanish
        e = new Language();
        e.setName("Español - Spanis");
        e.setCode("es");
        e.setLocale("es");
        languages.add(e);

        //Vietnamese
        e = new Language();
        e.setName("Tiếng Việt - Vietnamese");
        e.setCode("vi");
        e.setLocale("vi");
        languages.add(e);

        //Chinese
        e = new Language();
        e.setName("中国人 - Chinese");
        e.setCode("zh");
        e.setLocale("zh");
        languages.add(e);


        return languages;
    }


    public static String getLanguage(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        AppLog.Companion.e("Language", "getLanguage: " + language);
        return "vi";

    }


    public static Context updateResource(Context context) {
        Context newContext = context;
        Locale locale = Locale.getDefault();
        ArrayList<Language> languages = createALanguageList();

        // -1 means no language has been chosen yet.
        int languageId = Pref.Companion.getInt(context, LANGUAGE_KEY, -1);
        // A missing or out-of-range index falls back to the device locale.
        if (languageId >= 0 && languageId < languages.size()) {
            Language language = createALanguageList().get(languageId);
            locale = new Locale(language.getCode());
        } else {
            // No stored choice: remember the index matching the device language
            for (int i = 0; i < languages.size(); i++) {
                // Only the language part is compared, so a device locale of en_US matches "en". If
                // nothing matches, nothing is saved and the device locale stays in effect.
                if (languages.get(i).getCode().equals(locale.getLanguage())) {
                    Pref.Companion.putInt(context, LANGUAGE_KEY, i, false);
                }
            }
        }
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        // The default locale and the resource configuration are both set so that string lookups
        // and locale-based formatting agree.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        // Returns the same context it was given; the change is applied to its Resources in place.
        return newContext;
    }
}
