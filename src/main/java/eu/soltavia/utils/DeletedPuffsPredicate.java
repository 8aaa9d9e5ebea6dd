/*
 * Matches a PuffsDO exactly when its deleted flag is true, for use as a stream or collection
 * filter.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.PuffsDO;

import java.util.function.Predicate;

public final class DeletedPuffsPredicate implements Predicate<PuffsDO> {

    @Override
    public final boolean test(PuffsDO puffsDO) {
        return puffsDO.getDeleted();
    }
}
