/*
 * Stand-in of the platform's RequestContext (host platform, not rebuilt): the signed-in user of
 * the request. There is no sign-in here; the runner sets the user from the data file's "user".
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
