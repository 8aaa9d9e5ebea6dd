/*
 * Keeps a ReportViewModel reference. ReportViewModel.loadReportData passes it to
 * SignInManager.getInstance as the results handler; its success, cancel and error callbacks take
 * no action.
 */
package eu.soltavia.utils;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;

class ReportSignInHandler implements IdentityManager.SignInResultsHandler {

    final ReportViewModel reportViewModel;

    ReportSignInHandler(ReportViewModel reportViewModel) {
        this.reportViewModel = reportViewModel;
    }

    @Override
    public void onSuccess(IdentityProvider provider) {
    }

    @Override
    public void onCancel(IdentityProvider provider) {

    }

    @Override
    public void onError(IdentityProvider provider, Exception ex) {

    }

}
