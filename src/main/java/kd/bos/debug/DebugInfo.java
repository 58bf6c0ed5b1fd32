/*
 * Serializable class with no fields; serialVersionUID is fixed at 1.
 */
package kd.bos.debug;

import java.io.Serializable;

/**
 * Debug information carried with a request.
 */
public class DebugInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
