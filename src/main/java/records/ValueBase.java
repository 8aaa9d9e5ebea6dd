package records;

/**
 * Common base of the immutable value types; each subclass defines its own equals, hashCode and
 * toString.
 */
public abstract class ValueBase {
}
