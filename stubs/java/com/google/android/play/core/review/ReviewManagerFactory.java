// Stand-in for Play Core (com.google.android.play:core 1.x, not served): makes a review manager
// whose flows complete at once and show nothing.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.SuccessfulTask;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new SuccessfulTask<>(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return new SuccessfulTask<>(null);
            }
        };
    }
}
