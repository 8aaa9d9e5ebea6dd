/*
 * Feeds a RecyclerView of events, each an EventDO whose title selects one of three row kinds and
 * whose JSON body is parsed with Gson into a Peakflow, SymptomsRecord or Note at bind time. Every
 * row is a swipe-reveal layout: tapping the row toggles it, the edit button opens the matching
 * activity with the record and the event as JSON extras, and the delete button shows a
 * confirmation dialog. Confirmed deletes mark the event removed and queued for sending, save it
 * through DataSyncManager, delete it locally, then drop it from the list held here. setEvents
 * replaces that list and animates the change through DiffUtil.
 */
package eu.soltavia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.EventDO;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.gson.Gson;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;
import app.form.AlertDialogBuilder;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.NoteActivity;
import eu.soltavia.activities.PEFActivity;
import eu.soltavia.activities.SymptomsActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TYPE_PEF = 0;
    private final int TYPE_SYMPTOMS = 1;
    private final int TYPE_NOTE = 2;

    /**
     * Starts empty; setEvents stores the caller's list object itself, and deleteEvent removes
     * entries from that same list.
     */
    private List<EventDO> events = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
        // matches treats the title as a whole-string regular expression, so only titles exactly
        // "PEF" or "Symptom" get those types; any other title, "Note" included, is shown as a note
        // row.
        if (events.get(position).getTitle().matches("PEF")) return TYPE_PEF;
        else if (events.get(position).getTitle().matches("Symptom")) return TYPE_SYMPTOMS;
        else return TYPE_NOTE;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public void setEvents(List<EventDO> implEvents) {
        // The old contents are copied before the field is replaced, so DiffUtil compares two
        // separate lists: the new one first, then the copy, with the computed updates dispatched
        // to this adapter.
        List<EventDO> oldEvents = new ArrayList<>(events);
        this.events = implEvents;

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new EventDiffCallback(this.events, oldEvents));
        diffResult.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each type inflates its own row layout without attaching it; the holder class created
        // here must match the cast done in the matching bind method.
        if (viewType == TYPE_PEF)
        {
            return new PefViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_parameter_pef, parent, false));
        } else if (viewType == TYPE_SYMPTOMS)
        {
            return new SymptomsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_parameter_symptom, parent, false));
        } else {
            return new NoteViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_parameter_note, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The view type is recomputed from the event title for each check; the three branches
        // cover every value getItemViewType returns.
        EventDO implEvent = events.get(position);

        if (getItemViewType(position) == TYPE_PEF)
            bindPefViewHolder(holder, implEvent);
        else if (getItemViewType(position) == TYPE_SYMPTOMS)
            bindSymptomsViewHolder(holder, implEvent);
        else if (getItemViewType(position) == TYPE_NOTE)
            bindNoteViewHolder(holder, implEvent);
    }

    private void bindPefViewHolder(@NonNull RecyclerView.ViewHolder holder, EventDO implEvent) {

        Context context = holder.itemView.getContext();

        PefViewHolder pefViewHolder = (PefViewHolder) holder;

        // The event's JSON body becomes a Peakflow; the date is read as epoch milliseconds, since
        // DateFormat.format treats a boxed number that way.
        Peakflow peakflow = new Gson().fromJson(implEvent.getJson(), Peakflow.class);
        DateFormat format = DateFormatProvider.getTimeFormat(context, Locale.getDefault());
        String time = format.format(implEvent.getDate().longValue());
        pefViewHolder.timeText.setText(time);

        setPefValue(pefViewHolder, peakflow);

        // Listeners are replaced on every bind because holders are recycled across events; each
        // lambda captures this bind's event and parsed record.
        pefViewHolder.mainLayout.setOnClickListener(v -> togglePefReveal(pefViewHolder, v));

        pefViewHolder.editButton.setOnClickListener(v ->
                openPefEditor(context, peakflow, holder, pefViewHolder, v));

        pefViewHolder.deleteButton.setOnClickListener(v ->
                onPefDeleteClicked(context, implEvent, holder, v));
    }

    private static void togglePefReveal(@NonNull PefViewHolder pefViewHolder, View v) {
        // Opens the row when it is closed, otherwise closes it.
        if (pefViewHolder.swipeLayout.isClosed()) {
            pefViewHolder.swipeLayout.open(true);
        } else {
            pefViewHolder.swipeLayout.close(true);
        }
    }

    private void onPefDeleteClicked(Context context, EventDO implEvent,
                                    @NonNull RecyclerView.ViewHolder holder, View v) {
        // The position comes from holder.getLayoutPosition() at click time, not from the bind.
        showDeleteDialog(context, implEvent, holder.getLayoutPosition());
    }

    /**
     * REORDER_TO_FRONT brings a running PEFActivity forward instead of stacking a new one; the
     * boolean extra marks the launch as an edit.
     */
    private void openPefEditor(Context context, Peakflow peakflow, @NonNull RecyclerView.ViewHolder holder,
                               @NonNull PefViewHolder pefViewHolder, View v) {
        Intent intent = new Intent(context, PEFActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("eu.soltavia.isEditingPEFExtra", true);
        Gson gson = new Gson();
        intent.putExtra("eu.soltavia.editedPEFJSONExtra", gson.toJson(peakflow));
        // The event is looked up through holder.getLayoutPosition() at click time, while the measurement JSON is
        // the one parsed at bind.
        intent.putExtra("eu.soltavia.editedPEFEventJSONExtra", gson.toJson(events.get(holder.getLayoutPosition())));
        context.startActivity(intent);
        // The row closes only after the editor has been started.
        pefViewHolder.swipeLayout.close(true);
    }

    private void setPefValue(@NonNull PefViewHolder pefViewHolder, Peakflow peakflow) {
        // Defaults to 0, so a measurement that does not parse shows "0 L/min"; otherwise the value
        // is rounded to the nearest whole number, e.g. "412.6" becomes "413 L/min".
        int value = 0;
        try {
            value = Math.round(Float.parseFloat(peakflow.getMeasurement()));
        } catch (NumberFormatException ignored) {   }
        pefViewHolder.pefStateText.setText(String.format(Locale.getDefault(), "%d L/min", value));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindSymptomsViewHolder(@NonNull RecyclerView.ViewHolder holder, EventDO implEvent) {

        Context context = holder.itemView.getContext();
        Resources resources = context.getResources();

        SymptomsViewHolder symptomsViewHolder = (SymptomsViewHolder) holder;

        SymptomsRecord usage = new Gson().fromJson(implEvent.getJson(), SymptomsRecord.class);
        DateFormat format = DateFormatProvider.getTimeFormat(context, Locale.getDefault());
        String time = format.format(implEvent.getDate().longValue());
        symptomsViewHolder.timeText.setText(time);

        // Symptom records store indexes into the symptoms_list string array; each index must lie
        // within that array, and its label and index together form one chip.
        String[] symptomsList = resources.getStringArray(R.array.symptoms_list);
        List<Symptom> symptoms = new ArrayList<>();
        for (Integer index : usage.getSymptoms()) {
            symptoms.add(new Symptom(symptomsList[index], index));
        }

        symptomsViewHolder.editButton.setOnClickListener(v ->
                openSymptomsEditor(context, usage, holder, symptomsViewHolder, v));

        // A new chip adapter and ChipsLayoutManager are built on every bind, so no chip state
        // carries over from a recycled holder; the inner list's own scrolling is turned off.
        SymptomAdapter2 symptomAdapter = new SymptomAdapter2(symptoms);
        symptomsViewHolder.symptomsRecyclerView.setAdapter(symptomAdapter);
        ChipsLayoutManager layoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(3)
                .setScrollingEnabled(false)
                .setGravityResolver(EventListAdapter::getChipSpanSize)
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
        symptomsViewHolder.symptomsRecyclerView.setLayoutManager(layoutManager);

        // The chip list would otherwise take taps meant for the row, so this listener toggles the
        // row as well.
        symptomsViewHolder.symptomsRecyclerView.setOnTouchListener((v, event) ->
                onSymptomsTouch(symptomsViewHolder, v, event));

        symptomsViewHolder.mainLayout.setOnClickListener(v ->
                toggleSymptomsReveal(symptomsViewHolder, v));

        symptomsViewHolder.deleteButton.setOnClickListener(v ->
                onSymptomsDeleteClicked(context, implEvent, holder, v));

    }

    /**
     * Gravity resolver for the chip layout; it returns the same value for every chip position.
     */
    private static int getChipSpanSize(int position) {
        return 3;
    }

    private static boolean onSymptomsTouch(@NonNull SymptomsViewHolder symptomsViewHolder,
                                           View v, MotionEvent event) {
        // Toggles only on ACTION_UP, so a tap flips the row once, and returns false so the inner
        // list still receives and handles the event.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (symptomsViewHolder.swipeLayout.isClosed())
            {
                symptomsViewHolder.swipeLayout.open(true);
            } else
            {
                symptomsViewHolder.swipeLayout.close(true);
            }
        }

        return false;
    }

    private static void toggleSymptomsReveal(@NonNull SymptomsViewHolder symptomsViewHolder, View v) {
        if (symptomsViewHolder.swipeLayout.isClosed()) {
            symptomsViewHolder.swipeLayout.open(true);
        } else {
            symptomsViewHolder.swipeLayout.close(true);
        }
    }

    /**
     * Same launch as openPefEditor, with SymptomsActivity and the symptoms extras.
     */
    private void openSymptomsEditor(Context context, SymptomsRecord usage,
                                    @NonNull RecyclerView.ViewHolder holder,
                                    SymptomsViewHolder symptomsViewHolder, View v) {
        Intent intent = new Intent(context, SymptomsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("eu.soltavia.isEditingSymptomsExtra", true);
        Gson gson = new Gson();
        intent.putExtra("eu.soltavia.editedSymptomsJSONExtra", gson.toJson(usage));
        intent.putExtra("eu.soltavia.editedSymptomsEventJSONExtra", gson.toJson(events.get(holder.getLayoutPosition())));
        context.startActivity(intent);
        symptomsViewHolder.swipeLayout.close(true);
    }

    private void onSymptomsDeleteClicked(Context context, EventDO implEvent,
                                         @NonNull RecyclerView.ViewHolder holder, View v) {
        showDeleteDialog(context, implEvent, holder.getLayoutPosition());
    }

    /**
     * The positive button runs deleteEvent with the position captured here.
     */
    private void showDeleteDialog(Context context, EventDO implEvent, int position) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(context)
                .setPositiveButton(R.string.delete,
                        alertDialogBuilder -> deleteEvent(context, implEvent, position, alertDialogBuilder))
                .setNegativeButton(R.string.cancel,
                        null);

        // Title and message follow the event title; a title other than "PEF", "Symptom" or "Note"
        // leaves both unset.
        switch (implEvent.getTitle())
        {
            case "PEF":
                dialog.setTitle(context.getString(R.string.delete_peakflow));
                dialog.setMessage(context.getString(R.string.are_you_sure_to_delete_peakflow));
                break;

            case "Symptom":
                dialog.setTitle(context.getString(R.string.delete_symptoms));
                dialog.setMessage(context.getString(R.string.are_you_sure_to_delete_symptoms));
                break;

            case "Note":
                dialog.setTitle(context.getString(R.string.delete_note));
                dialog.setMessage(context.getString(R.string.are_you_sure_to_delete_note));
                break;
        }

        // The delete button gets the red background colour before the dialog is shown.
        dialog.getPositiveButton().setBackgroundDrawableColor(context.getResources().getColor(R.color.findair_red));

        dialog.show();
    }

    private void deleteEvent(Context context, EventDO implEvent, int position,
                             AlertDialogBuilder alertDialogBuilder) {
        DataSyncManager dataSyncManager =
                DataSyncManager.getInstance((MainApplication)context.getApplicationContext());
        // The flags are set before saveEventWithoutUser, so the saved event carries the removal
        // and the pending-send mark; local storage is then cleared through a DatabaseMigrations
        // that is closed right after use.
        implEvent.setRemoved(true);
        implEvent.setToSend(true);
        dataSyncManager.saveEventWithoutUser(implEvent, EventListAdapter::onEventUpdated);
        DatabaseMigrations repository = new DatabaseMigrations();
        repository.deleteEvent(implEvent);
        repository.close();
        // position was read when the dialog opened. List removal and notifyItemRemoved(position) follow the
        // storage deletes, and the dialog closes last.
        events.remove(position);
        notifyItemRemoved(position);
        alertDialogBuilder.dismiss();
    }

    /**
     * Callback handed to saveEventWithoutUser; it ignores the event it receives.
     */
    private static void onEventUpdated(EventDO event) {
    }

    private void bindNoteViewHolder(@NonNull RecyclerView.ViewHolder holder, EventDO implEvent) {

        NoteViewHolder noteViewHolder = (NoteViewHolder) holder;

        Context context = holder.itemView.getContext();

        // Same parse-and-format steps as the other rows, with the note content shown as text.
        Note note = new Gson().fromJson(implEvent.getJson(), Note.class);
        DateFormat format = DateFormatProvider.getTimeFormat(context, Locale.getDefault());
        String time = format.format(implEvent.getDate().longValue());

        noteViewHolder.deleteButton.setOnClickListener(v ->
                onNoteDeleteClicked(context, implEvent, holder, v));

        noteViewHolder.timeText.setText(time);
        noteViewHolder.noteText.setText(note.getContent());

        bindNoteClickListeners(holder, noteViewHolder, note);
    }

    private void onNoteDeleteClicked(Context context, EventDO implEvent,
                                     @NonNull RecyclerView.ViewHolder holder, View v) {
        showDeleteDialog(context, implEvent, holder.getLayoutPosition());
    }

    /**
     * Edit and row-tap listeners for note rows, rebound on each bind like the delete listener.
     */
    private void bindNoteClickListeners(@NonNull RecyclerView.ViewHolder holder,
                                        @NonNull NoteViewHolder noteViewHolder, Note note) {
        Context context = holder.itemView.getContext();

        noteViewHolder.editButton.setOnClickListener(v -> openNoteEditor(context, note, holder, noteViewHolder, v));

        noteViewHolder.mainLayout.setOnClickListener(v -> toggleNoteReveal(noteViewHolder, v));
    }

    private static void toggleNoteReveal(@NonNull NoteViewHolder noteViewHolder, View v) {
        if (noteViewHolder.swipeLayout.isClosed()) {
            noteViewHolder.swipeLayout.open(true);
        } else {
            noteViewHolder.swipeLayout.close(true);
        }
    }

    /**
     * Mirrors openPefEditor for notes: the Note and the event found at the holder's current layout
     * position go out as JSON extras, and the row closes after the activity starts.
     */
    private void openNoteEditor(Context context, Note note, @NonNull RecyclerView.ViewHolder holder,
                                @NonNull NoteViewHolder noteViewHolder, View v) {
        Intent intent = new Intent(context, NoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("eu.soltavia.isEditingNoteExtra", true);
        Gson gson = new Gson();
        intent.putExtra("eu.soltavia.editedNoteJSONExtra", gson.toJson(note));
        intent.putExtra("eu.soltavia.editedNoteEventJSONExtra", gson.toJson(events.get(holder.getLayoutPosition())));
        context.startActivity(intent);
        noteViewHolder.swipeLayout.close(true);
    }

    /**
     * Holders look up their views once, when created; PEF rows show the time and the rounded L/min
     * value.
     */
    public static class PefViewHolder extends RecyclerView.ViewHolder {
        SwipeRevealLayout swipeLayout;
        LinearLayout editButton, deleteButton;
        LinearLayout mainLayout;
        TextView timeText, pefStateText;

        public PefViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_reveal_layout);
            mainLayout = itemView.findViewById(R.id.main_layout);
            timeText = itemView.findViewById(R.id.time_text);
            pefStateText = itemView.findViewById(R.id.pef_state_text);
            deleteButton = itemView.findViewById(R.id.delete_button);
            editButton = itemView.findViewById(R.id.edit_button);
        }
    }

    /**
     * Symptom rows hold a nested RecyclerView for the chip list.
     */
    public static class SymptomsViewHolder extends RecyclerView.ViewHolder {
        SwipeRevealLayout swipeLayout;
        LinearLayout editButton, deleteButton;
        LinearLayout mainLayout;
        TextView timeText;
        RecyclerView symptomsRecyclerView;

        public SymptomsViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_reveal_layout);
            symptomsRecyclerView = itemView.findViewById(R.id.symptoms_recycler_view);
            timeText = itemView.findViewById(R.id.time_text);
            mainLayout = itemView.findViewById(R.id.main_layout);
            editButton = itemView.findViewById(R.id.edit_button);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }

    /**
     * Note rows show the time and the note content.
     */
    public static class NoteViewHolder extends RecyclerView.ViewHolder {
        SwipeRevealLayout swipeLayout;
        TextView noteText, timeText;
        LinearLayout mainLayout;
        LinearLayout editButton, deleteButton;

        public NoteViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_reveal_layout);
            noteText = itemView.findViewById(R.id.note_text);
            timeText = itemView.findViewById(R.id.time_text);
            mainLayout = itemView.findViewById(R.id.main_layout);
            editButton = itemView.findViewById(R.id.edit_button);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }
}
