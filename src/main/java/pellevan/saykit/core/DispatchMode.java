/*
 * Two dispatch modes, Direct and Deferred. The static block builds the Kotlin enum-entries list
 * for them.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntriesKt;

public enum DispatchMode {
    Direct,
    Deferred;

    static {
        EnumEntriesKt.enumEntries(new DispatchMode[]{Direct, Deferred});
    }
}
