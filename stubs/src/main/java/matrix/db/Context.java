// Stand-in for the platform: a session of one user on the stand-in store, with its tenant, host, locale, security context
// and a transaction flag (writes reach the store at once; the flag only records start, commit and abort).
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class Context {
    private final Deque<String> users = new ArrayDeque<>();
    private final String tenant;
    private final String securityContext;
    private final Locale locale;
    private final Session session;
    private boolean transaction;

    public Context(String user, String tenant, String securityContext, Locale locale, String host) {
        users.push(user);
        this.tenant = tenant == null ? "OnPremise" : tenant;
        this.securityContext = securityContext;
        this.locale = locale;
        this.session = new Session(host);
    }

    public static class Session {
        private final String host;

        Session(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }

    public Session getSession() {
        return session;
    }

    public String getTenant() {
        return tenant;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getUser() {
        return users.peek();
    }

    public String getSecurityContext() {
        return securityContext;
    }

    /** Runs the context as another user until popUser. */
    public void pushUser(String user) {
        users.push(user);
    }

    public void popUser() {
        if (users.size() > 1) {
            users.pop();
        }
    }

    public Context getFrameContext(String name) {
        return new Context(getUser(), tenant, securityContext, locale, session.getHost());
    }

    public void start(boolean update) {
        transaction = true;
    }

    public void commit() {
        transaction = false;
    }

    public void abort() {
        transaction = false;
    }

    public boolean isTransactionActive() {
        return transaction;
    }

    public void shutdown() {
    }

    public void close() {
    }
}
