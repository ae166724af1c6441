package lib.core.protocol;

import d.b.a.AppListResult;

/**
 * What a request callback receives: the finished request, its parsed result and whether it
 * succeeded.
 */
public interface Request {
    AppListResult getResult();

    boolean isSuccess();

    String getKey();

    int getType();

    /**
     * 0 is a JSON object, 1 is XML and 2 is a JSON array.
     */
    int getResponseType();
}
