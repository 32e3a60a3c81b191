/*
 * Shows the Play in-app review dialog as one suspending call. requestReview creates a
 * ReviewManager and suspends until requestReviewFlow delivers a ReviewInfo. It then waits for the
 * first Activity from the provider, and only then suspends again on launchReviewFlow. Each Play
 * task is bridged to a coroutine through a failure listener and a success listener that share the
 * same continuation. shown records that a rate-app popup was shown; it starts from storage and
 * each change is written back there.
 */
package pellevan.saykit.internal

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class RateAppManagerImpl(val dependencies: ServiceLocator) {
        val shown = MutableStateFlow(dependencies.storage.rateAppShown)

        init {
            dependencies.coroutineScope.launch {
                shown.collect { dependencies.storage.rateAppShown = it }
            }
        }

        suspend fun requestReview(): ReviewCompleted {
            val manager = ReviewManagerFactory.create(dependencies.application)

            val reviewInfo = startReview(manager)

            // The ReviewInfo is already fetched before this wait, so the request can complete
            // while no Activity is available yet.
            val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()

            endReview(manager, activity, reviewInfo)

            return ReviewCompleted()
        }

        private suspend fun startReview(manager: ReviewManager): ReviewInfo = suspendCancellableCoroutine { continuation ->
            val task = manager.requestReviewFlow()
            task.addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
            task.addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
        }

        private suspend fun endReview(manager: ReviewManager, activity: Activity, reviewInfo: ReviewInfo) = suspendCancellableCoroutine<Unit> { continuation ->
            val task = manager.launchReviewFlow(activity, reviewInfo)
            task.addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
            task.addOnSuccessListener { if (continuation.isActive) continuation.resume(Unit) }
        }
}

class ReviewCompleted
