/*
 * State named "validationError" meant for use through instance; any two instances compare equal
 * and share one fixed hash code, so a new instance behaves the same as instance.
 */
package pellevan.saykit.core;

public final class ValidationErrorType extends NamedState {
    public static final ValidationErrorType instance = new ValidationErrorType();

    public ValidationErrorType() {
        super("validationError");
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof ValidationErrorType && true;
        }
        return true;
    }

    public int hashCode() {
        return -1514860803;
    }

    public String toString() {
        return "ValidationError";
    }
}
