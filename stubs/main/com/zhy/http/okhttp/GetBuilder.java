/*
 * Small stand-in for the outside library com.zhy.http.okhttp (OkHttpUtils), written for this app:
 * the GET builder returned by OkHttpUtils.get().
 */
package com.zhy.http.okhttp;

/**
 * Holds the address of a GET request; build() turns it into a RequestCall.
 */
public class GetBuilder {

    private String url;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(url);
    }
}
