/*
 * Immutable ad setting that wraps one float coefficient, with value-based equality, hashing and a
 * readable toString.
 */
package pellevan.saykit.core;

public final class BannerFloorCoefficient implements AdSetting {
    public final float value;

    public BannerFloorCoefficient(float value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BannerFloorCoefficient)) {
            return false;
        }
        BannerFloorCoefficient other = (BannerFloorCoefficient) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f. This matches
        // Float.hashCode, so equal objects always hash alike.
        return Float.compare(this.value, other.value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "BannerFloorCoefficient(value=" + this.value + ")";
    }
}
