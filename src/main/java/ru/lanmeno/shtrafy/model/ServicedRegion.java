/*
 * Describes one region the service works with, filled by Gson from the JSON keys getFines,
 * subscribe and payFine, plus an id set through setId. The getFines list holds field name strings.
 * GetFinesFields lists the known names, and isFieldRequired checks an enum value against that list
 * by its name.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.lanmeno.shtrafy.R;

/**
 * Обслуживаемый сервисом регион
 */
public class ServicedRegion {
    private String mId;
    /**
     * Массив имён полей данных пользователя, обязательных для проверки
     */
    @SerializedName("getFines")
    private List<String> mFields;
    /**
     * Массив необходимых подписок
     */
    @SerializedName("subscribe")
    private List<Integer> mSubscribes;

    @SerializedName("payFine")
    private List<String> mPayFines;


    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Returns the list read from the getFines key, the same list that isFieldRequired searches.
     */
    public List<String> getFines() {
        return mFields;
    }

    public List<Integer> getSubscribes() { return mSubscribes; }

    public List<String> getPayFines() {
        return mPayFines;
    }

    /**
     * Compares field.getName() with the getFines entries by exact, case-sensitive equality, unlike
     * getValueByName, and a region parsed without a getFines key leaves mFields null.
     */
    public boolean isFieldRequired(GetFinesFields field) {
        return mFields.contains(field.getName());
    }

    public enum GetFinesFields {
        AUTO_NUMBER(0, "auto_number"),
        DRIVER_LICENSE(R.drawable.drivers_license, "driver_license"),
        REGISTRATION(R.drawable.reg_certificate, "registration"),
        REGISTRATION_FULL(R.drawable.reg_certificate_full, "registration_full"),
        TAT_OKATO(0, "tat_okato"),
        FIO(0, "fio");

        private final int mResId;
        private final String mName;

        GetFinesFields(int resId, String name) {
            this.mResId = resId;
            this.mName = name;
        }

        public int getResId() {
            return mResId;
        }

        public String getName() {
            return mName;
        }

        /**
         * Scans the values with a case-insensitive comparison, so "DRIVER_LICENSE" finds
         * DRIVER_LICENSE, while an unknown or null name returns null.
         */
        public static GetFinesFields getValueByName(String name) {
            for (GetFinesFields val : values()) {
                if (val.mName.equalsIgnoreCase(name)) {
                    return val;
                }
            }
            return null;
        }
    }
}
