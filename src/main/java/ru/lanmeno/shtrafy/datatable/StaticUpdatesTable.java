/*
 * Caches the backend's static reference data: Kladr, Koap, Oferta and Faq, plus one
 * StaticUpdatesResponseData object. Each is kept both in a field and as a JSON string in one
 * private SharedPreferences file. Each getter returns the field and, only while it is null, parses
 * the stored string with the shared Gson from Utils. Each setter replaces the field, serializes it
 * back and commits it. For the four Kladr, Koap, Oferta and Faq sets the same commit also stores
 * the current time in epoch milliseconds under a matching last-update key, which the last-update
 * getters read back. Callers reach everything through the lazily created singleton.
 */
package ru.lanmeno.shtrafy.datatable;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.model.Faq;
import ru.lanmeno.shtrafy.model.Kladr;
import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.model.Oferta;
import ru.lanmeno.shtrafy.model.network.response.StaticUpdatesResponseData;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Hold common json data about the static updates (Kladr, Koap, Oferta, Faq).
 */
public class StaticUpdatesTable {
    /**
     * The preference file is named after the fully qualified class name, so its keys cannot clash
     * with the files of the other tables.
     */
    private static final String PREF_NAME = StaticUpdatesTable.class.getName();
    /**
     * This key has no timestamp partner; each of the four other data keys below is paired with a
     * LAST_UPDATE key that its setter writes in the same commit.
     */
    private static final String PREF_KEY_STATIC_UPDATES = "PREF_KEY_STATIC_UPDATES";
    private static final String PREF_KEY_KLADR_LAST_UPDATE = "PREF_KEY_KLADR_LAST_UPDATE";
    private static final String PREF_KEY_KLADR = "PREF_KEY_KLADR";
    private static final String PREF_KEY_KOAP_LAST_UPDATE = "PREF_KEY_KOAP_LAST_UPDATE";
    private static final String PREF_KEY_KOAP = "PREF_KEY_KOAP";
    private static final String PREF_KEY_OFERTA_LAST_UPDATE = "PREF_KEY_OFERTA_LAST_UPDATE";
    private static final String PREF_KEY_OFERTA = "PREF_KEY_OFERTA";
    private static final String PREF_KEY_FAQ_LAST_UPDATE = "PREF_KEY_FAQ_LAST_UPDATE";
    private static final String PREF_KEY_FAQ = "PREF_KEY_FAQ";
    /**
     * volatile ensures that the instance assigned inside the synchronized block is seen fully
     * constructed by threads that read it in the unsynchronized first check of getInstance.
     */
    private static volatile StaticUpdatesTable mInstance;

    /**
     * These are in-memory copies. Null means not loaded yet or nothing stored, and in either case
     * the getter goes back to SharedPreferences on the next call.
     */
    private StaticUpdatesResponseData mStaticUpdatesResponseData;
    private List<Kladr> mKladrResponseData;
    private Map<Integer,Koap> mKoapResponseData;
    private List<Oferta> mOfertaResponseData;
    private List<Faq> mFaqResponseData;

    private StaticUpdatesTable(){
    }

    /**
     * Double-checked locking: after creation, calls return without taking the class lock.
     */
    public static StaticUpdatesTable getInstance() {
        if (mInstance == null) {
            synchronized (StaticUpdatesTable.class) {
                // The second check is needed because another thread may have created the instance
                // while this one waited for the lock.
                if (mInstance == null)
                    mInstance = new StaticUpdatesTable();
            }
        }
        return mInstance;
    }

    public StaticUpdatesResponseData getStaticUpdatesResponseData(){
        if (mStaticUpdatesResponseData == null){
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A missing key yields the empty default string, which Gson parses to null. The field
            // then stays null and this branch runs again on every call until data is set.
            String serialized = preferences.getString(PREF_KEY_STATIC_UPDATES,"");
            Gson gson = Utils.getGson();
            mStaticUpdatesResponseData = gson.fromJson(serialized,StaticUpdatesResponseData.class);
        }

        return mStaticUpdatesResponseData;
    }

