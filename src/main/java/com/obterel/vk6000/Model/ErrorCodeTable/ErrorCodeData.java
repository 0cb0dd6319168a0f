/*
 * Holds one error code with its level and its message texts in several languages. It picks the
 * text that fits a Locale by turning the locale into the language codes the LangData entries use.
 */
package com.obterel.vk6000.Model.ErrorCodeTable;

import java.util.ArrayList;
import java.util.Locale;

public class ErrorCodeData {
    private int errorCode;
    private int level;
    private ArrayList<LangData> langDatas = new ArrayList<>();

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ArrayList<LangData> getLangDatas() {
        return langDatas;
    }

    public void setLangDatas(ArrayList<LangData> langDatas) {
        this.langDatas = langDatas;
    }

    /**
     * Maps the locale to a code, then returns the content of the first LangData whose language
     * equals that code ignoring case, or null if none does. For example zh_HK gives zh-cht, zh_CN
     * gives zh-chs and en_US gives en.
     */
    public String getLangByLangCode(Locale locale) {
        String code;
        if (locale.getDisplayLanguage().equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())
                && ("Hant".equalsIgnoreCase(locale.getScript())
                || Locale.TRADITIONAL_CHINESE.getCountry().equalsIgnoreCase(locale.getCountry())
                || "HK".equalsIgnoreCase(locale.getCountry())
                || "MO".equalsIgnoreCase(locale.getCountry()))) {
            code = "zh-cht";
        } else if (locale.getDisplayLanguage().equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage())) {
            code = "zh-chs";
        } else
            code = locale.getLanguage();

        for (LangData langData : langDatas) {
            if (langData.getLanguage().equalsIgnoreCase(code))
                return langData.getContent();
        }

        return null;
    }


    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
