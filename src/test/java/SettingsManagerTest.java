/*
 * Checks how SettingsManager parses the standard and advanced blocks a device sends, how its mode
 * codes map to network and type, which fields it names as invalid, and how it compares settings.
 * Blocks are built by block, and their LRC comes from ModBusDevice.appendLRC. Each test uses its
 * own new SettingsManager.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsManagerTest {
    /** A device answer: '&', the block number and eight data bytes, with its LRC. */
    private static String block(String number, String data) {
        // The number and data are covered by the LRC, with '&' placed before them.
        return "&" + ModBusDevice.appendLRC(number + data);
    }

    @Test
    void standardBlockFillsTheSettingsFromItsPairs() {
        SettingsManager settings = new SettingsManager();
        // The bytes, in order, are mode code 04 (TN three-phase), fuse 0x20 = 32, 2 controllers,
        // versions 03 (bits 0 and 1 set) and total current 0x10 = 16.
        assertTrue(settings.setStdConfigData(block("01", "0420020310000000")));
        assertEquals(SettingsManager.NM_TN, settings.getNetworkMode());
        assertEquals(SettingsManager.MO_TP, settings.getModeOfOperation());
        assertEquals(32, settings.getFuseSize());
        assertEquals(2, settings.getNoOfEvcc());
        assertEquals(BitSet.valueOf(new long[] { 3 }), settings.getEvccVersions());
        assertEquals(16, settings.getTotalCurrent());
    }

    @Test
    void modeCodesMapToNetworkAndChargePointTypeAndBack() {
        List<List<String>> modes = List.of(
                List.of(SettingsManager.NM_IT, SettingsManager.MO_SPO), List.of(SettingsManager.NM_IT, SettingsManager.MO_SPR),
                List.of(SettingsManager.NM_TN, SettingsManager.MO_SPO), List.of(SettingsManager.NM_TN, SettingsManager.MO_SPR),
                List.of(SettingsManager.NM_TN, SettingsManager.MO_TP), List.of(SettingsManager.NM_IT, SettingsManager.MO_TP));
        // The list index is the mode code, so codes 0 to 5 must each parse to their pair and
        // getMode must return the same code.
        for (int code = 0; code < modes.size(); code++) {
            SettingsManager settings = new SettingsManager();
            // Only the mode byte changes; fuse 16, one controller, versions 0 and total 6 stay the
            // same.
            settings.setStdConfigData(block("01", String.format("%02X", code) + "10010006000000"));
            assertEquals(modes.get(code), List.of(settings.getNetworkMode(), settings.getModeOfOperation()));
            assertEquals(code, settings.getMode());
        }
    }

    @Test
    void advancedBlockFillsTheInputsAndRelay() {
        SettingsManager settings = new SettingsManager();
        // The advanced bytes, in order, are input 1 (0x0C = 12), relay mode 1 and input 2 (0x0E =
        // 14).
        assertTrue(settings.setAdvConfigData(block("02", "0C010E0000000000")));
        assertEquals(12, settings.getSecondaryTotalCurrent());
        assertEquals(1, settings.getRelayMode());
        assertEquals(14, settings.getSecondaryTotalCurrent2());
    }

    @Test
    void malformedBlocksAreRefused() {
        SettingsManager settings = new SettingsManager();
        // The cases are a block without its '&', a block too short, and non-hex data in each block
        // type.
        assertFalse(settings.setStdConfigData(block("01", "0420020310000000").substring(1)));
        assertFalse(settings.setStdConfigData("&0104"));
        assertFalse(settings.setStdConfigData("&01ZZ20020310000000"));
        assertFalse(settings.setAdvConfigData("&02ZZ010E0000000000"));
        // No refused block set any field, so all six standard parameters are still named as
        // invalid, in this order.
        assertEquals(List.of("Type of distribution network", "Main fuse size", "Charge point type",
                "Total charging current per phase", "Number of charge controllers", "Charge controller version"),
                settings.getInvalidParameters(false));
    }

    @Test
    void invalidParametersNameTheAdvancedFieldsOnlyWhenAsked() {
        SettingsManager settings = new SettingsManager();
        settings.setStdConfigData(block("01", "0420020310000000"));
        // -1 makes each advanced field invalid; the standard fields from the block stay valid.
        settings.setSecondaryTotalCurrent1(-1);
        settings.setSecondaryTotalCurrent2(-1);
        settings.setRelayMode(-1);
        assertEquals(List.of(), settings.getInvalidParameters(false));
        assertEquals(List.of("Input 1 charging current", "Input 2 charging current", "Relay mode"), settings.getInvalidParameters(true));
    }

    @Test
    void equalsComparesTheAdvancedFieldsOnlyWhenAsked() {
        SettingsManager written = new SettingsManager(), readBack = new SettingsManager();
        written.setStdConfigData(block("01", "0420020310000000"));
        readBack.setStdConfigData(block("01", "0420020310000000"));
        readBack.setRelayMode(1);
        // The relay is an advanced field, so it counts only when the flag is true; a different
        // total current counts even without it.
        assertTrue(written.equals(readBack, false));
        assertFalse(written.equals(readBack, true));
        readBack.setTotalCurrent(20);
        assertFalse(written.equals(readBack, false));
    }
}
