/*
 * Decides which phone-side models pair with which Bluetooth docks and remotes, and classifies dock
 * names. Dock-type checks first ask lookupFlag for a per-device value in the static modelConfigs
 * map that putModelConfig fills. When no entry exists, lookupFlag throws ConfigNotFoundException
 * and the caller falls back to a built-in name list. The match methods first require a non-empty
 * name present in a ProductConfig list, then compare it against fixed names per model. The only
 * state is that one static map, created on first use.
 */
package app.device2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import app.bluetooth.BluetoothController;
import app.bluetooth.DockController;

import java.util.HashMap;
import java.util.Map;

public class DeviceModelChecker
{
    /**
     * Keyed by device name, then by flag name; lookupFlag parses the values.
     */
    private static Map<String, Map<String, String>> modelConfigs;

    public static void putModelConfig(String model, Map<String, String> setting) {
        if (modelConfigs == null) {
            modelConfigs = new HashMap<String, Map<String, String>>();
        }
        // A second call for the same model replaces the whole inner map rather than merging keys.
        modelConfigs.put(model, setting);
    }
	public static boolean lookupFlag( String model, String key ) throws ConfigNotFoundException
	{
        // Creating the map here lets lookups run before any putModelConfig call; those lookups
        // then throw, and callers use their fallback lists.
        if( modelConfigs == null ) modelConfigs = new HashMap<String, Map<String, String>>();
        boolean result = false;
 
        Map<String, String> map = modelConfigs.get( model );

        // Returns true only for "true" or "1" in any case, e.g. "TRUE" gives true and "yes" gives
        // false; a null value becomes "null" and gives false. Throws when the model has no map or
        // its map lacks the key, and the section part of the message is always "deviceName".
        if( map != null && map.containsKey( key ) ) {
        	String value = String.valueOf(map.get(key));
            result = "true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value);
        } else {
        	throw new ConfigNotFoundException("deviceName", key);
        }
        
        return result;
    }

	/**
	 * Unlisted names return false. "Fiebot2L" reaches its true branch first, so it returns true
	 * here. A null model throws NullPointerException, since equals is called on it.
	 */
	public static boolean isSupportedModel( String model )
	{
		if (model.equals("Fiebot"))
		{
			return true;
		}
		if (model.equals("Gimbal"))
		{
			return true;
		}
		else if (model.equals("Gimbal-D1"))
		{
			return true;
		}
		else if (model.equals("Genie_Ading"))
		{
			return true;
		}
		else if (model.equals("Genie_QinAiPai"))
		{
			return true;
		}
		else if (model.equals("Genie_FollowMe"))
		{
			return true;
		}
		else if (model.equals("SR04"))
		{
			return true;
		}
		else if (model.equals("Fiebot2L"))
		{
			return true;
		}
		else if (model.equals("Genie_Hv"))
		{
			return true;
		}
		else if (model.equals("Fiebot2L"))
		{
			return false;
		}
		else if (model.equals("Gimbal_NoRemote"))
		{
			return false;
		}
		else if (model.equals("GenieIR"))
		{
			return false;
		}
		else if (model.equals("GenieRF"))
		{
			return false;
		}

		else if (model.equals("A-Fu") || model.equals("A-Fu"))
		{
			return false;
		}
		else if (model.equals("Selfie-Stick"))
		{
			return false;
		}
		else if (model.equals("Stick-Agan"))
		{
			return false;
		}
		
		return false;
	}
	
