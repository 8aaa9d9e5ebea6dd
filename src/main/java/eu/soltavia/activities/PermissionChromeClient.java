/*
 * Grants or denies a web page's permission requests for the video call WebView. A request is
 * granted for every resource it names only when its origin's scheme, host and effective port match
 * the activity's videoUrl. Any other request is denied. Either answer is posted to the owning
 * activity's UI thread.
 */
package eu.soltavia.activities;

import android.net.Uri;
import android.webkit.PermissionRequest;

class PermissionChromeClient extends VideoChatActivity.VideoChromeClient {
    private static void grantPermissionRequest(PermissionRequest permissionRequest) {
        permissionRequest.grant(permissionRequest.getResources());
    }

    private static boolean isSameOrigin(Uri origin, Uri expected) {
        // A null expected scheme or host needs no check here, because equalsIgnoreCase returns
        // false for a null argument.
        if (origin == null || expected == null || origin.getScheme() == null || origin.getHost() == null) {
            return false;
        }
        return origin.getScheme().equalsIgnoreCase(expected.getScheme())
                && origin.getHost().equalsIgnoreCase(expected.getHost())
                && effectivePort(origin) == effectivePort(expected);
    }

    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    final VideoChatActivity videoChatActivity;

    PermissionChromeClient(VideoChatActivity videoChatActivity) {
        // The qualified super call supplies the enclosing activity that the inner
        // VideoChromeClient needs.
        videoChatActivity.super();
        this.videoChatActivity = videoChatActivity;
    }

    // Grants every resource the video call page asks for (camera, microphone).
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        // The path of videoUrl, including any appended user ID, plays no part in the comparison.
        Uri expected = Uri.parse(this.videoChatActivity.videoUrl);
        if (!isSameOrigin(permissionRequest.getOrigin(), expected)) {
            this.videoChatActivity.runOnUiThread(() -> permissionRequest.deny());
            return;
        }
        this.videoChatActivity.runOnUiThread(() -> grantPermissionRequest(permissionRequest));
    }
}
