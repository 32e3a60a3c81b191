/*
 * Flow collector that passes each emitted string to a StringSink and returns Unit without
 * suspending.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StringCollector implements FlowCollector {
    public final StringSink target;

    public StringCollector(StringSink target) {
        this.target = target;
    }

    @Override
    public Object emit(Object obj, Continuation continuation) {
        // Values must be Strings. A null passes the cast and reaches the sink as null.
        this.target.accept((String) obj);
        return Unit.INSTANCE;
    }
}
