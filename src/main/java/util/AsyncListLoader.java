package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * load(P) runs onPreLoad, then loadInBackground off the main thread, then onLoaded with its result
 * on the main thread.
 */
public abstract class AsyncListLoader<P, R> {
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract R loadInBackground(P param);

    protected abstract void onLoaded(R result);

    protected abstract void onPreLoad();

    public void load(P param) {
        onPreLoad();
        executor.execute(() -> {
            R result = loadInBackground(param);
            handler.post(() -> onLoaded(result));
        });
    }
}