	/**
	 * Opposite default to isSupportedModel: an unlisted name such as "Foo" returns true here but
	 * false there, and "Fiebot2L" returns false here. The other listed names give the same answer
	 * in both, and "PlugInCamera" is listed only here, as false.
	 */
	public static boolean isSupportedModelExtended( String model )
	{
		if(model.equals("Fiebot"))
		{
			return true;
		}
		else if(model.equals("Gimbal"))
		{
			return true;
		}
		else if(model.equals("Gimbal-D1"))
		{
			return true;
		}
		else if(model.equals("Genie_Ading"))
		{
			return true;
		}
		else if(model.equals("Genie_QinAiPai"))
		{
			return true;
		}
		else if(model.equals("Genie_FollowMe"))
		{
			return true;
		}
		else if(model.equals("SR04"))
		{
			return true;
		}
		else if(model.equals("Genie_Hv"))
		{
			return true;
		}
		else if(model.equals("Fiebot2L"))
		{
			return false;
		}
		else if(model.equals("Gimbal_NoRemote"))
		{
			return false;
		}
		else if(model.equals("GenieIR"))
		{
			return false;
		}
		else if(model.equals("GenieRF"))
		{
			return false;
		}
		else if(model.equals("A-Fu")||model.equals("A-Fu"))
		{
			return false;
		}
		else if(model.equals("Selfie-Stick"))
		{
			return false;
		}
		else if(model.equals("Stick-Agan"))
		{
			return false;
		}
		else if(model.equals("PlugInCamera"))
		{
			return false;
		}		
		
		return true;
	}

	/**
	 * True only when the controller is non-null, its dock connection is up, and the selected name
	 * is non-empty and classified as a biaxial FieBot dock.
	 */
	public static boolean hasBiaxialDock(DockController controller){
		boolean result = false;

		if (controller != null)
		{
			if (controller.getDockConnection().connected)
			{
				String name = controller.getDockConnection().getSelectedName();
				if (name != null && name.length() > 0)
				{					
					result = DeviceModelChecker.isFiebotBiaxialDock(name);
				}				
			}
		}
		return result;
	}
	
	/**
	 * A null device gives false; otherwise the device name is resolved through DockController and
	 * checked by matchesDockName.
	 */
	public static boolean matchesDevice(Context context, String model,
			BluetoothDevice device) {
		if( device != null )
		{
			return matchesDockName( context, model, DockController.getDeviceName( context, device ));
		}
		return false;
	}

