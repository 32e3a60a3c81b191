package pellevan.saykit.core;

import kotlin.enums.EnumEntriesKt;

/**
 * Compression algorithms, each declared with a numeric id from 1 to 3.
 */
public enum CompressionType {
    GZip(1),
    Brotli(2),
    ZStd(3);

    public static final CompressionTypeCompanion Companion;

    static {
        EnumEntriesKt.enumEntries(new CompressionType[]{GZip, Brotli, ZStd});
        Companion = new CompressionTypeCompanion();
    }

    CompressionType(int id) {}
}
