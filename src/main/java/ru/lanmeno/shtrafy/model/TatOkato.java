/*
 * Holds a name and OKATO code read from the JSON keys name and okato, and toString puts the code
 * first, so okato "123" with name "A" gives "123 (A)".
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

/**
 * Данные ОКАТО для выбора пользователем
 */
public class TatOkato {

    @SerializedName("name")
    private String mName;
    @SerializedName("okato")
    private String mOkato;

    public String getName() {
        return mName;
    }

    public String getOkato() {
        return mOkato;
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", mOkato, mName);
    }
}
