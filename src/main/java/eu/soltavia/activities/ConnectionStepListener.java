/*
 * Drives the device connection flow after the tutorial: phone setup, then the device search, and
 * for an unrecognised device a variant choice followed by a medication choice. Each step adds its
 * fragment over the hidden previous one and pushes that change onto the back stack. Each step's
 * fragment gets a lambda that opens the next step, so the chain of callbacks sets the order of
 * screens. This class keeps no flow values itself; every value it collects is written into the
 * owning activity through that activity's static accessors, and the address and medication steps
 * end in the activity's license check.
 */
package eu.soltavia.activities;

import android.os.Bundle;
import android.view.View;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters.UserRole;
import eu.soltavia.utils.IntentFilters.InhalerColor;
import eu.soltavia.utils.IntentFilters.InhalerType;

import app.onboarding.DeviceTutorialFragment;
import app.onboarding.DeviceVariantFragment;
import app.onboarding.PhoneSetupFragment;
import app.onboarding.SearchingForDeviceFragment;
import app.onboarding.SelectMedicationFragment;

/**
 * Created for each tutorial screen in the activity's onVariantSelected, with the tutorial fragment
 * it serves.
 */
class ConnectionStepListener implements DeviceTutorialFragment.TutorialListener
{
    /**
     * Package-visible so MedicationCallback can reach the activity through this listener.
     */
    final DeviceConnectionFlowActivity owner;
    final DeviceTutorialFragment tutorialFragment;

    ConnectionStepListener(DeviceConnectionFlowActivity activity, DeviceTutorialFragment fragment)
    {
        owner = activity;
        tutorialFragment = fragment;
    }

