package functions;

import eu.soltavia.utils.SymptomEntry;

import java.util.function.Predicate;

/**
 * Keeps the entries whose selection flag is set; a null flag counts as not selected.
 */
public final class SelectedSymptomPredicate implements Predicate<SymptomEntry> {

    @Override
    public final boolean test(SymptomEntry entry) {
        return Boolean.TRUE.equals(entry.getSelected());
    }
}
