package com.dorbefen.locationmanager.http;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Data-object containing the result of a HTTP request.
 */
public class HttpResponse {

    public int status       = 0;
    public String responseText = "";

    /**
     * @param status response status code
     * @param responseText response text content
     */
    public HttpResponse(int status, String responseText) {
        this.status = status;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    /**
     * The response text content
     */
    public String getResponseText() { return responseText; }
    /**
     * The response status code
     */
    public int getStatus() { return this.status; }

    /**
     * Is response a success (200, 201 or 204)
     * @return Boolean
     */
    public Boolean isSuccess() {
        return (this.status == HttpURLConnection.HTTP_OK ||
                this.status == HttpURLConnection.HTTP_CREATED ||
                this.status == HttpURLConnection.HTTP_NO_CONTENT);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(AesStringCipherA.decrypt(AesStringCipherB.decrypt("")), this.status);
            json.put(AesStringCipherA.decrypt(AesStringCipherB.decrypt("")), this.responseText);
            json.put(AesStringCipherA.decrypt(AesStringCipherB.decrypt("")), this.isSuccess());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return json;
    }
}
