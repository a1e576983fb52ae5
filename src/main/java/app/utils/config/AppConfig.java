package app.utils.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AppConfig class is responsible for loading property values from
 * either properties configuration files or system/environment
 * variables.
 *
 */
public class AppConfig {
    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    /**
     * The delimiter for list values
     */
    public static final String LIST_DELIMITER = ",";

    private static AppConfig instance;
    private static List<String> sourceFileLocations = new ArrayList<>(Arrays.asList("config/application.properties"));
    // Property values populated from context params
    private static Properties contextParamsOverride = new Properties();
    private static String SECURITY_USER_NAME_PROPERTY_NAME = "security.user.name";
    private static String SECURITY_USER_NAME_DEFAULT_VALUE = "user";
    private static String SECURITY_USER_PASSWORD_PROPERTY_NAME = "security.user.password";

    private CompositeConfiguration configs;


    /**
     * Sources are consulted in the order they are added, so a system property beats an environment
     * variable, which beats any file value. The file properties are added last and therefore only
     * fill in keys the other two lack.
     */
    private AppConfig() throws ConfigurationException {
        configs = new CompositeConfiguration();
        SystemConfiguration sysConfigs = new SystemConfiguration();
        EnvironmentConfiguration envConfigs = new EnvironmentConfiguration();
        PropertiesConfiguration propsConfigs = new PropertiesConfiguration();
        configs.addConfiguration(sysConfigs);
        configs.addConfiguration(envConfigs);
        // A null location list, set by setConfigFileLocation with no arguments, skips file loading
        // and credential validation entirely. In that case only system and environment values are
        // available.
        if (sourceFileLocations != null) {
            // Every file is read into the same PropertiesConfiguration. For a key found in more
            // than one file, getString returns the value from the file listed first, which is the
            // most recently prioritized location.
            sourceFileLocations.forEach((sourceFileLocation) -> {
                addConfigsFromFile(propsConfigs, sourceFileLocation);
            });
            // Ensure the required microservice security parameters are present
            validateSecurityConfig(propsConfigs);
            configs.addConfiguration(propsConfigs);
        }
    }

    /**
     * Picks up overridden value
     *
     * @param value the raw property value, possibly containing ${NAME:#{default}} placeholders
     * @return the value with placeholders resolved from the environment
     */
    private static String reloadValueFromEnv(final String value) {
        // found matching placeholder, lets search for that in the environment config
        if (value != null && value.contains("${")) {
            // This matches placeholders of the form ${NAME:#{default}}. For example,
            // "${DB_HOST:#{localhost}}" becomes the DB_HOST environment value, or "localhost" when
            // that variable is unset.
            final Matcher matcher = Pattern.compile("\\$\\{([^:]*)\\:\\#\\{([^}]*)\\}\\}").matcher(value);

            // all placeholders will be replaced
            String ret = value;
            while (matcher.find()) {
                // A default written as "null" in any letter case resolves to an empty string
                // instead of the literal text "null".
                final String envValue =
                        "null".equalsIgnoreCase(matcher.group(2)) ? "" : matcher.group(2);
                // Every occurrence of the matched text is replaced, so a placeholder that repeats
                // is resolved once for all its copies.
                ret = ret.replace(
                        matcher.group(0),
                        new EnvironmentConfiguration()
                                .getString(matcher.group(1), envValue));
            }
            return ret;
        }
        return value;
    }

    /**
     * Property files are searched for as passed to addConfigsFromFile().
     * If it's an absolute path and the file exists, it's used.
     * If it's a relative path and the file exists, it's found relative
     * to the cwd and used.
     * If the file doesn't exists, it gets loaded from the classpath
     * using the same path.
     *
     * @param propsConfigs the configuration to add the properties to
     * @param sourceFileLocation the file location
     */
    public static void addConfigsFromFile(PropertiesConfiguration propsConfigs, String sourceFileLocation) {
        try {
            Path filePath = Path.of(sourceFileLocation);
            // Placeholder resolution only applies to classpath resources. A file found on disk is
            // read with its values left as written.
            if (Files.exists(filePath)) {
                try (FileReader fileReader = new FileReader(filePath.toFile())) {
                    propsConfigs.read(fileReader);
                }
            } else {
                try (InputStream resourceAsStream = AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
                    if (resourceAsStream != null) {
                        final Properties properties = new Properties();
                        properties.load(resourceAsStream);
                        // Add all properties to the configuration
                        for (final String key : properties.stringPropertyNames()) {
                            String value = properties.getProperty(key);
                            propsConfigs.addProperty(key, reloadValueFromEnv(value));
                        }
                    } else {
                        LOG.error("Failed to load file " + sourceFileLocation);
                    }
                }
            }
        } catch (ConfigurationException | IOException e) {
            LOG.error("Failed to retrieve configs from file " + sourceFileLocation, e);
        }

    }

