// Stand-in for Play Core (com.google.android.play:core 1.x, not served): called when a task
// succeeds.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
