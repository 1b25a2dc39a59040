package com.tallarix.gear.device;

/**
 * Stand-in for the host library's marker of devices the user may always remove.
 */
public interface IAlwaysRemovableDevice {
}
