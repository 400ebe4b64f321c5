/*
 * Holds a region code and its name, filled by Gson through the @SerializedName keys "code" and
 * "name". It is Serializable so it can be passed between screens.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped KLADR entry: a region code with its name. Set only by deserialization.
 */
public class Kladr implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored serialized instances readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3120575237795526214L;

    @SerializedName("code")
    private String mCode;
    @SerializedName("name")
    private String mName;

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }
}
