package eu.soltavia.utils;

import java.util.List;
import java.util.function.Function;

/**
 * Returns the symptom at the given index of the list.
 */
public final class SymptomLookup implements Function {
    public final List symptoms;

    public SymptomLookup(List symptoms) {
        this.symptoms = symptoms;
    }

    @Override
    public final Object apply(Object index) {
        // index must be an Integer within the list's range, and every element must be a Symptom.
        return ((Symptom) this.symptoms.get((Integer) index));
    }

}
