/*
 * Small stand-in for the outside library com.zhy.http.okhttp (OkHttpUtils), written for this app:
 * the call object that carries the timeouts and runs a file download through okhttp3.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One GET request. Timeouts are in milliseconds; 0 keeps okhttp3's default. execute() enqueues the
 * request, writes the body to destDir/destName and reports progress, failure and the finished
 * file on the main thread.
 */
public class RequestCall {

    private final String url;
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;
    private final int id = 0;

    RequestCall(String url) {
        this.url = url;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    /**
     * This stub never calls the callback's onBefore or onAfter, while the library calls them
     * before the request and after a successful response.
     */
    public void execute(final FileCallBack callback) {
        final Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (final RuntimeException e) {
            // A null or malformed address fails like a network error.
            OkHttpUtils.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(null, e, id);
                }
            });
            return;
        }
        OkHttpClient.Builder builder = OkHttpUtils.client().newBuilder();
        if (connTimeOut > 0) {
            builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        }
        if (readTimeOut > 0) {
            builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }
        if (writeTimeOut > 0) {
            builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        }
        builder.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        sendError(callback, call, new IOException("request failed, response code is: " + response.code()));
                        return;
                    }
                    final File file = save(response, callback);
                    OkHttpUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(file, id);
                        }
                    });
                } catch (Exception e) {
                    sendError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void sendError(final FileCallBack callback, final Call call, final Exception e) {
        OkHttpUtils.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    /**
     * Streams the body into the destination file. Progress (0 to 1) is posted whenever it grows by
     * at least one percent, and once more at the end.
     */
    private File save(Response response, final FileCallBack callback) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty response body");
        }
        File dir = new File(callback.getDestFileDir());
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, callback.getDestFileName());
        final long total = body.contentLength();
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long sum = 0;
            float reported = -1f;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sum += len;
                if (total > 0) {
                    final float progress = sum * 1.0f / total;
                    if (progress - reported >= 0.01f) {
                        reported = progress;
                        postProgress(callback, progress, total);
                    }
                }
            }
            out.flush();
            if (reported < 1f) {
                postProgress(callback, 1f, total > 0 ? total : sum);
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            in.close();
        }
        return file;
    }

    private void postProgress(final FileCallBack callback, final float progress, final long total) {
        OkHttpUtils.post(new Runnable() {
            @Override
            public void run() {
                callback.inProgress(progress, total, id);
            }
        });
    }
}
