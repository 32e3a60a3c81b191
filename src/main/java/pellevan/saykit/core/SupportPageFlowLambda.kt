/*
 * Builds a support page URL and emits it to a flow collector. The page gets an optional saved
 * extra, is made absolute, and is then formatted.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class SupportPageFlowLambda(
    val params: SupportPageParams,
) {
    suspend operator fun invoke(collector: FlowCollector<String>) = collector.flow()

    private suspend fun FlowCollector<String>.flow() {
        val extra = params.savedState.get<String?>("ARG_EXTRA")
        val page = params.factory.create(params.page, extra)
        val absolute = params.urlBuilder.build(page)
        val url = params.formatter.format(absolute)

        val tracked = params.savedState.get<Boolean>("ARG_TRACKED")
        // The saved flag limits tracking to the first run, and a missing flag counts as untracked.
        if (tracked != true) {
            params.tracker.track(eventName = "support_page", providerName = url)
            params.savedState.set("ARG_TRACKED", true)
        }

        emit(url)
    }
}
