/*
 * Pairs a request id and URL with a success flag that starts false; the class offers no setter for
 * the flag.
 */
package com.lanribex.grip.domain;

public class RequestItem {
    private int id;
    private String url;
    private boolean succeeded;

    public RequestItem(int id, String url) {
        this.id = id;
        this.url = url;
        this.succeeded = false;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
