package mobi.mo61.WerewolfSP;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Start example: starts the app and plays the page's part, as cordova.js does, calling
 * cordova.exec(ok, fail, "auSmartPass", "check", args) with the JSON array in -Dpage.args
 * (default ["x"]), and prints every message the page receives. Run it with
 * mvn -B -q test -Dtest=StartExample -Dpage.args='["x"]'
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static final String CALLBACK_ID = "auSmartPass1";

    /** Returns the messages the page receives, up to the final result for CALLBACK_ID. */
    public static List<String> page(String args) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        int secret = Integer.parseInt(prompt.getStringResult());
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

        List<String> messages = new ArrayList<>();
        String message = bridge.exec(secret, "auSmartPass", "check", CALLBACK_ID, args);
        for (int i = 0; i < 3000 && !isFinal(message); i++) {
            if (message != null && !message.isEmpty()) {
                messages.add(message);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            message = bridge.retrieveJsMessages(secret, false);
        }
        messages.add(message);
        return messages;
    }

    private static boolean isFinal(String message) {
        return message != null && message.matches("(?s).*[SF]0\\d+ " + CALLBACK_ID + " .*");
    }

    @Test
    public void run() throws Exception {
        for (String message : page(System.getProperty("page.args", "[\"x\"]"))) {
            System.out.println(message);
        }
    }
}
