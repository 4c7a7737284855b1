public class ModBusDevice
{

    /**
     * Append an LRC to input String
     *
     * @param in the Hex String
     * @return the new String and LRC in Hex with the LRC appended
     */
    public static String appendLRC(String in)
    {
        int      checksum;

        byte[]   bytes = hexToByte(in);

        checksum = 0;

        for (byte b : bytes)
        {
            checksum += b;

            // Keeping only the low byte gives the sum modulo 256, so signed bytes above 0x7F still
            // count as their unsigned value.
            checksum  = checksum & 0x000000FF;

        }

        // Two's complement of the sum, so all bytes plus the LRC add to zero mod 256. For "0103"
        // the sum is 4 and the LRC is 0xFC.
        checksum = 0xFF - checksum + 1;

        // A zero sum gives 0x100 in the step above; this mask brings it back to 00.
        checksum = checksum & 0x000000FF;

        return in + String.format("%02X", checksum);
    }

    /**
     * Check if response from modbus device matches the query in terms of command data
     *
     * @param query The query sent to the device in string format (Hex)
     * @param response The response recieved from the device if any, else null (Hex)
     * @param read shows if it is a read response (contains a length byte)
     * @return the data part of the response, or null if not valid
     */
    public static String check(String query, String response, boolean read)
    {
        try
        {
            String newLrc, queryCommand, responseCommand;

            if(response == null)
                return null;

            // Both strings drop their first character before parsing, so the fields below are
            // counted from the character after it.
            query    = query.substring(1);

            response = response.substring(1);

            // A read response has its length byte where the query goes on, so only the first two
            // bytes are compared.
            queryCommand    = query.substring(0, read ? 4 : 6);

            responseCommand = response.substring(0, read ? 4 : 6);

            if(!queryCommand.equals(responseCommand))
                return null;

            // Recomputes the LRC over everything but the last two hex characters and compares the
            // whole string, so a response in lowercase hex fails here.
            newLrc = appendLRC(response.substring(0, response.length() - 2));

            if(!newLrc.equals(response))
                return null;

            return response.substring(read ? 6 : 4, response.length() - 2); // read responses carry an extra length byte
        }
        catch(final Exception e)
        {
            return null;
        }
    }

    /**
     * Convert a Hex string to byte array
     *
     * @param s the Hex String
     * @return byte[] the byte array
     */
    public static byte[] hexToByte(String s)
    {
        int len = s.length();

        byte[] data = new byte[len / 2];

        // An odd length makes charAt(i + 1) throw on the last pair. Non-hex characters give digit
        // -1 and a wrong byte instead of an error.
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

}
