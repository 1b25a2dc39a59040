/*
 * Represents one MIDI controller inside a gear frame and exposes its settings and control mappings
 * as parameters. Construction calls initDevice(null), which builds the parameter set from a
 * bundled JSON resource and then either reloads the settings file for this slot and controller ID
 * or applies given JSON or defaults through attemptRestore. attemptRestore replaces the
 * ParamMidiController and restores the 0xFF16, axis, button and send_all parameters before calling
 * its init(). Change requests go through requestParamChange, which picks a case by the parameter's
 * OID suffix, stores the value and rewrites the settings file with updateSavedControllers. Mapping
 * parameters are created on demand for the controller and tracked in mappedOids until
 * checkMappedParamNeeded drops them.
 */
package com.tallarix.midi.rice.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.util.ExternalObjectCreator;
import com.tallarix.joystick.rice.device.AbstractJSControlMapping;
import com.tallarix.joystick.rice.device.AxisJSControlMapping;
import com.tallarix.joystick.rice.device.ButtonJSControlMapping;
import com.tallarix.joystick.rice.device.IControlMapping;
import com.tallarix.midi.rice.Activator;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class MidiControllerDevice
    extends Device
    implements IAlwaysRemovableDevice, IControlMapping
{
    /**
     * Set to false at the start of every init path and to true only when attemptRestore completes;
     * isInitialized exposes it, and requestParamChange uses it to tell whether a JSON restore
     * worked.
     */
    private volatile boolean initFinished = false;

    /**
     * Keyed by OID string; requestParamChange looks up the ".mapping" parameter's OID here to call
     * updateMapping, and walks the values to notify axis mappings of transformation changes.
     * Cleared whenever attemptRestore builds a new controller.
     */
    private Map<String, AbstractJSControlMapping> controlMappings = new HashMap<>();
    /**
     * Recreated by each attemptRestore; the old one is closed first, and close() closes the
     * current one.
     */
    private ParamMidiController controller = null;
    /**
     * OIDs of parameters made by createButtonMapping and createAxisMapping; integer changes to
     * these are forwarded to controller.updateDeviceControl instead of being stored.
     */
    private Collection<String> mappedOids = new HashSet<>();
    /**
     * Static, so one queue is shared by every instance and handed out by
     * getUpdateNotificationThread.
     */
    private static IQueueThread threads = new QueueThread("Midi Param Changer", 1, true, 30000L);

    private String controllerID;
    private ConnectionSettings connectionSettings;


    public MidiControllerDevice(int slotNum, GearFrame frame,
        ConnectionSettings cs)
    {
        super(slotNum, frame);

        // Must be read before initDevice runs, because both the settings file name and the new
        // ParamMidiController use the controller ID.
        this.controllerID = cs.getPersistentSetting("node-id");
        this.connectionSettings = cs;

        // Stays offline until attemptRestore sees controller.init() return true.
        setOnline(false);

        initDevice(null);

        frame.addDevice(this);

        DashboardSettings.getFrameConnectionManager().registerDevice(this);
    }

    public String getControllerID()
    {
        return controllerID;
    }
    

    

    
    public ConnectionSettings getConnectionSettings()
    {
        return connectionSettings;
    }


    
    //
    // Settings management
    //

    private void saveParameterToMap(Map<String, Object> map, int oid)
    {
        saveParameterToMap(map, OIDUtils.getFrom(oid));
    }
    private void saveParameterToMap(Map<String, Object> map, String oid)
    {
        saveParameterToMap(map, OIDUtils.getFrom(oid));
    }
    /**
     * Writes the parameter's serialized value under its OID string, the same key
     * restoreParameterFromMap reads. A parameter that does not exist, a null serialization or an
     * encoding error leaves the map without that key.
     */
    private void saveParameterToMap(Map<String, Object> serializedSettings, ObjectID oid)
    {
        Param<?> toSave = locateParam(oid);
        if (toSave == null)
            return;

        try
        {
            Map<String, Object> value = JsonDeviceLink.getDefault().serializeParamValue(toSave, toSave.getValue());
            if (value != null)
                serializedSettings.put(oid.toString(), value);
        }
        catch (ParameterEncodingException e)
        {
            e.printStackTrace();
        }
    }




    private Param<?> restoreParameterFromMap(Map<String, Object> serializedSettings, String oid, String[] ids)
    {
        return restoreParameterFromMap(serializedSettings, OIDUtils.getFrom(oid), ids);
    }
    private Param<?> restoreParameterFromMap(Map<String, Object> serializedSettings, int oid, String[] ids)
    {
        return restoreParameterFromMap(serializedSettings, OIDUtils.getFrom(oid), ids);
    }
    /**
     * Returns null when there are no settings or no such parameter, otherwise the parameter,
     * whether or not a value was set. With ids null the stored "value" is applied as is with
     * UpdateType.Init; with ids given, only array entries whose "id" is in ids are applied, and if
     * none match the parameter keeps its current value.
     */
    private Param<?> restoreParameterFromMap(Map<String, Object> serializedSettings, ObjectID oid, String[] ids)
    {
        if (serializedSettings == null)
            return null;
        Param<?> toRestore = locateParam(oid);
        if (toRestore == null)
            return null;

        // Sorted in place because binarySearch needs a sorted array; the caller's array is
        // reordered as a side effect.
        if (ids != null)
            Arrays.sort(ids);

        try
        {
            Map<String, Object> value = (Map<String, Object>) serializedSettings.get(oid.toString());
            if (value != null)
            {
                Object values = value.get("value");
                if (values != null)
                {
                    if (ids != null)
                    {
                        // With a filter, only an array value is handled; e.g. ids {"b","a"}
                        // becomes {"a","b"}, and entries with ids "a" and "c" leave just the "a"
                        // entry to be set.
                        if (values instanceof Object[])
                        {
                            Collection<Object> toInclude = new LinkedList<>();
                            for (Object o : (Object[]) values)
                            {
                                if (o instanceof Map)
                                {
                                    Object id = ((Map) o).get("id");
                                    if (id != null)
                                    {
                                        String idStr = id.toString();
                                        if (Arrays.binarySearch(ids, idStr) >= 0)
                                            toInclude.add(o);
                                    }
                                }
                            }
                            if (toInclude.size() > 0)
                                toRestore.setValue(this, toInclude.toArray(), UpdateType.Init);
                            return toRestore;
                        }
                    }
                    else
                    {
                        ((Param) toRestore).setValue(this, values, UpdateType.Init);
                    }
                }
            }
        }
        catch (ParameterEncodingException e)
        {
            e.printStackTrace();
        }

        return toRestore;
    }

    /**
     * Used to build the settings file name; e.g. "12:34" becomes "12_34".
     */
    private String fixControllerID(String controllerID)
    {
        return controllerID.replace(':', '_');
    }

    /**
     * Saves send_all, the joystick axis and button tables and 0xFF16 into an insertion-ordered
     * map, so the JSON keeps that order, and writes it as UTF-8 to
     * "midi-<slot>-<controller>.controller", the name restoreSavedController reads. A null stream
     * writes nothing; IO errors are printed, not thrown.
     */
    public void updateSavedControllers()
    {
        OutputStream fos = null;
        try
        {
            Map<String, Object> serializedSettings = new LinkedHashMap<>();

            saveParameterToMap(serializedSettings, "params.send_all");

            saveParameterToMap(serializedSettings, "params.joy.axis");
            saveParameterToMap(serializedSettings, "params.joy.button");

            saveParameterToMap(serializedSettings, 0xFF16);

            String fileContent = JsonParserUtils.getDefault().serializeJSON(serializedSettings, true);
            fos = IOUtils.openOutputStreamSafeUserPlugin("midi-" + getSlot() + "-" +
                fixControllerID(controllerID) + ".controller", Activator.getDefault());
            if (fos != null)
            {
                fos.write(fileContent.getBytes("UTF-8"));
                fos.close();
                // Cleared after the explicit close so the finally block does not close it again.
                fos = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                fos = null;
            }
        }
    }

    /**
     * Walks the array under structOid's "value" and, in each element, sets key subSubOid to value
     * in every map of the subOid array. Returns without change when structOid is absent or its
     * value is not an array.
     */
    private void defaultValues(Map<String, Object> serializedSettings, String structOid,
        String subOid, String subSubOid, Object value)
    {
        Map<String, Object> midiSettings = (Map<String, Object>) serializedSettings.get(structOid);
        if (midiSettings == null)
            return;

        if (midiSettings != null)
        {
            Object valueObj = midiSettings.get("value");
            if (!(valueObj instanceof Object[]))
                return;

            for (Object midi : (Object[]) valueObj)
            {
                Object axisSettings = ((Map<String, Object>) midi).get(subOid);
                if (axisSettings instanceof Object[])
                {
                    for (Object axis : (Object[]) axisSettings)
                        ((Map<String, Object>) axis).put(subSubOid, value);
                }
            }
        }
    }

    public void registerMapping(String objectID, AbstractJSControlMapping mapping)
    {
        controlMappings.put(objectID, mapping);
    }

    @Override
    public Device getDevice()
    {
        return this;
    }


    /**
     * Reads the whole settings file in 1024-byte chunks, decodes it as UTF-8 and passes it to
     * attemptRestore with no id filters, so every axis and button entry is restored. Any exception
     * leaves initFinished false and is printed, not rethrown.
     */
    public void restoreSavedController()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try
        {
            // Try to read from disk
            is = IOUtils.openInputStreamSafeUserPlugin("midi-" + getSlot() + "-" +
                fixControllerID(controllerID) + ".controller", Activator.getDefault());
            if (is == null)
            {
                // File has not been saved yet so just init.
                attemptRestore(null, null, null);
                return;
            }

            byte[] inBytes = new byte[1024];

            int read = is.read(inBytes);
            while (read >= 0)
            {
                baos.write(inBytes, 0, read);
                read = is.read(inBytes);
            }

            // Closed here and cleared so the finally block only closes the stream on an error
            // path.
            is.close();
            is = null;

            String jsonString = new String(baos.toByteArray(), "UTF-8");

            attemptRestore(jsonString, null, null);
        }
        catch (Exception ex)
        {
            initFinished = false;
            ex.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                is = null;
            }
        }
    }

    /**
     * Always builds a fresh controller with cleared mappings and mapped OIDs, even when the JSON
     * is null or empty; in that case no parameter is restored and the controller starts from the
     * values already set on this device. All restoring happens before controller.init();
     * initFinished ends true whether or not init succeeded, but only success sets the device
     * online.
     */
    public void attemptRestore(String jsonString, String[] axisIDs, String[] buttonIDs)
    {
        initFinished = false;

        if (controller != null)
        {
            controller.close();
            controller = null;
        }
        mappedOids.clear();
        controlMappings.clear();
        controller = new ParamMidiController(controllerID, controllerID, this);

        if ((jsonString != null) && (!jsonString.isEmpty()))
        {
            try
            {
                Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);

                // Restored in this order: 0xFF16, the filtered axis and button tables, then
                // send_all.
                restoreParameterFromMap(retMap, 0xFF16, null);

                restoreParameterFromMap(retMap, "params.joy.axis", axisIDs);
                restoreParameterFromMap(retMap, "params.joy.button", buttonIDs);


                restoreParameterFromMap(retMap, "params.send_all", null);

                if (controller.init())
                    setOnline(true);
                initFinished = true;
                return;
            }
            catch (RuntimeException ex)
            {
                initFinished = false;
                ex.printStackTrace();
                throw ex;
            }
        }

        if (controller.init())
            setOnline(true);
        initFinished = true;
    }


    /**
     * Unregisters from the connection manager before closing, and closes the controller last; once
     * closed, initDevice does nothing.
     */
    @Override
    public void close()
    {
        DashboardSettings.getFrameConnectionManager().unregisterDevice(this);

        super.close();

        if (controller != null)
            controller.close();
    }

    /**
     * settings null reloads the saved file, "default" restores nothing and ignores the file, and
     * any other text is treated as JSON settings. Any exception is swallowed and leaves
     * initFinished false; notifyStatusChanged runs in every case except a closed device.
     */
    public void initDevice(String settings)
    {
        initFinished = false;

        if (isClosed())
            return;

        // Never set in this method, so every restore started here keeps all axis and button
        // entries.
        String[] axisIDs = null;
        String[] buttonIDs = null;

        mappedOids.clear();

        if (controller != null)
        {
            controller.close();
            controller = null;
        }

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // If the resource is absent the stream is null and the read throws, which the catch
            // below turns into initFinished false.
            InputStream is = MidiControllerDevice.class.getResourceAsStream("files/device-advanced-mappings.ogjson");
            byte[] inBytes = new byte[1024];
            int read = is.read(inBytes);
            while (read >= 0)
            {
                baos.write(inBytes, 0, read);

                read = is.read(inBytes);
            }
            is.close();
            String jsonString = new String(baos.toByteArray(), "UTF-8");
            Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);


            Object payload = retMap.get("payload");
            // The resource's "payload" map is what creates the device's parameters; without a map
            // payload none are created here.
            if (payload instanceof Map)
                JsonDeviceLink.getDefault().initDevice(this, (Map<String, Object>) payload);

            // Parameter 0xFF01 takes the connection's "node-name" setting at index 0.
            Param<?> p = locateParam(0xFF01);
            if (p != null)
                p.setValue(this, connectionSettings.getSetting("node-name"), 0, UpdateType.Init); 

            if ("default".equals(settings))
                attemptRestore(null, axisIDs, buttonIDs);
            else if (settings == null)
                restoreSavedController();
            else
                attemptRestore(settings, axisIDs, buttonIDs);
            
            doInitDevice();
        }
        catch (Exception e) // Don't crash
        {
            initFinished = false;
        }
        notifyStatusChanged();
    }

    /**
     * The flag is set even when an existing parameter is returned. A second request for the same
     * OID returns the first parameter and does not add the OID to mappedOids again; an OID that
     * OIDUtils cannot parse gives null.
     */
    @Override
    public Param<?> createButtonMapping(ButtonJSControlMapping button, String mapping)
    {
        button.setControlReadyOnly(false);

        Param<?> existing = locateParam(mapping);
        if (existing != null)
            return existing;

        ObjectID newOID = OIDUtils.getFrom(mapping);
        if (newOID == null)
            return null;

        // Hard code to an Int
        Param<?> newParam = new ParamInt(this, "Mapped: " + newOID, // label
            newOID,                                                 // oid
            1,
            4,
            0,
            new Number[] { 0 },                                     // def
            0);

        // Added to the table and to mappedOids, so later integer changes on this OID reach the
        // controller.
        getParams().put(newParam);

        mappedOids.add(mapping);

        notifyDeviceChanged();

        return newParam;
    }

    /**
     * Linear mode is set even when an existing parameter is returned. The new parameter is a
     * linked copy of the axis's "value" parameter, taken after checkConstraint, with access set to
     * 1.
     */
    @Override
    public Param<?> createAxisMapping(AxisJSControlMapping axis, String mapping)
    {
        axis.setLinear(true);

        Param<?> existing = locateParam(mapping);
        if (existing != null)
            return existing;

        ObjectID newOID = OIDUtils.getFrom(mapping);
        if (newOID == null)
            return null;

        axis.checkConstraint();
        Param<?> valueParam = axis.getParam("value");
        Param<?> newParam = valueParam.createLinkedCopy(this, newOID, valueParam.getType(), true);
        newParam.setAccess(1);


        getParams().put(newParam);

        mappedOids.add(mapping);

        notifyDeviceChanged();

        return newParam;
    }

    /**
     * The parameter is removed only if the controller no longer uses its OID; see
     * checkMappedParamNeeded.
     */
    @Override
    public void destroyMapping(Param<?> oldMapped)
    {
        if (oldMapped == null)
            return;

        String mappedOID = oldMapped.getOid().toString();

        checkMappedParamNeeded(mappedOID);
    }


    /**
     * 0xFF16 is stored, saved and announced as a device change. Other cases are chosen by OID
     * suffix: handled settings are stored with SetResponse and saved, while anything unhandled or
     * rejected falls to the last line, which answers with the parameter's current value.
     */
    @Override
    public void requestParamChange(Param<?> param, Object newValue)
        throws ParameterEncodingException
    {
        String strOid = param.getOid().toString();

        // Check if it user settings - Update saved

        // After that check if it is a control

        // Then ask the param for the result.

        if (strOid.equals("0xFF16"))
        {
            ((Param) param).setValue(this, newValue, UpdateType.SetResponse);


            updateSavedControllers();
            notifyDeviceChanged();

            return;
        }

        // Param settings editing

        // Handle settings (no further work needed)
        if (param instanceof ParamString)
        {
            // Array input uses only its first element.
            String string = null;
            if (newValue instanceof Object[])
                newValue = ((Object[]) newValue)[0];
            else if (newValue instanceof String[])
                newValue = ((String[]) newValue)[0];
            string = newValue.toString();

            boolean changed = false;

            if (strOid.equals("params.settings_restore"))
            {
                // The value is trimmed before matching, so " default " also resets.
                String valueStr = newValue.toString().trim();
                // "default" resets to defaults. Text wrapped in braces is applied as JSON
                // settings, or else the saved settings are reloaded. Any other text just clears
                // this parameter to "".
                if ("default".equals(valueStr))
                {
                    initDevice("default");
                    updateSavedControllers();
                    return;
                }
                else if (valueStr.startsWith("{") && valueStr.endsWith("}"))
                {
                    // If initDevice throws or does not finish, the catch reloads the saved file
                    // with initDevice(null) and nothing is written.
                    try
                    {
                        initDevice(valueStr);
                        // initDevice keeps its own errors, so a restore that did not finish is one.
                        if (!isInitialized())
                            throw new IllegalArgumentException("Settings not restored");
                        updateSavedControllers();
                    }
                    catch (RuntimeException e)
                    {
                        // Default on error
                        initDevice(null);
                    }
                    return;
                }
                // Any other text clears the parameter; the method then falls through to echo that
                // empty value.
                param.setValue(this, "", UpdateType.SetResponse);
            }
            else if (strOid.endsWith(".name"))
            {
                changed = true;
                param.setValue(this, string, 0, UpdateType.SetResponse);
            }
            else if (strOid.endsWith(".mapping"))
            {
                // Stored before updateMapping so the mapping sees the new text; a ".mapping" OID
                // with no registered mapping is still stored and saved.
                param.setValue(this, string, 0, UpdateType.SetResponse);


                AbstractJSControlMapping mapping = controlMappings.get(strOid);
                if (mapping != null)
                    mapping.updateMapping();

                updateSavedControllers();

                return;
            }

            if (changed)
            {
                updateSavedControllers();
                return;
            }
        }
        else if (param instanceof ParamInt)
        {
            Number numeric = null;
            if (newValue instanceof Object[])
                newValue = ((Object[]) newValue)[0];
            // A non-number value skips every case and ends at the final echo of the current value.
            if (newValue instanceof Number)
                numeric = (Number) newValue;

            if (numeric != null)
            {
                boolean changed = false;

                if (strOid.endsWith(".sensitivity"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }
                else if (strOid.endsWith(".speed"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }
                else if (strOid.endsWith(".transformation"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);

                    // A transformation change is pushed to every axis mapping, not only the one
                    // whose OID matched.
                    for (AbstractJSControlMapping mapping : controlMappings.values())
                    {
                        if (mapping instanceof AxisMidiControlMapping)
                            ((AxisMidiControlMapping) mapping).transformationChanged();
                    }
                }
                else if (strOid.endsWith(".min"))
                {
                    // A new minimum is accepted only when strictly below the current maximum; e.g.
                    // with max 100, min 100 is rejected and 99 stored. Rejected values are not
                    // saved and fall through to the echo.
                    Param<?> maxParam = locateParam(strOid.replace(".min", ".max"));
                    if (maxParam instanceof ParamInt)
                    {
                        int maxVal = ((Number) ((ParamInt) maxParam).getValue(0)).intValue();
                        if (maxVal > numeric.intValue())
                        {
                            changed = true;
                            param.setValue(this, numeric, 0, UpdateType.SetResponse);
                        }
                    }
                }
                else if (strOid.endsWith(".max"))
                {
                    // A new maximum must be strictly above the current minimum; with min 10, max
                    // 10 is rejected.
                    Param<?> minParam = locateParam(strOid.replace(".max", ".min"));
                    if (minParam instanceof ParamInt)
                    {
                        int minVal = ((Number) ((ParamInt) minParam).getValue(0)).intValue();
                        if (minVal < numeric.intValue())
                        {
                            changed = true;
                            param.setValue(this, numeric, 0, UpdateType.SetResponse);
                        }
                    }
                }
                else if (strOid.endsWith(".invert"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }
                else if (strOid.endsWith(".action"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }
                else if (strOid.endsWith(".hold"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }
                else if (strOid.endsWith(".value_on"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }
                else if (strOid.endsWith(".value_off"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                }

                else if (strOid.endsWith(".send_all"))
                {
                    changed = true;
                    param.setValue(this, numeric, 0, UpdateType.SetResponse);
                    // The controller is told after the value is stored, so it reads the new
                    // setting from the parameter.
                    controller.enableSendAll(param);
                }
                else if (mappedOids.contains(strOid))
                {
                    controller.updateDeviceControl(strOid, numeric.intValue());
                    return;
                }

                if (changed)
                {
                    updateSavedControllers();
                    return;
                }
            }
        }

        // Answers with the parameter's current value, so the requester sees that nothing changed.
        param.setValue(this, param.getValue(), UpdateType.SetResponse);
    }

    /**
     * Blank OIDs and a missing controller leave everything as is. The parameter is removed from
     * the table only when the table still holds that same object under its OID, so a different
     * parameter with the same OID is kept; it is closed either way.
     */
    private void checkMappedParamNeeded(String oldMapping)
    {
        if ((oldMapping == null) || (oldMapping.trim().isEmpty()))
            return;

        if (controller != null && !controller.hasMapping(oldMapping))
        {
            // Mapping no longer used
            mappedOids.remove(oldMapping);
            Param<?> p = locateParam(oldMapping);
            if (p != null)
            {
                if (getParams().get(p.getOid()) == p)
                    getParams().remove(p.getOid());
                p.close();
                notifyDeviceChanged();
            }
        }
    }

    /**
     * Only 0xFF16 uses the index; every other OID is handled by the two-argument version, which
     * ignores it.
     */
    @Override
    public void requestParamChange(final Param<?> param, final int index,
        final Object newValue) throws ParameterEncodingException
    {
        String strOid = param.getOid().toString();

        // Check if it user settings - Update saved

        // After that check if it is a control

        // Then ask the param for the result.

        if (strOid.equals("0xFF16"))
        {
            ((Param) param).setValue(this, newValue, index, UpdateType.SetResponse);


            updateSavedControllers();
            notifyDeviceChanged();

            return;
        }

        requestParamChange(param, newValue);
    }

    public boolean rebuildParameter(ObjectID oid)
    {
        // Not needed
        return false;
    }
    
    @Override
    public String getPrimaryIdentifier()
    {
        return controllerID;
    }
    
    public String[] getSecondaryIdentifiers()
    {
        return null;
    }
    
    /**
     * ID 2 returns the UI grid resource, 241 the icon with its status shown, and 243 a file with
     * the same JSON that updateSavedControllers writes, built fresh from the current parameters.
     * Other IDs, or an IOException, give null.
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
        throws ExternalObjectException
    {
        try
        {
            ExternalObject eo;

            switch(oid)
            {
                case 2:  // System ExternalObject IDs
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid,
                        "image-data", MidiControllerDevice.class.getResource("files/device_ui.grid"));
                    return eo;

                case 241:

                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid,
                        "image-data", MidiControllerDevice.class.getResource("files/ui_icon.png"));

                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);

                    return eo;

                case 243:

                    Map<String, Object> serializedSettings = new LinkedHashMap<>();

                    saveParameterToMap(serializedSettings, "params.send_all");

                    saveParameterToMap(serializedSettings, "params.joy.axis");
                    saveParameterToMap(serializedSettings, "params.joy.button");

                    saveParameterToMap(serializedSettings, 0xFF16);

                    String fileContent = JsonParserUtils.getDefault().serializeJSON(serializedSettings, true);
                    return ExternalObjectCreator.getDefault().createExternalObject(oid,
                        "file", new ByteArrayInputStream(fileContent.getBytes("UTF-8")));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ExternalObject getExternalObject(int oid)
        throws ExternalObjectException
    {
        return getExternalObject(oid, false);
    }
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache)
        throws ExternalObjectException
    {
        return getExternalObject(oid, storeInCache, false);
    }
    
    @Override
    public void reboot()
        throws IOException
    {}

    /**
     * When a parameter table exists the parameter goes there and true is returned; the superclass
     * handles only the case with no table.
     */
    @Override
    public boolean putParam(Param<?> p)
    {
        ParamTable pTable = getParams();
        if (pTable != null)
        {
            pTable.put(p);
            return true;
        }
        return super.putParam(p);
    }



    /**
     * A full reload from the saved settings file.
     */
    public void refreshAll()
    {
        initDevice(null);
    }
    
    public boolean isInitialized()
    {
        return initFinished;
    }
    
    @Override
    public IQueueThread getUpdateNotificationThread()
    {
       return threads;
    }
}
