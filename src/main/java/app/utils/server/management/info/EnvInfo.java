package app.utils.server.management.info;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.configuration2.CompositeConfiguration;

/**
 * Class that encapsulates the Environment Info into a Json.
 *
 */
public class EnvInfo {

  /*
   * We use master keys to track all of the possible permutations of the actual keys.
   */
  private Map<String, Map<String, String>> masterKeyToKeysCache;
  private Map<String, String> keyToJsonAttributeCache;
  private Map<String, ObjectNode> keyToJsonNodeCache;

  /**
   * Populates json with env info.
   *
   * @throws ServletException
   */
  public void populateJson(ObjectNode json, CompositeConfiguration cfg) throws ServletException {

    // Both caches are rebuilt on every call, so the rules about which key's value wins apply only
    // to keys from this one configuration.
    masterKeyToKeysCache = new HashMap<>();
    keyToJsonAttributeCache = new HashMap<>();
    keyToJsonNodeCache = new HashMap<>();
    Iterator<String> keys = cfg.getKeys();

    while (keys.hasNext()) {

      String key = keys.next();

      // The prefix test ignores case, so "INFO.app" and "Info.app" are handled like "info.app".
      if (key.regionMatches(true, 0, "info.", 0, "info.".length())) {

        // For example, "info.my-app.Name" becomes the path "my-app.Name" and the master key
        // "info.myapp.name". Every key that differs only in case or in '-' and '_' shares that
        // master key.
        String jsonAttributePath = getJsonAttributePath(key);

        // All masterKeys are prefixed with 'info.', have all of their - and _ separators removed,
        // are all lowercase
        String masterKey = String.format("info.%s",
            jsonAttributePath.toLowerCase(Locale.ROOT).replaceAll("[-_]", ""));

        // The path is walked one segment at a time, starting from the root node.
        populateJson(json, cfg, jsonAttributePath, key, masterKey);
      }
    }
  }

  /**
   * Returns the attribute path for the JSON node in dot notation.
   *
   * ie, info.one.two becomes "one.two".
   *
   * If the same attribute path is produced by separate keys, the values will be accessible from
   * either.
   */
  private String getJsonAttributePath(String key) {

    StringBuilder attributePath = new StringBuilder("");

    for (String attributeSubPath : getSanitizedKey(key).split("\\.")) {

      // Segments made only of underscores are dropped, so "info.__.a" gives "a".
      if (!attributeSubPath.matches("[_]+")) {

        if (attributeSubPath.matches(".*\\$.*")) {
          attributeSubPath = getSanitizedAttributeSubPath(attributeSubPath);
        } else {

          // remove - from beginning of regular subPath
          attributeSubPath = attributeSubPath.replaceAll("^[-]", "");

          if (attributeSubPath.matches("[_]+")) {
            continue;
          }
        }

        if (!attributeSubPath.isEmpty()) {
          attributePath.append(String.format(".%s", attributeSubPath));
        }
      }
    }

    if (attributePath.length() > 0) {
      // Each segment is appended with a leading dot. This removes the first dot so "one.two" does
      // not start with '.'.
      attributePath.deleteCharAt(0);
    }

    return attributePath.toString();
  }

  /**
   * Sanitize the key, removes the prefix and disallowed characters.
   */
  private String getSanitizedKey(String key) {
    String sanitizedKey = key.replaceAll("\\.{2,}+", ".");
    sanitizedKey = key.substring("info.".length());
    sanitizedKey = sanitizedKey.replaceAll("[^a-zA-Z0-9._$-]+", "");
    return sanitizedKey;
  }

  /**
   * Given an attribute subPath which contains $, this method will return it's sanitized version.
   * Underscore-only sections before the first valid section are removed.
   */
  private String getSanitizedAttributeSubPath(String attributeSubPath) {

    // A segment such as "_$a$b" splits into "_", "a" and "b" and comes out as "ab".
    String[] sections = attributeSubPath.split("\\$");

    StringBuilder sanitizedAttributeSubPath = new StringBuilder();

    boolean validCharFound = false;

    for (int i = 0; i < sections.length; i++) {

      // we don't want to add if the section only contains underscores, until a validCharFound, in
      // which case we add these sections.
      if (sections[i].matches("[_]+") && !validCharFound) {
        continue;
      } else if (sections[i].matches("^[a-zA-Z0-9]+$") || i > 0 && sections[i].contains("-")) {
        sanitizedAttributeSubPath.append(sections[i]);

        // valid section, add it
        validCharFound = true;
      }
    }

    return sanitizedAttributeSubPath.toString();
  }