	/// 回傳該dockName是否可以應用在目前的設備上，目前設備是依據model來做區分，而
	/// dockName是當前正要被連結的dock
	public static boolean matchesDockName( Context context, String model, String dockName)
	{
		boolean result = false;
        // result stays false throughout, so each "return !result" below returns true.
        if(TextUtils.isEmpty( dockName ) ) return result;
        // The product list gates every model, including PlugInCamera below; a name outside it is
        // rejected before any model check.
        if(!ProductConfig.isInProductList( dockName)) return result;
        // Matching mixes exact and case-insensitive compares: for model "Fiebot", "fiebot-dockl1"
        // matches but "fiebot-dock" does not, while every Gimbal dock name ignores case.
        if(model.equals("Fiebot") && (dockName.equals("FieBot-Dock2L") || dockName.equals("FieBot-Dock") || dockName.equals("FieBot-Dock2") ||
                dockName.equalsIgnoreCase("FieBot-DockL1") ||  dockName.equalsIgnoreCase("FieBot-DockL1-CN")))
        {
            return !result;
        }
        else if(model.equals("Fiebot2L") && (dockName.equals("FieBot-Dock2L") || dockName.equals("FieBot-Dock") || dockName.equals("FieBot-Dock2") ||
                dockName.equalsIgnoreCase("FieBot-DockL1") || dockName.equalsIgnoreCase("FieBot-DockL1-CN")))
        {
            return !result;
        }
        else if((model.equals("Gimbal")||model.equals("Gimbal_NoRemote")) && (dockName.equalsIgnoreCase("Gimbal-Dock") ||dockName.equalsIgnoreCase("AFI")||
                dockName.equalsIgnoreCase("GIMBAL_22")||dockName.equalsIgnoreCase("Gimbal-Dock2")||dockName.equalsIgnoreCase("SwiftCam-Live")||
                dockName.equalsIgnoreCase("RK-S8")||dockName.equalsIgnoreCase("SP-G6")||dockName.equalsIgnoreCase("PinChuang")||dockName.equalsIgnoreCase("wewow")||
                dockName.equalsIgnoreCase("sunfly")|| dockName.equalsIgnoreCase("SUNFLY")||dockName.equalsIgnoreCase("AFI-V3") ||
                dockName.equalsIgnoreCase("ZMO-GIMBAL")))
        {
            return !result;
        }

        else if (model.equals("Gimbal-D1") && dockName.equals("Gimbal-D1"))
		{
			return !result;
		}
		
		else if (model.equals("Genie_Ading") && dockName.equals("Genie-Dock"))
		{
			return !result;
		}
		else if (model.equals("Genie_QinAiPai") && dockName.equals("Genie-Dock"))
		{
			return !result;
		}
		else if (model.equals("Genie_FollowMe") && dockName.equals("Genie-Dock"))
		{
			return !result;
		}
		else if (model.equals("SR04") && dockName.equals("Genie-Dock"))
		{
			return !result;
		}
		else if (model.equals("GenieIR") && (dockName.equals("GenieIR-Dock") || dockName.equals("Genie-Dock3")))
		{
			return !result;
		}
		else if (model.equals("GenieRF") && (dockName.equals("Genie-Dock2") || dockName.equals("X Selfie-Dock")
				|| dockName.equals("Picbot-Dock") || dockName.equals("Picbot-Dock-BLE") || dockName.equals(" Picbot-Dock-BLE")
				|| dockName.equals("FM360-Dock") || dockName.equals("S-photo-S") || dockName.equals("FieBot-Dock2L")
				|| dockName.equalsIgnoreCase("FieBot-DockL1") || dockName.equalsIgnoreCase("FieBot-DockL1-CN")
				 || dockName.equals("FieBot-Dock")|| dockName.equals("SP-G7")))
		{
			return !result;
		}
		else if((model.equals("A-Fu")||model.equals("A-Fu")) && (dockName.equals("Genie-AFu2")||dockName.equals("A-Fu")))
		{
			return !result;
		}
		else if (model.equals("Selfie-Stick") && (dockName.equals("Stick-Robot")||dockName.equals("WONEW BR17-BLE")||dockName.equals("Wonew BR17-BLE")||dockName.equals("BR7-BLE")
				||dockName.equals("Smart SelfieStick")||dockName.equals("Lumi Elfi")||dockName.equals("Selfie_Stick_BLE")||dockName.equals("Stick-RobotS")
				||dockName.equals("i-Smile_BLE")))
		{
			return !result;
		}
		else if (model.equals("Stick-Agan") && (dockName.equals("Stick-Robot")||dockName.equals("WONEW BR17-BLE")||dockName.equals("Wonew BR17-BLE")||dockName.equals("BR7-BLE")
				||dockName.equals("Smart SelfieStick")||dockName.equals("Lumi Elfi")||dockName.equals("Selfie_Stick_BLE")||dockName.equals("Stick-RobotS")
				||dockName.equals("i-Smile_BLE")))
		{
			return !result;
		}
		else if(model.equals("Genie_Hv") && (dockName.equals("Genie-Dock")||dockName.equals("GenieIR-Dock")||dockName.equals("Genie-Dock3")))
		{
			return !result;
		}
		else if(model.equals("PlugInCamera") )
		{
			return true;
		}
		
		return result;
	}
	
	
	/**
	 * Same null handling as matchesDevice, but the resolved name is checked by matchesRemoteName.
	 */
	public static boolean matchesRemoteDevice( Context context, String model, BluetoothDevice device )
	{
		if( device != null )
		{
			return matchesRemoteName( context, model, DockController.getDeviceName( context, device ));
		}
		return false;
	}
	
