/*
 * Holds one administrative-code article entry read from JSON: a short text, the article number and
 * part as strings, and a responsibility text. It has only getters, so values come from Gson or
 * from Java deserialization.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Koap implements Serializable {

    private static final long serialVersionUID = -1401444038775794666L;

    @SerializedName("short_text")
    private String mShortText;
    @SerializedName("article_number")
    private String mArticleNumber;
    @SerializedName("article_part")
    private String mArticlePart;
    @SerializedName("responsibility")
    private String mResponsibility;

    public String getShortText() {
        return mShortText;
    }

    public String getArticleNumber() {
        return mArticleNumber;
    }

    public String getArticlePart() {
        return mArticlePart;
    }

    public String getResponsibility() {
        return mResponsibility;
    }

}
