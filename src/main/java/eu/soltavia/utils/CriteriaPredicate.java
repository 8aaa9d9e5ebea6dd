/*
 * Wraps one SymptomEntry as a Predicate that accepts another entry exactly when
 * SymptomViewModel.isSameSymptom judges the two to be the same symptom.
 */
package eu.soltavia.utils;

import androidx.annotation.NonNull;

import java.util.function.Predicate;

public final class CriteriaPredicate implements Predicate<SymptomEntry> {
    public final SymptomEntry target;

    public CriteriaPredicate(@NonNull SymptomEntry item) {
        target = item;
    }

    @Override
    public final boolean test(SymptomEntry other) {
        return SymptomViewModel.isSameSymptom(target, other);
    }
}
