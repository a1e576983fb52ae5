/*
 * Tests AppConfig's order of sources. Each test writes properties files into a JUnit temp
 * directory or names a classpath file, sets them as the config locations, calls reload, and then
 * asserts which value wins. Context param overrides and system properties are global state shared
 * across tests, so they are cleared after each one.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {
    @TempDir
    Path dir;

    /**
     * Writes the content to the named file in the temp directory and returns its path as a string,
     * ready to pass as a config file location.
     */
    private String file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    /**
     * Without this, the a.b and c.d values set in one test would still beat file values in later
     * tests.
     */
    @AfterEach
    void clearOverrides() {
        AppConfig.getContextParamsOverride().clear();
        System.clearProperty("a.b");
        System.clearProperty("c.d");
    }

    @Test
    void laterFileWinsOverEarlierFile() throws Exception {
        // "n=abc" is not an integer, so getInt is expected to return the default 7.
        AppConfig.setConfigFileLocation(file("a.properties", "x=a\nonly.a=1\nn=abc\n"));
        AppConfig.addConfigFileLocation(file("b.properties", "x=b\n"));
        AppConfig.reload();

        assertEquals("b", AppConfig.getString("x"));
        assertEquals("1", AppConfig.getString("only.a"));
        assertEquals(7, AppConfig.getInt("n", 7));
    }

    @Test
    void systemPropertyAndContextParamBeatFileValues() throws Exception {
        AppConfig.setConfigFileLocation(file("app.properties", "a.b=file\nc.d=file\n"));
        AppConfig.addContextParamProperty("a.b", "ctx");
        System.setProperty("c.d", "sys");
        AppConfig.reload();

        assertEquals("ctx", AppConfig.getString("a.b"));
        assertEquals("sys", AppConfig.getString("c.d"));
    }

    @Test
    void classpathPlaceholderResolvesToItsDefault() {
        // A classpath location rather than a temp file; the expected "localhost" is the
        // placeholder's default value.
        AppConfig.setConfigFileLocation("config/placeholder.properties");
        AppConfig.reload();

        assertEquals("localhost", AppConfig.getString("db.host"));
    }

    @Test
    void missingPasswordGeneratesCredentials() throws Exception {
        // The file gives a user name but no password; the test expects the name to become "user"
        // and a non-empty password to be generated.
        AppConfig.setConfigFileLocation(file("app.properties", "security.user.name=bob\n"));
        AppConfig.reload();

        assertEquals("user", AppConfig.getString("security.user.name"));
        assertFalse(AppConfig.getString("security.user.password").isEmpty());
    }
}
