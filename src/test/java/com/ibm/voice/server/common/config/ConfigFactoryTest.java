/*
 * Checks that a config component named "configtest" reads its keys from a properties resource of
 * that name, and that a name with no resource fails with ConfigError.
 */
package com.ibm.voice.server.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class ConfigFactoryTest {

    @Test
    public void componentIsItsPropertiesResource() {
        // A key in the resource comes back as its string value, and an absent key comes back as
        // null rather than throwing.
        ConfigComponentService cfg = ConfigFactory.getConfigComponent("configtest");
        assertEquals("60", cfg.get("a.timeout"));
        assertNull(cfg.get("a.missing"));
        // The trailing ".*" pattern matches keys at any depth below "a.b.", so both "a.b.one" and
        // "a.b.c.two" are listed.
        Properties list = cfg.getList("a.b.*");
        assertEquals(2, list.size());
        assertEquals("1", list.getProperty("a.b.one"));
        assertEquals("2", list.getProperty("a.b.c.two"));
    }

    @Test(expected = ConfigError.class)
    public void missingComponentIsAConfigError() {
        ConfigFactory.getConfigComponent("no-such-component");
    }
}
