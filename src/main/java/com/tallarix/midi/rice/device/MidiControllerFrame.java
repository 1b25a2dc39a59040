/*
 * A gear frame that groups the MIDI controller devices under the node name "Midi Devices". It
 * counts as online when any of its devices is online, and its status text follows that.
 */
package com.tallarix.midi.rice.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

public class MidiControllerFrame
    extends GearFrame
{
    private int status = 0;
    private String statusText = "Ok";


    public MidiControllerFrame()
    {
        super(new ConnectionSettings(
            new String[][] {
                { "node-name", "Midi Devices" }})
        );
    }

    /**
     * "No connected controllers" while no device is online; otherwise statusText, which no code
     * here changes from "Ok".
     */
    public String getStatusText()
    {
        if (!isOnline())
            return "No connected controllers";
        return statusText;
    }


    public int getStatus()
    {
        return status;
    }

    public String getPrimaryIdentifier()
    {
        return "com.tallarix.midi.rice.frame";
    }
    
    public String[] getSecondaryIdentifiers()
    {
        return null;
    }
    
    /**
     * False for a frame with no devices.
     */
    public boolean isOnline()
    {
        for (Device d : getDevices())
        {
            if (d.isOnline())
                return true;
        }
        return false;
    }

    public String getHardwareIdentifier()
    {
        // No hardware identifier needed
        return null;
    }
}
