// Stand-in for Play Core (com.google.android.play:core 1.x, not served): the handle of an
// in-app review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
