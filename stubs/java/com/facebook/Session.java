// Stand-in for Facebook SDK 3's Session. There is no Facebook login screen: opening a session
// opens it at once (the account is the one Request reads from the facebook.user.* properties).
// As in the real SDK the open session's token is cached in the app's shared preferences, so a
// LoginButton made later finds the session open; closeAndClearTokenInformation closes the
// session and clears that cache.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private final SharedPreferences tokenCache;
    private final List<String> permissions;
    private SessionState state = SessionState.OPENED;

    private Session(SharedPreferences tokenCache, List<String> permissions) {
        this.tokenCache = tokenCache;
        this.permissions = permissions;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    // Opens a session with the given read permissions, caches its token and makes it the active one.
    public static Session openActiveSession(Context context, List<String> permissions) {
        SharedPreferences tokenCache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
        tokenCache.edit().putString("permissions", TextUtils.join(",", permissions)).commit();
        activeSession = new Session(tokenCache, permissions);
        return activeSession;
    }

    // The active session becomes the cached one, open, or none when no token is cached.
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences tokenCache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
        String permissions = tokenCache.getString("permissions", null);
        activeSession = permissions == null ? null
                : new Session(tokenCache, Arrays.asList(TextUtils.split(permissions, ",")));
        return activeSession;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final List<String> getPermissions() {
        return permissions;
    }

    // The stand-in starts no Facebook login activity, so no result is ever its own.
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        tokenCache.edit().clear().commit();
    }
}
