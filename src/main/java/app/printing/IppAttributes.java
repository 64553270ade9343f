/*
 * Typed reads over an ordered map from attribute name to tagged values. A missing name reads as an
 * empty list, so every getter returns null or an empty list rather than failing. The single-value
 * getters look only at the first value.
 */
package app.printing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class IppAttributes {
  public final LinkedHashMap<String, List<TaggedInt>> attributes;

  public IppAttributes(int kind) {
    switch (kind) {
      default:
        attributes = new LinkedHashMap<>();
        break;
      case 1:
        attributes = new LinkedHashMap<>();
        break;
    }
  }

  public Boolean getBoolean(String key) {
    List<TaggedInt> list = getValues(key);
    Boolean result = null;
    if (!list.isEmpty()) {
      TaggedInt td = list.get(0);
      // Tag 34 is 0x22, the boolean tag that IppClient writes. The value must be exactly one byte
      // of 0 or 1; any other length or byte, or another tag, yields null.
      if (td.tag == 34) {
        byte[] bytes = td.data;
        byte b = (bytes.length == 1) ? bytes[0] : -1;
        if (b == 1) result = true;
        else if (b == 0) result = false;
        else result = null;
      }
    }
    return result;
  }

  public Integer getInteger(String key) {
    List<TaggedInt> list = getValues(key);
    Integer result = null;
    if (!list.isEmpty()) {
      result = list.get(0).toInteger();
    }
    return result;
  }

  public String getString(String key) {
    ArrayList<String> strings = getStrings(key);
    // Returns the first string that survived filtering, so it is null when every value was
    // dropped, even if values exist.
    String first = strings.isEmpty() ? null : strings.get(0);
    return first;
  }

  public ArrayList<String> getStrings(String key) {
    ArrayList<String> result = new ArrayList<>();
    List<TaggedInt> values = getValues(key);
    for (TaggedInt item : values) {
      int tag = item.tag;
      String s = null;
      // Only tags 64 to 73 (0x40 to 0x49), which include the name, keyword, URI and MIME tags
      // IppClient uses, are decoded as UTF-8; other tags are skipped.
      if (tag >= 64 && tag <= 73) {
        s = new String(item.data, StandardCharsets.UTF_8);
      }
      // Strings longer than 1024 characters, or with any character matched by
      // ControlCharPredicate(2), are dropped, so the list can be shorter than the raw values.
      if (s != null && s.length() <= 1024) {
        ControlCharPredicate predicate = new ControlCharPredicate(2);
        boolean hasControl = s.chars().anyMatch(predicate);
        if (!hasControl) {
          result.add(s);
        }
      }
    }
    return result;
  }

  public List<TaggedInt> getValues(String key) {
    // Unchecked cast; the map only holds TaggedInt lists.
    Object val = this.attributes.getOrDefault(key, Collections.emptyList());
    return (List<TaggedInt>) val;
  }
}
