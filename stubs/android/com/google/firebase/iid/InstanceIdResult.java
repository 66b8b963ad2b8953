// Stand-in for Firebase instance ids (stubs/, not the real library).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
