/*
 * Stands in for the Play in-app review API: each request becomes a log line under the tag
 * "ReviewManager". Without the Play Store there is no dialog: the review info is handed out and
 * launching the flow completes without showing anything, as Play does when it decides not to show.
 */
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor(private val context: Context) {
    fun requestReviewFlow(): Task<ReviewInfo> {
        Log.i(TAG, "requestReviewFlow ${context.packageName}")
        return Task.forResult(ReviewInfo())
    }

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        Log.i(TAG, "launchReviewFlow ${activity.javaClass.name}")
        return Task.forResult(null)
    }

    private companion object {
        const val TAG = "ReviewManager"
    }
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager(context)
}
