// Stand-in for Google Play services' task API (stubs/, not the real library).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
