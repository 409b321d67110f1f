/*
 * Process-wide holder for the last raw reply to a save-profile request. The one instance is reused
 * as the event object posted on EventBus, and subscribers read the body from it.
 */
package com.fenrovo.intelligentcabinet.MyClass;

import android.content.Context;

public class SaveUserInfoResponse {
    /**
     * Raw reply body; VolleyRequest sets it to null when the request fails.
     */
    private String responce;
    private static SaveUserInfoResponse saveUserInfoResponse;
    public SaveUserInfoResponse(Context context) {
    }
    public static SaveUserInfoResponse getInstance(Context context) {
        if (saveUserInfoResponse == null) {
            synchronized (SaveUserInfoResponse.class) {
                if (saveUserInfoResponse == null) {
                    saveUserInfoResponse = new SaveUserInfoResponse(context.getApplicationContext());
                }
            }
        }
        return saveUserInfoResponse;
    }

    public String getResponce() {
        return responce;
    }

    public void setResponce(String responce) {
        this.responce = responce;
    }
}
