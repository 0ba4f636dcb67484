package com.zalsaro.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    @Test
    public void urlHelperReplacesReaddedKeysAndKeepsTheQueryOfAFullUrl() {
        UrlHelper helper = new UrlHelper("http://example.test/pay/info?course_id=7&from_user=3");
        helper.addParam("card_id", "1");
        helper.addParam("card_id", "2");
        helper.addBoolParam("reverse", true);
        helper.setPath("orders/create");
        assertEquals("http://example.test/orders/create", helper.getBaseUrl());
        assertEquals("course_id=7&from_user=3&card_id=2&reverse=1", helper.getQuery());
        assertEquals("7", helper.getParams().get("course_id"));
    }

    @Test
    public void relativePathsResolveAgainstTheServerSetting() {
        UrlHelper helper = new UrlHelper("user/ticketAdd", 300);
        assertEquals("http://127.0.0.1:8080/user/ticketAdd", helper.getBaseUrl());
        assertEquals(300, helper.getCacheSeconds());
    }

    @Test
    public void jsonGettersGiveDefaultsForMissingKeys() throws Exception {
        JsonObject json = new JsonObject("{\"n\":null,\"flag\":1,\"list\":[{\"a\":\"x\"}],\"color\":\"#ff0000\"}");
        assertEquals("", json.getString("n"));
        assertEquals("", json.getString("missing"));
        assertEquals(0, json.getInt("missing"));
        assertTrue(json.getBoolean("flag"));
        assertFalse(json.getBoolean("missing"));
        assertNull(json.getJsonObject("missing"));
        assertNull(json.getJsonList("missing"));
        assertEquals("x", json.getList().get(0).getString("a"));
        assertEquals(0xffff0000, json.getColor("color"));
        assertEquals(0, json.getColor("missing"));
    }
}
