/* Stand-in of the platform's DBRoute (host platform, not rebuilt): every route leads to the one embedded database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getRouteKey() {
        return name;
    }
}
