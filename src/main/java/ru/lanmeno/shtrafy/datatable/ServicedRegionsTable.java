/*
 * Caches the serviced regions as a map from region code to region, stored as Gson JSON in a
 * private preferences file and loaded lazily on first read. Every lookup goes through
 * getServicedRegion, which returns null for a null code, an unknown code or no stored map.
 * isRegionServiced and isCanBePayed build on it, and both answer false in those cases.
 */
package ru.lanmeno.shtrafy.datatable;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.model.ServicedRegion;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Holds the regions the service works in, keyed by region code.
 */
public class ServicedRegionsTable {

    private static final String PREF_NAME = ServicedRegionsTable.class.getName();
    private static final String PREF_KEY_SERVICED_REGIONS = "PREF_KEY_SERVICED_REGIONS";

    /**
     * Volatile, together with the double check in getInstance, so other threads see a fully built
     * instance.
     */
    private static volatile ServicedRegionsTable mInstance;
    private Map<String, ServicedRegion> mServicedRegions;

    private ServicedRegionsTable() {
    }

    public static ServicedRegionsTable getInstance() {
        if (mInstance == null) {
            synchronized (ServicedRegionsTable.class) {
                if (mInstance == null)
                    mInstance = new ServicedRegionsTable();
            }
        }
        return mInstance;
    }

    private SharedPreferences getPreferences() {
        return FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private synchronized Map<String, ServicedRegion> getServicedRegions() {
        if (mServicedRegions == null) {
            String serialized = getPreferences().getString(PREF_KEY_SERVICED_REGIONS, "");
            // The TypeToken keeps the generic map type, so Gson builds ServicedRegion values
            // instead of plain maps.
            Type mapType = new TypeToken<Map<String, ServicedRegion>>(){}.getType();
            mServicedRegions = Utils.getGson().fromJson(serialized, mapType);
        }
        return mServicedRegions;
    }

    public synchronized void setServicedRegions(Map<String, ServicedRegion> servicedRegions) {
        mServicedRegions = servicedRegions;
        // commit writes synchronously. The in-memory map is the object passed in, so the caller's
        // later changes to it show in lookups until the next load.
        getPreferences().edit()
                .putString(PREF_KEY_SERVICED_REGIONS, Utils.getGson().toJson(servicedRegions))
                .commit();
    }

    /**
     * Null when the code is null or unknown.
     */
    public ServicedRegion getServicedRegion(String regionId) {
        Map<String, ServicedRegion> regions = getServicedRegions();
        return regions == null || regionId == null ? null : regions.get(regionId);
    }

    public boolean isRegionServiced(String regionId) {
        return getServicedRegion(regionId) != null;
    }

    /**
     * Fines of a region can be paid in the app when the region lists fields for payment.
     */
    public boolean isCanBePayed(String regionId) {
        ServicedRegion region = getServicedRegion(regionId);
        if (region == null) {
            return false;
        }
        List<String> payFines = region.getPayFines();
        // A null or empty payFines list answers false; for example, a serviced region with an
        // empty list lists no fields for payment, so its fines cannot be paid in the app.
        return payFines != null && !payFines.isEmpty();
    }
}
