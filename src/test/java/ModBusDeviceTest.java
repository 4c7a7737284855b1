/*
 * Checks the LRC added to a frame and the matching of a device answer against its query.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ModBusDeviceTest {
    @Test
    void appendLrcAddsTheTwosComplementOfTheByteSum() {
        // 01 + 03 = 4, and its two's complement is FC. For FF, -255 & 0xFF = 01; for FF01, the sum
        // of 256 gives 00.
        assertEquals("0103FC", ModBusDevice.appendLRC("0103"));
        // Bytes above 0x7F count as their unsigned value.
        assertEquals("FF01", ModBusDevice.appendLRC("FF"));
        assertEquals("FF0100", ModBusDevice.appendLRC("FF01"));
    }

    @Test
    void checkReturnsTheValueOfAMatchingAnswerOnly() {
        String query = "%" + ModBusDevice.appendLRC("050620");
        // An echo of the query with '&' in place of '%' gives back the value byte 20.
        assertEquals("20", ModBusDevice.check(query, "&" + query.substring(1), false));

        // A different address, a different function, a different value, a wrong check byte and no
        // answer each give null.
        assertNull(ModBusDevice.check(query, "&" + ModBusDevice.appendLRC("040620"), false));
        assertNull(ModBusDevice.check(query, "&" + ModBusDevice.appendLRC("050720"), false));
        assertNull(ModBusDevice.check(query, "&" + ModBusDevice.appendLRC("050630"), false));
        assertNull(ModBusDevice.check(query, "&05062000", false));
        assertNull(ModBusDevice.check(query, null, false));

        // A read answer carries a length byte after the function code.
        String read = ":" + ModBusDevice.appendLRC("010300000002");
        // The 04 after function code 03 is the length, and the four data bytes after it are
        // returned.
        assertEquals("05280301", ModBusDevice.check(read, ":" + ModBusDevice.appendLRC("01030405280301"), true));
    }
}
