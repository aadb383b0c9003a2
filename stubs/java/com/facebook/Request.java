// Stand-in for Facebook SDK 3's Request: a "me" request answers on the main looper, like the real
// one, with the signed-in account that the system properties facebook.user.id,
// facebook.user.first_name, facebook.user.last_name and facebook.user.email name (with defaults).
// The email is given only when the session was opened with the "email" read permission; a session
// that is not open gets no user (null).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new Response());
            }
        });
    }

    private GraphUser me() {
        if (!session.isOpened()) {
            return null;
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", System.getProperty("facebook.user.id", "100000000000001"));
        properties.put("first_name", System.getProperty("facebook.user.first_name", "Test"));
        properties.put("last_name", System.getProperty("facebook.user.last_name", "User"));
        if (session.getPermissions().contains("email")) {
            properties.put("email", System.getProperty("facebook.user.email", "test.user@example.com"));
        }
        return new GraphUser(properties);
    }
}
