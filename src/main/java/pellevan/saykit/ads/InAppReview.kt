/*
 * Shows the Play in-app review dialog as one suspending call. requestReview creates a
 * ReviewManager and suspends until requestReviewFlow delivers a ReviewInfo. It then waits for the
 * first Activity from the provider, and only then suspends again on launchReviewFlow. Each Play
 * task is bridged to a coroutine through a failure listener and a success listener that share the
 * same continuation.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.suspendCancellableCoroutine

internal class InAppReview(host: SayKitComponent): InAppReviewer,
    ReviewHost by host {
        override suspend fun requestReview(): ReviewCompleted {
            val manager = ReviewManagerFactory.create(context)

            val reviewInfo = startReview(manager)

            // The ReviewInfo is already fetched before this wait, so the request can complete
            // while no Activity is available yet.
            val activity = activityProvider.activityFlow.awaitFirstValue()

            endReview(manager, activity, reviewInfo)

            return ReviewCompleted()
        }

        private suspend fun startReview(manager: ReviewManager): ReviewInfo = suspendCancellableCoroutine { continuation ->
            val task = manager.requestReviewFlow()
            task.addOnFailureListener(ReviewRequestFailureListener(continuation))
            task.addOnSuccessListener(ReviewRequestSuccessListener(continuation))
        }

        private suspend fun endReview(manager: ReviewManager, activity: Activity, reviewInfo: ReviewInfo) = suspendCancellableCoroutine<Unit> { continuation ->
            val task = manager.launchReviewFlow(activity, reviewInfo)
            task.addOnFailureListener(LaunchFailureListener(continuation))
            task.addOnSuccessListener(LaunchSuccessListener(continuation))
        }
}
