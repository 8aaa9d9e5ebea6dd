package app.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.activities.DoctorMessagesActivity;
import eu.soltavia.activities.Home;
import eu.soltavia.activities.VideoChatActivity;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.ConnectivityUtils;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.InteractionWithDoctorAdapter;
import eu.soltavia.utils.ReportsViewModel;
import eu.soltavia.utils.TextCallback;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import app.form.AlertDialogBuilder;
import app.form.FormInputField;

import java.util.List;

public class DoctorListFragment extends Fragment {
    private InteractionWithDoctorAdapter doctorsAdapter;
    private ReportsViewModel viewModel;

    private RecyclerView doctorsRecycler;
    private LinearLayout emptyLayout;
    private LinearLayout errorLayout;
    private TextView loadingText;

    private BroadcastReceiver networkReceiver;
    private boolean pendingReload = true;

    private void onAddDoctorClicked(View view) {
        viewModel.logEvent("add_doctor", null);
        showDoctorCodeDialog();
    }

    private void onRetryClicked(View view) {
        viewModel.reload();
    }

    private void showDoctorCodeResult(boolean result) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());

        if (result) {
            viewModel.reload();

            builder.setTitle(requireContext().getString(R.string.doctors_code_has_been_added))
                    .setMessage(R.string.doctors_code_has_been_added_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null);
        } else {
            builder.setTitle(R.string.invalid_code)
                    .setMessage(R.string.invalid_code_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null);
        }

        builder.show();
    }

    private void promptFullName(TextCallback callback) {
        viewModel.editName(((name, surname, nameCallback) -> showFullNameDialog(callback, name, surname, nameCallback)));
    }

    private void submitDoctorInformation(FormInputField doctorCodeInput,
                                         AlertDialogBuilder builder,
                                         CheckBox agreeCheckBox,
                                         String fullName) {
        Bundle params = new Bundle();
        params.putString("doctor_code", doctorCodeInput.getText().toString());
        viewModel.logEvent("submit_doctor_information", params);

        builder.dismiss();

        if (agreeCheckBox.isChecked()) {
            viewModel.addDoctor(doctorCodeInput.getText().toString(), result -> showDoctorCodeResult(result));
        }
    }

    private void onDoctorCodeConfirmed(FormInputField doctorCodeInput,
                                       AlertDialogBuilder builder,
                                       CheckBox agreeCheckBox,
                                       AlertDialogBuilder dialog) {
        promptFullName((fullName) -> submitDoctorInformation(doctorCodeInput, builder,
                agreeCheckBox, fullName));
    }

    private static void onAgreeCheckedChanged(AlertDialogBuilder builder,
                                              CompoundButton buttonView,
                                              boolean isChecked) {
        builder.getPositiveButton().setEnabled(isChecked);
    }

    private void startVideoConsultation(Context localContext, AlertDialogBuilder dialog) {
        viewModel.logEvent("enter_videoconsultation", null);

        localContext.startActivity(new Intent(localContext, VideoChatActivity.class));
        dialog.dismiss();
    }

    private void showVideoConsultationDialog(final Context localContext) {
        new AlertDialogBuilder(localContext)
                .setTitle(R.string.dialog_videoConsulation1)
                .setMessage(R.string.dialog_videoConsulation2)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.enter, dialog -> startVideoConsultation(localContext, dialog))
                .show();
    }

    private void saveFullName(FormInputField nameInput,
                              FormInputField surnameInput,
                              TextCallback callback,
                              NameSubmitCallback nameCallback,
                              AlertDialogBuilder dialog) {
        StringBuilder fullName = new StringBuilder("");
        boolean nameAdded = false;
        boolean fullNameAdded = false;

        if (nameInput.getText().toString().length() > 0) {
            fullName.append(nameInput.getText().toString());
            nameAdded = true;
        }
        // Both name and surname are required
        if (surnameInput.getText().toString().length() > 0) {
            fullName.append(";").append(surnameInput.getText().toString());
            fullNameAdded = nameAdded;
        }

        if (fullNameAdded) {
            callback.onText(fullName.toString());
            nameCallback.onSubmit(nameInput.getText().toString(), surnameInput.getText().toString());
            dialog.dismiss();
        } else {
            surnameInput.setError(getResources().getString(R.string.check_full_name_error));
            nameInput.setError("");
        }
    }

    private void showFullNameDialog(TextCallback callback, String name,
                                    String surname, NameSubmitCallback nameCallback) {
        final FormInputField nameField = new FormInputField(requireContext());
        nameField.setHint(R.string.name);
        nameField.setText(name);
        nameField.showClearIcon();
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        final FormInputField surnameField = new FormInputField(requireContext());
        surnameField.setHint(R.string.surname);
        surnameField.setText(surname);
        surnameField.showClearIcon();
        surnameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        nameField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                nameField.setError(null);
                surnameField.setError(null);
            }
        });

        surnameField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                nameField.setError(null);
                surnameField.setError(null);
            }
        });

        LinearLayout dialogLayout = new LinearLayout(requireContext());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.bottomMargin = ViewUtils.dpToPx(requireContext(), 16);
        nameField.setLayoutParams(params1);
        surnameField.setLayoutParams(params2);
        dialogLayout.addView(nameField);
        dialogLayout.addView(surnameField);

        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.check_full_name_title)
                .setMessage(R.string.check_full_name)
                .setView(dialogLayout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (q) -> saveFullName(nameField, surnameField, callback, nameCallback, q)).show();
    }

    private void showDoctorCodeDialog() {
        SharedPreferences sharedPref = requireContext().getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE);

        if (sharedPref.getBoolean("demo", false)) {
            ((Home) requireActivity()).showDemoDialog();
            return;
        }

        final AlertDialogBuilder alertDialog = new AlertDialogBuilder(requireContext());
        alertDialog.setTitle(R.string.enter_doctor_code_title);

        SpannableString codeTitle = new SpannableString(requireContext().getString(R.string.enter_doctor_code));
        Linkify.addLinks(codeTitle, Linkify.ALL);
        alertDialog.setMessage(codeTitle);

        final FormInputField doctorCodeInput = new FormInputField(requireContext());
        doctorCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        doctorCodeInput.showClearIcon();

        CheckBox agreeCheckBox = new CheckBox(requireContext());
        agreeCheckBox.setText(R.string.i_agree_to_provide_my_data);
        agreeCheckBox.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.metropolis_medium));

        LinearLayout dialogLayout = new LinearLayout(requireContext());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params2.leftMargin = ViewUtils.dpToPx(requireContext(), -6);
        params1.bottomMargin = ViewUtils.dpToPx(requireContext(), 16);

        agreeCheckBox.setPadding(
                agreeCheckBox.getPaddingLeft() + ViewUtils.dpToPx(requireContext(), 4),
                agreeCheckBox.getPaddingTop(),
                agreeCheckBox.getPaddingRight(),
                agreeCheckBox.getPaddingBottom()
        );

        doctorCodeInput.setLayoutParams(params1);
        agreeCheckBox.setLayoutParams(params2);

        dialogLayout.addView(doctorCodeInput);
        dialogLayout.addView(agreeCheckBox);

        alertDialog.setView(dialogLayout)
                .setPositiveButton(R.string.ok, (dialog) -> onDoctorCodeConfirmed(doctorCodeInput, alertDialog, agreeCheckBox, dialog))
                .setNegativeButton(android.R.string.cancel, null);

        // The OK button stays disabled until the consent box is checked
        alertDialog.getPositiveButton().setEnabled(false);

        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAgreeCheckedChanged(alertDialog, buttonView, isChecked));
        alertDialog.show();
        doctorCodeInput.requestFocus();
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()))
                .get(ReportsViewModel.class);
        observeState();
    }

    private void bindViews(View rootView) {
        doctorsRecycler = rootView.findViewById(R.id.doctors_recycler_view);
        emptyLayout = rootView.findViewById(R.id.empty_state_layout);
        errorLayout = rootView.findViewById(R.id.error_layout);
        loadingText = rootView.findViewById(R.id.loading_text);

        TextView addDoctor = rootView.findViewById(R.id.add_doctor_button);
        addDoctor.setOnClickListener(this::onAddDoctorClicked);

        doctorsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        doctorsAdapter = new InteractionWithDoctorAdapter(new InteractionWithDoctorAdapter.DoctorActionListener() {
            @Override
            public void onViewMessages(String doctorId) {
                Bundle params = new Bundle();
                params.putString("doctor_id", doctorId);
                viewModel.logEvent("view_doctor_messages", params);

                Intent intent = new Intent(requireContext(), DoctorMessagesActivity.class);
                intent.putExtra("eu.soltavia.doctorIdExtra", doctorId);
                requireContext().startActivity(intent);
            }

            @Override
            public void onMessageOpened(String doctorId, Long messageDate) {
                Bundle params = new Bundle();
                params.putString("doctor_id", doctorId);
                params.putLong("message_date", messageDate);
                viewModel.logEvent("view_latest_doctor_message", params);

                Intent intent = new Intent(requireContext(), DoctorMessagesActivity.class);
                intent.putExtra("eu.soltavia.doctorIdExtra", doctorId);
                intent.putExtra("eu.soltavia.latestMessageDateExtra", messageDate);
                requireContext().startActivity(intent);
            }

            @Override
            public void onJoinVideo() {
                showVideoConsultationDialog(requireContext());
            }
        });
        doctorsRecycler.setAdapter(doctorsAdapter);

        FindAirButton tryAgainBtn = rootView.findViewById(R.id.try_again_after_error_button);
        tryAgainBtn.setOnClickListener(this::onRetryClicked);
    }

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The first broadcast after registering is skipped
                    if (!pendingReload && ConnectivityUtils.isOnline(requireContext())) {
                        viewModel.reload();
                    }
                    pendingReload = false;
                }
            };
        }
        requireContext().registerReceiver(networkReceiver, IntentFilters.connectivityChangeFilter);
    }

    private void observeState() {
        viewModel.getStateLiveData().observe(getViewLifecycleOwner(), DoctorListFragment.this::renderState);
    }

    private void renderState(Resource state) {
        switch (state.getStatus()) {
            case RELOADING:
            case SUCCESS:
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    doctorsRecycler.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                } else {
                    if (((List) state.getData()).isEmpty()) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        doctorsRecycler.setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    } else {
                        doctorsAdapter.submitList((List) state.getData());
                        doctorsRecycler.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                doctorsRecycler.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                doctorsRecycler.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_doctor, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewModel();
        registerNetworkReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ConnectivityUtils.isOnline(requireContext()) || pendingReload) {
            viewModel.reload();
        }
    }

    @Override
    public void onDestroy() {
        if (networkReceiver != null) {
            requireContext().unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    public interface NameSubmitCallback {
        void onSubmit(String name, String surname);
    }
}
