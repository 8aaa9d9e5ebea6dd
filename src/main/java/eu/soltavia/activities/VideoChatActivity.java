/*
 * Hosts a full-screen WebView that joins a video call at a URL built from a system property plus
 * the cached identity user ID. onCreate sets up insets, WebView settings, the clients and a
 * JavaScript bridge. It then loads the page only if record-audio and camera permissions are held;
 * otherwise it requests them, and onRequestPermissionsResult decides what happens next. Back
 * press, page window close, a confirmed end dialog and a cancelled rationale dialog each clear
 * form data, destroy the WebView and finish the activity.
 */
package eu.soltavia.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazonaws.mobile.AWSMobileClient;

import eu.soltavia.R;
import eu.soltavia.utils.SoftKeyboardResizer;

import app.form.AlertDialogBuilder;

public class VideoChatActivity extends AppCompatActivity {
    SoftKeyboardResizer lifecycleHelper;
    /**
     * Set once in onCreate. It is read when loading, when the end dialog is cancelled and by
     * PermissionChromeClient's origin check.
     */
    String videoUrl;
    WebView webView;

    // Exposed to the page as "closebtn"; asks the user before ending the call.
    public class JavascriptBridge {
        /**
         * JavaScript interface methods run off the UI thread, so the dialog is posted to the
         * WebView's thread rather than shown here.
         */
        @JavascriptInterface
        public void performClick() {
            final VideoChatActivity activity = VideoChatActivity.this;
            activity.webView.post(() -> VideoChatActivity.callShowEndDialog(activity));
        }

    }

