/*
 * Keeps per-install facts in a preferences store: install date, a device id, descriptions of the
 * device and build, the default home and calendar packages, and first-request and first-widget
 * timestamps. In migrate, when no install date is stored, it first tries to import the older JSON
 * file, then a legacy key, and otherwise records the current time and a new device id. The
 * descriptive fields are rewritten on every migrate run, and installState is computed into memory
 * only. getOrCreate sets the singleton, and requireInstance throws until that has happened.
 */
package com.sollenia.android.calendar.helper;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;

import app.log.Log2;
import app.params.FileParamsStorage;
import app.params.JsonParamsStorage;
import app.params.ParamInfo;
import app.params.ParamInfoMap;
import app.params.TypedParams;
import app.prefs.PrefsEditor;
import app.prefs.PrefsManager;
import app.prefs.PrefsSnapshot;

import com.sollenia.android.calendar.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class InstallInfo extends PrefsManager {

    private static InstallInfo instance;
    private String installState;

    public static InstallInfo getOrCreate(Context context) {
        synchronized (InstallInfo.class) {
            if(instance == null) {
                instance = new InstallInfo(context.getApplicationContext());
            }
        }
        return instance;
    }

    private InstallInfo(Context context) {
        super(context, INFO_STORAGE_FILE);
    }

    @Override
    protected PrefsEditor migrate(PrefsSnapshot storage) {
        PrefsEditor editor = edit();
        if(!storage.contains(INSTALL_DATE)) {
            // Importing the older file already copies its device id. Otherwise a new id is
            // created, and this includes the legacy-key path, which carries only a date.
            if(!loadStoredInstall(editor)) {
                if (!migrateInstallDate(storage, editor)) {
                    editor.putLong(INSTALL_DATE, System.currentTimeMillis());
                }
                editor.putString(DEVICE_ID, createDeviceId());
            }
        }
        editor.putString(DEVICE_INFO, deviceDescription());
        editor.putString(BUILD_INFO, buildVersionInfo());
        editor.putString(LAUNCHER_APP, findLauncherPackage());
        editor.putString(CALENDAR_APP, findCalendarAppPackage());

        try {
            installState = AppSignature.computeHash(getContext());
        } catch (Throwable t) {
            installState = "error";
        }

        return editor;
    }

    private String createDeviceId() {
        // ANDROID_ID is turned into a name-based UUID. When it is null or equals the fixed value
        // checked here, a random UUID is used instead, so the id then differs on each fresh
        // install.
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId == null || "9774d56d682e549c".equals(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        } else {
            deviceId = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
        }
        return deviceId;
    }

    @Override
    protected void onParamsChanged(PrefsSnapshot before, PrefsSnapshot after) {
        // Only changes to the four descriptive keys are logged, and all other keys are ignored.
        for (String key: after.changedKeys(before)) {
            switch (key) {
                case DEVICE_INFO:
                case BUILD_INFO:
                case LAUNCHER_APP:
                case CALENDAR_APP:
                    Log2.log("install_info", String.format("%s changed: \"%s\" (was: \"%s\")", key, after.get(key), before.get(key)));
            }
        }
    }

    private boolean migrateInstallDate(PrefsSnapshot storage, PrefsEditor editor) {
        // Reads the legacy key exactly as spelled here, copies its value into installDate, and
        // removes it.
        if(storage.contains("intallDate")) {
            long installDate = storage.getLong("intallDate", 0L);
            editor.putLong(INSTALL_DATE, installDate);
            editor.remove("intallDate");
            return true;
        }
        return false;
    }

    private boolean loadStoredInstall(PrefsEditor editor) {
        // Describes the fields of the older JSON file. Only the install date, device id and
        // first-widget date are copied; the rest are recomputed by migrate.
        TypedParams params = new TypedParams(new ParamInfoMap(new ParamInfo[]{
                new ParamInfo(INSTALL_DATE, 2, 0),
                new ParamInfo(DEVICE_ID, 0, 0),
                new ParamInfo(DEVICE_INFO, 0, 0),
                new ParamInfo(BUILD_INFO, 0, 0),
                new ParamInfo(LAUNCHER_APP, 0, 0),
                new ParamInfo(CALENDAR_APP, 0, 0),
                new ParamInfo(FIRST_WIDGET_DATE, 2, 0)}));

        FileParamsStorage<TypedParams> storage = new JsonParamsStorage(getContext(), INFO_STORAGE_FILE);
        boolean loaded = storage.load(params);
        if(loaded) {
            editor.putLong(INSTALL_DATE, params.getLong(INSTALL_DATE));
            editor.putString(DEVICE_ID, params.getString(DEVICE_ID));
            if(params.has(FIRST_WIDGET_DATE)) {
                editor.putLong(FIRST_WIDGET_DATE, params.getLong(FIRST_WIDGET_DATE));
            }
            // Deleting the file after a successful load keeps the import from repeating.
            storage.delete();
        }
        return loaded;
    }

    public static InstallInfo requireInstance() {
        if(instance == null) {
            synchronized (InstallInfo.class) {
                if(instance == null) {
                    throw new RuntimeException("not set up");
                }
            }
        }
        return instance;
    }

    /**
     * Looks for a regular file named "su" in each PATH directory. If PATH is unset, the resulting
     * exception is caught and the answer is false.
     */
    private static boolean isRooted() {
        try {
            List<String> paths = Arrays.asList(
                    System.getenv("PATH").split(":"));
            for (String path : paths) {
                if(!path.endsWith("/")) {
                    path = path + "/";
                }
                File file = new File(path + "su");
                if (file.exists() && file.isFile()) {
                    return true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Formats "name (code) tag"; if the package lookup fails, it gives "null (-1) " followed by
     * the tag.
     */
    private String buildVersionInfo() {
        String versionName = null;
        int versionCode = -1;

        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        String buildTag = getContext().getString(R.string.config_build_tag);

        return String.format("%s (%s) %s",
                versionName,
                versionCode,
                buildTag);
    }

    private String findCalendarAppPackage() {
        // Builds a view intent for the calendar provider's time path at the current time and
        // reports which package resolves it, or "none".
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(builder.build());

        PackageManager pm = getContext().getPackageManager();
        ResolveInfo resolve = pm.resolveActivity(intent, 0);
        if(resolve != null && resolve.activityInfo != null) {
            return resolve.activityInfo.packageName;
        } else {
            return "none";
        }
    }

    private String deviceDescription() {
        String info = String.format("%s %s, Android %s",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE);

        if(isRooted()) {
            // Appends a marker when isRooted finds an su binary.
            info += " [ROOT]";
        }

        return info;
    }

    private String findLauncherPackage() {
        // Reports the package that resolves the home intent, or "none" when nothing does.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);

        PackageManager pm = getContext().getPackageManager();
        ResolveInfo resolve = pm.resolveActivity(startMain, 0);
        if(resolve != null && resolve.activityInfo != null) {
            return resolve.activityInfo.packageName;
        } else {
            return "none";
        }
    }

    public String getBuildInfo() {
        return getSnapshot().getString(BUILD_INFO, null);
    }

    public String getInstallState() {
        return installState;
    }

    public String getDeviceInfo() {
        return getSnapshot().getString(DEVICE_INFO, null);
    }

    public String getLauncherApp() {
        return getSnapshot().getString(LAUNCHER_APP, null);
    }
    public String getCalendarApp() {
        return getSnapshot().getString(CALENDAR_APP, null);
    }

    public boolean hasRequestedPermission() {
        return getSnapshot().getLong(PERMISSION_FIRST_REQ, 0L) > 0;
    }

    public void markPermissionRequested() {
        // Only the first request time is kept, and later calls do nothing.
        if(getSnapshot().getLong(PERMISSION_FIRST_REQ, 0L) == 0) {
            PrefsEditor e = edit();
            e.putLong(PERMISSION_FIRST_REQ, System.currentTimeMillis());
            e.apply();
        }
    }

    /**
     * Returns true only for the call that records the first widget; every later call returns
     * false.
     */
    public boolean recordFirstWidget() {
        if(getSnapshot().getLong(FIRST_WIDGET_DATE, 0L) == 0) {
            PrefsEditor e = edit();
            e.putLong(FIRST_WIDGET_DATE, System.currentTimeMillis());
            e.apply();
            return true;
        }
        return false;
    }

    public long getInstallDate() {
        // Returns 0 when nothing is stored.
        return getSnapshot().getLong(INSTALL_DATE, 0L);
    }

    public String getDeviceId() {
        return getSnapshot().getString(DEVICE_ID, null);
    }

    @Override
    protected String getLogTag() {
        return "InstallInfo";
    }

    private static final String INSTALL_DATE = "installDate";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_INFO = "deviceInfo";
    private static final String BUILD_INFO = "buildInfo";
    private static final String LAUNCHER_APP = "launcherApp";
    private static final String CALENDAR_APP = "calendarApp";
    private static final String FIRST_WIDGET_DATE = "firstWidgetDate";

    /**
     * The preferences store and the older JSON file share this name.
     */
    private static final String INFO_STORAGE_FILE = "install_info";
    private static final String PERMISSION_FIRST_REQ = "permissionFirstReqDate";

}
