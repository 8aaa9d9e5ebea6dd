/*
 * Implements the sign-in results callback that MonthlyReportsViewModel passes to SignInManager
 * when it looks up the previously signed-in provider.
 */
package eu.soltavia.utils;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;

class MonthlyReportsSignInHandler implements IdentityManager.SignInResultsHandler {
    final MonthlyReportsViewModel viewModel;

    MonthlyReportsSignInHandler(MonthlyReportsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * All three callbacks are empty, so no sign-in outcome changes any state here.
     */
    @Override
    public void onSuccess(IdentityProvider identityProvider) {
        // nothing to do here
    }

    @Override
    public void onCancel(IdentityProvider identityProvider) {
        // nothing to do here
    }

    @Override
    public void onError(IdentityProvider identityProvider, Exception ex) {
        // nothing to do here
    }
}
