// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (not served here): the members
// the app calls.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    int getSource();

    String asString();

    boolean asBoolean();
}
