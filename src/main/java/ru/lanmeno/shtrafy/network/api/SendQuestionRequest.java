/*
 * Sends a user's question as a token-authenticated call, with name, email and question text, and
 * adds the phone number only when one is given. The reply must be a JSON object whose
 * question_sent field becomes the Boolean result.
 */
package ru.lanmeno.shtrafy.network.api;

import android.text.TextUtils;

import com.google.gson.JsonParser;

import ru.lanmeno.shtrafy.network.BaseListener;

public class SendQuestionRequest extends BaseTokenRequest<Boolean> {
    private static final String REQUEST_NAME = "question/send";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PHONE_NUMBER = "phone_number";
    private static final String PARAM_QUESTION = "question";

    public SendQuestionRequest(String username, String email, String phone, String question,
                               BaseListener<Boolean> callback) {
        super(REQUEST_NAME, callback);
        addRequestParam(PARAM_NAME, username);
        addRequestParam(PARAM_EMAIL, email);
        addRequestParam(PARAM_QUESTION, question);
        // TextUtils.isEmpty is true for null or an empty string, so a blank phone leaves the
        // parameter out entirely instead of sending an empty value.
        if (!TextUtils.isEmpty(phone)) {
            addRequestParam(PARAM_PHONE_NUMBER, phone);
        }
    }

    @Override
    protected Boolean parseJSON(String json) {
        JsonParser parser = new JsonParser();
        // Only the question_sent field is read; any other fields in the reply object are ignored.
        return parser.parse(json).getAsJsonObject().get("question_sent").getAsBoolean();
    }
}
