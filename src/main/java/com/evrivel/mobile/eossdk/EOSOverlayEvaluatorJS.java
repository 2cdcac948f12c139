/*
 * Sends JavaScript evaluation requests for one overlay web view through whichever of two
 * evaluators is current. The deferring evaluator appends each request to a shared queue. The
 * forwarding evaluator passes each request to the web view and reports results back to the overlay
 * by instance and browser id. The current evaluator starts as the deferring one, and Defer and
 * Forward swap it and return the new one. Calling EvaluatePending on the forwarding evaluator
 * replays the queue in arrival order, so requests made before the switch run ahead of later ones.
 */
package com.evrivel.mobile.eossdk;

import com.android.support.Main;

import java.util.ArrayList;

/**
 * Handles dispatching javascript evaluations into a WebView instance,
 * either queuing them or forwarding them directly.
 */
public class EOSOverlayEvaluatorJS {
    public interface IEvaluatorJS {
        boolean EvaluateJS(long callbackId, boolean wantsResult, String jsString);
        default void EvaluatePending() {}
    }

    private final ArrayList<EOSOverlayQueuedEvaluateJavascript> queuedEvaluations = new ArrayList<>();

    /**
     * ArrayList.add always returns true, so callers see every deferred request as accepted even
     * though nothing has run yet.
     */
    private final IEvaluatorJS deferredEvaluator = new IEvaluatorJS() {
        @Override
        public boolean EvaluateJS(long callbackId, boolean wantsResult, String jsString) {
            return queuedEvaluations.add(new EOSOverlayQueuedEvaluateJavascript(callbackId, wantsResult, jsString));
        }
    };
    private final IEvaluatorJS forwardingEvaluator = new IEvaluatorJS() {
        @Override
        public boolean EvaluateJS(long callbackId, boolean wantsResult, String jsString) {
            // The result callback arrives later on its own. The lambda captures callbackId and
            // wantsResult so the result can be matched to its request.
            webView.evaluateJavascript(jsString, (result) -> onEvaluated(callbackId, wantsResult, result));
            return true;
        }

        private void onEvaluated(long callbackId, boolean wantsResult, String jsResult) {
            EOSLog.OverlayInternal.VeryVerbose(
                overlayId +
                Main.getConfig("6115040506252C3D224F3610352E2738333B7D0C392F423A3333241A1876611026223E422A2622257967761B36383A2B5D3B1B237B70") +
                callbackId +
                Main.getConfig("6D702901283D3D3C1C4B3C272B356A6B") +
                wantsResult +
                Main.getConfig("6D700E20283F063A3A5E3A267D61") +
                EOSLog.Redact(jsResult)
            );

            // Results for requests that did not ask for one are logged but not passed on to the
            // overlay.
            if (wantsResult) {
                EOSOverlay.OnEvaluateJavascriptResult(
                    overlayId.InstanceId,
                    overlayId.BrowserId,
                    callbackId,
                    jsResult
                );
            }
        }

        // Only the forwarding evaluator overrides this. On the deferring one the interface default
        // does nothing, so the queue survives until Forward is used.
        @Override
        public void EvaluatePending() {
            // Evaluate any JS that is queued first
            for (EOSOverlayQueuedEvaluateJavascript queuedJS : queuedEvaluations) {
                // Calls this evaluator's own EvaluateJS rather than the current one, so queued
                // requests reach the web view even if Defer was called again since.
                EvaluateJS(queuedJS.callbackId, queuedJS.wantsResult, queuedJS.jsString);
            }
            // Cleared after the loop rather than inside it, because removing from an ArrayList
            // during a for-each throws ConcurrentModificationException.
            queuedEvaluations.clear();
        }
    };

    private final EOSOverlayWebView webView;
    private final EOSOverlayId overlayId;
    /**
     * Starts deferred, so anything evaluated before Forward is first called waits in the queue.
     */
    private IEvaluatorJS currentEvaluator = deferredEvaluator;

    public EOSOverlayEvaluatorJS(EOSOverlayWebView webView, EOSOverlayId overlayId) {
        this.webView = webView;
        this.overlayId = overlayId;
    }

    public IEvaluatorJS Defer() {
        return currentEvaluator = deferredEvaluator;
    }

    public IEvaluatorJS Forward() {
        return currentEvaluator = forwardingEvaluator;
    }

    public IEvaluatorJS Get() {
        return currentEvaluator;
    }

    public boolean IsDeferred() {
        return currentEvaluator == deferredEvaluator;
    }

    public boolean IsForwarded() {
        return currentEvaluator == forwardingEvaluator;
    }
}
