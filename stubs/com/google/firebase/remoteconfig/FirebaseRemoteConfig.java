// Stand-in for Firebase Remote Config (not served by the registries here): only the members the
// app calls. Every value is the static default; a fetch fails for want of a server, through a real
// gms Task (play-services-tasks).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;

    public static final int VALUE_SOURCE_STATIC = 0;

    private static FirebaseRemoteConfig instance;

    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        final int status = lastFetchStatus;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                return -1L;
            }

            @Override
            public int getLastFetchStatus() {
                return status;
            }
        };
    }

    public Task<Void> fetch() {
        return fetch(43200L);
    }

    /**
     * Ignores the expiry, under which Firebase reuses a cached fetch, and records failure at once
     * rather than when the task completes.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        return Tasks.forException(new IOException("no remote config server"));
    }

    /**
     * No fetch ever succeeds here, so there is never anything to activate.
     */
    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue() {
            @Override
            public int getSource() {
                return VALUE_SOURCE_STATIC;
            }

            @Override
            public String asString() {
                return "";
            }

            @Override
            public boolean asBoolean() {
                return false;
            }
        };
    }
}
