/*
 * Checks how Settings parses durations and that a system property set by TestEnv wins over the
 * same key in the WVX_CONFIG component.
 */
package com.ibm.voice.server.vc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.voice.server.TestEnv;
import com.ibm.voice.server.common.config.ConfigFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings: time designations, and where a setting comes from.
 */
public class SettingsTest {
    @BeforeClass
    public static void env() {
        TestEnv.start();
    }

    @Test
    public void durationValuesAreSecondsOrMilliseconds() {
        // A duration needs a unit: "s" multiplies by 1000, so "10s" is 10000 ms, and "ms" is taken
        // as is.
        assertEquals(10000, Settings.getDurationValue("10s"));
        assertEquals(300000, Settings.getDurationValue("300000ms"));
        // Refused are: a number with no unit, a letter inside the digits, a unit with no number,
        // and a negative value.
        String[] bad = { "500", "5fms", "s", "-1s" };
        for (int i = 0; i < bad.length; i++) {
            try {
                Settings.getDurationValue(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException iae) {
                // refused
            }
        }
    }

    @Test
    public void systemPropertiesOverrideTheConfigFile() {
        String tts = "com.ibm.voice.server.vc.mrcpuri.tts";
        assertEquals("rtsp://127.0.0.1:5554/media/synthesizer", ConfigFactory.getConfigComponent("WVX_CONFIG").get(tts));
        // TestEnv.start set this key to the 15554 address, so Settings returns that and not the
        // component's 5554 value.
        assertEquals("rtsp://127.0.0.1:15554/media/synthesizer", Settings.get(tts));
        // "10s" of the system property, not the file's 300000ms; converted once
        assertEquals(10000L, Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp"));
        assertEquals(Long.valueOf(10000L), Settings.getAsObject("com.ibm.voice.server.vc.rspcomp"));
        // A key that TestEnv leaves unset still resolves through Settings.
        assertEquals("audio/basic", Settings.get("com.ibm.voice.server.vc.vxml.record.mediatype"));
    }
}
