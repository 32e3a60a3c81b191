/*
 * The live request job that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.ads.LiveRequest
import pellevan.saykit.internal.ServiceLocator

/**
 * Queues the request (json that does not parse goes without data) and sends the queue, unless a
 * send is already running, which takes this request into its next batch.
 */
internal suspend fun liveServerRequestJob(name: String?, json: String?, callback: SayKitRequestLiveServerCallback?) {
    val manager = ServiceLocator.liveRequestsManager
    manager.pendingRequests.add(LiveRequest(name, json?.let(manager::parseJson), callback))
    manager.processQueue()
}
