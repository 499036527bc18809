// Stand-in for Play Core (com.google.android.play:core 1.x, not served): not a class of the
// real library: the task the stand-in's managers return, already successful with its result.
// Each listener is posted on the main looper, whether it is added before or after completion.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class SuccessfulTask<ResultT> extends Task<ResultT> {
    private final ResultT result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SuccessfulTask(ResultT result) {
        this.result = result;
    }

    @Override
    public boolean isSuccessful() {
        return true;
    }

    @Override
    public ResultT getResult() {
        return result;
    }

    @Override
    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        mainHandler.post(() -> listener.onSuccess(result));
        return this;
    }

    @Override
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    @Override
    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }
}
