/*
 * Config option holding a single boolean, replace. toString, equals and hashCode depend only on
 * that flag, so two options with the same flag act as the same key in maps or sets.
 */
package pellevan.saykit.core;

public final class InterstitialRewardReplace implements AdConfigOption {
    public final boolean replace;

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // With the flag set, this prints InterstitialRewardReplace(replace=true).
        builder.append("InterstitialRewardReplace(replace=").append(this.replace).append(')');
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.replace);
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof InterstitialRewardReplace)) {
            return false;
        } else {
            final InterstitialRewardReplace that = (InterstitialRewardReplace)other;
            return this.replace == that.replace;
        }
    }

    public InterstitialRewardReplace(boolean replace) {
        super();
        this.replace = replace;
    }
}
