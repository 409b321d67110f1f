/*
 * Process-wide holder for the last raw user-info reply. It is created lazily from the application
 * context and posted as a sticky EventBus event.
 */
package com.fenrovo.intelligentcabinet.MyClass;

import android.content.Context;

public class SetUserInfo {
    /**
     * Raw reply body, or null after a failed request.
     */
    private String responce;
    private static SetUserInfo setUserInfo;
    public SetUserInfo(Context context) {
    }
    public static SetUserInfo getInstance(Context context) {
        if (setUserInfo == null) {
            // Double check for thread safety
            synchronized (SetUserInfo.class) {
                if (setUserInfo == null) {
                    setUserInfo = new SetUserInfo(context.getApplicationContext());
                }
            }
        }
        return setUserInfo;
    }

    public String getResponce() {
        return responce;
    }

    public void setResponce(String responce) {
        this.responce = responce;
    }

}
