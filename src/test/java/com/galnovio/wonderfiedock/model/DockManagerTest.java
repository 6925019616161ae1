/*
 * Checks DockManager, obtained through getInstance, against the dock asset and the saved list of
 * the user's models. The first test reads the model keys in asset order and then the fields of one
 * model, including a model whose supported-dock list is null. The second test seeds the settings
 * preference with an unknown key, adds models, and reads the list back with the most recent first
 * and unknown keys gone.
 */
package com.galnovio.wonderfiedock.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnovio.pictureselector.NetworkClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The model list's data: the asset "dock" read by DockManager, and the saved "my models".
 */
@RunWith(RobolectricTestRunner.class)
public class DockManagerTest {

    @Test
    public void dockAssetGivesTheModelsInOrderWithTheirProducts() {
        DockManager manager = DockManager.getInstance();
        // The expected keys follow the asset's order, so reordering the asset changes this list.
        assertEquals(Arrays.asList("selfie_stick", "stick_agan", "gimbal", "plugin_camera", "shutter"), manager.getModelKeys());
        DockModel gimbal = manager.getModel("gimbal");
        assertEquals("Gimbal", gimbal.getDockName());
        assertEquals("FieBot", gimbal.getSdkId());
        assertEquals("Gimbal", gimbal.getSdkRef());
        assertEquals(Arrays.asList("GIMBAL_22", "Gimbal-Dock", "Gimbal-Dock2"), gimbal.getSupportDocks());
        // A model with no supported docks gives null, not an empty list.
        assertNull(manager.getModel("shutter").getSupportDocks());
    }

    @Test
    public void myModelsAreMostRecentFirstWithoutUnknownKeys() {
        // commit() writes the JSON array at once, so it is stored before the manager reads it;
        // "gone" names no model and must be dropped from the loaded list.
        NetworkClient.getSettingsPrefs().edit().putString("dock_my_models", "[\"gone\",\"shutter\"]").commit();
        DockManager manager = DockManager.getInstance();
        manager.addToMyModels("gimbal");
        assertEquals(Arrays.asList("gimbal", "shutter"), manager.loadMyModels());
        // Adding a key that is already saved moves it to the front: the list stays at two entries
        // instead of holding a duplicate.
        manager.addToMyModels("shutter");
        assertEquals(Arrays.asList("shutter", "gimbal"), manager.loadMyModels());
    }
}
