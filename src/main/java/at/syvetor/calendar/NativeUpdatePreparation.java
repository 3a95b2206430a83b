/*
 * Asks the page in a WebView whether a pending app update may go ahead, and runs either the ready
 * or the blocked callback, at most one of them. start injects START, which keeps a state object on
 * window under a random key and runs the page's prepare hook; poll then reads that state with READ
 * every 100 ms until it leaves 'pending'. A 15 s timeout, a page or activity that is no longer
 * valid, or any thrown exception ends in fail. cancel sets finished, clears every scheduled
 * handler task and runs CANCEL so the page drops the state, which makes any later callbacks do
 * nothing.
 */
package at.syvetor.calendar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONObject;

final class NativeUpdatePreparation {
  /**
   * Sets cancelled but deletes the state only when it is not pending, because a running START
   * chain still needs the object to see the cancellation and then removes it itself.
   * cancelCycleUpdate runs in a microtask, and any rejection from it is swallowed.
   */
  static final String CANCEL =
      "(()=>{const key=__KEY__,state=window[key];if(state){state.cancelled=true;"
          + "if(state.status!=='pending')delete window[key];}Promise.resolve().then(()=>"
          + "window.cancelCycleUpdate?.()).catch(()=>{});})()";

  /**
   * A missing state, for example after a reload, reads as 'blocked'. A 'ready' state is checked
   * again on each read and drops to 'blocked' if the page now reports a block, using
   * isCycleUpdateBlocked when it is defined and otherwise hasUnsavedCycleEntry.
   */
  static final String READ =
      "(()=>{const state=window[__KEY__];if(!state)return 'blocked';"
          + "if(state.status==='ready'&&(window.isCycleUpdateBlocked?.()??"
          + "window.hasUnsavedCycleEntry?.()))return 'blocked';return state.status;})()";

  /**
   * The status becomes 'ready' only if prepareCycleUpdate resolves to exactly true and nothing
   * blocks. Any other value, including undefined when the hook is absent, or a rejection gives
   * 'blocked'.
   */
  static final String START =
      "(()=>{const key=__KEY__,state={status:'pending',cancelled:false};window[key]=state;"
          + "Promise.resolve().then(()=>window.prepareCycleUpdate?.()).then(async value=>{"
          + "if(state.cancelled){await window.cancelCycleUpdate?.();delete window[key];return;}"
          + "state.status=value===true&&!(window.isCycleUpdateBlocked?.()??"
          + "window.hasUnsavedCycleEntry?.())?'ready':'blocked';"
          + "}).catch(()=>{state.status='blocked';if(state.cancelled)delete window[key];});})()";

  private final Activity activity;
  private final WebView view;
  private final Runnable ready;
  private final Runnable blocked;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The quote turns the key into a JavaScript string literal that script() puts in place of
   * __KEY__. Each instance gets a random key, so two preparations never share page state.
   */
  private final String key =
      JSONObject.quote("__lumaNativeUpdate_" + UUID.randomUUID());

  private final Runnable timeout = new Runnable() {
    @Override
    public void run() {
      fail();
    }
  };
  /**
   * Set only by cancel. Every callback checks it, so results that arrive after the end are
   * ignored.
   */
  private boolean finished;

  NativeUpdatePreparation(
      Activity activity, WebView view, Runnable ready, Runnable blocked) {
    this.activity = activity;
    this.view = view;
    this.ready = ready;
    this.blocked = blocked;
  }

  private String script(String template) {
    return template.replace("__KEY__", key);
  }

  /**
   * Scripts only run while the activity is alive and the WebView still shows MainActivity.INDEX.
   * Otherwise they would reach a different page.
   */
  private boolean validPage() {
    return !activity.isFinishing()
        && !activity.isDestroyed()
        && MainActivity.INDEX.equals(view.getUrl());
  }

  void start() {
    if (!validPage()) {
      fail();
      return;
    }
    // Treat the update as blocked if the page does not report a state in time.
    handler.postDelayed(timeout, 15_000L);
    try {
      view.evaluateJavascript(
          script(START),
          new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String ignored) {
              // The START result is ignored, and reading begins once the script has been
              // evaluated.
              poll();
            }
          });
    } catch (Exception ignored) {
      fail();
    }
  }

  private void poll() {
    if (finished) {
      return;
    }
    if (!validPage()) {
      fail();
      return;
    }
    try {
      view.evaluateJavascript(
          script(READ),
          new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
              if (finished) {
                return;
              }
              if (!validPage()) {
                fail();
                return;
              }
              // evaluateJavascript hands back the result JSON-encoded, so a string arrives with
              // its quotes.
              if ("\"ready\"".equals(value)) {
                try {
                  ready.run();
                } finally {
                  // cancel runs even if ready throws, which sets finished and removes the timeout.
                  // Its CANCEL script also calls the page's cancelCycleUpdate.
                  cancel();
                }
              } else if ("\"pending\"".equals(value)) {
                // Reads again after 100 ms. The 15 s timeout caps this at roughly 150 reads.
                handler.postDelayed(
                    new Runnable() {
                      @Override
                      public void run() {
                        poll();
                      }
                    },
                    100L);
              } else {
                // Includes "blocked" and WebView client/JavaScript failures.
                fail();
              }
            }
          });
    } catch (Exception ignored) {
      fail();
    }
  }

  private void fail() {
    if (finished) {
      return;
    }
    // cancel comes before blocked so that finished is already set if blocked starts or ends the
    // preparation again.
    cancel();
    blocked.run();
  }

  void cancel() {
    if (finished) {
      return;
    }
    finished = true;
    // The handler is private to this instance, so the null token clears only the timeout and any
    // pending poll.
    handler.removeCallbacksAndMessages(null);
    try {
      // Only the URL is checked here, so the page is still told to cancel while the activity is
      // finishing.
      if (MainActivity.INDEX.equals(view.getUrl())) {
        view.evaluateJavascript(script(CANCEL), null);
      }
    } catch (Exception ignored) {}
  }
}
