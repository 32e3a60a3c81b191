/*
 * Maps a stored integer code back to its ProductType by scanning ProductType.entries in order.
 */
package pellevan.saykit.core;

import java.util.Iterator;

public final class ResultCodeMapper {
    public static ProductType fromCode(Integer code) {
        Iterator iterator = ProductType.entries.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Object next = iterator.next();
                int typeCode = ((ProductType) next).code;
                // A null code never matches, so it always yields null. If two entries share a
                // code, the first one wins.
                if (code != null && typeCode == code.intValue()) {
                    return (ProductType) next;
                }
            } else {
                return null;
            }
        }
    }
}
