package ch.dunes.util;

public final class VSOPathConstants {

    private VSOPathConstants() {
    }

    /**
     * conf/sso.properties under the folder named by the "server.home.dir" system property, or
     * under "./" when it is unset or empty. The property is read on every call.
     */
    public static String getSSOPropertyFileName() {
        String home = System.getProperty("server.home.dir");
        if (home == null || home.isEmpty()) {
            home = "./";
        }
        return home + "/conf/sso.properties";
    }
}
