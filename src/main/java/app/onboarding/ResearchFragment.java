/*
 * Lists the research partners the user takes part in and lets them join a new one by partner code.
 * A PartnersViewModel supplies the partner list as a Resource, and showState maps it onto one of
 * four panels: loading text, list, empty state or error. Joining runs through two dialogs. The
 * code dialog verifies the code with loadTerms; on a match, a terms dialog needs a ticked checkbox
 * before addUser is called, and success refreshes the list. A connectivity receiver, registered
 * while the view exists, reloads the list when the device is online, and onResume reloads it too.
 */
package app.onboarding;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.AlertDialogBuilder;
import app.form.FormInputField;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.ConnectivityUtils;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.PartnersViewModel;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ResearchAdapter;
import eu.soltavia.utils.ViewUtils;

import java.util.List;

public class ResearchFragment extends Fragment {
    /**
     * Panels switched by showState so that one of them is visible at a time.
     */
    private TextView loadingText;
    private RecyclerView partnerList;
    private LinearLayout emptyLayout;
    private LinearLayout errorLayout;
    /**
     * Created lazily in registerConnectivityReceiver, and set back to null in onDestroyView once
     * unregistered.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * True until the first connectivity broadcast arrives and never reset after that. While true,
     * onResume refreshes even when offline, and the receiver skips its refresh.
     */
    private boolean connectivityPending = true;
    private ResearchAdapter partnerAdapter;
    private PartnersViewModel viewModel;

