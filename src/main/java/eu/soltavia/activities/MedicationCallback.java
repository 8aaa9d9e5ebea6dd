/*
 * Reacts to the license check started after a medication is picked for an unrecognised device.
 * Success marks the kept search screen as connecting. Failure resets the medication screen and
 * clears the activity's secondary flag so later saves use the original choice.
 */
package eu.soltavia.activities;

import app.onboarding.SearchingForDeviceFragment;
import app.onboarding.SelectMedicationFragment;

class MedicationCallback implements DeviceConnectionFlowActivity.ValidationCallback
{
    final SelectMedicationFragment medicationFragment;
    final SearchingForDeviceFragment searchFragment;
    final ConnectionStepListener stepListener;

    MedicationCallback(ConnectionStepListener listener, SelectMedicationFragment medicationFragment, SearchingForDeviceFragment searchFragment)
    {
        stepListener = listener;
        this.medicationFragment = medicationFragment;
        this.searchFragment = searchFragment;
    }

    @Override
    public void onSuccess()
    {
        searchFragment.deviceSelected = false;
        searchFragment.connecting = true;
    }

    @Override
    public void onFailure()
    {
        medicationFragment.resetRemovalState();
        // The activity is reached through the listener's owner field.
        DeviceConnectionFlowActivity.setUsingSecondary(stepListener.owner, false);
    }
}
