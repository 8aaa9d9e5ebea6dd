/*
 * Builds set registrations that add ComponentEntry name/value pairs to the injection container.
 * The value is either fixed up front or formatted from the container's Context when the entry is
 * built.
 */
package app.components;

import android.content.Context;

import injection.Container;
import injection.Registration;
import injection.Requirement;

public class ComponentFactory {
    public static Registration<?> createRegistration(String name, String value) {
        return Registration.valueForSet(
                ComponentEntry.of(name, value),
                ComponentEntry.class
        );
    }

    public static Registration<?> createRegistrationWithContext(String name, Formatter<Context> formatter) {
        // Declaring the Context requirement lets the container supply a Context before the factory
        // runs buildFromContext.
        return Registration.setBuilder(ComponentEntry.class)
                .add(Requirement.of(Context.class))
                .factory(container -> buildFromContext(name, formatter, container))
                .build();
    }

    private static ComponentEntry buildFromContext(String name, Formatter<Context> formatter, Container container) {
        return ComponentEntry.of(name, formatter.format((Context) container.get(Context.class)));
    }

    public interface Formatter<T> {
        String format(T value);
    }
}