    /**
     * A status outside the four cases below leaves every panel as it is.
     */
    private void showState(Resource state) {
        switch (state.getStatus()) {
            case SUCCESS:
            // RELOADING takes the same branch as SUCCESS, so the data it carries is shown instead
            // of the loading text. Null data there counts as an error, and an empty list shows the
            // empty panel.
            case RELOADING:
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    partnerList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    return;
                }
                List result = (List) state.getData();
                if (result.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    partnerList.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    return;
                } else {
                    this.partnerAdapter.submitList(result);
                    partnerList.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    return;
                }
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                partnerList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                return;
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                partnerList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                return;
        }

    }

    /**
     * Logs the tap, then opens the code dialog. Nothing is sent until a code is submitted there.
     */
    private void onJoinClick(View view) {
        viewModel.logEvent("join_research", null);
        showEnterCodeDialog();
    }

    /**
     * Called by the adapter for a list row's terms link. It logs the partner id before showing the
     * document.
     */
    private void openTerms(String content, String partnerId) {
        Bundle logBundle = new Bundle();
        logBundle.putString("research_partner_id", partnerId);
        this.viewModel.logEvent("view_research_terms", logBundle);
        openDocument(content);
    }

    private void onRetryClick(View view) {
        viewModel.refresh();
    }

    /**
     * Callback for loadTerms. A non-null id with a non-empty name is a match: the terms dialog
     * opens with partnerCode as the partner id and name as the checkbox label, and the code dialog
     * closes. Any other result leaves the code dialog open with an error on the field. name must
     * be non-null whenever id is, because isEmpty is called on it.
     */
    private void handleCodeResult(String partnerCode, AlertDialogBuilder builder, FormInputField field, FindAirButton confirm, String id, String name, String content) {
        if (id != null) {
            if (!name.isEmpty()) {
                showPartnerTermsDialog(partnerCode, name, content);
                builder.dismiss();
            } else {
                // An empty name with "ok" means the code has already been used
                if (id.equals("ok")) {
                    field.setError(getResources().getString(R.string.used_code));
                } else {
                    field.setError(getResources().getString(R.string.wrong_code));
                }
            }
        } else {
            field.setError(getResources().getString(R.string.wrong_code));
        }
        // Reached on every path, undoing the spinner and disabled state that onSubmitCode set, so
        // the user can try again.
        confirm.setButtonIcon(0);
        confirm.setEnabled(true);
    }

    /**
     * Empty input is rejected here without calling loadTerms. The submit event is logged
     * either way. The button stays disabled until handleCodeResult, so repeated taps can't send a
     * second verification.
     */
    private void onSubmitCode(FormInputField field, FindAirButton confirm, AlertDialogBuilder builder, AlertDialogBuilder alertBuilder) {
        viewModel.logEvent("submit_partner_code", null);
        if (!field.getText().toString().isEmpty()) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            // The cast needs loading_animation to inflate as an AnimationDrawable, and start() is
            // called because such a drawable does not animate until started.
            confirm.setButtonIcon(R.drawable.loading_animation);
            ((AnimationDrawable) confirm.getButtonIcon()).start();
            confirm.setEnabled(false);
            // This text becomes partnerCode in the callback, and handleCodeResult later uses it as
            // the partner id for the terms dialog and addUser.
            String partnerCode = field.getText().toString();
            viewModel.loadTerms(partnerCode, (id, name, content) -> ResearchFragment.this.handleCodeResult(partnerCode, builder, field, confirm, id, name, content));
        } else {
            field.setError(getResources().getString(R.string.wrong_code));
        }
    }

    /**
     * Same logging and display as openTerms, but reached from the terms dialog's read-all link
     * instead of a list row.
     */
    private void onReadTermsClick(String partnerId, String content, View view) {
        Bundle logBundle = new Bundle();
        logBundle.putString("research_partner_id", partnerId);
        this.viewModel.logEvent("view_research_terms", logBundle);
        openDocument(content);
    }

    /**
     * The confirm button starts disabled, so ticking the checkbox is what enables it; unticking
     * disables it again.
     */
    private static void onTermsCheckedChanged(FindAirButton confirm, CompoundButton buttonView, boolean isChecked) {
        confirm.setEnabled(isChecked);
    }

    /**
     * Success refreshes the list so the new partner appears. Either way an alert reports the
     * outcome and the terms dialog closes, so a failed attempt restarts from the code dialog.
     */
    private void onPartnerAdded(AlertDialogBuilder builder, boolean success) {
        if (success) {
            viewModel.refresh();
            ViewUtils.showAlert(requireActivity(), getString(R.string.partner_added), getString(R.string.partner_added_message));
        } else {
            ViewUtils.showAlert(requireActivity(), getString(R.string.partner_not_added), getString(R.string.partner_not_added_message));
        }
        builder.dismiss();
    }

    /**
     * Locks the button, checkbox and read-all link while addUser runs, so the choice can't change
     * or be sent twice. They are not unlocked again because onPartnerAdded closes the dialog.
     */
    private void onAcceptTerms(FindAirButton confirm, CheckBox acceptTerms, TextView readAllTerms, String partnerId, AlertDialogBuilder builder, AlertDialogBuilder alertBuilder) {
        viewModel.logEvent("accept_partner_terms_and_privacy", null);
        confirm.setButtonIcon(R.drawable.loading_animation);
        ((AnimationDrawable) confirm.getButtonIcon()).start();
        confirm.setEnabled(false);
        acceptTerms.setEnabled(false);
        readAllTerms.setEnabled(false);
        viewModel.addUser(partnerId, success -> ResearchFragment.this.onPartnerAdded(builder, success));
    }



    private void observeState() {
        // Bound to the view lifecycle owner, so updates stop at onDestroyView and a fresh observer
        // is added each time the view is created.
        this.viewModel.getPartners().observe(this.getViewLifecycleOwner(), (status) -> this.showState(status));
    }

    /**
     * The same receiver object is reused if this runs again. onDestroyView unregisters it. Every registration
     * needs that matching unregisterReceiver.
     */
    private void registerConnectivityReceiver() {
        if (this.connectivityReceiver == null) {
            this.connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The first broadcast is skipped; later ones reload when online
                    if (!ResearchFragment.this.connectivityPending) {
                        if (ConnectivityUtils.isOnline(ResearchFragment.this.requireContext())) {
                            ResearchFragment.this.viewModel.refresh();
                        }
                    }

                    // Cleared after each broadcast. From the second broadcast on, each one
                    // arriving while online triggers a refresh.
                    ResearchFragment.this.connectivityPending = false;
                }
            };
        }

        this.requireContext().registerReceiver(this.connectivityReceiver, IntentFilters.connectivityChangeFilter);
    }

    private void initViewModel() {
        // create is called on the factory directly, so each call builds a new PartnersViewModel
        // that no ViewModelStore keeps; a recreated view gets a new instance.
        this.viewModel = (new ViewModelProvider.AndroidViewModelFactory(this.requireActivity().getApplication())).create(PartnersViewModel.class);
        observeState();
    }

    /**
     * Must run before observeState, because showState writes to the panels and adapter assigned
     * here; onCreateView runs it before onViewCreated.
     */
    private void bindViews(View root) {
        root.findViewById(R.id.join_research_button).setOnClickListener((view) -> {
            this.onJoinClick(view);
        });
        this.loadingText = root.findViewById(R.id.loading_text);
        this.emptyLayout = root.findViewById(R.id.empty_state_layout);
        this.errorLayout = root.findViewById(R.id.error_layout);
        this.partnerList = root.findViewById(R.id.researches_recycler_view);
        this.partnerList.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        // The row callback passes the terms content first and the partner id second, the same
        // order openTerms takes.
        this.partnerAdapter = new ResearchAdapter((content, partnerId) -> {
            this.openTerms(content, partnerId);
        });
        this.partnerList.setAdapter(this.partnerAdapter);
        (root.findViewById(R.id.try_again_after_error_button)).setOnClickListener((view) -> {
            this.onRetryClick(view);
        });
    }

    private void showEnterCodeDialog() {
        FormInputField inputCode = new FormInputField(this.requireContext());
        inputCode.showClearIcon();
        inputCode.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears an error left by a failed submit as soon as the user edits the code.
                inputCode.setError(null);
            }
        });
        AlertDialogBuilder alertBuilder = (new AlertDialogBuilder(this.requireContext())).setTitle(R.string.enter_partner_code).setMessage(R.string.enter_partner_code_message).setView(inputCode).setNegativeButton(R.string.cancel, null).setCancelable(false);
        // The positive button is fetched before its handler is set, so the handler can show a
        // spinner on it and disable it.
        FindAirButton confirm = alertBuilder.getPositiveButton();
        alertBuilder.setPositiveButton(R.string.continue_, (dialog) -> {
            this.onSubmitCode(inputCode, confirm, alertBuilder, dialog);
        });
        alertBuilder.show();
    }

    /**
     * terms is the partner name from loadTerms, used as the checkbox label. content is the full
     * document behind the read-all link.
     */
    private void showPartnerTermsDialog(String partnerId, String terms, String content) {
        Typeface font = ResourcesCompat.getFont(this.requireContext(), R.font.metropolis_regular);
        CheckBox acceptTerms = new CheckBox(this.requireContext());
        acceptTerms.setText(terms);
        acceptTerms.setTypeface(font);
        acceptTerms.setTextSize(14.0F);
        // 48 is Gravity.TOP. In the layout params below, -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        acceptTerms.setGravity(48);
        LayoutParams checkBoxLayoutParams = new LayoutParams(-1, -2);
        // The -6 dp left margin pulls the checkbox toward the dialog edge. The 4 dp of extra left
        // padding added below shifts its label back.
        checkBoxLayoutParams.leftMargin = ViewUtils.dpToPx(this.requireContext(), -6);
        checkBoxLayoutParams.bottomMargin = ViewUtils.dpToPx(this.requireContext(), 16);
        acceptTerms.setLayoutParams(checkBoxLayoutParams);
        TextView readAllTerms = new TextView(this.requireContext());
        String readAllMessage = this.getString(R.string.read_all);
        SpannableString readAllMessageSpannable = new SpannableString(readAllMessage);
        readAllMessageSpannable.setSpan(new UnderlineSpan(), 0, readAllMessageSpannable.length(), 0);
        readAllTerms.setText(readAllMessageSpannable);
        readAllTerms.setTypeface(font);
        readAllTerms.setTextSize(14.0F);
        readAllTerms.setTextColor(getResources().getColor(R.color.findair_grey_light));
        LayoutParams readAllTermsLayoutParams = new LayoutParams(-1, -2);
        // Indents the read-all link by 32 dp within the vertical layout.
        readAllTermsLayoutParams.leftMargin = ViewUtils.dpToPx(this.requireContext(), 32);
        readAllTerms.setLayoutParams(readAllTermsLayoutParams);
        readAllTerms.setOnClickListener((view) -> {
            this.onReadTermsClick(partnerId, content, view);
        });
        LinearLayout dialogLayout = new LinearLayout(this.requireContext());
        // 1 is LinearLayout.VERTICAL, so the checkbox sits above the link.
        dialogLayout.setOrientation(1);
        acceptTerms.setPadding(acceptTerms.getPaddingLeft() + ViewUtils.dpToPx(this.requireContext(), 4), acceptTerms.getPaddingTop(), acceptTerms.getPaddingRight(), acceptTerms.getPaddingBottom());
        dialogLayout.addView(acceptTerms);
        dialogLayout.addView(readAllTerms);
        AlertDialogBuilder alertBuilder = (new AlertDialogBuilder(this.requireContext())).setTitle(R.string.partner_terms).setMessage(R.string.partner_terms_message).setView(dialogLayout).setNegativeButton(R.string.cancel, null);
        FindAirButton confirm = alertBuilder.getPositiveButton();
        confirm.setEnabled(false);
        acceptTerms.setOnCheckedChangeListener((button, checked) -> {
            onTermsCheckedChanged(confirm, button, checked);
        });
        alertBuilder.setPositiveButton(R.string.continue_, (dialog) -> {
            this.onAcceptTerms(confirm, acceptTerms, readAllTerms, partnerId, alertBuilder, dialog);
        });
        alertBuilder.show();
    }

    private void openDocument(String document) {
        // Links open as a PDF outside the app, anything else is shown as HTML
        if (document.startsWith("http")) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // The MIME type is fixed to application/pdf. If no installed app accepts a view intent
            // with this URI and type, startActivity throws and a toast is shown instead.
            intent.setDataAndType(Uri.parse(document), "application/pdf");

            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this.requireContext(), R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
            }
        } else {
            WebView webView = new WebView(this.requireContext());
            webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(this.requireContext(), 512)));
            // The HTML is loaded with a null base URL. The 512 dp fixed height makes long
            // documents scroll inside the dialog.
            webView.loadDataWithBaseURL(null, document, "text/html", "utf-8", null);
            (new AlertDialogBuilder(this.requireContext())).setView(webView).setPositiveButton(R.string.close, null).show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_research, container, false);
        this.bindViews(root);
        return root;
    }

    /**
     * viewModel is created in onViewCreated, which runs before onResume. Resuming refreshes while
     * online, and before the first connectivity broadcast it refreshes even offline.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ConnectivityUtils.isOnline(this.requireContext()) || this.connectivityPending) {
            this.viewModel.refresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        this.initViewModel();
        this.registerConnectivityReceiver();
    }

    @Override
    public void onDestroyView() {
        if (this.connectivityReceiver != null) {
            this.requireContext().unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy().
        if (this.connectivityReceiver != null) {
            // Normally already null by now, because onDestroyView runs before onDestroy and clears
            // it.
            this.requireContext().unregisterReceiver(this.connectivityReceiver);
        }

        super.onDestroy();
    }
}
