// Stand-in for Facebook SDK 3's LoginButton: a Button usable from a layout. Made, it takes the
// active session from the token cache. Tapped, it opens a session with its read permissions when
// none is open, or closes (closeAndClearTokenInformation) the open one, and then calls its session
// status callback with the session and its new state (OPENED or CLOSED). Its text follows the state.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions = Collections.emptyList();
    private Session.StatusCallback sessionStatusCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Session.openActiveSessionFromCache(context);
        updateText();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                }
                else {
                    session = Session.openActiveSession(getContext(), readPermissions);
                }
                updateText();
                sessionStatusCallback.call(session, session.getState(), null);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        sessionStatusCallback = callback;
    }

    private void updateText() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
    }
}
