package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * The context of the current request.
 */
public class ContextUtil {

    /** The id of the user running the request. */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