    public void setStaticUpdatesResponseData(StaticUpdatesResponseData staticUpdatesResponseData){
        mStaticUpdatesResponseData = staticUpdatesResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mStaticUpdatesResponseData);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_STATIC_UPDATES, serialized);
        // commit writes synchronously on the calling thread before returning, and its boolean
        // result is ignored. The field is already updated, so in-process readers see the new value
        // either way.
        editor.commit();
    }

    public List<Kladr> getKladrResponseData(){
        if (mKladrResponseData == null){
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String serialized = preferences.getString(PREF_KEY_KLADR,"");
            Gson gson = Utils.getGson();
            // The TypeToken subclass keeps the generic element type at runtime; with a raw List
            // class Gson would build generic maps instead of Kladr objects.
            Type listType = new TypeToken<List<Kladr>>(){}.getType();
            mKladrResponseData = gson.fromJson(serialized, listType);
        }

        return mKladrResponseData;
    }

    public long getKladrLastUpdate(){
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when Kladr data was never saved through setKladrResponseData.
        return preferences.getLong(PREF_KEY_KLADR_LAST_UPDATE,0 );
    }

    public void setKladrResponseData(List<Kladr> kladrResponseData){
        mKladrResponseData = kladrResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mKladrResponseData);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_KLADR, serialized);
        // The timestamp is the save time on this device in epoch milliseconds, taken from
        // DateTime.now and not from the data itself.
        editor.putLong(PREF_KEY_KLADR_LAST_UPDATE, DateTime.now().getMillis());
        editor.commit();
    }

    public Map<Integer, Koap> getKoapResponseData(){
        if (mKoapResponseData == null){
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String serialized = preferences.getString(PREF_KEY_KOAP,"");
            Gson gson = Utils.getGson();
            // Gson stores map keys as JSON strings and converts them back to Integer through this
            // type. For example, key 12 is written by setKoapResponseData as "12" and read here as
            // 12.
            Type listType = new TypeToken<Map<Integer, Koap>>(){}.getType();
            mKoapResponseData = gson.fromJson(serialized, listType);
        }

        return mKoapResponseData;
    }

    public long getKoapLastUpdate(){
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(PREF_KEY_KOAP_LAST_UPDATE,0 );
    }

    public void setKoapResponseData(Map<Integer, Koap> koapResponseData){
        mKoapResponseData = koapResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mKoapResponseData);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_KOAP, serialized);
        editor.putLong(PREF_KEY_KOAP_LAST_UPDATE, DateTime.now().getMillis());
        editor.commit();
    }

    public List<Oferta> getOfertaResponseData(){
        if (mOfertaResponseData == null){
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String serialized = preferences.getString(PREF_KEY_OFERTA,"");
            Gson gson = Utils.getGson();
            Type listType = new TypeToken<List<Oferta>>(){}.getType();
            mOfertaResponseData = gson.fromJson(serialized, listType);
        }

        return mOfertaResponseData;
    }

    public long getOfertaLastUpdate(){
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(PREF_KEY_OFERTA_LAST_UPDATE,0 );
    }

    public void setOfertaResponseData(List<Oferta> ofertaResponseData){
        mOfertaResponseData = ofertaResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mOfertaResponseData);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_OFERTA, serialized);
        editor.putLong(PREF_KEY_OFERTA_LAST_UPDATE, DateTime.now().getMillis());
        editor.commit();
    }

    /**
     * Searches the cached or freshly parsed list linearly and returns the first entry whose id
     * equals ofertaId, skipping null elements. It returns null when nothing matches or no list is
     * stored.
     */
    public Oferta getOferta(int ofertaId){
        List<Oferta> ofertas = getOfertaResponseData();
        if (ofertas != null){
            for (Oferta oferta : ofertas){
                if (oferta != null && oferta.getOfertaId() == ofertaId){
                    return oferta;
                }
            }
        } else {
            // The warning is logged only when no list is stored; an empty or non-matching list
            // returns null silently.
            Logger.warn(this, "No oferta data found");
        }
        return null;
    }

    public long getFaqLastUpdate(){
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(PREF_KEY_FAQ_LAST_UPDATE,0 );
    }

    public void setFaqResponseData(List<Faq> faqResponseData){
        mFaqResponseData = faqResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mFaqResponseData);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_FAQ, serialized);
        // As with the other three data sets, the list and its timestamp go into one editor, so a
        // single commit writes both.
        editor.putLong(PREF_KEY_FAQ_LAST_UPDATE, DateTime.now().getMillis());
        editor.commit();
    }

    public List<Faq> getFaqResponseData(){
        if (mFaqResponseData == null){
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String serialized = preferences.getString(PREF_KEY_FAQ,"");
            Gson gson = Utils.getGson();
            Type listType = new TypeToken<List<Faq>>(){}.getType();
            mFaqResponseData = gson.fromJson(serialized, listType);
        }
        // Unlike the other getters, an absent FAQ list becomes an empty list that is cached, so
        // callers never get null. For example, with nothing stored the first call parses "" to
        // null and caches a new ArrayList. Later calls return that same list without reading
        // preferences until setFaqResponseData replaces it.
        if (mFaqResponseData == null) {
            mFaqResponseData = new ArrayList<>();
        }

        return mFaqResponseData;
    }
}