    private static class UrlOverrideClient extends WebViewClient {
        /**
         * Keeps every navigation inside this WebView. Returning true tells WebView the load is
         * already handled.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * After destroy() no code may touch webView again, so finish() follows at once; the other exit
     * paths use the same sequence.
     */
    private void onEndDialogConfirmed(AlertDialogBuilder alertDialog) {
        alertDialog.dismiss();
        webView.clearFormData();
        webView.destroy();
        finish();
    }
    static void callShowEndDialog(VideoChatActivity activity) {
        activity.showEndDialog();
    }
    private void onEndDialogCancelled(AlertDialogBuilder alertDialog) {
        alertDialog.dismiss();
        // Cancelling reloads the join URL, so the page starts again from videoUrl.
        webView.loadUrl(videoUrl);
    }
    private void loadOrRequestPermissions() {
        // If either permission is missing, both are requested. A result of 0 is
        // PERMISSION_GRANTED, and request code 11 must match the check in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, 11);
            return;
        }
        Log.d("VideoChatActivity", this.videoUrl);
        this.webView.loadUrl(this.videoUrl);
    }
    private void onPermissionRationaleOk(AlertDialogBuilder alertDialog) {
        alertDialog.dismiss();
        // Choosing OK re-enters the check, so the system request repeats until both permissions
        // are granted or the user cancels.
        loadOrRequestPermissions();
    }
    private void onPermissionRationaleCancelled(AlertDialogBuilder alertDialog) {
        alertDialog.dismiss();
        webView.clearFormData();
        webView.destroy();
        finish();
    }
    private void showEndDialog() {
        final VideoChatActivity activity = this;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this).setCancelable(false).setTitle(R.string.finish_video_consultation).setMessage(R.string.finish_video_consultation_message).setPositiveButton(R.string.end, alertDialog -> activity.onEndDialogConfirmed(alertDialog)).setNegativeButton(R.string.cancel, alertDialog -> activity.onEndDialogCancelled(alertDialog));
        dialogBuilder.getPositiveButton().setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
        dialogBuilder.show();
    }

    /**
     * Declared as an inner class so its callbacks can reach the activity's webView and finish().
     * PermissionChromeClient extends it and so needs an activity instance.
     */
    class VideoChromeClient extends WebChromeClient {
         VideoChromeClient() {
         }

         public Bitmap getDefaultVideoPoster() {
            // Supplies a blank 10x10 bitmap as the poster shown before video plays, in place of
            // the WebView default.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        public void onCloseWindow(WebView webView) {
            // Reached when the page closes its window; the teardown matches the other exit paths.
            super.onCloseWindow(webView);
            VideoChatActivity.this.webView.clearFormData();
            VideoChatActivity.this.webView.destroy();
            finish();
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }
    private void showPermissionRationaleDialog() {
        final VideoChatActivity activity = this;
        new AlertDialogBuilder(this).setTitle(getString(R.string.permissions_required)).setMessage(getString(R.string.permissions_required_message)).setCancelable(false).setPositiveButton(R.string.ok, alertDialog -> activity.onPermissionRationaleOk(alertDialog)).setNegativeButton(getString(R.string.cancel), alertDialog -> activity.onPermissionRationaleCancelled(alertDialog)).show();
    }
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge drawing is enabled before super.onCreate; the two inset listeners below
        // then add spacing back for the system bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // 1024 is the value of FLAG_FULLSCREEN, so the flag is both set and covered by the mask.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 1024);
        setContentView(R.layout.activity_video_chat);

        OnApplyWindowInsetsListener topSpacerListener = new OnApplyWindowInsetsListener() {
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // The spacer's height follows the status bar, so a 24 px top inset makes it 24 px
                // tall. The insets are returned unconsumed, so the WebView listener still receives
                // them.
                params.height = systemInsets.top;
                view.setLayoutParams(params);
                return insets;
            }
        };
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.top_display_cutout_spacer), topSpacerListener);
        OnApplyWindowInsetsListener webViewInsetsListener = new OnApplyWindowInsetsListener() {
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Insets baseline = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Only the bottom system-bar inset becomes padding, keeping the page above the
                // navigation bar while the spacer covers the top.
                view.setPadding(0, 0, 0, baseline.bottom);
                return insets;
            }
        };
        WebView webView = findViewById(R.id.webView);
        this.webView = webView;
        ViewCompat.setOnApplyWindowInsetsListener(webView, webViewInsetsListener);
        lifecycleHelper = new SoftKeyboardResizer(this);
        // The default applies when the property is unset. A cached ID is appended directly: a base
        // ending in "/join/" plus ID "abc" gives "/join/abc", and with no ID the bare base is
        // loaded.
        videoUrl = System.getProperty("eu.soltavia.url.calls", "https://calls.example/join/");
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            videoUrl += AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // This later call is the one in effect, so call media may start without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new UrlOverrideClient());
        webView.setWebChromeClient(new PermissionChromeClient(this));
        // The page calls this as closebtn.performClick().
        webView.addJavascriptInterface(new JavascriptBridge(), "closebtn");
        // Loads now only if both permissions are already held; otherwise loading waits for
        // onRequestPermissionsResult.
        loadOrRequestPermissions();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back press leaves at once, without showing the end dialog.
            public void handleOnBackPressed() {
                webView.clearFormData();
                webView.destroy();
                finish();
            }
        });
    }

    protected void onDestroy() {
        // The resizer registered in onResume and unregistered in onPause is cleared here before
        // superclass teardown.
        this.lifecycleHelper.clear();
        super.onDestroy();
    }

    protected void onPause() {
        this.lifecycleHelper.unregister();
        super.onPause();
    }

    protected void onResume() {
        this.lifecycleHelper.register();
        super.onResume();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from an interrupted request, neither loads the page nor
        // shows the rationale dialog.
        if (requestCode == 11 && grantResults.length > 0) {
            boolean allGranted = true;
            for (int result : grantResults) {
                // The first denied entry shows the rationale dialog once.
                // The page loads only when every entry is granted.
                if (result != 0) {
                    allGranted = false;
                    showPermissionRationaleDialog();
                    break;
                }
            }
            if (allGranted) {
                webView.loadUrl(videoUrl);
            }
        }
    }
}
