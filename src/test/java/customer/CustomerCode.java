/*
 * Lets tests call RequestContext.create(false) from a caller whose package is outside kd.
 */
package customer;

import kd.bos.context.RequestContext;

/**
 * A class outside the platform's packages.
 */
public class CustomerCode {

    public static RequestContext create() {
        return RequestContext.create(false);
    }
}