    /**
     * Called after all files are read, so a username or password from any file counts. The check
     * only looks at file values: a password set only through a system or environment variable is
     * not seen here, and a generated one is added anyway.
     */
    private static void validateSecurityConfig(PropertiesConfiguration config) {
        String springSecurityUserNameValue = config.getString(SECURITY_USER_NAME_PROPERTY_NAME);
        String springSecurityUserPasswordValue = config.getString(SECURITY_USER_PASSWORD_PROPERTY_NAME);
        // Either value being null or empty replaces both. A configured username is then discarded
        // in favour of the default "user".
        if ((springSecurityUserNameValue == null || springSecurityUserNameValue.isEmpty()) ||
                (springSecurityUserPasswordValue == null || springSecurityUserPasswordValue.isEmpty())) {
            LOG.warn("microservice security username and password are NOT available, generating");
            springSecurityUserNameValue = SECURITY_USER_NAME_DEFAULT_VALUE;
            // A new random password is generated on every construction, including each reload,
            // unless one is configured in a file.
            springSecurityUserPasswordValue = UUID.randomUUID().toString();
            config.setProperty(SECURITY_USER_NAME_PROPERTY_NAME, springSecurityUserNameValue);
            config.setProperty(SECURITY_USER_PASSWORD_PROPERTY_NAME, springSecurityUserPasswordValue);
            LOG.warn(String.format("%n%nUsing generated security credentials %nusername: %s %npassword: %s%n%nThis generated password is for development use only. %nYour security configuration must be updated before running your application in production.%n", springSecurityUserNameValue, springSecurityUserPasswordValue));
        } else {
            LOG.info("microservice security username and password are available");
        }
    }

    /**
     * Sets the property file locations to trump any other
     * previously set locations
     *
     * @param fileLocations one or more file locations
     */
    public static void setConfigFileLocation(final String... fileLocations) {
        if (fileLocations != null && fileLocations.length > 0) {
            sourceFileLocations = new ArrayList<>();
            prioritizeAndAddFileLocations(fileLocations);
        } else {
            sourceFileLocations = null;
        }
    }

    /**
     * Adds property file locations to trump any previously added
     * properties
     *
     * @param fileLocations one or more file locations
     */
    public static void addConfigFileLocation(final String... fileLocations) {
        if (fileLocations != null && fileLocations.length > 0) {
            if (null == sourceFileLocations) {
                sourceFileLocations = new ArrayList<>();
            }
            prioritizeAndAddFileLocations(fileLocations);
        }
    }

    private static void prioritizeAndAddFileLocations(final String... fileLocations) {
        for (final String fileLocation : fileLocations) {
            // Inserting at index 0 reverses the argument order. Calling with ("a", "b") produces
            // the list [b, a, ...], so b wins.
            sourceFileLocations.add(0, fileLocation);
        }
    }

    /**
     * Add a property that will override any parameters from property configuration
     * files
     *
     * @param name the property name
     * @param value the property value
     */
    public static void addContextParamProperty(Object name, Object value) {
        contextParamsOverride.put(name, value);
    }

    /**
     * Get the properties that were added to AppConfig as context param overrides
     *
     * @return the context param overrides
     */
    public static Properties getContextParamsOverride() {
        // This returns the live shared Properties object. Changes made through it affect every
        // caller.
        return contextParamsOverride;
    }

    /**
     * Returns the singleton instance of AppConfig
     *
     * @return The singleton instance of AppConfig
     */
    public static synchronized AppConfig getInstance() {
        // The check-then-create is synchronized, so concurrent first calls build one instance.
        // Location changes only take effect at the next construction, or after reload().
        if (instance == null) {
            try {
                instance = new AppConfig();
                // This runs only after the instance field is assigned. That lets code called from
                // here use getInstance() without recursing into construction.
                ServerConfig.setSystemProperties();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * Reloads the config by recreating the singleton instance
     */
    public static synchronized void reload() {
        // Clearing the instance forces a full rebuild. Files are re-read, environment placeholders
        // are re-resolved, and credentials may be regenerated.
        instance = null;
        getInstance();
    }

    /**
     * Returns CompositeConfiguration object
     *
     * @return Returns CompositeConfiguration object
     */
    public CompositeConfiguration getConfigs() {
        return configs;
    }

    /**
     * Returns CompositeConfiguration object
     *
     * @return Returns CompositeConfiguration object
     */
    public static CompositeConfiguration getCfg() {
        return getInstance().getConfigs();
    }

    public static int getInt(final String name, final int defaultValue) {
        // Any conversion failure, such as a non-numeric value, falls back to the default instead
        // of throwing.
        try {
            return getCfg().getInt(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(final String name, final boolean defaultValue) {
        try {
            return getCfg().getBoolean(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getString(final String name) {
        return getCfg().getString(name);
    }

    public static String getString(final String name, String defaultValue) {
        return getCfg().getString(name, defaultValue);
    }

    // Commons configuration code thinks empty String is valid, so to avoid an empty String being returned we check for that
    public static String getNonEmptyString(final String name, final String defaultValue) {
        final String result = getCfg().getString(name, defaultValue);
        return result == null || result.length() == 0 ? defaultValue : result;
    }
}
