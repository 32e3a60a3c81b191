package pellevan.saykit.core

import okhttp3.Interceptor
import pellevan.saykit.internal.InterceptorHolder
import pellevan.saykit.internal.InitializerImpl
import pellevan.saykit.internal.ServiceLocator

class InterceptorInitLambda {
    suspend operator fun invoke() {
        service()
    }

    private suspend fun service() {
        val holder = ServiceLocator.interceptorHolder as InterceptorHolder
        // Resolving the interceptor forces its lazy creation before start-up.
        val interceptor = holder.interceptor.value as Interceptor
        // The initializer must start only after the interceptor above exists. Keep this order.
        val launcher = ServiceLocator.initializer as InitializerImpl
        launcher.initialize()
    }
}
