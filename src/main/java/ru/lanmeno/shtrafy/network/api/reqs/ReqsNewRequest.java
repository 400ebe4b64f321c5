/*
 * Registers a new requisite on the server from a Requisite model and keeps that model for later
 * reading through getRequisite. Region and auto number are always sent, each of the three document
 * fields only when it has text, and Gson maps the reply onto ReqsNewResponseData.
 */
package ru.lanmeno.shtrafy.network.api.reqs;

import android.text.TextUtils;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsNewResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class ReqsNewRequest extends BaseTokenRequest<ReqsNewResponseData> {

    private static final String REQUEST_NAME = "reqs/new";

    private final Requisite mRequisite;

    public ReqsNewRequest(Requisite requisite, BaseListener<ReqsNewResponseData> listener) {
        super(REQUEST_NAME, listener);

        mRequisite = requisite;

        // A null requisite throws NullPointerException here. The region ID is sent as decimal
        // text, so a region of 77 is sent as 77.
        addRequestParam("region", String.valueOf(requisite.getRegionId()));
        addRequestParam("auto_number", requisite.getAutoNumber());

        // Optional documents are sent only when filled in
        String driverLicense = requisite.getDriverLicense();
        // TextUtils.isEmpty is true for both null and zero-length text, so a blank document adds
        // no parameter at all rather than an empty one.
        if (!TextUtils.isEmpty(driverLicense)) {
            addRequestParam("driver_license", driverLicense);
        }
        String registrationLicense = requisite.getRegistrationLicense();
        if (!TextUtils.isEmpty(registrationLicense)) {
            addRequestParam("registration", registrationLicense);
        }
        String registrationFullLicense = requisite.getRegistrationFullLicense();
        if (!TextUtils.isEmpty(registrationFullLicense)) {
            addRequestParam("registration_full", registrationFullLicense);
        }
    }

    public Requisite getRequisite() {
        return mRequisite;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected ReqsNewResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, ReqsNewResponseData.class);
    }
}
