/*
 * Holds the input checks, the salt and the lookup of the API address. The patterns have no
 * anchors, so matches() tests the whole text while find() would accept a match anywhere inside it.
 * Plates, licences and certificates share one letter class, so they accept the same Cyrillic and
 * Latin letters in either case. getBaseUrl reads the default shared preferences on every call, so
 * a changed setting applies on the next call.
 */
package ru.lanmeno.shtrafy;

import android.preference.PreferenceManager;

import java.util.regex.Pattern;

/**
 * Input formats, the API address and the salt of the authorize sign.
 */
public class Constants {
    /**
     * Letters that a plate or a document series may hold: the Cyrillic ones that have a Latin
     * look-alike, and those Latin letters.
     */
    private static final String PLATE_LETTER = "[АВЕКМНОРСТУХABEKMHOPCTYX]";

    /** A plate without its region, "А000АА". */
    public static final Pattern PATTERN_AUTO_NUMBER = Pattern.compile(
            PLATE_LETTER + "\\d{3}" + PLATE_LETTER + "{2}",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /** A driver licence: series of two digits and two letters, or of four digits, then six digits. */
    public static final Pattern PATTERN_DRIVER_LICENSE = Pattern.compile(
            "\\d{2}(?:" + PLATE_LETTER + "{2}|\\d{2})\\d{6}",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /** A registration certificate: series of two digits and two letters, then six digits. */
    public static final Pattern PATTERN_REGISTRATION_LICENSE = Pattern.compile(
            "\\d{2}" + PLATE_LETTER + "{2}\\d{6}",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /** A registration certificate with a letter or a digit series. */
    public static final Pattern PATTERN_REGISTRATION_FULL_LICENSE = PATTERN_DRIVER_LICENSE;
    /** An OKATO code of 8 or 11 digits. */
    public static final Pattern PATTERN_OKATO = Pattern.compile("\\d{8}(?:\\d{3})?");
    /** Two or more Cyrillic words, a hyphen allowed inside a word. */
    public static final Pattern PATTERN_FIO = Pattern.compile(
            "[А-ЯЁа-яё]+(?:-[А-ЯЁа-яё]+)*(?: [А-ЯЁа-яё]+(?:-[А-ЯЁа-яё]+)*)+");
    /**
     * Reuses Android's built-in e-mail address pattern rather than a local expression.
     */
    public static final Pattern PATTERN_EMAIL = android.util.Patterns.EMAIL_ADDRESS;
    /** A phone as PhoneTextWatcher writes it: "7 (916) 123-45-67", "+" allowed in front. */
    public static final Pattern PATTERN_PHONE = Pattern.compile("\\+?\\d \\(\\d{3}\\) \\d{3}-\\d{2}-\\d{2}");
    /** Six or more characters, no white space. */
    public static final Pattern PATTERN_PASSWORD = Pattern.compile("\\S{6,}");

    public static final String SALT = "f4c1b0e9shtrafy";

    /** The setting that holds the API address, in the default shared preferences. */
    public static final String PREF_KEY_BASE_URL = "PREF_KEY_BASE_URL";
    /** The API stand-in on this machine (see stubs/). */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8181/api";

    /**
     * Needs FGBDDApplication.onCreate to have run, since the instance it reads is set there. Until
     * PREF_KEY_BASE_URL is written, the default address is returned.
     */
    public static String getBaseUrl() {
        return PreferenceManager.getDefaultSharedPreferences(FGBDDApplication.getInstance())
                .getString(PREF_KEY_BASE_URL, DEFAULT_BASE_URL);
    }
}
