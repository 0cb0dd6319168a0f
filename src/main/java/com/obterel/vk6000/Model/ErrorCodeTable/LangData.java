package com.obterel.vk6000.Model.ErrorCodeTable;

/**
 * An error message in one language, keyed by a language code such as "en" or "zh-cht".
 */
public class LangData {
    /**
     * Both start empty, so a missing language or message reads as an empty string, not null.
     */
    private String language = "";
    private String content = "";

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
