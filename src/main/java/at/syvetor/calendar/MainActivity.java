package at.syvetor.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the bundled page and joins it to the notification side through the LumaAndroid bridge.
 */
public class MainActivity extends Activity {
  static final String HOST = "appassets.androidplatform.net";
  static final String INDEX = "https://" + HOST + "/index.html";
  static final String RELEASE_SITE = "https://release.example/";

  WebView view;
  private NativeUpdatePreparation preparation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NotificationSupport.channel(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    view = new WebView(this);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setDomStorageEnabled(true);
    view.addJavascriptInterface(new LumaAndroid(), "LumaAndroid");
    view.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only the bundled host is served from assets; every other host is left to the WebView.
        if (!HOST.equals(request.getUrl().getHost())) {
          return null;
        }
        String path = request.getUrl().getPath().substring(1);
        try {
          return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8",
              getAssets().open(path));
        } catch (IOException missing) {
          return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        handle(getIntent());
      }
    });
    setContentView(view);
    view.loadUrl(INDEX);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A permission granted in the dialog or in system settings takes effect here.
    NotificationSupport.schedule(this);
    NotificationSupport.updateJob(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
  }

  @Override
  protected void onDestroy() {
    if (preparation != null) {
      preparation.cancel();
    }
    super.onDestroy();
  }

  /**
   * Only the update notice starts the handshake. Its extra is removed so a reload does not repeat
   * it, and every other notice just shows the page.
   */
  private void handle(Intent intent) {
    if ("update".equals(intent.getStringExtra("luma-notification"))) {
      intent.removeExtra("luma-notification");
      update();
    }
  }

  private void update() {
    if (preparation != null) {
      preparation.cancel();
    }
    preparation = new NativeUpdatePreparation(this, view,
        new Runnable() {
          @Override
          public void run() {
            // The user fetches the new version from the release site.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RELEASE_SITE)));
          }
        },
        new Runnable() {
          @Override
          public void run() {
            Toast.makeText(MainActivity.this, NotificationSupport.text(MainActivity.this,
                "Update gerade nicht möglich: Bitte speichere zuerst deinen Eintrag.",
                "Оновлення зараз неможливе: спершу збережи свій запис.",
                "Update not possible right now: save your entry first."),
                Toast.LENGTH_LONG).show();
          }
        });
    preparation.start();
  }

  /**
   * The page's calls. They arrive on a WebView thread, so the handshake is posted to the main
   * thread.
   */
  final class LumaAndroid {
    @JavascriptInterface
    public String popupState() {
      return NotificationSupport.popupState(MainActivity.this).toString();
    }

    /**
     * Missing keys take the defaults NotificationSupport reads with. A language change renames the
     * channels.
     */
    @JavascriptInterface
    public void settings(String json) throws JSONException {
      JSONObject values = new JSONObject(json);
      NotificationSupport.prefs(MainActivity.this).edit()
          .putString("language", values.optString("language", "de"))
          .putBoolean("reminders", values.optBoolean("reminders", false))
          .putInt("reminder-days", values.optInt("reminder-days", 3))
          .putInt("reminder-minute", values.optInt("reminder-minute", 9 * 60))
          .putBoolean("updates", values.optBoolean("updates", true))
          .putString("next", values.optString("next", ""))
          .apply();
      NotificationSupport.channel(MainActivity.this);
      NotificationSupport.schedule(MainActivity.this);
      NotificationSupport.updateJob(MainActivity.this);
    }

    @JavascriptInterface
    public boolean notify(String kind) {
      return NotificationSupport.show(MainActivity.this, kind);
    }

    @JavascriptInterface
    public boolean activity(String kind) {
      return NotificationSupport.showActivity(MainActivity.this, kind);
    }

    @JavascriptInterface
    public void openSettings(String category) {
      startActivity(NotificationSupport.settingsIntent(MainActivity.this, category));
    }

    @JavascriptInterface
    public void update() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          MainActivity.this.update();
        }
      });
    }
  }
}
