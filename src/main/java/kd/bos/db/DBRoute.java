/*
 * Wraps a route key, with base and basedata as shared instances. Equality is Object's, so compare
 * routes by getRouteKey.
 */
package kd.bos.db;

/**
 * A route to one of an account's databases, by its key. Here every route of an account leads to
 * the account's one database.
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
