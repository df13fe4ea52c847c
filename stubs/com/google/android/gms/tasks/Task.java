// Stand-in for Google Play services' Task: a result that is already there, handed to a success
// listener on the activity's main thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        // Unlike Play services, never removes the listener when the activity stops.
        activity.runOnUiThread(() -> listener.onSuccess(result));
        return this;
    }
}
