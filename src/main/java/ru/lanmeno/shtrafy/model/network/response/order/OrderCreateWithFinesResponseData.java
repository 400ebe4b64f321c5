/*
 * Gson target, also Java-serializable, for the reply to creating an order from fines. It holds the
 * created Order, the names of fields still required, the ids of fines that failed a check with
 * their text, and an oferta id. Required field names arrive as raw strings, and RequiredFields
 * maps them to constants through getValueById.
 */
package ru.lanmeno.shtrafy.model.network.response.order;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import ru.lanmeno.shtrafy.model.Order;

public class OrderCreateWithFinesResponseData implements Serializable {

    private static final long serialVersionUID = -2828851943180794401L;

    public enum RequiredFields {
        FIO("fio"), TAT_OKATO("tat_okato");

        private String mId;

        RequiredFields(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * Linear, case-insensitive search by id, so "FIO" and "fio" both give FIO; an unknown id
         * gives null, and so does a null id, since equalsIgnoreCase returns false for null.
         */
        public static RequiredFields getValueById(String id) {
            for (RequiredFields status : values()) {
                if (status.getId().equalsIgnoreCase(id)) {
                    return status;
                }
            }
            return null;
        }
    }

    @SerializedName("order")
    private Order mOrder;

    /**
     * Kept as raw strings; map each one through RequiredFields.getValueById, which yields null for
     * names it does not know.
     */
    @SerializedName("required_fields")
    private List<String> mRequiredFields;

    @SerializedName("check_failed_fines")
    private List<Integer> mCheckFailedFines;

    @SerializedName("check_failed_text")
    private String mCheckFailedText;

    /**
     * Stays 0 when the key is absent from the reply.
     */
    @SerializedName("oferta_id")
    private int mOfertaId;

    public Order getOrder() {
        return mOrder;
    }

    public List<String> getRequiredFields() {
        return mRequiredFields;
    }

    public List<Integer> getCheckFailedFines() {
        return mCheckFailedFines;
    }

    public String getCheckFailedText() {
        return mCheckFailedText;
    }

    public int getOfertaId() {
        return mOfertaId;
    }

}
