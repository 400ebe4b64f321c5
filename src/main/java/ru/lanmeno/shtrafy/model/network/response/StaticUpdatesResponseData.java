package ru.lanmeno.shtrafy.model.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * DTO дат обновления статических данных
 */
public class StaticUpdatesResponseData implements Serializable {

    /**
     * This fixed value keeps serialized instances readable after compatible class changes. Change
     * it only when the serialized form breaks.
     */
    private static final long serialVersionUID = -7034005844146241196L;

    /**
     * дата обновления таблицы код~имя региона
     */
    @SerializedName("kladr")
    private DateTime mKladrLastUpdate;

    /**
     * дата обновления данных по кодам нарушений
     */
    @SerializedName("koap")
    private DateTime mKoapLastUpdate;
    /**
     * дата обновления контента оферты
     */
    @SerializedName("oferta")
    private DateTime mOfertaLastUpdate;
    /**
     * дата обновления контента FAQ
     */
    @SerializedName("faq")
    private DateTime mFaqLastUpdate;

    /**
     * Each getter returns null when the server omitted that key.
     */
    public DateTime getKladrLastUpdate() {
        return mKladrLastUpdate;
    }

    public DateTime getKoapLastUpdate() {
        return mKoapLastUpdate;
    }

    public DateTime getOfertaLastUpdate() {
        return mOfertaLastUpdate;
    }

    public DateTime getFaqLastUpdate() {
        return mFaqLastUpdate;
    }
}
