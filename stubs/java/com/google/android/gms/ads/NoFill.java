// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served); not a class of the real
// library: the one place that answers every load with "no fill" (error code 3), posted on the
// main looper, to the listener that is set when the answer is delivered.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

final class NoFill {
    static final int ERROR_CODE_NO_FILL = 3;

    private NoFill() {
    }

    static void post(final Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener.get();
                if (current != null) {
                    current.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
