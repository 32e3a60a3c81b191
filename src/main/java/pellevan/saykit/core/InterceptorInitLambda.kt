package pellevan.saykit.core

import okhttp3.Interceptor

class InterceptorInitLambda {
    suspend operator fun invoke() {
        service()
    }

    private suspend fun service() {
        val holder = Injection.interceptorHolder.value as InterceptorHolder
        // Resolving the interceptor forces its lazy creation before start-up.
        val interceptor = holder.interceptor.value as Interceptor
        // The initializer must start only after the interceptor above exists. Keep this order.
        val launcher = Injection.initializer.value as Initializer
        launcher.start()
    }
}
