package pellevan.saykit.ads

import pellevan.saykit.internal.ServiceLocator

class StepRunner(val dependencies: ServiceLocator) {

    suspend fun runSteps() {
        // The storage is ready before the analytics handler is initialised.
        dependencies.analyticsStorage.init()
        dependencies.analyticsHandler.init()
    }
}
