/*
 * Holds static helpers shared by the app: one lazily built Gson that knows the Joda date types, a
 * ru-RU money format, a network check, a nonce source and MD5 hex for signing, and a helper that
 * sizes a ListView to all of its rows. The Gson is built once under the class lock and then
 * reused, so serializing and parsing use the same date converters.
 */
package ru.lanmeno.shtrafy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Cannot be instantiated, because of the private constructor. Every member is static.
 */
public class Utils {

    /**
     * Money amounts: "1 234,5". Used on the UI thread only, as DecimalFormat is not thread-safe.
     */
    public static final NumberFormat DOUBLE_NUMBER_FORMAT =
            new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(new Locale("ru", "RU")));

    /**
     * One shared SecureRandom, seeded once, serves all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Gson mGson;

    private Utils() {
    }

    /**
     * The Gson of the API and of the tables' caches: DateMidnight as "yyyy-MM-dd", DateTime as
     * ISO-8601 with its offset, so what is written reads back.
     */
    public static synchronized Gson getGson() {
        // The check and assignment happen under the method's class lock, so two threads never
        // build two instances, and mGson needs no volatile.
        if (mGson == null) {
            mGson = new GsonBuilder()
                    .registerTypeAdapter(DateMidnight.class, new DateMidnightConverter())
                    .registerTypeAdapter(DateTime.class, new DateTimeConverter())
                    .create();
        }
        return mGson;
    }

    public static boolean isOnline(Context context) {
        // Returns false when there is no active network, and also when one exists but is not
        // connected yet.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A positive nonce for the authorize sign.
     */
    public static int getRandom() {
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2. Adding 1 gives 1 to MAX_VALUE
        // - 1, so the result is never zero or negative.
        return RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The bytes are always taken as UTF-8, whatever the platform default, so the same text
            // always gives the same hash.
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            // Signum 1 makes the BigInteger non-negative even when the first byte has its high bit
            // set. %032x restores leading zeros, so a hash starting with a zero byte still gives
            // 32 characters instead of 30.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run. It is turned into an unchecked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sizes a ListView that sits inside a ScrollView to the height of all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Without an adapter there are no rows to measure, and the height is left unchanged.
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // The list's width is carried as the size, but with UNSPECIFIED mode each row measures to
        // its own preferred width. Each row's height is measured unconstrained.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row on each call, so no row is
            // reused while measuring.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only sit between rows. For example, 3 rows of 48 px, a 1 px divider and 8 px
        // padding top and bottom give 16 + 144 + 2 = 162. An empty adapter gives just the padding.
        // The ListView must already have layout params, that is, it must be in a layout.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * DateTime as ISO-8601 text with the offset it came with.
     */
    private static class DateTimeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        /**
         * withOffsetParsed keeps the offset written in the text, such as +03:00, instead of
         * converting to the default zone. This is how a value round-trips with the same offset.
         */
        private final DateTimeFormatter mParser = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            // Joda's DateTime.toString prints ISO-8601 with the offset, which is the form mParser
            // reads back.
            return new JsonPrimitive(src.toString());
        }

        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return mParser.parseDateTime(json.getAsString());
        }
    }
}
