package app.components;

public final class OptionalVersionReader {
    // Returns null when the runtime class is not on the classpath.
    public static String getVersion() {
        // Only a missing class is caught; any other error from the lookup propagates.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
