/*
 * Checks that AppConfig.backendUrl returns the given address as it is while BACKEND_URL is null,
 * and that once BACKEND_URL is set it swaps only the scheme, host and port, keeping path and
 * query.
 */
package com.pelvarel.api.classes;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class AppConfigTest {
    @After
    public void tearDown() {
        // BACKEND_URL is static, so each test resets it to keep its override out of later tests.
        AppConfig.BACKEND_URL = null;
    }

    @Test
    public void backendUrlKeepsTheCodesAddressWhenUnset() {
        assertEquals("https://api.example/Service/PostAction.php?action=x",
                AppConfig.backendUrl("https://api.example/Service/PostAction.php?action=x"));
    }

    @Test
    public void backendUrlReplacesSchemeHostAndPortOnly() {
        AppConfig.BACKEND_URL = "http://localhost:43123/";
        assertEquals("http://localhost:43123/Service/PostAction.php?action=x",
                AppConfig.backendUrl("https://api.example/Service/PostAction.php?action=x"));
        assertEquals("http://localhost:43123/feeds/1.xml",
                AppConfig.backendUrl("http://api.example:8080/feeds/1.xml"));
        assertEquals("http://localhost:43123", AppConfig.backendUrl("https://api.example"));
    }
}
