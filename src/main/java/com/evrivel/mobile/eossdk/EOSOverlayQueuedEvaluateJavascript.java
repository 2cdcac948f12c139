/*
 * Holds one script waiting for a page: its callback id, whether a result is wanted, and the script
 * text, all fixed at construction.
 */
package com.evrivel.mobile.eossdk;

/**
 * One javascript evaluation held back until the page may run it.
 */
public final class EOSOverlayQueuedEvaluateJavascript {
    public final long callbackId;
    public final boolean wantsResult;
    public final String jsString;

    public EOSOverlayQueuedEvaluateJavascript(long callbackId, boolean wantsResult, String jsString) {
        this.callbackId = callbackId;
        this.wantsResult = wantsResult;
        this.jsString = jsString;
    }
}
