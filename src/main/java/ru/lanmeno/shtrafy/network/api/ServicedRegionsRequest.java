/*
 * Fetches the serviced regions as a token-authenticated IMMEDIATE call. The reply is a JSON object
 * mapping keys to region objects. After Gson builds the map, each region receives its own key as
 * its id, so it keeps that id when used apart from the map.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import ru.lanmeno.shtrafy.model.ServicedRegion;
import ru.lanmeno.shtrafy.network.BaseListener;

public class ServicedRegionsRequest extends BaseTokenRequest<Map<String, ServicedRegion>> {

    private static final String REQUEST_NAME = "serviced_regions";

    public ServicedRegionsRequest(BaseListener<Map<String, ServicedRegion>> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected Map<String, ServicedRegion> parseJSON(String json) {
        Type listType = new TypeToken<Map<String, ServicedRegion>>() {
        }.getType();
        Map<String, ServicedRegion> servicedRegions = mGson.fromJson(json, listType);
        // The id comes from the map key: an entry "77": {...} yields a region on which setId("77")
        // is called.
        for (Map.Entry<String, ServicedRegion> entry : servicedRegions.entrySet()) {
            ServicedRegion serviceRegion = entry.getValue();
            // A JSON null value leaves a null entry in the map, so it is skipped instead of
            // dereferenced.
            if (serviceRegion != null) {
                serviceRegion.setId(entry.getKey());
            }
        }
        return servicedRegions;
    }
}
