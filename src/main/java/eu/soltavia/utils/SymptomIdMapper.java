package eu.soltavia.utils;

import java.util.function.Function;

/**
 * Maps a symptom entry to the id of its symptom.
 */
public final class SymptomIdMapper implements Function<SymptomEntry, Integer> {

    @Override
    public final Integer apply(SymptomEntry entry) {
        return entry.getSymptom().getId();
    }
}
