/*
 * Loads a named SharedPreferences file on a background thread, lets the subclass migrate it, and
 * passes every later edit through one apply path. Editors that reach enqueue before loading
 * completes are held in pendingEditors under the initState lock, and the init thread drains them;
 * after completion they are applied at once on the caller's thread. applyEditors merges editors
 * into a copy of the snapshot, writes only the changed keys, checks what was stored, swaps the
 * snapshot, and notifies the subclass outside the lock. getSnapshot blocks until loading ends,
 * starting it if needed, and rethrows a loading error.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.StartupStats;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stores app parameters in SharedPreferences.
 * The data is loaded on a separate thread. Reads wait until loading is finished;
 * editors applied before that are queued and written once loading is done.
 */
public abstract class PrefsManager {

    public interface InitListener {

        void onInitComplete();
    }

    /**
     * The state moves only forward, 0 (not started) to 1 (started) to 2 (completed), and each step
     * checks the previous state. The mutators call notifyAll, so callers must hold this object's
     * monitor.
     */
    private static class InitState {

        private int state = 0;
        private Throwable error;
        private Thread initThread;

        public Throwable getError() {
            if (state != 2) {
                throw new IllegalStateException("cannot get error if not completed");
            }
            return error;
        }

        public void markStarted(Thread initThread) {
            if (state != 0) {
                throw new IllegalStateException("expected NOT_STARTED state: " + state);
            }
            state = 1;
            this.initThread = initThread;
            // Wakes any thread blocked in awaitInit.
            notifyAll();
        }

        public void markCompleted(Throwable error) {
            if (state != 1) {
                throw new IllegalStateException("expected STARTED state: " + state);
            }
            state = 2;
            this.error = error;
            // Clearing the thread makes isInitThread false once loading is over.
            initThread = null;
            notifyAll();
        }

        public boolean isCompleted() {
            return state == 2;
        }

        public boolean isStarted() {
            return state == 1 || state == 2;
        }

        /**
         * awaitInit uses this to refuse waiting on the init thread, which is the only thread that
         * can mark completion and so would wait forever.
         */
        public boolean isInitThread() {
            return Thread.currentThread() == initThread;
        }

    }

    private final InitState initState;
    private PrefsSnapshot snapshot;
    private SharedPreferences prefs;
    /**
     * Guarded by the initState monitor and used only until loading completes.
     */
    private List<PrefsEditor> pendingEditors;

    private Context context;
    private String prefsName;

    public PrefsManager(Context context, String prefsName) {
        this.context = context.getApplicationContext();
        this.prefsName = prefsName;
        initState = new InitState();
        pendingEditors = new LinkedList<>();
    }

    /**
     * Runs on the init thread with the freshly loaded snapshot; the returned editor, if not null,
     * is applied before any queued editor.
     */
    protected abstract PrefsEditor migrate(PrefsSnapshot params);

    /**
     * Called after the snapshot is swapped, outside the manager's lock, on the thread that applied
     * the edits, which is the init thread for queued editors.
     */
    protected abstract void onParamsChanged(PrefsSnapshot oldParams, PrefsSnapshot newParams);

    protected abstract String getLogTag();

    void enqueue(PrefsEditor editor) {
        boolean needApply = false;
        // Unlocked fast path; the check is repeated under the lock because the init thread may
        // complete in between.
        if (!initState.isCompleted()) {
            synchronized (initState) {
                if (!initState.isCompleted()) {
                    pendingEditors.add(editor);
                    if (!initState.isStarted()) {
                        // An edit made before anyone calls init starts the loading itself.
                        startInit(null, true);
                    }
                } else {
                    needApply = true;
                }
            }
        } else {
            needApply = true;
        }

        if (needApply) {
            /* rethrow the init error, if there was one */
            checkInitError();
            // Applied synchronously on the calling thread.
            applyEditors(editor);
        }
    }

