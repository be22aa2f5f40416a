// Stands in for the J2ME-on-Android runtime: MIDP's MIDlet. platformRequest stands in for the
// phone's browser: it keeps the last url and opens nothing.
package javax.microedition.midlet;

public abstract class MIDlet {

    private volatile boolean destroyed;
    private volatile String lastRequest;

    protected MIDlet() {
    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    /** Marks the MIDlet destroyed; the process goes on. */
    public final void notifyDestroyed() {
        destroyed = true;
    }

    /** Keeps url as the last request, opens nothing, and returns false (nothing to wait for). */
    public final boolean platformRequest(String url) {
        lastRequest = url;
        return false;
    }

    public final boolean isDestroyed() {
        return destroyed;
    }

    /** The url of the last platformRequest, or null. */
    public final String getLastRequest() {
        return lastRequest;
    }
}
