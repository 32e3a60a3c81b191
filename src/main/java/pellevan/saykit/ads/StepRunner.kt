package pellevan.saykit.ads

class StepRunner(dependencies: AppComponent) : StepProvider, StepDependencies by dependencies {

    suspend fun runSteps() {
        // The sender finishes before the analytics handler is initialised.
        eventSender().send()
        analyticsHandler().init()
    }
}