    /**
     * The tutorial's finish callback moves the flow on to phone setup.
     */
    @Override
    public void onFinish()
    {
        // The continue lambda captures phoneFragment so the next step hides exactly this instance.
        PhoneSetupFragment phoneFragment = new PhoneSetupFragment();
        phoneFragment.setContinueListener(() -> showAddressStep(phoneFragment));
        // Adding and hiding, rather than replacing, keeps the tutorial alive, so popping this
        // back-stack entry shows it again with the reverse fade animations.
        DeviceConnectionFlowActivity.getFragmentManager(owner).beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                phoneFragment
            ).hide(tutorialFragment).addToBackStack(null).commit();
    }

    /**
     * Builds the search screen and passes it the flow's importance and device type as arguments.
     */
    private void showAddressStep(PhoneSetupFragment phoneFragment)
    {
        // The bar stays hidden while searching; the unknown-device step shows it again, and that
        // step's dismiss listener hides it.
        DeviceConnectionFlowActivity.getNavigationBar(owner).setVisibility(View.GONE);
        SearchingForDeviceFragment searchFragment = new SearchingForDeviceFragment();
        searchFragment.setConnectListener(address -> onDeviceAddressEntered(searchFragment, address));
        searchFragment.setUnknownDeviceListener((type, address) -> onUnknownDeviceEntered(searchFragment, type, address));
        // Search results go straight to the activity's saveDeviceAddress, which stores the address
        // under the primary or secondary key.
        searchFragment.setResultListener((connectedDevice, address, connectedAddress, removed) -> DeviceConnectionFlowActivity.saveDeviceAddressFromFragment(owner, connectedDevice, address, connectedAddress, removed));
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putSerializable("eu.soltavia.deviceImportanceExtra", DeviceConnectionFlowActivity.getImportance(owner));
        fragmentBundle.putSerializable("eu.soltavia.deviceTypeExtra", DeviceConnectionFlowActivity.getDeviceType(owner));
        searchFragment.setArguments(fragmentBundle);
        DeviceConnectionFlowActivity.getFragmentManager(owner).beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                searchFragment
            ).hide(phoneFragment).addToBackStack(null).commit();
    }

    /**
     * Handles a device other than the one chosen earlier: its type goes into the pending field, so
     * the original deviceType stays unchanged. The analytics label is read back from the pending
     * field that was just set.
     */
    private void onUnknownDeviceEntered(SearchingForDeviceFragment searchFragment, InhalerType type, String address)
    {
        DeviceConnectionFlowActivity.setPendingDeviceType(owner, type);
        DeviceConnectionFlowActivity.setDeviceAddress(owner, address);
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("device_type", DeviceConnectionFlowActivity.getPendingDeviceType(owner).label);
        DeviceConnectionFlowActivity.getAnalytics(owner).logEvent("connect_to_unknown_device", analyticsBundle);
        DeviceVariantFragment variantFragment = new DeviceVariantFragment();
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putSerializable("eu.soltavia.deviceTypeExtra", DeviceConnectionFlowActivity.getPendingDeviceType(owner));
        variantFragment.setArguments(fragmentBundle);
        // Dismissing the variant screen hides the bar again, undoing the VISIBLE set below.
        variantFragment.setDismissListener(this::hideNavigationBar);
        variantFragment.setVariantListener(variant -> onUnknownVariantSelected(searchFragment, variantFragment, variant));
        DeviceConnectionFlowActivity.getNavigationBar(owner).setVisibility(View.VISIBLE);
        DeviceConnectionFlowActivity.getFragmentManager(owner).beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                variantFragment
            ).hide(searchFragment).addToBackStack(null).commit();
    }

    private void hideNavigationBar()
    {
        DeviceConnectionFlowActivity.getNavigationBar(owner).setVisibility(View.GONE);
    }

    /**
     * Second step of the unknown-device branch: it stores the variant and opens medication
     * selection. It keeps searchFragment so the later license callback can act on it.
     */
    private void onUnknownVariantSelected(SearchingForDeviceFragment searchFragment, DeviceVariantFragment variantFragment, InhalerColor variant)
    {
        DeviceConnectionFlowActivity.setPendingDeviceVariant(owner, variant);
        SelectMedicationFragment medicationFragment = new SelectMedicationFragment();
        medicationFragment.setListener((medicationId, slot) -> onMedicationSelected(medicationFragment, searchFragment, medicationId, slot));
        DeviceConnectionFlowActivity.getFragmentManager(owner).beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                medicationFragment
            ).hide(variantFragment).addToBackStack(null).commit();
    }

    /**
     * Path for the device picked at the start: usingSecondary is cleared so the activity saves
     * importance, deviceType and medicationId rather than the pending values.
     */
    private void onDeviceAddressEntered(SearchingForDeviceFragment searchFragment, String address)
    {
        DeviceConnectionFlowActivity.setDeviceAddress(owner, address);
        DeviceConnectionFlowActivity.setUsingSecondary(owner, false);
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("device_importance", DeviceConnectionFlowActivity.getImportance(owner).toString());
        DeviceConnectionFlowActivity.getAnalytics(owner).logEvent("connect_to_device", analyticsBundle);
        // On success the SearchResultCallback clears the fragment's deviceSelected; on failure it
        // resets the search if the fragment is still added.
        DeviceConnectionFlowActivity.runLicenseCheck(owner, new SearchResultCallback(this, searchFragment));
    }

    /**
     * Stores the medication and slot as pending values. When the chosen slot differs from the
     * flow's importance, session data is moved before the check. For example, importance PRIMARY
     * with slot SECONDARY calls swapSessionData(SECONDARY, PRIMARY).
     */
    private void onMedicationSelected(SelectMedicationFragment medicationFragment, SearchingForDeviceFragment searchFragment, int drugId, UserRole slot)
    {
        DeviceConnectionFlowActivity.setPendingMedicationId(owner, drugId);
        DeviceConnectionFlowActivity.setPendingImportance(owner, slot);
        if(DeviceConnectionFlowActivity.getPendingImportance(owner) != DeviceConnectionFlowActivity.getImportance(owner))
            DeviceConnectionFlowActivity.swapSessionDataFor(owner, DeviceConnectionFlowActivity.getPendingImportance(owner), DeviceConnectionFlowActivity.getImportance(owner));
        // Set before the check so that a success saves the pending values;
        // MedicationCallback.onFailure clears the flag again.
        DeviceConnectionFlowActivity.setUsingSecondary(owner, true);
        DeviceConnectionFlowActivity.runLicenseCheck(owner, new MedicationCallback(this, medicationFragment, searchFragment));
    }

    @Override
    public void onBack()
    {
        // Goes through the activity's dispatcher, so the tutorial's back button pops the same back
        // stack as system back.
        owner.getOnBackPressedDispatcher().onBackPressed();
    }
}
