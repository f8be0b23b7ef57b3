// Stand-in for the scan kit's task (no registry serves it): work run on a background thread whose outcome reaches the listeners on the main thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public static <T> Task<T> callInBackground(Callable<T> work) {
        Task<T> task = new Task<>();
        new Thread(() -> {
            try {
                T r = work.call();
                task.main.post(() -> task.complete(r, null));
            } catch (Exception e) {
                task.main.post(() -> task.complete(null, e));
            }
        }).start();
        return task;
    }

    private void complete(TResult r, Exception e) {
        result = r;
        exception = e;
        complete = true;
        for (Runnable l : waiting) {
            l.run();
        }
        waiting.clear();
    }

    private void whenComplete(Runnable l) {
        if (complete) {
            main.post(l);
        } else {
            waiting.add(l);
        }
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }
}
