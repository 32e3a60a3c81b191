package pellevan.saykit.core;

import androidx.annotation.Nullable;

/**
 * Compression algorithms, each declared with a numeric id from 1 to 3.
 */
public enum CompressionType {
    GZIP(1),
    BROTLI(2),
    ZSTD(3);

    public final int id;

    CompressionType(int id) {
        this.id = id;
    }

    /**
     * The type with this id, or null for an unknown id.
     */
    public static @Nullable CompressionType fromId(int id) {
        for (CompressionType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
