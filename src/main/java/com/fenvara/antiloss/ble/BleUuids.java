/*
 * Holds the Bluetooth LE service, characteristic and descriptor identifiers the app uses, each
 * kept as a string and, for most, also as a parsed UUID, plus a small label map filled once at
 * class load. Every string uses the Bluetooth base UUID form, with only the leading 16-bit part
 * varying.
 */
package com.fenvara.antiloss.ble;

import java.util.HashMap;
import java.util.UUID;

public class BleUuids {
    public static String fff0ServiceUuidString = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String fff1CharUuidString = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String fff2CharUuidString = "0000fff2-0000-1000-8000-00805f9b34fb";

    public static String ffe0ServiceUuidString = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static String ffe1CharUuidString = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public static String uuid1803ServiceString = "00001803-0000-1000-8000-00805f9b34fb";
    public static String uuid2902DescriptorString = "00002902-0000-1000-8000-00805f9b34fb";
    public static String uuid1802ServiceString = "00001802-0000-1000-8000-00805f9b34fb";
    public static String alertLevelCharUuidString = "00002a06-0000-1000-8000-00805f9b34fb";

    public static String batteryServiceUuidString = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String batteryLevelCharUuidString = "00002a19-0000-1000-8000-00805f9b34fb";

    private static HashMap<String, String> displayNames = new HashMap<String, String>();
    /**
     * Static fields initialise in textual order, so these UUID fields must stay below the strings
     * they parse; moved above, UUID.fromString would receive null and class loading would fail.
     * The strings are not final, so reassigning one later leaves its UUID unchanged.
     */
    public static final UUID uuid1802Service = UUID.fromString(uuid1802ServiceString);
    public static final UUID uuidFfe0Service = UUID.fromString(ffe0ServiceUuidString);

    public static final UUID uuidFff0Service = UUID.fromString(fff0ServiceUuidString);
    public static final UUID uuid1803Service = UUID.fromString(uuid1803ServiceString);
    public static final UUID uuid2902Descriptor = UUID.fromString(uuid2902DescriptorString);

    public static final UUID uuidAlertLevelChar = UUID.fromString(alertLevelCharUuidString);
    public static final UUID uuidFfe1Char = UUID.fromString(ffe1CharUuidString);
    public static final UUID uuidFff1Char = UUID.fromString(fff1CharUuidString);
    public static final UUID uuidFff2Char = UUID.fromString(fff2CharUuidString);

    static {
        // Keys mix plain name strings with full UUID strings, so a lookup by UUID only finds the
        // two characteristics added below.
        displayNames.put("IMMIDIATE_ALERT_SERVICE", "Immidiate Alert Service");
        displayNames.put("FINDME_SERVICE", "Find Me Service");
        displayNames.put("LINK_LOSS_ERVICE", "Link Loss Service");
        displayNames.put(alertLevelCharUuidString, "Alert Level");
        displayNames.put(ffe1CharUuidString, "Find Me");
    }
}