	public static boolean matchesRemoteName( Context context, String model, String remoteName)
	{
		boolean result = false;
		
		// An empty or null name returns false before any list is consulted.
		if(TextUtils.isEmpty( remoteName ) ) return result;
        // Remote names must be in the alternate product list, not the dock list used by
        // matchesDockName.
        if(!ProductConfig.isInAltProductList( remoteName)) return result;
        if (model.equals("Fiebot") && remoteName.equals("FieBot-Rmt")) {
            return !result;
        }
        if(model.equals("Fiebot") &&remoteName.equals("FieBot-Rmt2"))
    	{
    		return !result;
    	}
        else if(model.equals("Fiebot2L") &&remoteName.equals(""))
        {
        	return !result;
        }
        else if(model.equals("Gimbal_NoRemote"))
        {
        	// Gimbal_NoRemote takes no remote. GenieIR, GenieRF and A-Fu likewise return false for
        	// every name, and the Selfie-Stick and Stick-Agan branches return false even on a
        	// match.
        	return result;
        }
        else if((model.equals("Gimbal") || model.equals("Gimbal-D1")) && (remoteName.equals("Gimbal-Remote")||remoteName.equals("FieBot-Rmt")||remoteName.equals("Genie-Rmt")||remoteName.equals("FieBot-Rmt2")))
        {
    		// E.g. model "Gimbal-D1" with remote "Genie-Rmt" returns true, as do "Gimbal-Remote",
    		// "FieBot-Rmt" and "FieBot-Rmt2".
    		return !result;
    	}
        
        else if(model.equals("Genie_Ading") && (remoteName.equals("Genie-Rmt")))
    	{
    		return !result;
    	}
    	else if(model.equals("Genie_QinAiPai") && (remoteName.equals("Genie-Rmt")))
    	{
    		return !result;
    	}
    	else if(model.equals("Genie_FollowMe") && (remoteName.equals("Genie-Rmt")))
    	{
    		return !result;
    	}
    	else if(model.equals("SR04") && (remoteName.equals("Genie-Rmt")))
    	{
    		return !result;
    	}
    	else if(model.equals("GenieIR"))
    	{
    		return result;
    	}
    	else if(model.equals("GenieRF"))
    	{
    		return result;
    	}
    	else if (model.equals("A-Fu") || model.equals("A-Fu"))
    	{
    		return result;
    	}
    	else if(model.equals("Selfie-Stick") && (remoteName.equals("Stick-Robot")||remoteName.equals("WONEW BR17-BLE")||remoteName.equals("Wonew BR17-BLE")
    			 ||remoteName.equals("Smart SelfieStick")||remoteName.equals("Lumi Elfi")||remoteName.equals("Selfie_Stick_BLE")||remoteName.equals("Stick-RobotS")
    			 ||remoteName.equals("i-Smile_BLE")))
    	{
    		return result;
    	}
    	else if(model.equals("Stick-Agan") && (remoteName.equals("Stick-Robot")||remoteName.equals("WONEW BR17-BLE")||remoteName.equals("Wonew BR17-BLE")||remoteName.equals("BR7-BLE")
    			 ||remoteName.equals("Smart SelfieStick")||remoteName.equals("Lumi Elfi")||remoteName.equals("Selfie_Stick_BLE")||remoteName.equals("Stick-RobotS")
    			 ||remoteName.equals("i-Smile_BLE")))
    	{
    		return result;
    	}
    	else if(model.equals("Genie_Hv") && (remoteName.equals("Genie-Rmt")))
    	{
    		return !result;
    	}
        return result;
	}
	/**
	 * A configured "isFiebotBiaxialDock" flag wins even when it is false. Only a missing entry
	 * falls back to the five FieBot names, of which the two L1 names ignore case.
	 */
	public static boolean isFiebotBiaxialDock( String name )
	{
		boolean result = false;
		try {
			result = DeviceModelChecker.lookupFlag(name, "isFiebotBiaxialDock");
		} catch (ConfigNotFoundException e) {
			result = ( "FieBot-Dock".equals( name ) || 
					"FieBot-Dock2L".equals( name ) ||
					"FieBot-Dock2".equals( name ) ||
                    "FieBot-DockL1".equalsIgnoreCase(name) ||
					"FieBot-DockL1-CN".equalsIgnoreCase(name));
		}
		return result;
	}

