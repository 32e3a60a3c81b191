package pellevan.saykit.core

import pellevan.saykit.internal.ServiceLocator

class InterceptorInitLambda {
    suspend operator fun invoke() {
        initialize()
    }

    private suspend fun initialize() {
        val holder = ServiceLocator.interceptorHolder
        // Resolving the interceptor forces its lazy creation before start-up.
        holder.interceptor.value
        // The initializer must start only after the interceptor above exists. Keep this order.
        val launcher = ServiceLocator.initializer
        launcher.initialize()
    }
}