  /**
   * Populates the Json with info from the Configuration. Each attribute is only populated with the
   * highest ranked / first occurring value found in the Configuration.
   *
   * Recursively adds attributes to the Json, such that info.one.two becomes json.one.two.
   */
  private void populateJson(ObjectNode json, CompositeConfiguration cfg, String jsonAttributePath,
      String key, String masterKey) {

    // attribute.subpath becomes [attribute,subpath]
    // attribute becomes[attribute]
    String subPaths[] = jsonAttributePath.split("\\.", 2);

    // The first key to reach a name decides its shape. An existing text value blocks nested paths
    // under it, and an existing object blocks a text value with the same name.
    boolean subPathAttributeExists = json.has(subPaths[0]);
    boolean subPathAttributeIsObject = false;

    if (subPathAttributeExists) {
      subPathAttributeIsObject = json.get(subPaths[0]) instanceof ObjectNode;
    }

    if (subPaths.length > 1) {

      ObjectNode childNode;

      if (!subPathAttributeExists) {
        // not exists, add as object
        childNode = json.objectNode();
        json.set(subPaths[0], childNode);
      } else {
        if (!subPathAttributeIsObject) {
          // An existing text attribute is kept, the nested path is skipped.
          return;
        }

        childNode = (ObjectNode) json.get(subPaths[0]);
      }

      populateJson(childNode, cfg, subPaths[1], key, masterKey);

      return;

    } else if (subPaths[0].length() == 0 || subPathAttributeExists && subPathAttributeIsObject) {
      return;
    } else {
      insertTextAttributeIntoJson(json, cfg, subPaths[0], key, masterKey);
    }
  }

  /**
   * Inserts the value of the given key into the json, keeping all keys that share the same master
   * key in sync.
   */
  private void insertTextAttributeIntoJson(ObjectNode json, CompositeConfiguration cfg,
      String jsonAttribute, String key, String masterKey) {

    // the highest ranking value is the first one, the one getString returns.
    String value = cfg.getStringArray(key)[0];

    // need a new entry in the Cache.
    if (!masterKeyToKeysCache.containsKey(masterKey)) {

      // This is the first key seen for this master key. It sets the shared value that later
      // variants are compared against.
      json.put(jsonAttribute, value);

      Map<String, String> keysToValue = new HashMap<>();
      keysToValue.put(key, value);

      masterKeyToKeysCache.put(masterKey, keysToValue);
      keyToJsonAttributeCache.put(key, jsonAttribute);
      keyToJsonNodeCache.put(key, json);

      return;
    }

    // add to cache, overriding the last value that was provided, and update all json entries.
    if (key.equals(masterKey)) {

      // The exact master-key spelling always wins over its variants, whatever order the keys
      // arrive in.
      json.put(jsonAttribute, value);

      // update all existing json, they are overridden by master key.
      for (String permutationKey : masterKeyToKeysCache.get(masterKey).keySet()) {
        // Each variant's leaf is written into its own node, which may sit under another parent.
        String permutationKeyJsonAttribute = keyToJsonAttributeCache.get(permutationKey);
        keyToJsonNodeCache.get(permutationKey).put(permutationKeyJsonAttribute, value);
      }

      // update the cache entries
      masterKeyToKeysCache.get(masterKey).put(key, value);
      keyToJsonAttributeCache.put(key, jsonAttribute);
      keyToJsonNodeCache.put(key, json);

      return;
    }

    // This checks whether the master-key spelling was stored earlier, in which case its value
    // takes precedence.
    boolean masterKeyIsInCache = masterKeyToKeysCache.get(masterKey).containsKey(masterKey);

    // If the master key is in cache, our value must be overridden by master key's value in all json
    // mappings
    if (masterKeyIsInCache) {

      String masterKeyValue = masterKeyToKeysCache.get(masterKey).get(masterKey);
      json.put(jsonAttribute, masterKeyValue);

      masterKeyToKeysCache.get(masterKey).put(key, value);
      keyToJsonAttributeCache.put(key, jsonAttribute);
      keyToJsonNodeCache.put(key, json);

    } else {

      // All keys of the group hold the same value, so the first entry gives the shared value.
      String valueInUseByOtherAttributes =
          masterKeyToKeysCache.get(masterKey).entrySet().iterator().next().getValue();

      masterKeyToKeysCache.get(masterKey).put(key, value);
      keyToJsonAttributeCache.put(key, jsonAttribute);
      keyToJsonNodeCache.put(key, json);

      // the value is only overriden by the key if it is different from the first value (all are set
      // the same)
      if (valueInUseByOtherAttributes.equals(value)) {

        json.put(jsonAttribute, valueInUseByOtherAttributes);

      } else {

        // Override all of the values in the json record.
        for (String keyInCache : masterKeyToKeysCache.get(masterKey).keySet()) {

          String keyInCacheAttribute = keyToJsonAttributeCache.get(keyInCache);
          keyToJsonNodeCache.get(keyInCache).put(keyInCacheAttribute, value);
          masterKeyToKeysCache.get(masterKey).put(keyInCache, value);
        }
      }
    }
  }
}
