/*
 * Predicate that passes each Symptom, together with the SymptomsRecord given at construction, to
 * SymptomsViewModel.isSymptomSaved.
 */
package eu.soltavia.utils;

import java.util.function.Predicate;

public final class SymptomMatchPredicate implements Predicate<Symptom>
{
    public final SymptomsRecord matcher;

    public SymptomMatchPredicate(SymptomsRecord matcher) {
        this.matcher = matcher;
    }

    @Override
    public final boolean test(Symptom symptom) {
        return SymptomsViewModel.isSymptomSaved(matcher, symptom);
    }
}
