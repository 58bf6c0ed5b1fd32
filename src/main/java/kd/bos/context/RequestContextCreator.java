/*
 * A final class whose only constructor is private, so it is never instantiated.
 */
package kd.bos.context;

/**
 * The platform's own creator of request contexts: a frame of this class never counts as the
 * caller in RequestContext's security check.
 */
public final class RequestContextCreator {

    private RequestContextCreator() {
    }
}
