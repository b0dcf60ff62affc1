// Stand-in for Digits (phone sign-in) Digits: holds the session of the last sign-in.
package com.digits.sdk.android;

public class Digits {
    private static final SessionManager sessionManager = new SessionManager();

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static class SessionManager {
        private DigitsSession activeSession;

        void setActiveSession(DigitsSession session) {
            activeSession = session;
        }

        public void clearActiveSession() {
            activeSession = null;
        }
    }
}