    private void startInit(final InitListener listener, final boolean logBlocked) {
        final long logStartTime = System.nanoTime();
        synchronized (initState) {
            // A non-null listener on a second start throws because it would never be called;
            // callers that pass null just return.
            if (initState.isStarted()) {
                if (listener != null) {
                    throw new IllegalStateException("Init already started. OnInitCompleteListener will not be invoked.");
                }
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                        snapshot = new PrefsSnapshot(prefs.getAll());

                        PrefsEditor editor = migrate(snapshot);

                        // Holding the lock while applying keeps other threads from queuing an
                        // editor that would then never be applied; a change listener on this
                        // thread still queues, so the queue is applied until it stays empty.
                        synchronized (initState) {
                            if (editor != null) {
                                // Index 0 puts the migration first, so queued edits are applied
                                // over the migrated values.
                                pendingEditors.add(0, editor);
                            }

                            while (!pendingEditors.isEmpty()) {
                                PrefsEditor[] editors = pendingEditors.toArray(new PrefsEditor[pendingEditors.size()]);
                                pendingEditors.clear();
                                applyEditors(editors);
                            }

                            StartupStats.addInitTime(System.nanoTime() - logStartTime);
                            // Completion is marked inside the lock, so an enqueue waiting for the
                            // lock then sees it completed and applies its editor directly.
                            initState.markCompleted(null);
                        }
                        if (listener != null) {
                            // Posted to the main looper after the lock is released, so the
                            // listener runs on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onInitComplete();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Recording the error still completes the state, so threads blocked in
                        // awaitInit wake and rethrow it.
                        synchronized (initState) {
                            initState.markCompleted(e);
                        }
                        /* rethrow the error on the main thread */
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                checkInitError();
                            }
                        });
                    }
                }
            }, getLogTag() + "_init");

            // Marked while still holding the lock, so a concurrent caller sees the state as
            // started and never spawns a second thread.
            initState.markStarted(thread);
            thread.start();
        }
    }

    private void checkInitError() {
        // getError throws unless loading has completed, so this is only called after completion.
        Throwable error = initState.getError();
        if (error != null) {
            throw new RuntimeException(getLogTag() + ": init error", error);
        }
    }

    private void awaitInit() {
        long startTime = System.nanoTime();
        if (!initState.isCompleted()) {
            synchronized (initState) {
                if (initState.isInitThread()) {
                    throw new RuntimeException("cannot call awaitInit() from init thread");
                }
                if (!initState.isStarted()) {
                    startInit(null, true);
                }
                // Waits in a loop because notifyAll also fires on markStarted and on spurious
                // wakeups; interrupts are swallowed and waiting continues.
                while (!initState.isCompleted()) {
                    try {
                        initState.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                StartupStats.addInitTime(System.nanoTime() - startTime);
            }
        }
        checkInitError();
    }

    /**
     * Editors are applied in order on one copy, so for a shared key the later editor wins.
     * Example: editor A puts n=1, editor B removes n, and the result has no n.
     */
    private void applyEditors(PrefsEditor... editors) {
        PrefsSnapshot oldParams;
        PrefsSnapshot newParams;
        synchronized (this) {
            oldParams = snapshot;
            Map<String, Object> params = oldParams.toMap();
            for (PrefsEditor editor : editors) {
                if (editor.hasChanges()) {
                    editor.applyTo(params);
                }
            }
            newParams = new PrefsSnapshot(params);
            // Edits that leave every value unchanged return without writing or notifying.
            if (newParams.equals(oldParams)) {
                return;
            }
            writeChanges(oldParams, newParams);

            // SharedPreferences.Editor.apply updates the in-memory values at once, so re-reading
            // them here checks the write; on a mismatch it throws and the old snapshot stays.
            PrefsSnapshot savedParams = new PrefsSnapshot(prefs.getAll());
            if (!savedParams.equals(newParams)) {
                throw new RuntimeException("newParams != savedParams");
            }
            snapshot = newParams;
        }
        onParamsChanged(oldParams, newParams);
    }

    private void writeChanges(PrefsSnapshot oldParams, PrefsSnapshot newParams) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : newParams.changedKeys(oldParams)) {
            Object val = newParams.get(key);
            // A key present before and missing now is removed; any other changed key is written,
            // including a null value, which putValue stores as a null string.
            if (oldParams.contains(key) && !newParams.contains(key)) {
                editor.remove(key);
            } else {
                putValue(editor, key, val);
            }
        }
        // apply writes to disk in the background and exists only from Gingerbread on; older
        // versions commit synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    private static void putValue(SharedPreferences.Editor editor, String key, Object val) {
        if (val == null || val instanceof String) {
            editor.putString(key, (String) val);
        } else if (val instanceof Integer) {
            editor.putInt(key, (Integer) val);
        } else if (val instanceof Long) {
            editor.putLong(key, (Long) val);
        } else if (val instanceof Float) {
            editor.putFloat(key, (Float) val);
        } else if (val instanceof Boolean) {
            editor.putBoolean(key, (Boolean) val);
        } else {
            throw new RuntimeException("unexpected type: " + val);
        }
    }

    public PrefsEditor edit() {
        return new PrefsEditor(this);
    }

    /**
     * Throws if loading has already started, because that listener would never be called.
     */
    public void init(InitListener listener) {
        startInit(listener, false);
    }

    public void initWithoutCallback() {
        init(null);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Blocks until loading finishes; calling it on the init thread, for example from migrate,
     * throws.
     */
    public PrefsSnapshot getSnapshot() {
        awaitInit();
        synchronized (this) {
            return snapshot;
        }
    }

}
