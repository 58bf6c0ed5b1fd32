/*
 * Serializable holder of one request's trace id, fixed at construction; the class offers no
 * getter.
 */
package kd.bos.audit;

import java.io.Serializable;

/**
 * The audit record of one request, keyed by its trace id.
 */
public class Audit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String traceId;

    public Audit(String traceId) {
        this.traceId = traceId;
    }
}
