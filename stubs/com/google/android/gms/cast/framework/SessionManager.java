// Stand-in for the Cast framework's session manager, which no registry serves here. These machines
// have no cast device, so a session starts only when a test asks for one, standing in for the user
// picking a device in the cast dialog; it ends through endCurrentSession (the app, or the "stop
// casting" notification action) or through the test.
// Test hooks: startTestSession() starts a session with the stand-in device (ending any current one
// first) and returns it, connected; endTestSession() ends the current session and stops its media,
// as a user stopping the cast would. Both tell the listeners at once, on the calling thread.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<Registration<?>> registrations = new ArrayList<Registration<?>>();
    private CastSession currentSession;
    private int sessionCount = 0;

    SessionManager() {
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null || findRegistration(listener) >= 0) return;
        registrations.add(new Registration<T>(listener, sessionClass));
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        int index = findRegistration(listener);
        if (index >= 0) registrations.remove(index);
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Ends the current session; with stopCasting the device also stops its media. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        session.setState(Session.STATE_ENDING);
        for (Registration<?> registration : new ArrayList<Registration<?>>(registrations)) {
            registration.ending(session);
        }
        session.end(stopCasting);
        session.setState(Session.STATE_ENDED);
        currentSession = null;
        for (Registration<?> registration : new ArrayList<Registration<?>>(registrations)) {
            registration.ended(session);
        }
    }

    /** Test hook: the user picks the (stand-in) cast device; returns the connected session. */
    public CastSession startTestSession() {
        endCurrentSession(true);
        CastSession session = new CastSession(String.valueOf(++sessionCount));
        currentSession = session;
        for (Registration<?> registration : new ArrayList<Registration<?>>(registrations)) {
            registration.starting(session);
        }
        session.setState(Session.STATE_CONNECTED);
        for (Registration<?> registration : new ArrayList<Registration<?>>(registrations)) {
            registration.started(session);
        }
        return session;
    }

    /** Test hook: the user stops casting. */
    public void endTestSession() {
        endCurrentSession(true);
    }

    private int findRegistration(SessionManagerListener<?> listener) {
        for (int i = 0; i < registrations.size(); i++) {
            if (registrations.get(i).listener == listener) return i;
        }
        return -1;
    }

    /** A listener with the kind of session it wants to hear about. */
    private static final class Registration<T extends Session> {
        final SessionManagerListener<T> listener;
        final Class<T> sessionClass;

        Registration(SessionManagerListener<T> listener, Class<T> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }

        void starting(Session session) {
            if (sessionClass.isInstance(session)) listener.onSessionStarting(sessionClass.cast(session));
        }

        void started(Session session) {
            if (sessionClass.isInstance(session)) listener.onSessionStarted(sessionClass.cast(session), session.getSessionId());
        }

        void ending(Session session) {
            if (sessionClass.isInstance(session)) listener.onSessionEnding(sessionClass.cast(session));
        }

        void ended(Session session) {
            if (sessionClass.isInstance(session)) listener.onSessionEnded(sessionClass.cast(session), 0);
        }
    }
}
