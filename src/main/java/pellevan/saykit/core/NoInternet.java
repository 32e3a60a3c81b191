/*
 * Singleton state registered under the name "noInternet". Every NoInternet instance equals every
 * other, and hashCode returns one fixed value, so the two stay consistent.
 */
package pellevan.saykit.core;

public final class NoInternet extends NamedState {
    public static final NoInternet INSTANCE = new NoInternet();

    public NoInternet() {
        super("noInternet");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NoInternet)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -1130505868;
    }

    @Override
    public final String toString() {
        return "NoInternet";
    }
}
