/*
 * Holds the charge-point settings decoded from two configuration replies, a standard one and an
 * advanced one, and reports which settings are still unset. setStdConfigData and setAdvConfigData
 * each take the hex text after the first '&', store eight byte pairs in reverse order in an
 * eight-slot array, then copy chosen slots into the fields. Setters let those fields be edited
 * afterwards. Null or -1 marks a setting as unknown, and getInvalidParameters turns those markers
 * into a list of labels for a JavaFX view. getMode encodes the network and operation modes back
 * into the same 0–5 code the standard data carries, and equals compares two instances through that
 * code.
 */
import java.util.BitSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

class SettingsManager {

    private final static String TAG = "SettingsManager";

    /**
     * Slot indexes into stdConfigData after its bytes have been reversed, not positions in the
     * received text.
     */
    private static final int TOTAL_CURRENT_BYTE = 3;
    private static final int EVCC_VERSION_BYTE  = 4;
    private static final int NO_EVCC_BYTE       = 5;
    private static final int FUSE_SIZE_BYTE     = 6;
    private static final int MODE_BYTE          = 7;

    /**
     * Slot indexes into advConfigData, also counted after reversal.
     */
    private static final int ADV_RELAY_MODE        = 6;
    private static final int ADV_DIGITAL_IN_BYTE   = 7;
    private static final int ADV_DIGITAL_IN_2_BYTE = 5;

    public final static String MO_SPO = "Single-phase only";
    public final static String MO_SPR = "Single-phase rotation";
    public final static String MO_TP  = "Three-phase";
    public final static String NM_IT  = "IT";
    public final static String NM_TN  = "TN";

    /**
     * Null and -1 mean not yet known, and getInvalidParameters reports fields in that state.
     */
    private String  modeOfOperation, networkMode;
    private int     noOfEvcc, fuseSize, totalCurrent, relayMode, secondaryTotalCurrent, secondaryTotalCurrent2;

    private int[]      stdConfigData, advConfigData;
    private BitSet      evccVersions;

    /**
     * Only the standard fields start unknown; relay mode and both input currents start at 2, 6 and
     * 6, so they are reported as invalid only if a setter later stores -1.
     */
    SettingsManager() {
        modeOfOperation       = null;
        networkMode           = null;
        noOfEvcc              = -1;
        fuseSize              = -1;
        totalCurrent          = -1;
        relayMode             = 2;
        secondaryTotalCurrent = 6;
        secondaryTotalCurrent2 = 6;
        evccVersions          = null;
        advConfigData         = new int[8];
        stdConfigData         = new int[8];
    }

