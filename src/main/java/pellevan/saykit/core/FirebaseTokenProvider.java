/*
 * Fetches the Firebase Cloud Messaging token and passes it to caller-supplied success or failure
 * callbacks. The constructor initializes Firebase before it gets the messaging instance.
 * fetchToken then attaches listeners to the token task, and the static helpers adapt those
 * listener calls to the callbacks.
 */
package pellevan.saykit.core;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pellevan.saykit.internal.ServiceLocator;
import pellevan.shared.util.StringKt;

public final class FirebaseTokenProvider {
    public final FirebaseMessaging messaging;

    public FirebaseTokenProvider(ServiceLocator dependencies) {
        // Firebase must be initialized before FirebaseMessaging.getInstance is called, because
        // that call throws when no default app exists.
        FirebaseApp.initializeApp(dependencies.getApplication());
        this.messaging = FirebaseMessaging.getInstance();
    }

    /**
     * Returns at once. A callback runs later, when the task finishes, on the main thread, because
     * no executor is given.
     */
    public void fetchToken(Function1 onSuccess, Function1 onFailure) {
        Task task = this.messaging.getToken();
        task.addOnFailureListener(it -> onTokenFailure(onFailure, it));
        Function1 tokenHandler = (Function1<String, Unit>) it -> onTokenReceived(onSuccess, it);
        task.addOnSuccessListener(result -> forward(tokenHandler, result));
    }

    public static void onTokenFailure(Function1 onFailure, Exception it) {
        onFailure.invoke(it);
    }

    public static Unit onTokenReceived(Function1 onSuccess, String it) {
        onSuccess.invoke(StringKt.getTrimOrNullIfBlank(it));
        return Unit.INSTANCE;
    }

    public static void forward(Function1 function, Object value) {
        function.invoke(value);
    }
}
