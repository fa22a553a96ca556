// Stand-in for Play In-App Review (com.google.android.play.core.review): with no Play Store here,
// the review flow is granted and ends without a card, as Play ends it when it shows none.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())
    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void?> {
        Log.i("ReviewManager", "review flow for ${activity.packageName}")
        return Tasks.forResult(null)
    }
}

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context) = ReviewManager()
}