    /*
     * Check Gimbal-Dock
     */

    public static boolean isGimbalDockDevice( BluetoothController controller )
    {
        boolean result = false;

        // A null controller gives false without touching the config map.
        if( controller != null )
        {
            result = isGimbalDock(controller.getSelectedName());

        }
        return result;
    }

    /**
     * Same config-then-list rule as isFiebotBiaxialDock; the list ignores case and, unlike
     * isGimbalFullDock, includes "Gimbal-D1".
     */
    public static boolean isGimbalDock( String name )
    {
        boolean result = false;
        try {
            result = DeviceModelChecker.lookupFlag(name, "isGimbalDock");
        } catch (ConfigNotFoundException e) {
            result = ("Gimbal-Dock".equalsIgnoreCase(name) ||
                    "AFI".equalsIgnoreCase(name) ||
                    "GIMBAL_22".equalsIgnoreCase(name) ||
                    "Gimbal-Dock2".equalsIgnoreCase(name)||
                    "Gimbal-D1".equalsIgnoreCase(name)||
                    "SwiftCam-Live".equalsIgnoreCase(name)||
                    "RK-S8".equalsIgnoreCase(name)||
                    "SP-G6".equalsIgnoreCase(name)||
                    "PinChuang".equalsIgnoreCase(name)||
                    "wewow".equalsIgnoreCase(name)||
                    "sunfly".equalsIgnoreCase(name)||
                    "SUNFLY".equalsIgnoreCase(name)||"AFI-V3".equalsIgnoreCase(name)||
                    "ZMO-GIMBAL".equalsIgnoreCase(name));
        }
        return result;
    }

    /*
     * Check Gimbal-Dock & Remote
     */

    public static boolean isGimbalFullDockDevice( BluetoothController controller )
    {
        boolean result = false;

        if( controller != null )
        {
            result = isGimbalFullDock(controller.getSelectedName());

        }
        return result;
    }

    /**
     * Differs from isGimbalDock only by leaving "Gimbal-D1" out of the fallback list, so a
     * Gimbal-D1 without a config entry is a Gimbal dock but not a full one.
     */
    public static boolean isGimbalFullDock( String name )
    {
        boolean result = false;
        try {
            result = DeviceModelChecker.lookupFlag(name, "isGimbalFullDock");
        } catch (ConfigNotFoundException e) {
            result = ("Gimbal-Dock".equalsIgnoreCase(name) ||
                    "AFI".equalsIgnoreCase(name) ||
                    "GIMBAL_22".equalsIgnoreCase(name) ||
                    "Gimbal-Dock2".equalsIgnoreCase(name)||
                    "SwiftCam-Live".equalsIgnoreCase(name)||
                    "RK-S8".equalsIgnoreCase(name)||
                    "SP-G6".equalsIgnoreCase(name)||
                    "PinChuang".equalsIgnoreCase(name)||
                    "wewow".equalsIgnoreCase(name)||
                    "sunfly".equalsIgnoreCase(name)||
                    "SUNFLY".equalsIgnoreCase(name)||
                    "AFI-V3".equalsIgnoreCase(name)||
                    "ZMO-GIMBAL".equalsIgnoreCase(name));
        }
        return result;
    }
    /**
     * The controller must be non-null, since it is not checked. Matches "Picbot-Dock-BLE" with or
     * without one leading space, case-sensitively.
     */
    public static boolean isPicbotDock( BluetoothController controller )
    {
        boolean result = false;
        result = ( controller.getSelectedName().equals(" Picbot-Dock-BLE") || controller.getSelectedName().equals("Picbot-Dock-BLE") );

        return result;
    }
}
