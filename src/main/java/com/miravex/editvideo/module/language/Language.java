package com.miravex.editvideo.module.language;

/**
 * One entry of the language list: the name shown, the language code and the locale tag.
 */
public class Language {
    private String name;
    private String code;
    private String locale;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
