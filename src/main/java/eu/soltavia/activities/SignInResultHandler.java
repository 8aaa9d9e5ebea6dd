/*
 * Forwards sign-in results to a report callback: an error reports null, which makes the report
 * screen finish, while success and cancel leave the callback untouched.
 */
package eu.soltavia.activities;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;

class SignInResultHandler implements IdentityManager.SignInResultsHandler {
    final ReportActivity.ReportResultCallback callback;

    SignInResultHandler(ReportActivity.ReportResultCallback reportCallback) {
        callback = reportCallback;
    }

    @Override
    public void onSuccess(IdentityProvider identityProvider) {
    }

    @Override
    public void onError(IdentityProvider identityProvider, Exception e) {
        callback.onReport(null);
    }

    @Override
    public void onCancel(IdentityProvider identityProvider) {
    }
}
