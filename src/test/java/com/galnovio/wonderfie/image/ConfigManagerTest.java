/*
 * Reads two set values through ConfigManager and checks that a missing key or section reads as an
 * empty string.
 */
package com.galnovio.wonderfie.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnovio.wonderfie.WFApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings the start reads: assets config.ini, then config_custom.ini over it, through the
 * app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void customFileOverridesAndMissingKeysReadEmpty() {
        assertEquals(WFApp.class, RuntimeEnvironment.getApplication().getClass());
        ConfigManager config = ConfigManager.getInstance();
        assertEquals("true", config.getString("WonderfieDock", "listForce"));
        assertEquals("list", config.getString("WonderfieDock", "listType"));
        assertEquals("", config.getString("WonderfieDock", "noSuchKey"));
        // A missing section reads as empty through getString but as null through getSection, so
        // callers of getSection must check for null.
        assertEquals("", config.getString("NoSuchSection", "listType"));
        assertNull(config.getSection("NoSuchSection"));
    }
}
