// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (not served here): the members
// the app calls.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();

    int getLastFetchStatus();
}
