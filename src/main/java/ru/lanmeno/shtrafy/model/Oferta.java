/*
 * Holds an offer document read from JSON: its id, a title and body text, plus a confirmation text
 * and a title for that confirmation. It has only getters, so its values come from Gson or Java
 * deserialization and stay as received.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Oferta implements Serializable {

    private static final long serialVersionUID = 8767330554431043550L;

    @SerializedName("oferta_id")
    private int mOfertaId;

    @SerializedName("confirmation")
    private String mConfirmation;

    @SerializedName("confirmation_title")
    private String mConfirmationTitle;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("text")
    private String mText;

    public int getOfertaId() {
        return mOfertaId;
    }

    public String getConfirmation() {
        return mConfirmation;
    }

    public String getConfirmationTitle() {
        return mConfirmationTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

}
