package app.utils.config;

/**
 * Server-wide settings read through AppConfig.
 */
public class ServerConfig {
    private static final String MGMT_ENDPOINTS_PREFIX_PROPERTY_NAME = "mgmt.endpoints.prefix";
    private static final String MGMT_ENDPOINTS_PREFIX_DEFAULT_VALUE = "http://localhost:8081/mgmt";

    /**
     * Copies the context param overrides into the system properties, which AppConfig consults
     * before environment and file values.
     */
    public static void setSystemProperties() {
        // System.setProperty overwrites any property of the same name, so a context param replaces
        // a value already set on the command line.
        AppConfig.getContextParamsOverride().forEach((name, value) ->
                System.setProperty(name.toString(), value.toString()));
    }

    /**
     * Returns the management endpoints' URL prefix, such as http://localhost:8081/mgmt
     *
     * @return the management endpoints' URL prefix
     */
    public static String getMgmtEndpointsPrefix() {
        // ManagementServerExample takes both its port and its mount path from this prefix; the
        // default gives port 8081 and path /mgmt.
        return AppConfig.getNonEmptyString(MGMT_ENDPOINTS_PREFIX_PROPERTY_NAME, MGMT_ENDPOINTS_PREFIX_DEFAULT_VALUE);
    }
}
