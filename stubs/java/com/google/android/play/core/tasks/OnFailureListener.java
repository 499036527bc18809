// Stand-in for Play Core (com.google.android.play:core 1.x, not served): called when a task
// fails.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
