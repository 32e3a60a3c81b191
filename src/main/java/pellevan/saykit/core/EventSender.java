/*
 * Turns calls that carry a Kotlin default-argument mask into calls of EventSenderImpl.send,
 * choosing for each optional parameter either the passed value or its default of null, zero or
 * false. logEvent covers the int-valued form and always sends 0 for the fourth value and null for
 * the extra text, while logEventFull covers the long-valued form with every parameter. Both
 * require the sender to be an EventSenderImpl, since they cast to it before sending.
 */
package pellevan.saykit.core;

import pellevan.saykit.internal.EventSenderImpl;

public interface EventSender {
    // Applies the Kotlin default arguments for the parameters flagged in defaultsMask.
    static void logEvent(
            EventSender sender,
            String name,
            String first,
            String second,
            String third,
            int firstValue,
            int secondValue,
            int thirdValue,
            String where,
            String message,
            int defaultsMask
    ) {
        // Bit 0x1 is never tested, so name is always passed, and the flag is true unless bit 0x2
        // is set. Example: mask 2558 is 0x9FE, which sets 0x2 through 0x100 and 0x800 but not
        // 0x200 or 0x400. The flag therefore becomes false, the three texts null and the values 0,
        // while where and message are kept.
        boolean enabled = (defaultsMask & 2) == 0;
        String firstOrDefault = (defaultsMask & 4) != 0 ? null : first;
        String secondOrDefault = (defaultsMask & 8) != 0 ? null : second;
        String thirdOrDefault = (defaultsMask & 0x10) != 0 ? null : third;
        int firstValueOrDefault = (defaultsMask & 0x20) != 0 ? 0 : firstValue;
        int secondValueOrDefault = (defaultsMask & 0x40) != 0 ? 0 : secondValue;
        int thirdValueOrDefault = (defaultsMask & 0x80) != 0 ? 0 : thirdValue;
        String whereOrDefault = (defaultsMask & 0x200) != 0 ? null : where;
        String messageOrDefault = (defaultsMask & 0x400) != 0 ? null : message;
        ((EventSenderImpl) sender).send(name, enabled, firstOrDefault, secondOrDefault, thirdOrDefault,
                firstValueOrDefault, secondValueOrDefault, thirdValueOrDefault, 0, whereOrDefault, messageOrDefault,
                null);
    }

    // Applies the Kotlin default arguments for the parameters flagged in defaultsMask.
    static void logEventFull(
            EventSender sender,
            String name,
            String first,
            String second,
            String third,
            long firstValue,
            long secondValue,
            long thirdValue,
            long fourthValue,
            String where,
            String message,
            String extra,
            int defaultsMask
    ) {
        // Uses the same bit layout as logEvent, except that here 0x100 selects the default for the
        // fourth value and 0x800 the default for extra.
        boolean enabled = (defaultsMask & 2) == 0;
        String firstOrDefault = (defaultsMask & 4) != 0 ? null : first;
        String secondOrDefault = (defaultsMask & 8) != 0 ? null : second;
        String thirdOrDefault = (defaultsMask & 0x10) != 0 ? null : third;
        long firstValueOrDefault = (defaultsMask & 0x20) != 0 ? 0L : firstValue;
        long secondValueOrDefault = (defaultsMask & 0x40) != 0 ? 0L : secondValue;
        long thirdValueOrDefault = (defaultsMask & 0x80) != 0 ? 0L : thirdValue;
        long fourthValueOrDefault = (defaultsMask & 0x100) != 0 ? 0L : fourthValue;
        String whereOrDefault = (defaultsMask & 0x200) != 0 ? null : where;
        String messageOrDefault = (defaultsMask & 0x400) != 0 ? null : message;
        String extraOrDefault = (defaultsMask & 0x800) != 0 ? null : extra;
        ((EventSenderImpl) sender).send(name, enabled, firstOrDefault, secondOrDefault, thirdOrDefault,
                firstValueOrDefault, secondValueOrDefault, thirdValueOrDefault, fourthValueOrDefault, whereOrDefault,
                messageOrDefault, extraOrDefault);
    }
}
