/*
 * Supplies a DescriptionProvider that lists every ComponentEntry registered in the container as
 * name/value pairs, followed by any entries held in EntryRegistry when it is called. The container
 * passes the whole entry set to the constructor, which joins it once. getDescription reads the
 * registry again on each call.
 */
package app.components;

import injection.Container;
import injection.Registration;
import injection.Requirement;

import java.util.Iterator;
import java.util.Set;

public class ComponentKeyProvider implements DescriptionProvider {
    private final String summary;
    private final EntryRegistry source;

    ComponentKeyProvider(Set<ComponentEntry> set, EntryRegistry source) {
        // The container set is joined only here, so later changes to that set do not show up in
        // the summary.
        summary = joinPairs(set);
        this.source = source;
    }

    public static Registration<DescriptionProvider> buildComponent() {
        return Registration.builder(DescriptionProvider.class)
                .add(Requirement.setOf(ComponentEntry.class))
                .factory(container -> createInstance(container))
                .build();
    }

    private static DescriptionProvider createInstance(Container container) {
        return new ComponentKeyProvider(container.getAll(ComponentEntry.class), EntryRegistry.getInstance());
    }

    // Joins the entries as "name/value" pairs separated by spaces.
    private static String joinPairs(Set<ComponentEntry> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<ComponentEntry> iterator = set.iterator();

        while (iterator.hasNext()) {
            ComponentEntry item = iterator.next();
            builder.append(item.getName());
            builder.append('/');
            builder.append(item.getValue());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    @Override
    public String getDescription() {
        // With an empty registry the summary is returned alone, with no trailing space. For
        // example, summary "a/1" plus a registry entry b/2 gives "a/1 b/2".
        if (source.getEntries().isEmpty()) {
            return summary;
        }
        return summary + " " + joinPairs(source.getEntries());
    }
}
