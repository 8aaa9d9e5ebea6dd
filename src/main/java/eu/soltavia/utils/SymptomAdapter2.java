/*
 * RecyclerView adapter that shows the names of a fixed list of Symptom objects. The constructor
 * copies the given list, so later changes to the caller's list are not displayed. The adapter has
 * no method to change the copy.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.ArrayList;
import java.util.List;

public class SymptomAdapter2 extends RecyclerView.Adapter<SymptomAdapter2.SymptomViewHolder>
{
    public static class SymptomViewHolder extends RecyclerView.ViewHolder
    {
        public TextView symptomText;

        public SymptomViewHolder(@NonNull View itemView) {
            super(itemView);

            symptomText = itemView.findViewById(R.id.symptom_text);
        }
    }

    /**
     * Private copy, filled once in the constructor.
     */
    private final List<Symptom> symptoms = new ArrayList<>();

    public SymptomAdapter2(List<Symptom> symptoms) {
        this.symptoms.addAll(symptoms);
        // Runs before any RecyclerView can observe this adapter; the first layout relies on
        // getItemCount.
        notifyItemRangeInserted(0, symptoms.size());
    }

    @NonNull
    @Override
    public SymptomAdapter2.SymptomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SymptomAdapter2.SymptomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_parameter_single_symptom, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SymptomAdapter2.SymptomViewHolder holder, int position) {
        // Looks up the item by the holder's layout position rather than by the position argument.
        Symptom symptom = symptoms.get(holder.getLayoutPosition());
        holder.symptomText.setText(symptom.getName());
    }

    @Override
    public int getItemCount() {
        return symptoms.size();
    }
}
