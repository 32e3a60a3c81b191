/*
 * Classifies the outcome of a response, each with a fixed numeric code from 1 for Valid to 4 for
 * ServerError.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResponseStatus {
    Valid(1),
    Invalid(2),
    ClientError(3),
    ServerError(4);

    public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(new ResponseStatus[]{Valid, Invalid, ClientError, ServerError});
    public final int code;

    ResponseStatus(int code) {
        this.code = code;
    }
}
