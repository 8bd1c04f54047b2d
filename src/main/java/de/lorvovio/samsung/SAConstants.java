package de.lorvovio.samsung;

/**
 * Knox API versions. SAUtils compares a constant's ordinal with the Knox API level
 * (EnterpriseDeviceManager.getAPILevel()), so each constant sits at the Knox API level where that
 * version shipped: do not reorder, insert or remove constants.
 */
public class SAConstants {

    /**
     * Knox Standard SDK (MDM) versions; the ordinal is the Knox API level.
     */
    public enum MDMVersion {
        NONE,       // 0: no Knox
        VER_1_0,    // 1
        VER_2_0,    // 2
        VER_2_1,    // 3
        VER_2_2,    // 4
        VER_3_0,    // 5
        VER_4_0,    // 6: Knox 1.0
        VER_4_0_1,  // 7: Knox 1.0.1
        VER_4_1,    // 8: Knox 1.0.2
        VER_5_0,    // 9: Knox 1.1
        VER_5_1,    // 10: Knox 1.2
        VER_5_2,    // 11: Knox 2.0
        VER_5_3,    // 12: Knox 2.1
        VER_5_4,    // 13: Knox 2.2
        VER_5_4_1,  // 14: Knox 2.3
        VER_5_5,    // 15: Knox 2.4
        VER_5_5_1,  // 16: Knox 2.4.1
        VER_5_6,    // 17: Knox 2.5
        VER_5_7,    // 18: Knox 2.5.1
        VER_5_7_1,  // 19: Knox 2.6
        VER_5_8,    // 20: Knox 2.7
        VER_5_9,    // 21: Knox 2.7.1
        API_2_8,    // 22: Knox 2.8
        API_2_9,    // 23: Knox 2.9
        API_3_0     // 24: Knox 3.0, one Knox SDK from here on
    }

    /**
     * Knox Customization SDK (CDM) versions; the ordinal is the Knox API level. The Customization
     * SDK starts with 2.0 at Knox 2.4 (level 15); the levels below hold no CDM version.
     */
    public enum CDMVersion {
        NONE,       // 0
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4,
        LEVEL_5,
        LEVEL_6,
        LEVEL_7,
        LEVEL_8,
        LEVEL_9,
        LEVEL_10,
        LEVEL_11,
        LEVEL_12,
        LEVEL_13,
        LEVEL_14,
        VER_2_0,    // 15: Knox 2.4
        VER_2_1,    // 16: Knox 2.4.1
        VER_2_2,    // 17: Knox 2.5
        VER_2_3,    // 18: Knox 2.5.1
        VER_2_4,    // 19: Knox 2.6
        VER_2_5,    // 20: Knox 2.7
        VER_2_6,    // 21: Knox 2.7.1
        VER_2_7,    // 22: Knox 2.8
        VER_2_8,    // 23: Knox 2.9
        API_3_0     // 24: Knox 3.0, one Knox SDK from here on
    }
}
