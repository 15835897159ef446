/*
 * Checks JsonUtils converting between JSONObject and Map<String, String>, including each
 * direction's null input and a round trip.
 */
package com.bytedance.vemsgchannel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class JsonUtilsTest {

    @Test
    public void json2MapGivesEveryValueAsString() throws Exception {
        // Every value is turned into its string form: 1 becomes "1" and the nested object becomes
        // its JSON text.
        Map<String, String> map = JsonUtils.json2Map(new JSONObject("{\"n\":1,\"o\":{\"k\":\"v\"}}"));
        assertEquals(2, map.size());
        assertEquals("1", map.get("n"));
        assertEquals("{\"k\":\"v\"}", map.get("o"));
        assertNull(JsonUtils.json2Map(null));
    }

    @Test
    public void map2JsonIsReadBackByJson2Map() {
        Map<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("b", "x");
        assertEquals(map, JsonUtils.json2Map(JsonUtils.map2Json(map)));
        // A null map gives an empty JSON object rather than null.
        assertEquals(0, JsonUtils.map2Json(null).length());
    }
}
