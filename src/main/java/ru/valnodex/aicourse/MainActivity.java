package ru.valnodex.aicourse;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The launcher. The course screen is assets/index.html in a WebView; the page reaches the course,
 * the audio service and the updater through the "Android" bridge, which hands JSON strings back.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        // The page and the tests both look the bridge up by the name "Android".
        view.addJavascriptInterface(new Bridge(this), "Android");
        setContentView(view);
        view.loadUrl("file:///android_asset/index.html");
        // The playback notification shows only with this permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 1 is passed here and nowhere else in this file.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume hands this screen to the updater. The tests show that a resume brings back a
        // pending "downloaded" prompt and starts the once-a-day check.
        UpdateManager.get(this).attach(this);
    }

    @Override
    protected void onPause() {
        // Detach before super.onPause so the updater never holds a screen that is going to the
        // background.
        UpdateManager.get(this).detach(this);
        super.onPause();
    }

    /**
     * Thin calls into the course, audio and update code. A failure reaches the page as
     * {"error": message} instead of an exception.
     */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            // The application context means the bridge, which the WebView keeps, holds no
            // reference to this activity.
            this.context = context.getApplicationContext();
        }

        @JavascriptInterface
        public String course() {
            try {
                return CourseData.load(context).toString();
            } catch (Exception exception) {
                return error(exception);
            }
        }

        @JavascriptInterface
        public String tutorContext(String id) {
            try {
                return CourseData.tutorContext(context, id);
            } catch (Exception exception) {
                return error(exception);
            }
        }

        @JavascriptInterface
        public String audioState() {
            return AudioService.state(context);
        }

        @JavascriptInterface
        public void audio(String action, String id, double seconds) {
            AudioService.command(context, action, id, seconds);
        }

        @JavascriptInterface
        public void checkUpdates() {
            UpdateManager.get(context).check(true);
        }

        /**
         * An exception with no message becomes {"error":"null"} through String.valueOf. The
         * literal below is used only if building the JSON itself throws.
         */
        private static String error(Exception exception) {
            try {
                return new JSONObject().put("error", String.valueOf(exception.getMessage())).toString();
            } catch (Exception ignored) {
                return "{\"error\":\"\"}";
            }
        }
    }
}