    boolean setStdConfigData(String stdData) {
        int i, val;
        // The length check covers the whole string, including the text before '&', while the byte
        // pairs are read only from the text after it.
        if(stdData == null || !stdData.contains("&") || stdData.length() < 21)
            return false;

        BitSet inBitSet;

        // Only the text between the first and second '&' is used.
        String data = stdData.split("&")[1];

        // Bytes are stored in reverse order of arrival
        for(i = 0; i < 8; i++) {
            try {
                // The first two characters are skipped, so pair i is read from characters 2i+2 and
                // 2i+3 and lands in slot 7-i; for example, data "00" followed by "05" stores 5 in
                // slot 7, the mode byte. A bad pair returns false with the earlier slots already
                // overwritten.
                val = Integer.parseInt(data.substring((i + 1) * 2, (i + 1) * 2 + 2), 16);
                stdConfigData[8 - (i + 1)] = val;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if(evccVersions == null)
            evccVersions = new BitSet(8);

        // Bit i of the version byte becomes bit i of evccVersions; for example, 0x05 sets bits 0
        // and 2 and clears the other six. The existing BitSet is updated in place, so a reference
        // obtained from getEvccVersions sees the change.
        inBitSet = BitSet.valueOf(new long[] { stdConfigData[EVCC_VERSION_BYTE] });

        for(i = 0; i < 8; i++)
        {
            if(inBitSet.get(i))
                evccVersions.set(i);
            else
                evccVersions.clear(i);
        }

        totalCurrent = stdConfigData[TOTAL_CURRENT_BYTE];
        fuseSize     = stdConfigData[FUSE_SIZE_BYTE];
        noOfEvcc     = stdConfigData[NO_EVCC_BYTE];

        // Mode byte values 0 to 5 each pick a network and operation pair, and getMode is the
        // inverse mapping. Any other value leaves both fields as they were, possibly null.
        switch(stdConfigData[MODE_BYTE])
        {
            case 0:
                networkMode = NM_IT;
                modeOfOperation = MO_SPO;
                break;
            case 1:
                networkMode = NM_IT;
                modeOfOperation = MO_SPR;
                break;
            case 2:
                networkMode = NM_TN;
                modeOfOperation = MO_SPO;
                break;
            case 3:
                networkMode = NM_TN;
                modeOfOperation = MO_SPR;
                break;
            case 4:
                networkMode = NM_TN;
                modeOfOperation = MO_TP;
                break;
            case 5:
                networkMode = NM_IT;
                modeOfOperation = MO_TP;
                break;
        }

        return true;
    }

    boolean setAdvConfigData(String advData) {
        int i, val;
        if(advData == null || !advData.contains("&") || advData.length() < 21)
            return false;

        String data = advData.split("&")[1];

        for(i = 0; i < 8; i++)
        {
            try
            {
                // Same layout as the standard data: pair i after the first two characters goes to
                // slot 7-i.
                val = Integer.parseInt(data.substring((i + 1) * 2, (i + 1) * 2 + 2), 16);

                advConfigData[8 - (i + 1)] = val;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }

        // The relay mode comes from slot 6, input 1 current from slot 7 and input 2 current from
        // slot 5.
        relayMode             = advConfigData[ADV_RELAY_MODE];
        secondaryTotalCurrent = advConfigData[ADV_DIGITAL_IN_BYTE];
        secondaryTotalCurrent2 = advConfigData[ADV_DIGITAL_IN_2_BYTE];

        return true;
    }

    ObservableList<String> getInvalidParameters(boolean advanced) {
        // Builds a fresh list on each call with one label per field still at its unset marker; the
        // three advanced fields are checked only when advanced is true.
        ObservableList<String> params = FXCollections.observableArrayList();

        if(networkMode == null)
        {
            params.add("Type of distribution network");
        }
        if(fuseSize == -1)
        {
            params.add("Main fuse size");
        }
        if(modeOfOperation == null)
        {
            params.add("Charge point type");
        }
        if(totalCurrent == -1)
        {
            params.add("Total charging current per phase");
        }
        if(noOfEvcc == -1)
        {
            params.add("Number of charge controllers");
        }
        if(evccVersions == null) {
            params.add("Charge controller version");
        }

        if(advanced)
        {
            if(secondaryTotalCurrent == -1) {
                params.add("Input 1 charging current");
            }
            if(secondaryTotalCurrent2 == -1) {
                params.add("Input 2 charging current");
            }
            if(relayMode == -1) {
                params.add("Relay mode");
            }
        }

        return params;
    }

    private String intToString(int val) {
        return Integer.toString(val);
    }

    BitSet getEvccVersions()
    {
        return evccVersions;
    }

    void setEvccVersions(BitSet versions)
    {
        evccVersions = versions;
    }

    void setEvccVersion(int index, boolean val)
    {
        // Creates an eight-bit set on first use, so single bits can be set before any standard
        // data has arrived.
        if(evccVersions == null)
            evccVersions = new BitSet(8);

        evccVersions.set(index, val);
    }

    int getNoOfEvcc()
    {
        return noOfEvcc;
    }

    void setNoOfEvcc(int no)
    {
        noOfEvcc = no;
    }

    int getFuseSize()
    {
        return fuseSize;
    }

    void setFuseSize(int size)
    {
        fuseSize = size;
    }

    int getTotalCurrent()
    {
        return totalCurrent;
    }

    void setTotalCurrent(int current)
    {
        totalCurrent = current;
    }

    String getModeOfOperation()
    {
        return modeOfOperation;
    }

    void setModeOfOperation(String mode)
    {
        modeOfOperation = mode;
    }

    int getMode()
    {
        // Every combination is tested, and if none matches the result stays 0. For example, TN
        // with single-phase rotation gives 3, which setStdConfigData maps back to the same pair.
        // Both mode fields must be non-null here.
        int mode = 0;
        if(networkMode.equals(NM_IT) && modeOfOperation.equals(MO_SPO))
            mode = 0;

        if(networkMode.equals(NM_IT) && modeOfOperation.equals(MO_SPR))
            mode = 1;

        if(networkMode.equals(NM_TN) && modeOfOperation.equals(MO_SPO))
            mode = 2;

        if(networkMode.equals(NM_TN) && modeOfOperation.equals(MO_SPR))
            mode = 3;

        if(networkMode.equals(NM_TN) && modeOfOperation.equals(MO_TP))
            mode = 4;

        if(networkMode.equals(NM_IT) && modeOfOperation.equals(MO_TP))
            mode = 5;

        return mode;
    }

    String getNetworkMode()
    {
        return networkMode;
    }

    void setNetworkMode(String mode)
    {
        networkMode = mode;
    }

    int getSecondaryTotalCurrent()
    {
        return secondaryTotalCurrent;
    }

    int getSecondaryTotalCurrent2()
    {
        return secondaryTotalCurrent2;
    }

    void setSecondaryTotalCurrent1(int current)
    {
        secondaryTotalCurrent = current;
    }

    void setSecondaryTotalCurrent2(int current)
    {
        secondaryTotalCurrent2 = current;
    }

    int getRelayMode()
    {
        return relayMode;
    }

    void setRelayMode(int mode)
    {
        relayMode = mode;
    }

    int[] getStdConfigData()
    {
        // Returns the internal array itself, so a caller's writes change this object's state.
        return stdConfigData;
    }

    public boolean equals(Object obj, boolean advSettings)
    {
        // This is an overload that takes a flag, not an override of Object.equals. Network and
        // operation modes are compared through their getMode code, so two instances whose pairs
        // match no combination both count as 0 and compare equal. Relay mode and input currents
        // are compared only when advSettings is true.
        boolean equals = true;

        equals = equals && obj instanceof SettingsManager;

        SettingsManager other = (SettingsManager)obj;

        equals = equals && evccVersions.equals(other.evccVersions);
        equals = equals && getMode() == other.getMode();
        equals = equals && noOfEvcc == other.getNoOfEvcc();
        equals = equals && totalCurrent == other.getTotalCurrent();
        equals = equals && fuseSize == other.getFuseSize();

        if(advSettings)
        {
            equals = equals && relayMode == other.getRelayMode();
            equals = equals && secondaryTotalCurrent == other.getSecondaryTotalCurrent();
            equals = equals && secondaryTotalCurrent2 == other.getSecondaryTotalCurrent2();
        }

        return equals;
    }
}
