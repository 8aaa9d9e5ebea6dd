/*
 * Sign-in results handler that ReportsViewModel.addDoctorWorker passes to
 * SignInManager.getInstance. It stores the view model, but its success, error and cancel callbacks
 * are empty and do nothing.
 */
package eu.soltavia.utils;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;

class ReportsSignInHandler implements IdentityManager.SignInResultsHandler {
    final ReportsViewModel viewModel;

    ReportsSignInHandler(ReportsViewModel v) {
        viewModel = v;
    }

    @Override
    public void onSuccess(IdentityProvider identityProvider) {

    }

    @Override
    public void onError(IdentityProvider identityProvider, Exception e) {

    }

    @Override
    public void onCancel(IdentityProvider identityProvider) {

    }
}
