package functions;

import eu.soltavia.utils.Symptom;

import java.util.function.Function;

/**
 * Maps a symptom to its id.
 */
public final class SymptomToIdFunction implements Function<Symptom, Integer> {

    @Override
    public final Integer apply(Symptom symptom) {
        return symptom.getId();
    }
}
