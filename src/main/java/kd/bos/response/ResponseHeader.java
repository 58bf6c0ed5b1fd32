/*
 * Gives access to the response headers collected for the current thread, with shortcuts for
 * recording an error from a code or from an exception.
 */
package kd.bos.response;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The headers of the current thread's response.
 */
public interface ResponseHeader {

    /**
     * The current thread's headers.
     */
    static ResponseHeader get() {
        return ResponseHeaderImpl.get();
    }

    void put(String key, String value);

    void error(ErrorCode ecode);

    void error(KDException exception);

    Map<String, String> getHeaders();

    boolean isEmpty();
}
