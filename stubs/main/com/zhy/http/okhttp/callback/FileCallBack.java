/*
 * Small stand-in for the outside library com.zhy.http.okhttp (OkHttpUtils), written for this app:
 * the download callback that Main12Activity extends.
 */
package com.zhy.http.okhttp.callback;

import java.io.File;

import okhttp3.Call;

/**
 * Receives a download that is saved as destFileDir/destFileName. All three callbacks run on the
 * main thread; inProgress gets the fraction done (0 to 1) and the total length in bytes.
 */
public abstract class FileCallBack {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public String getDestFileDir() {
        return destFileDir;
    }

    public String getDestFileName() {
        return destFileName;
    }

    public void inProgress(float progress, long total, int id) {
    }

    /** call is null when the request could not even be built (for example a null address). */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(File response, int id);
}
