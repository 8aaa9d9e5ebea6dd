package eu.soltavia.activities;

import app.onboarding.SearchingForDeviceFragment;

/**
 * Handles the known-device check. On failure it resets the search only while the search screen
 * is still attached.
 */
class SearchResultCallback implements DeviceConnectionFlowActivity.ValidationCallback
{
    final SearchingForDeviceFragment fragment;
    final ConnectionStepListener stepListener;

    SearchResultCallback(ConnectionStepListener listener, SearchingForDeviceFragment searchingFragment)
    {
        stepListener = listener;
        fragment = searchingFragment;
    }

    @Override
    public void onSuccess()
    {
        fragment.deviceSelected = false;
    }

    @Override
    public void onFailure()
    {
        if(fragment.isAdded())
            fragment.resetSearch();
    }
}
