/*
 * Checks how EnvInfo turns info.* settings into nested JSON. Each test writes properties files,
 * loads them through AppConfig in the order given, and serializes what populateJson builds. Later
 * files win, and where keys differ only by "-" or "_", the plain spelling's value is expected for
 * both.
 */
package app.utils.server.management.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.utils.config.AppConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvInfoTest {
    @TempDir
    Path dir;

    /**
     * Clears the locations with null, then adds each content as i.properties in the order given,
     * and reloads.
     */
    private ObjectNode infoJson(String... files) throws Exception {
        AppConfig.setConfigFileLocation((String[]) null);
        for (int i = 0; i < files.length; i++) {
            AppConfig.addConfigFileLocation(Files.writeString(dir.resolve(i + ".properties"), files[i]).toString());
        }
        AppConfig.reload();
        ObjectNode json = new ObjectMapper().createObjectNode();
        new EnvInfo().populateJson(json, AppConfig.getCfg());
        return json;
    }

    @Test
    void infoSettingsBecomeJsonWithTheHighestRankedValue() throws Exception {
        ObjectNode json = infoJson("info.app.name=base\ninfo.app.version=1.0\n", "info.app.name=override\n");

        // The "info." prefix is dropped and each dot becomes a level of nesting; the second file's
        // name replaces the first, while version is kept.
        assertEquals("{\"app\":{\"name\":\"override\",\"version\":\"1.0\"}}", json.toString());
    }

    @Test
    void exactMasterKeySpellingWinsInBothAttributes() throws Exception {
        ObjectNode json = infoJson("info.a.my-name=variant\ninfo.a.myname=master\n"
                + "info.b.myname=master\ninfo.b.my_name=variant\n");

        // In both groups, the value of "myname" fills the variant key too, whether the variant
        // comes before or after it in the file.
        assertEquals("{\"my-name\":\"master\",\"myname\":\"master\"}", json.get("a").toString());
        assertEquals("{\"myname\":\"master\",\"my_name\":\"master\"}", json.get("b").toString());
    }
}
