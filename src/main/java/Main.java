/*
 * Runs a JavaFX tool that sets up a charging-current controller over a serial RS485 bus: it reads
 * a configuration from the device, lets the user edit it, writes it back, and shows a matching
 * wiring schematic. Form controls come from FXML, and their listeners keep the chosen values in
 * activeSettingsManager. Bus work runs in order on a single-thread executor whose Futures are kept
 * in results, while UI updates are posted back with Platform.runLater. A connect opens the port
 * and runs search until the device answers. After that, a DeviceChecker thread polls the device
 * once a second whenever no queued task is pending. The shared running flag and activePort tie
 * these parts together: reset clears the flag, replaces the worker and closes the port, which ends
 * any loop still waiting on the bus.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

public class Main extends Application {
    /**
     * Serial framing used by startWithComPort and reapplied by purgePort; the parity, which is
     * even, is set in those methods rather than here.
     */
    private static final int BAUD_RATE = 38400, DATA_BITS = 8, STOP_BITS = 1;

    /**
     * Register addresses are two hex digits that setSetting places after "05" in a write query.
     * QUERY_CHECK_TOOL_PRESENT is the exact line search waits for, and RESP_TOOL_PRESENT is the
     * reply it sends back.
     */
    public static final String ADDR_MODE_OF_OPERATION = "00",
            ADDR_FUSE_SIZE = "01",
            ADDR_NO_OF_EVCC = "02",
            ADDR_RELAY_ACTION = "03",
            ADDR_EVCC_VERSION = "04",
            ADDR_INPUT1_CURRENT = "05",
            ADDR_TOTAL_CHARGING_CURRENT = "06",
            ADDR_INPUT2_CURRENT = "07",
            QUERY_CHECK_TOOL_PRESENT = "&99F7",
            RESP_TOOL_PRESENT = "%FF01";

    /**
     * The *_INFO texts are shown by showInfoPane when the matching hyperlink next to each form
     * field is clicked.
     */
    private static final String NETWORK_TYPE_INFO = "Select type of local distribution system measured by homeCLU (also referred to as power line in).\n" +
            "\n" +
            "Three-phase power grid without neutral must be configured as IT network. Three-phase " +
            "with neutral must be configured as TN network. For TT network, please contact Norvolt for more information.";

    private static final String MODE_OF_OPERATION_INFO = "Select type of charging system connected to the wallboxes (also referred to as power line out).\n" +
            " \n" +
            "Assess and select a connection pattern and phase distribution before installing. By using a connection pattern with true phase rotation, one step per each charge point, the system ensures an even load distribution among the phases. This is important for single-phase charging and for three-phase charge points when single-phase vehicles are connected.\n" +
            " \n" +
            "A maximum of six charge points is possible for three-phase charging or single-phase charging on three-phase distribution system. Two charge points are maximum for single-phase charging on the same phase. " +
            "Up to five charge points is possible for three-phase charging for IT network with local TN network (25kVA transformer).";

    private static final String TOTAL_CHARGING_CURRENT_INFO = "Set maximum allowed charging current per phase for the charging system in total.";

    private static final String MAIN_FUSE_SIZE_INFO = "Select the size of the main fuse measured by homeCLU. The fuse size is limited to 4x63A for TN network and 3x80A for IT network.\n" +
            " \n" +
            "A minimum of 6A must be available per charge point at any time. Single phase charging with six charge points require a minimum of three-phase 25A for IT network or three-phase 16A for TN network. 10% safety margin on selected value is included in homeCLU firmware.\n" +
            " \n" +
            "By selecting \"No sensor\", the system will no longer measure the load of the fuse. The charging current will be limited by the set \"Total charging current per phase\" parameter, only.";

    public static final String NO_OF_EVCC_INFO = "Set the number of charge controllers connected by cabled RS485 bus connection to the homeCLU.\n" +
            "One charging socket or fixed charging cable normally represent one charge controller.";

    private static final String EVCC_VERSION_INFO = "Select type of charge controller for up to six charge points. " +
            "homeCLU is only compatible with charge controllers from ABL with firmware V2.7C/CD, V2.8C/CD or newer. " +
            "The new charge controller, EVCC2, was released by ABL in 2018. If unsure of controller type, please contact Norvolt support.";

    private static final String COM_PORT_INFO = "Select the COM port for your Norvolt USB-RS485 interface and click \"Connect\". If no COM port is found, click " +
            "the refresh button and try again.\n" +
            " \n" +
            "After successfully configuring homeCLU, disconnect the PC/Android device and reconnect the bus cable from the wallboxes to homeCLU communication port.\n";

    private static final String INPUT1_CURRENT_INFO = "Set maximum allowed charging current per phase for the charging system in total when input 1 is in use.\n" +
            " \n" +
            "Input 1 is prioritized when both inputs are set. See installation manual for schematics.";

    private static final String INPUT2_CURRENT_INFO = "Set maximum allowed charging current per phase for the charging system in total when input 2 is in use.\n" +
            " \n" +
            "Input 1 is prioritized when both inputs are set. See installation manual for schematics.";

    public static final String RELAY_MODE_INFO = "Select relay mode. The relay terminals, X1 and X2, will be closed when \"On\". See installation manual for schematics.";

    private static final String DONE_WRITING = "Disconnect the PC/Android device after configuring homeCLU.\n" +
            " \n" +
            "To start the device with the new configuration, disconnect power from homeCLU and wait for 10 seconds before powering it back up again.";

    /**
     * These are both the button texts offered by showAlternativeDialog and the case labels in
     * getConfigSchematic. The dialog returns the clicked text, so a label must match its constant
     * exactly or no schematic is chosen. The literal "No" passed at the dialog call equals
     * NO_TRAFO.
     */
    private static final String NO_TRAFO = "No",
        TRAFO_1PH = "Single-phase",
        TRAFO_3PH = "Three-phase";

    private static final String TN_1PH_OUT = "TN 1 phase",
        TN_3PH_OUT = "TN 3 phase";

    /**
     * Phase labels that are used as button texts and compared against the dialog result in
     * getConfigSchematic.
     */
    private static final String PHASE_L1 = "L1", PHASE_L2 = "L2", PHASE_L3 = "L3",
        PHASE_L1_L2 = "L1 and L2", PHASE_L2_L3 = "L2 and L3", PHASE_L3_L1 = "L3 and L1", PHASE_L1_L3 = "L1 and L3";

    /**
     * Loaded with getClass().getResourceAsStream, so this path is resolved relative to the package
     * of Main, like the schematic paths below.
     */
    private static final String WINDOW_ICON = "icon-defa-clu.png";
    private static final String DIR_IMG = "images/";
    private static final String COMMON_IMG = "homeCLU installation diagram 04 ";

    /**
     * Schematic resource paths that getConfigSchematic picks from and showConfigSchematic loads. A
     * renamed resource file makes the image load fail at display time, not at startup.
     */
    private static final String IMG_IT_SP_1C = DIR_IMG + COMMON_IMG + "IT 1 phase in - IT out 1 station.png";
    private static final String IMG_IT_SP_2C = DIR_IMG + COMMON_IMG + "IT 1 phase in - IT out 2 stations.png";
    private static final String IMG_IT_SP_1C_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 1 phase in - 1ph trafo - TN out 1 station.png";
    private static final String IMG_IT_SP_2C_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 1 phase in - 1ph trafo - TN out 2 stations.png";
    private static final String IMG_IT_SPR_1C_L1_L2 = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 1 station L1-L2.png";
    private static final String IMG_IT_SPR_1C_L2_L3 = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 1 station L2-L3.png";
    private static final String IMG_IT_SPR_1C_L3_L1 = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 1 station L3-L1.png";
    private static final String IMG_IT_SPR_2C_L1L2_L3L1 = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 2 stations L1L2 L3L1.png";
    private static final String IMG_IT_SPR_2C_L2L3_L1L2 = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 2 stations L2L3 L1L2.png";
    private static final String IMG_IT_SPR_2C_L3L1_L2L3 = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 2 stations L3L1 L2L3.png";
    private static final String IMG_IT_SPR_3C = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 3 stations.png";
    private static final String IMG_IT_SPR_6C = DIR_IMG + COMMON_IMG + "IT 3 phase in - IT 1 phase out 6 stations.png";
    private static final String IMG_IT_SPR_1C_L1_L2_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 1 station L1-L2.png";
    private static final String IMG_IT_SPR_1C_L2_L3_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 1 station L2-L3.png";
    private static final String IMG_IT_SPR_1C_L3_L1_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 1 station L3-L1.png";
    private static final String IMG_IT_SPR_2C_L1L2_L3L1_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 2 stations L1L2-L3L1.png";
    private static final String IMG_IT_SPR_2C_L2L3_L1L2_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 2 stations L2L3-L1L2.png";
    private static final String IMG_IT_SPR_2C_L3L1_L2L3_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 2 stations L3L1-L2L3.png";
    private static final String IMG_IT_SPR_3C_1PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 1ph trafo - TN 1 phase out 3 stations.png";
    private static final String IMG_IT_SPR_1C_3PHTRAFO_1PH_L1 = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 1 station L1.png";
    private static final String IMG_IT_SPR_1C_3PHTRAFO_1PH_L2 = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 1 station L2.png";
    private static final String IMG_IT_SPR_1C_3PHTRAFO_1PH_L3 = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 1 station L3.png";
    private static final String IMG_IT_SPR_2C_3PHTRAFO_1PH_L1_L2 = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 2 stations L1 L2.png";
    private static final String IMG_IT_SPR_2C_3PHTRAFO_1PH_L1_L3 = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 2 stations L1 L3.png";
    private static final String IMG_IT_SPR_2C_3PHTRAFO_1PH_L2_L3 = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 2 stations L2 L3.png";
    private static final String IMG_IT_SPR_3C_3PHTRAFO_1PH = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 3 stations.png";
    private static final String IMG_IT_SPR_6C_3PHTRAFO_1PH = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 1 phase out 6 stations.png";
    private static final String IMG_IT_TP_1C_3PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 3 phase out 1 station.png";
    private static final String IMG_IT_TP_5C_3PHTRAFO = DIR_IMG + COMMON_IMG + "IT 3 phase in - 3ph trafo - TN 3 phase out 5 stations.png";

    private static final String IMG_TN_SP_1C = DIR_IMG + COMMON_IMG + "TN 1 phase in - TN out 1 station.png";
    private static final String IMG_TN_SP_2C = DIR_IMG + COMMON_IMG + "TN 1 phase in - TN out 2 stations.png";
    private static final String IMG_TN_SPR_1C_L1 = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 1 station L1.png";
    private static final String IMG_TN_SPR_1C_L2 = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 1 station L2.png";
    private static final String IMG_TN_SPR_1C_L3 = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 1 station L3.png";
    private static final String IMG_TN_SPR_2C_L1_L2 = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 2 stations L1 L2.png";
    private static final String IMG_TN_SPR_2C_L1_L3 = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 2 stations L1 L3.png";
    private static final String IMG_TN_SPR_2C_L2_L3 = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 2 stations L2 L3.png";
    private static final String IMG_TN_SPR_3C = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 3 stations.png";
    private static final String IMG_TN_SPR_6C = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 1 phase out 6 stations.png";
    private static final String IMG_TN_TP_1C = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 3 phase out 1 station.png";
    private static final String IMG_TN_TP_6C = DIR_IMG + COMMON_IMG + "TN 3 phase in - TN 3 phase out 6 stations.png";

    /**
     * Alert titles also act as keys in activeAlertDialogs. Every serial-port error therefore
     * shares one slot, and a second COM error is dropped while the first is still open.
     */
    private static final String COM_ERROR_STRING = "COM port error",
        VAL_ERROR_STRING = "Value error";

    /**
     * Holds the titles of alerts currently open. It is a concurrent set because showAlert is
     * called from the FX thread, the worker and the DeviceChecker thread.
     */
    private Set<String> activeAlertDialogs = ConcurrentHashMap.newKeySet();

    // UI components
    private ProgressIndicator centerProgressSpinner = null;
    private Hyperlink networkTypeInfoLink = null,
            modeOfOperationInfoLink = null,
            mainFuseSizeInfoLink = null,
            totalChargingCurrentInfoLink = null,
            noOfEvccInfoLink = null,
            evccVersionsInfoLink = null,
            comPortInfoLink = null,
            input1MaxCurrentInfoLink = null,
            input2MaxCurrentInfoLink = null,
            relayModeInfoLink = null;
    /**
     * The three current fields are validated in their text listeners. An out-of-range or
     * non-numeric entry is stored as -1 in the SettingsManager, and the Enter and focus handlers
     * test for that value.
     */
    private TextField totalCurrentTextField = null,
            totalSecondaryCurrent1TextField = null,
            totalSecondaryCurrent2TextField = null;
    private ComboBox comportSelect = null,
            modeOfOperationSelector = null,
            networkTypeSelector = null,
            mainFuseSelect = null,
            relayActionSelector = null;
    private VBox advancedBox = null;
    private CheckBox enableAdvancedCheck = null;
    private ComboBox noOfEvccSelector = null;
    /**
     * Filled in start with six selectors, where index i edits the version flag for controller
     * address i+1; enableEvccVersionDropdowns enables a prefix of this list.
     */
    private ArrayList<ComboBox> evccVersionSelectors = new ArrayList<>();
    private LinkedHashSet<String> networkMode = new LinkedHashSet<>();
    /**
     * modeOfOperation maps a dropdown label to the mode value stored in the SettingsManager.
     * modeOfOperationInv maps a stored value back to a label, which getSettings needs because the
     * IT label for "Three-phase" differs from the stored value.
     */
    private LinkedHashMap<String,String> modeOfOperation = new LinkedHashMap<>(),
        modeOfOperationInv = new LinkedHashMap<>();
    /**
     * Keyed by system port name, the same string shown in comportSelect, so a selection can be
     * turned back into a SerialPort.
     */
    private HashMap<String, SerialPort> comPorts = new HashMap<>();
    /**
     * Label-to-amps map rebuilt by populateFuseSizes; "No sensor" maps to 0, and a fuse size of 0
     * changes how the current fields are range-checked.
     */
    private LinkedHashMap<String,Integer> fuseSizes = new LinkedHashMap<>();
    private LinkedHashMap<Integer,String> fuseSizesInv = new LinkedHashMap<>();
    /**
     * Allowed controller counts 1..n as computed by populateNoOfEvcc; an empty set leaves the
     * count dropdown disabled.
     */
    private LinkedHashSet<Integer> noOfEvcc = new LinkedHashSet<>();
    /**
     * Version label to the boolean flag stored per address. getSettings selects index 1 for true
     * and 0 for false, so the insertion order must stay false then true.
     */
    private LinkedHashMap<String,Boolean> evccVersions = new LinkedHashMap<>();
    /**
     * Relay label to device code, with the inverse used to show a code read from the device; the
     * insertion order is the dropdown order.
     */
    private LinkedHashMap<String, Integer> relayModes = new LinkedHashMap<>();
    private LinkedHashMap<Integer, String> relayModesInv = new LinkedHashMap<>();
    private Button readCfgButton = null,
        writeCfgButton = null,
        refreshButton = null,
        resetButton = null,
        connectButton = null,
        showConfigSchematicButton = null,
        saveConfigButton = null;
    private MenuBar menuBar = null;
    private MenuItem aboutItem = null;
    private Menu helpMenu = null, fileMenu = null;
    private MenuItem closeItem = null;
    /**
     * activePort is the open port used by every bus read and write, and it is null when not
     * connected. selectedPort follows the dropdown and is only opened when Connect is clicked.
     */
    private SerialPort activePort = null,
        selectedPort = null;

    /**
     * activeSettingsManager mirrors the form. confirmSettingsManager receives the read-back after
     * a write so the two can be compared. Both are replaced by clearConfig, and listeners read the
     * field each time rather than keeping a reference.
     */
    private SettingsManager activeSettingsManager = null, confirmSettingsManager = null;
    private Label statusTextField = null;
    private ImageView animatedArrow = null;
    private FileChooser fileChooser = null;
    private HBox bottomBar =  null;

    /**
     * Gives the timestamp suffix of the configuration file auto-saved before each write.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss" );

    /**
     * activeBuffer is the line buffer shared by waitForBusMessage and readNextLine, and each call
     * clears it first. lastConfigString holds the installation answers from the latest
     * getConfigSchematic run, and saveConfig appends them to the saved file.
     */
    private StringBuilder activeBuffer = new StringBuilder(), lastConfigString = new StringBuilder();
    /**
     * running gates every bus loop and is cleared by reset; advancedEnabled mirrors the advanced
     * checkbox and decides whether input currents and relay mode are checked and written.
     */
    private boolean running = false, advancedEnabled = false;
    /**
     * Replaced in start with the value from project.properties; shown in the title bar and the
     * About dialog.
     */
    public static String version = "x.x.x";
    /**
     * Futures of every task submitted to the executor. DeviceChecker polls the device only when
     * all of them are done, so its query never interleaves with a read, write or search. A
     * copy-on-write list lets the checker iterate while the FX thread adds.
     */
    private List<Future<?>> results = new CopyOnWriteArrayList<Future<?>>();
    /**
     * A single thread runs tasks in submission order. A task submitted from inside another task,
     * such as search from startWithComPort, runs only after the current task returns. reset swaps
     * in a new executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created once and started on the first successful connect; later connects and writes only
     * pause and unpause it.
     */
    private DeviceChecker deviceChecker = new DeviceChecker();
    private enum appStateEnum {
        BUS_SEARCH,                 // Updating the list of bus adaptors
        NOT_CONNECTED,              // No device connected
        SEARCH,                     // Searching for homeCLU on the bus
        READING,                    // Reading settings from the device
        CONNECTED,                  // Device connected and idle
        WRITING                     // Writing settings to the device
    }
    /**
     * Written at once by setState, while the matching UI changes are applied later on the FX
     * thread.
     */
    private appStateEnum appState = appStateEnum.BUS_SEARCH;

    /**
     * Builds the window from FXML, looks up each control by its fx:id and attaches listeners that
     * feed activeSettingsManager. It ends with the UI disabled and a port scan queued on the
     * worker.
     */
    public void start(Stage primaryStage) throws Exception {

        Properties properties = new Properties();
        // getResourceAsStream resolves the name next to this class; Properties.load throws if the
        // resource is absent, which aborts start.
        properties.load(getClass().getResourceAsStream("project.properties"));
        version = properties.getProperty("version");

        // Every root.lookup below relies on these FXML ids and control types; a renamed id gives
        // null and a changed type throws ClassCastException on the cast.
        Parent root = FXMLLoader.load(getClass().getResource("home-clu-tool2.fxml"));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream( WINDOW_ICON )));
        primaryStage.setTitle("homeCLU configuration tool " + version);
        primaryStage.setScene(new Scene(root));
        primaryStage.show();
        primaryStage.toFront();

        // bottomBar carries the red, yellow or green style class that setState swaps for each
        // state.
        bottomBar = (HBox) root.lookup("#bottomBar");

        // All info links open an INFORMATION alert titled "Parameter description". Because
        // showAlert allows one alert per title, a second info link does nothing while one
        // description is open.
        networkTypeInfoLink = (Hyperlink) root.lookup("#networkTypeInfoLink");
        networkTypeInfoLink.onMouseClickedProperty().setValue( event -> {
            showInfoPane(primaryStage, NETWORK_TYPE_INFO);
        });

        modeOfOperationInfoLink = (Hyperlink) root.lookup("#modeOfOperationInfoLink");
        modeOfOperationInfoLink.onMouseClickedProperty().setValue( event -> {
            showInfoPane(primaryStage, MODE_OF_OPERATION_INFO);
        });

        mainFuseSizeInfoLink = (Hyperlink) root.lookup("#mainFuseSizeInfoLink");
        mainFuseSizeInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, MAIN_FUSE_SIZE_INFO);
        });

        totalChargingCurrentInfoLink = (Hyperlink) root.lookup("#totalChargingCurrentInfoLink");
        totalChargingCurrentInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, TOTAL_CHARGING_CURRENT_INFO);
        });

        noOfEvccInfoLink = (Hyperlink) root.lookup("#noOfEVCCInfoLink");
        noOfEvccInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, NO_OF_EVCC_INFO);
        });

        evccVersionsInfoLink = (Hyperlink) root.lookup("#evccVersionsInfoLink");
        evccVersionsInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, EVCC_VERSION_INFO);
        });

        input1MaxCurrentInfoLink = (Hyperlink) root.lookup("#input1MaxCurrentInfoLink");
        input1MaxCurrentInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, INPUT1_CURRENT_INFO);
        });

        input2MaxCurrentInfoLink = (Hyperlink) root.lookup("#input2MaxCurrentInfoLink");
        input2MaxCurrentInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, INPUT2_CURRENT_INFO);
        });

        relayModeInfoLink = (Hyperlink) root.lookup("#relayModeInfoLink");
        relayModeInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, RELAY_MODE_INFO);
        });

        comPortInfoLink = (Hyperlink) root.lookup("#comPortInfoLink");
        comPortInfoLink.onMouseClickedProperty().set( event -> {
            showInfoPane(primaryStage, COM_PORT_INFO);
        });

        // The managers must exist before any listener below can fire, because each listener writes
        // into activeSettingsManager.
        activeSettingsManager = new SettingsManager();
        confirmSettingsManager = new SettingsManager();
        // Gives the checker a window to own its "Port not available" and "connection lost" alerts.
        deviceChecker.setOwner(primaryStage);

        fileChooser = new FileChooser();

        resetButton = (Button) root.lookup("#resetButton");
        // clearConfig swaps in empty managers and queues a UI reset. reset then stops the worker
        // and closes the port, leaving the tool in NOT_CONNECTED.
        resetButton.setOnMouseClicked(event -> {
            if (!resetButton.isDisabled()) {
                deviceChecker.pause();
                clearConfig();
                reset();
            }
        });

        showConfigSchematicButton = (Button) root.lookup("#showConfigSchematicButton");
        showConfigSchematicButton.setOnMouseClicked(event -> {
            if (!showConfigSchematicButton.isDisabled()) {
                showConfigSchematic(primaryStage,null);
            }
        });

        // Menus and items are found by position: menu 0 must be File, with Close as its first
        // item, and menu 1 must be Help, with About first.
        menuBar = (MenuBar) root.lookup("#menuBar");
        helpMenu = (Menu) menuBar.getMenus().get(1);
        aboutItem = helpMenu.getItems().get(0);
        aboutItem.setOnAction(event -> {
            showAbout(primaryStage);
        });

        fileMenu = menuBar.getMenus().get(0);
        closeItem = fileMenu.getItems().get(0);
        // Firing a close request routes the menu item through the same setOnCloseRequest handler
        // as the window's close button.
        closeItem.setOnAction(event -> {
            primaryStage.fireEvent(new WindowEvent(primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });

        saveConfigButton = (Button) root.lookup("#saveConfigButton");
        saveConfigButton.setOnMouseClicked(event -> {
            if(!saveConfigButton.isDisabled()) {
                // Saves with inAppDir false, so the user picks the file and is first asked the
                // installation questions; cancelling them saves nothing.
                saveConfig(primaryStage, false, advancedEnabled);
            }
        });

        animatedArrow = (ImageView) root.lookup("#animatedArrow");

        centerProgressSpinner = (ProgressIndicator) root.lookup("#centerProgressSpinner");

        enableAdvancedCheck = (CheckBox) root.lookup("#enableAdvancedCheck");
        advancedBox = (VBox) root.lookup("#advancedSettingsBox");
        // Unticking restores the defaults: both input currents at the minimum current and relay
        // code 0x02 ("Always off"). getSettings ticks the box again when a read returns anything
        // different.
        enableAdvancedCheck.selectedProperty().addListener(( observable, oldValue, newValue ) -> {
            advancedEnabled = newValue;
            if (!advancedEnabled) {
                totalSecondaryCurrent1TextField.setText(Integer.toString(getMinCurrent()));
                totalSecondaryCurrent2TextField.setText(Integer.toString(getMinCurrent()));
                activeSettingsManager.setRelayMode(0x02);
                // The label is looked up through relayModesInv so the dropdown shows the code just
                // stored.
                relayActionSelector.getSelectionModel().select(relayModesInv.get(activeSettingsManager.getRelayMode()));
            }
            advancedBox.setDisable(!newValue);
        });

        comportSelect = (ComboBox) root.lookup("#comportSelectDropdown");
        // A selection turns into the SerialPort from comPorts and enables Connect. A null
        // selection, as after updateComPorts clears it, disables Connect.
        comportSelect.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedPort = comPorts.get((String) newValue);
                connectButton.setDisable(false);
            } else {
                connectButton.setDisable(true);
            }
        });

        connectButton = (Button) root.lookup("#connectButton");
        // Clicking Connect on the port already open does nothing. Otherwise reset runs on the FX
        // thread and may block up to one second waiting for the old worker. startWithComPort is
        // then submitted to the fresh executor.
        connectButton.setOnMouseClicked(event -> {
            if (!connectButton.isDisabled()) {
                if (activePort != null) {
                    if (!activePort.getSystemPortName().equals(selectedPort.getSystemPortName())) {
                        reset();
                        results.add(executor.submit(() -> {
                            startWithComPort(primaryStage, selectedPort);
                        }));
                    }
                } else {
                    reset();
                    results.add(executor.submit(() -> {
                        startWithComPort(primaryStage, selectedPort);
                    }));
                }
            }
        });

        // System.exit also ends the non-daemon DeviceChecker thread, which loops forever.
        primaryStage.setOnCloseRequest(event -> {
            reset();
            System.exit(0);
        });

        refreshButton = (Button) root.lookup("#refreshButton");
        refreshButton.setOnMouseClicked(event -> {
            // The port scan runs on the worker, and updateComPorts posts the new list back to the
            // FX thread itself.
            results.add(executor.submit(() -> {
                updateComPorts(primaryStage);
            }));
        });

        totalSecondaryCurrent1TextField = (TextField) root.lookup("#totalSecondaryCurrent1TextField");
        // Starts with whatever value a new SettingsManager reports for input 1.
        totalSecondaryCurrent1TextField.setText(Integer.toString(activeSettingsManager.getSecondaryTotalCurrent()));
        // With fuse size 0 ("No sensor"), a value is valid from getMinCurrent up to getMaxCurrent
        // (80 for IT, 63 for TN); otherwise it is valid up to the fuse size. For example, with TN
        // and a 25 A fuse, "20" is stored, while "30" or "abc" store -1.
        totalSecondaryCurrent1TextField.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                int val = Integer.parseInt(totalSecondaryCurrent1TextField.getText());
                if (activeSettingsManager.getFuseSize() == 0) {
                    if (val <= getMaxCurrent() && val >= getMinCurrent()) {
                        activeSettingsManager.setSecondaryTotalCurrent1(val);
                    } else {
                        activeSettingsManager.setSecondaryTotalCurrent1(-1);
                    }
                } else {
                    if (val >= getMinCurrent() && val <= activeSettingsManager.getFuseSize()) {
                        activeSettingsManager.setSecondaryTotalCurrent1(val);
                    } else {
                        activeSettingsManager.setSecondaryTotalCurrent1(-1);
                    }
                }
            } catch (NumberFormatException e) {
                activeSettingsManager.setSecondaryTotalCurrent1(-1);
            }
        });
        // Enter moves focus to the next field only when the stored value is valid; otherwise it
        // shows the same error as leaving the field.
        totalSecondaryCurrent1TextField.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                try {
                    if (activeSettingsManager.getSecondaryTotalCurrent() != -1) {
                        totalSecondaryCurrent2TextField.requestFocus();
                    } else {
                        showAlert(primaryStage, VAL_ERROR_STRING, "Invalid current value", getInvalidCurrentString(), Alert.AlertType.ERROR);
                    }
                } catch (NumberFormatException e) {
                }
            }
        });
        // The error class is removed on every focus change before it may be added, so it is never
        // listed twice; the alert appears only when focus leaves a field holding -1.
        totalSecondaryCurrent1TextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            totalSecondaryCurrent1TextField.getStyleClass().remove("error");
            if (!newValue && activeSettingsManager.getSecondaryTotalCurrent() == -1) {
                totalSecondaryCurrent1TextField.getStyleClass().add("error");
                showAlert(primaryStage, VAL_ERROR_STRING, "Invalid current value", getInvalidCurrentString(), Alert.AlertType.ERROR);
            }
        });

        // Same validation as input 1, but stored through setSecondaryTotalCurrent2 and read back
        // with getSecondaryTotalCurrent2.
        totalSecondaryCurrent2TextField = (TextField) root.lookup("#totalSecondaryCurrent2TextField");
        totalSecondaryCurrent2TextField.setText(Integer.toString(activeSettingsManager.getSecondaryTotalCurrent2()));
        totalSecondaryCurrent2TextField.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                int val = Integer.parseInt(totalSecondaryCurrent2TextField.getText());
                if (activeSettingsManager.getFuseSize() == 0) {
                    if (val <= getMaxCurrent() && val >= getMinCurrent()) {
                        activeSettingsManager.setSecondaryTotalCurrent2(val);
                    } else {
                        activeSettingsManager.setSecondaryTotalCurrent2(-1);
                    }
                } else {
                    if (val >= getMinCurrent() && val <= activeSettingsManager.getFuseSize()) {
                        activeSettingsManager.setSecondaryTotalCurrent2(val);
                    } else {
                        activeSettingsManager.setSecondaryTotalCurrent2(-1);
                    }
                }
            } catch (NumberFormatException e) {
                activeSettingsManager.setSecondaryTotalCurrent2(-1);
            }
        });
        totalSecondaryCurrent2TextField.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                try {
                    if (activeSettingsManager.getSecondaryTotalCurrent2() != -1) {
                        relayActionSelector.requestFocus();
                    } else {
                        showAlert(primaryStage, VAL_ERROR_STRING, "Invalid current value", getInvalidCurrentString(), Alert.AlertType.ERROR);
                    }
                } catch (NumberFormatException e) {
                }
            }
        });
        totalSecondaryCurrent2TextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            totalSecondaryCurrent2TextField.getStyleClass().remove("error");
            if (!newValue && activeSettingsManager.getSecondaryTotalCurrent2() == -1) {
                totalSecondaryCurrent2TextField.getStyleClass().add("error");
                showAlert(primaryStage, VAL_ERROR_STRING, "Invalid current value", getInvalidCurrentString(), Alert.AlertType.ERROR);
            }
        });

        // Enabled by a fuse selection; its value also bounds the controller counts offered.
        totalCurrentTextField = (TextField) root.lookup("#totalCurrentTextField");
        // Same range check as the input fields. The allowed controller counts depend on this
        // value, so populateNoOfEvcc is queued to run after the listener returns. Example: TN
        // three-phase with 25 A stored offers 1 to 4 controllers.
        totalCurrentTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                int val = Integer.parseInt(totalCurrentTextField.getText());
                if (activeSettingsManager.getFuseSize() == 0) {
                    if (val <= getMaxCurrent() && val >= getMinCurrent()) {
                        activeSettingsManager.setTotalCurrent(val);
                    } else {
                        activeSettingsManager.setTotalCurrent(-1);
                    }
                } else {
                    if (val >= getMinCurrent() && val <= activeSettingsManager.getFuseSize()) {
                        activeSettingsManager.setTotalCurrent(val);
                    } else {
                        activeSettingsManager.setTotalCurrent(-1);
                    }
                }
            } catch (NumberFormatException e) {
                activeSettingsManager.setTotalCurrent(-1);
            }
            Platform.runLater(() -> {
                populateNoOfEvcc();
            });
        });
        // Enter moves on to the controller-count dropdown only when a valid total current is
        // stored.
        totalCurrentTextField.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                try {
                    if (activeSettingsManager.getTotalCurrent() != -1) {
                        noOfEvccSelector.requestFocus();
                    } else {
                        showAlert(primaryStage, VAL_ERROR_STRING, "Invalid current value", getInvalidCurrentString(), Alert.AlertType.ERROR);
                    }
                } catch (NumberFormatException e) {
                }
            }
        });
        // Leaving the field with an invalid total current marks it with the error class and shows
        // the range alert.
        totalCurrentTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            totalCurrentTextField.getStyleClass().remove("error");
            if (!newValue && activeSettingsManager.getTotalCurrent() == -1) {
                totalCurrentTextField.getStyleClass().add("error");
                showAlert(primaryStage, VAL_ERROR_STRING, "Invalid current value", getInvalidCurrentString(), Alert.AlertType.ERROR);
            }
        });

        /* Initialise these here */
        evccVersions.put("EVCC1", false);
        evccVersions.put("EVCC2",true);

        // The six selectors have ids evccVersionSelector0..5. j is an effectively final copy of i
        // for the lambda, so selector j writes the version flag for index j.
        for (int i = 0; i < 6; i++) {
            ComboBox evccVersionSelector = (ComboBox) root.lookup("#evccVersionSelector"+i);
            int j = i;
            evccVersionSelector.getItems().addAll(evccVersions.keySet());
            evccVersionSelector.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue, newValue ) -> {
                if (newValue != null) {
                    activeSettingsManager.setEvccVersion(j, evccVersions.get(newValue));
                }
            });
            evccVersionSelector.getSelectionModel().clearSelection();
            evccVersionSelectors.add(evccVersionSelector);
        }

        noOfEvccSelector = (ComboBox) root.lookup("#noOfEvccSelector");
        // noOfEvcc is still empty here; populateNoOfEvcc replaces the items once network, mode and
        // total current are set.
        noOfEvccSelector.setItems(FXCollections.observableArrayList(noOfEvcc));
        // A count n enables the first n version selectors. A null selection stores -1 and disables
        // all six, which also makes checkValidParameters skip its version loop.
        noOfEvccSelector.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue, newValue ) -> {
            if (newValue != null) {
                activeSettingsManager.setNoOfEvcc((int)(newValue));
                enableEvccVersionDropdowns(activeSettingsManager.getNoOfEvcc());
            } else {
                enableEvccVersionDropdowns(0);
                activeSettingsManager.setNoOfEvcc(-1);
            }
        });

        // Codes written to the relay register; selectFirst below picks "Always off" (0x02), the
        // same default the advanced checkbox restores.
        relayModes.put("Always off", 0x02);
        relayModesInv.put(0x02, "Always off");
        relayModes.put("On when charging", 0x01);
        relayModesInv.put(0x01, "On when charging");
        relayModes.put("Off when charging", 0x00);
        relayModesInv.put(0x00, "Off when charging");
        relayModes.put("On when error", 0x03);
        relayModesInv.put(0x03, "On when error");

        relayActionSelector = (ComboBox) root.lookup("#relayActionSelector");
        relayActionSelector.setItems(FXCollections.observableArrayList(relayModes.keySet()));
        relayActionSelector.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue, newValue ) -> {
            if (newValue != null) {
                activeSettingsManager.setRelayMode(relayModes.get(newValue));
            }
        });
        relayActionSelector.getSelectionModel().selectFirst();

        // Starts with no usable items; populateModeOfOperation fills it after a network type is
        // chosen.
        modeOfOperationSelector = (ComboBox) root.lookup("#modeOfOperationSelector");
        modeOfOperationSelector.getItems().addAll(modeOfOperation);
        // A new mode can change getMinCurrent, so the total current is cleared. The input currents
        // are cleared in advanced mode or reset to the new minimum otherwise. The controller
        // counts are then recomputed.
        modeOfOperationSelector.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue, newValue ) -> {
            if (newValue != null) {
                activeSettingsManager.setModeOfOperation(modeOfOperation.get(newValue.toString()));
                totalCurrentTextField.clear();
                if (advancedEnabled) {
                    totalSecondaryCurrent1TextField.clear();
                    totalSecondaryCurrent2TextField.clear();
                } else {
                    totalSecondaryCurrent1TextField.setText(Integer.toString(getMinCurrent()));
                    totalSecondaryCurrent2TextField.setText(Integer.toString(getMinCurrent()));
                }
                Platform.runLater(() -> {
                    populateNoOfEvcc();
                });
            }
        });

        // Insertion order is the dropdown order.
        networkMode.add("IT");
        networkMode.add("TN");

        networkTypeSelector = (ComboBox) root.lookup("#networkTypeSelector");
        networkTypeSelector.getItems().addAll(networkMode);
        // The network mode is stored before the two lists are rebuilt because both populate
        // methods read it. A null selection disables the mode dropdown and empties both lists.
        networkTypeSelector.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue, newValue ) -> {
            if (newValue != null) {
                modeOfOperationSelector.setDisable(false);
                activeSettingsManager.setNetworkMode((String) newValue);
            } else {
                activeSettingsManager.setNetworkMode(null);
                modeOfOperationSelector.setDisable(true);
            }
            populateFuseSizes();
            populateModeOfOperation();
        });

        mainFuseSelect = (ComboBox) root.lookup("#mainFuseSelect");
        // The fuse size is the upper bound for every current field, so the total is cleared and
        // must be re-entered. The stored amps come from fuseSizes, with 0 for "No sensor" and -1
        // for no selection.
        mainFuseSelect.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue, newValue ) -> {
            if (newValue != null) {
                totalCurrentTextField.setDisable(false);
                totalCurrentTextField.clear();
                activeSettingsManager.setFuseSize(fuseSizes.get((String) newValue));
            } else {
                activeSettingsManager.setFuseSize(-1);
                totalCurrentTextField.setDisable(true);
            }
            if (advancedEnabled) {
                totalSecondaryCurrent1TextField.clear();
                totalSecondaryCurrent2TextField.clear();
            }
        });

        statusTextField = (Label) root.lookup("#statusTextField");

        // setState defers its UI work with runLater, which runs after start returns. By then
        // readCfgButton and writeCfgButton, looked up below, are assigned.
        setState(appStateEnum.NOT_CONNECTED);

        readCfgButton = (Button) root.lookup("#readCfgButton");
        readCfgButton.setOnMouseClicked(event -> {
            // The read targets a fresh SettingsManager and reaches activeSettingsManager only
            // through the listeners fired when getSettings selects the read values in the form.
            results.add(executor.submit(() -> {
                getSettings(primaryStage, new SettingsManager(), true, true, true);
            }));
        });

        writeCfgButton = (Button) root.lookup("#writeCfgButton");
        // advancedEnabled is copied so the worker uses the value from the moment of the click.
        // Validation and the installation dialogs run here on the FX thread because they use modal
        // dialogs. A null schematic means the user cancelled, and nothing is written.
        writeCfgButton.setOnMouseClicked(event -> {
            if (!writeCfgButton.isDisabled()) {
                boolean advanced = advancedEnabled;
                if (checkValidParameters(primaryStage, advanced)) {
                    String manual = getConfigSchematic(primaryStage);
                    if (manual != null) {
                        results.add(executor.submit(() -> {
                            writeSettings(primaryStage, advanced, manual);
                        }));
                    }
                }
            }
        });

        // Controls stay disabled until a port is connected; the first port scan runs on the
        // worker.
        enableUI(false);
        results.add(executor.submit(() -> {
            updateComPorts(primaryStage);
        }));
    }

    /**
     * Builds the range hint for the current fields, naming the fuse size in amps unless the fuse
     * is "No sensor" (0). Example: TN, 32 A fuse, "Single-phase only" gives "between 6A and 32A".
     */
    String getInvalidCurrentString() {
        if (activeSettingsManager.getFuseSize() == 0) {
            return "Please enter a value between " + getMinCurrent() + "A and the main fuse size.";
        } else {
            return "Please enter a value between " + getMinCurrent() + "A and " + activeSettingsManager.getFuseSize() + "A, the main fuse size.";
        }
    }

    /**
     * Upper bound for currents when no fuse size is set: 80 A for IT and 63 A for any other
     * network. It returns -1 with no network, and then no value can pass the range check.
     */
    int getMaxCurrent() {
        if (activeSettingsManager.getNetworkMode() != null) {
            return activeSettingsManager.getNetworkMode().equals("IT") ? 80 : 63;
        } else {
            return -1;
        }
    }

    /**
     * Lower bound for currents: 11 A for IT with stored mode "Three-phase", and 6 A for every
     * other case, including when network or mode is missing. Both three-phase labels store
     * "Three-phase".
     */
    int getMinCurrent() {
        if (activeSettingsManager.getNetworkMode() != null && activeSettingsManager.getModeOfOperation() != null) {
            return activeSettingsManager.getModeOfOperation().equals("Three-phase")
                    && activeSettingsManager.getNetworkMode().equals("IT") ? 11 : 6;
        } else {
            return 6;
        }
    }

    /**
     * Shows the modal About dialog centred on the owner. The owner's centre is taken now. The
     * showing handler hides the popup and the shown handler moves it using its real size before
     * showing it again. Example: owner x=100, width 800 gives centre 500, and a 300-wide popup
     * lands at x=350.
     */
    void showAbout(Stage owner) {
        Parent root = null;
        try {
            root = FXMLLoader.load(getClass().getResource("about-dialog.fxml"));
        } catch (IOException e) {
        }

        double centerXPosition = owner.getX() + owner.getWidth() / 2d;
        double centerYPosition = owner.getY() + owner.getHeight() / 2d;

        Stage popup = new Stage();
        popup.initOwner(owner);
        popup.initModality(Modality.APPLICATION_MODAL);
        popup.setTitle("About");
        popup.setOnShowing(event -> {
            popup.hide();
        });
        popup.setOnShown(event -> {
            popup.setX(centerXPosition - popup.getWidth() / 2d);
            popup.setY(centerYPosition - popup.getHeight() / 2d);
            popup.show();

        });

        popup.setScene(new Scene(root));

        Label versionLabel = (Label) root.lookup("#versionLabel");
        versionLabel.setText("Version " + version);

        Hyperlink supportLink = (Hyperlink) root.lookup("#supportLink");
        supportLink.setOnAction(event -> {
            // Opens the link's own text through HostServices, so the FXML text must be a full
            // address.
            getHostServices().showDocument(supportLink.getText());
        });

        Button closeButton = (Button) root.lookup("#closeButton");
        closeButton.setOnMouseClicked(event -> {
            popup.close();
        });

        popup.show();
        ((Stage) popup.getScene().getWindow()).getIcons().add(new Image(getClass().getResourceAsStream(WINDOW_ICON)));
    }

    /**
     * Shows the info text in a modal information alert with no header.
     */
    void showInfoPane(Stage owner, String msg) {
        showAlert(owner, "Parameter description", null, msg, Alert.AlertType.INFORMATION);
    }

    /**
     * Passes only when the SettingsManager reports no invalid parameters and a version is selected
     * for each of the first getNoOfEvcc() addresses. On failure it shows the popup listing what is
     * missing and returns false.
     */
    boolean checkValidParameters(Stage stage, boolean checkadvanced) {
        boolean evccVersionsSet = true;
        for (int i = 0; i < activeSettingsManager.getNoOfEvcc(); i++) {
            evccVersionsSet = evccVersionsSet && evccVersionSelectors.get(i).getSelectionModel().getSelectedItem() != null;
        }
        if (activeSettingsManager.getInvalidParameters(checkadvanced).size() > 0 || !evccVersionsSet) {
            showWritePopup(stage);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lists each name from getInvalidParameters and then "Charge controller addr. n version" for
     * each enabled selector left empty. It uses the same show, hide and re-show centring as
     * showAbout.
     */
    void showWritePopup(Stage owner) {
        Parent root = null;
        try {
            root = FXMLLoader.load(getClass().getResource("popup-dialog.fxml"));
        } catch (IOException e) {
        }

        Stage popup = new Stage();

        double centerXPosition = owner.getX() + owner.getWidth() / 2d;
        double centerYPosition = owner.getY() + owner.getHeight() / 2d;

        popup.initOwner(owner);
        popup.initModality(Modality.APPLICATION_MODAL);
        popup.setScene(new Scene(root));
        popup.setOnShowing(event -> {
            popup.hide();
        });
        popup.setOnShown(event -> {
            popup.setX(centerXPosition - popup.getWidth() / 2d);
            popup.setY(centerYPosition - popup.getHeight() / 2d);
            popup.show();

        });

        VBox paramList = (VBox) root.lookup("#paramList");
        for (String s : activeSettingsManager.getInvalidParameters(advancedEnabled)) {
            Label param = new Label();
            param.setText(s);
            paramList.getChildren().add(param);
        }

        for (int i = 0; i < activeSettingsManager.getNoOfEvcc(); i++) {
            if (evccVersionSelectors.get(i).getSelectionModel().getSelectedItem() == null) {
                Label param = new Label();
                param.setText("Charge controller addr. " + (i+1) + " version");
                paramList.getChildren().add(param);
            }
        }

        Button cancelButton = (Button) root.lookup("#cancelButton");
        cancelButton.setOnMouseClicked(event -> {
            popup.close();
        });

        popup.show();
        ((Stage) popup.getScene().getWindow()).getIcons().add(new Image(getClass().getResourceAsStream(WINDOW_ICON)));
    }

    /**
     * Both maps are cleared first, so switching from IT to TN removes 80 A. 16 to 63 A are offered
     * for both networks, 80 A only for IT, and "No sensor" (0) always comes last. A null network
     * empties the list and disables it.
     */
    void populateFuseSizes() {
        fuseSizesInv.clear();
        fuseSizes.clear();
        if (activeSettingsManager.getNetworkMode() != null) {
            fuseSizes.put("16A", 16);
            fuseSizesInv.put(16,"16A");
            fuseSizes.put("20A", 20);
            fuseSizesInv.put(20,"20A");
            fuseSizes.put("25A", 25);
            fuseSizesInv.put(25,"25A");
            fuseSizes.put("32A", 32);
            fuseSizesInv.put(32,"32A");
            fuseSizes.put("40A", 40);
            fuseSizesInv.put(40,"40A");
            fuseSizes.put("50A", 50);
            fuseSizesInv.put(50,"50A");
            fuseSizes.put("63A", 63);
            fuseSizesInv.put(63,"63A");
            if (activeSettingsManager.getNetworkMode().equals("IT")) {
                fuseSizes.put("80A", 80);
                fuseSizesInv.put(80,"80A");
            }
            fuseSizes.put("No sensor", 0);
            fuseSizesInv.put(0,"No sensor");
            mainFuseSelect.setDisable(false);
        } else {
            mainFuseSelect.setDisable(true);
        }
        mainFuseSelect.setItems(FXCollections.observableArrayList(fuseSizes.keySet()));
    }

    /**
     * Computes the highest controller count allowed by network, stored mode and valid total
     * current, then offers 1..n. Examples: IT rotation at 22 A gives 6, TN rotation at 10 A gives
     * 3, TN three-phase at 25 A gives 25/6=4, and any single-phase-only case at 12 A or more gives
     * 2. A total of -1 or a missing setting gives 0.
     */
    void populateNoOfEvcc() {
        noOfEvcc.clear();

        int numEvcc = 0;

        String mode = activeSettingsManager.getModeOfOperation();
        String network = activeSettingsManager.getNetworkMode();
        int current = activeSettingsManager.getTotalCurrent();

        if (mode != null && network != null && current != -1) {
            if (network.equals("IT")) {
                // The later threshold overwrites the earlier one, so the largest threshold reached
                // wins.
                if (mode.equals("Single-phase only")) {
                    if (current >= 6) {
                        numEvcc = 1;
                    }
                    if (current >= 12) {
                        numEvcc = 2;
                    }
                }
                if (mode.equals("Single-phase rotation")) {
                    if (current >= 6) {
                        numEvcc = 1;
                    }
                    if (current >= 11) {
                        numEvcc = 3;
                    }
                    if (current >= 22) {
                        numEvcc = 6;
                    }
                }
                if (mode.equals("Three-phase")) {
                    // For IT three-phase, the count is current / (√3 × 6) rounded down and capped
                    // at 5, the most a transformer supports. For example, 32 A / 10.39 gives 3, and
                    // 63 A gives 6 and 80 A gives 7.7, both capped to 5.
                    numEvcc = Math.min((int) (current / (Math.sqrt(3d) * 6d)), 5);
                }
            }

            if (network.equals("TN")) {
                if (mode.equals("Single-phase only")) {
                    if (current >= 6) {
                        numEvcc = 1;
                    }
                    if (current >= 12) {
                        numEvcc = 2;
                    }
                }
                if (mode.equals("Single-phase rotation")) {
                    if (current >= 6) {
                        numEvcc = 3;
                    }
                    if (current >= 12) {
                        numEvcc = 6;
                    }
                }
                if (mode.equals("Three-phase")) {
                    // Integer division gives one controller per 6 A, capped at 6; for example, 40
                    // A gives 6 and 11 A gives 1.
                    numEvcc = Math.min(current / 6, 6);
                }
            }
        }

        for (int i = 1; i < numEvcc + 1; i++) {
            noOfEvcc.add(i);
        }

        // When n is 0 the list is empty and the dropdown is disabled until a valid total current
        // is entered.
        noOfEvccSelector.setItems(FXCollections.observableArrayList(noOfEvcc));
        if (numEvcc == 0) {
            noOfEvccSelector.setDisable(true);
        } else {
            noOfEvccSelector.setDisable(false);
        }
    }

    /**
     * Both networks offer two single-phase labels that store their own text. The third label
     * differs by network but always stores "Three-phase". The inverse map is not cleared, but its
     * "Three-phase" key is overwritten on every call, so it follows the latest network.
     */
    void populateModeOfOperation() {
        String nm = activeSettingsManager.getNetworkMode();
        modeOfOperation.clear();
        if (nm != null) {
            modeOfOperation.put("Single-phase only", "Single-phase only");
            modeOfOperationInv.put("Single-phase only", "Single-phase only");
            modeOfOperation.put("Single-phase rotation", "Single-phase rotation");
            modeOfOperationInv.put("Single-phase rotation", "Single-phase rotation");
            if (nm.equals("IT")) {
                modeOfOperation.put("Three-phase with transformer", "Three-phase");
                modeOfOperationInv.put("Three-phase", "Three-phase with transformer");
            } else {
                modeOfOperation.put("Three-phase", "Three-phase");
                modeOfOperationInv.put("Three-phase", "Three-phase");
            }
        }
        modeOfOperationSelector.setItems(FXCollections.observableArrayList(modeOfOperation.keySet()));
    }

    /**
     * Enables selectors 0..active-1 and disables the rest; an active count of 0 or -1 disables all
     * six.
     */
    void enableEvccVersionDropdowns(int active) {
        int i = 0;
        for (ComboBox selector: evccVersionSelectors) {
            selector.setDisable(i < active ? false : true);
            i++;
        }
    }

    /**
     * Called by JavaFX when the application shuts down, it clears the form and stops bus work
     * before the platform exits.
     */
    @Override
    public void stop() throws Exception {
        running = false;
        clearConfig();
        reset();
        super.stop();
    }

    /**
     * Reads the device again into confirmSettingsManager, without touching the UI, showing errors
     * or resetting, and compares it with the form values using equals(..., true). With toUI false,
     * getSettings leaves the state at READING and the checker paused, so the caller must restore
     * both.
     */
    boolean checkWrittenSettings(Stage owner) {
        getSettings(owner, confirmSettingsManager, false, false, false);
        return activeSettingsManager.equals(confirmSettingsManager, true);
    }

    /**
     * Must run on the FX thread because it blocks in showAndWait. It adds one button per
     * alternative and a Cancel button, and returns the clicked button's text, or null for Cancel.
     */
    String showAlternativeDialog(Stage owner, String title, String... args) {
        ArrayList<ButtonType> buttonTypes = new ArrayList<>();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Specify installation");
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(getClass().getResourceAsStream(WINDOW_ICON)));
        alert.setHeaderText(title);
        alert.setContentText("Choose one below.");
        alert.initOwner(owner);
        alert.initModality(Modality.APPLICATION_MODAL);

        for (String alt: args) {
            buttonTypes.add(new ButtonType(alt));
        }
        alert.getDialogPane().requestFocus();
        buttonTypes.add(new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.getButtonTypes().setAll(buttonTypes);

        Optional<ButtonType> result = alert.showAndWait();
        // A Cancel button is always present, so closing the dialog also yields a result and get()
        // does not fail.
        if (result.get().getButtonData().equals(ButtonBar.ButtonData.CANCEL_CLOSE)) {
            return null;
        } else {
            return result.get().getText();
        }
    }

    /**
     * Picks the schematic resource from network, stored mode and controller count, asking
     * installation questions only where one diagram is not enough. It records the answers in
     * lastConfigString. It returns null on Cancel, and also when no branch matches, such as a
     * count of -1. Example: IT rotation, no transformer, 2 controllers, address 1 on L2 and L3
     * gives IMG_IT_SPR_2C_L2L3_L1L2.
     */
    String getConfigSchematic(Stage owner) {
        String img = null;

        lastConfigString.setLength(0);
        lastConfigString.append("Installation spec: ");
        lastConfigString.append("\r\n");

        if (activeSettingsManager.getNetworkMode().equals("IT")) {
            if (activeSettingsManager.getModeOfOperation().equals("Single-phase only")) {
                String result = showAlternativeDialog(owner, "Does installation use a transformer?", "No", "Single-phase");
                lastConfigString.append(" - "); lastConfigString.append("Transformer: "); lastConfigString.append(result); lastConfigString.append("\r\n");
                if (result == null) {
                    return null;
                } else {
                    switch (result) {
                        case NO_TRAFO:
                            if (activeSettingsManager.getNoOfEvcc() == 1) {
                                img = IMG_IT_SP_1C;
                            }
                            if (activeSettingsManager.getNoOfEvcc() == 2) {
                                img = IMG_IT_SP_2C;
                            }
                            break;
                        case TRAFO_1PH:
                            if (activeSettingsManager.getNoOfEvcc() == 1) {
                                img = IMG_IT_SP_1C_1PHTRAFO;
                            }
                            if (activeSettingsManager.getNoOfEvcc() == 2) {
                                img = IMG_IT_SP_2C_1PHTRAFO;
                            }
                            break;
                    }
                }
            }
            if (activeSettingsManager.getModeOfOperation().equals("Single-phase rotation")) {
                // The literal "No" passed here equals NO_TRAFO, so the switch below still matches
                // it.
                String trafo = showAlternativeDialog(owner, "Does installation include a transformer?", "No", TRAFO_1PH, TRAFO_3PH);
                lastConfigString.append(" - "); lastConfigString.append("Transformer: "); lastConfigString.append(trafo); lastConfigString.append("\r\n");
                if (trafo == null) {
                    return null;
                } else {
                    switch (trafo) {
                        case NO_TRAFO:
                            if (activeSettingsManager.getNoOfEvcc() == 1) {
                                String phase = showAlternativeDialog(owner, "What phases will the charger be connected to?", PHASE_L1_L2, PHASE_L3_L1, PHASE_L2_L3);
                                if (phase == null) {
                                    return null;
                                } else {
                                    lastConfigString.append(" - "); lastConfigString.append("Phases: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                                    if (phase.equals(PHASE_L1_L2)) {
                                        img = IMG_IT_SPR_1C_L1_L2;
                                    }
                                    if (phase.equals(PHASE_L2_L3)) {
                                        img = IMG_IT_SPR_1C_L2_L3;
                                    }
                                    if (phase.equals(PHASE_L3_L1)) {
                                        img = IMG_IT_SPR_1C_L3_L1;
                                    }
                                }
                            }
                            if (activeSettingsManager.getNoOfEvcc() == 2) {
                                String phase = showAlternativeDialog(owner, "What phases are connected to the charge controller with address 1?", PHASE_L1_L2, PHASE_L3_L1, PHASE_L2_L3);
                                lastConfigString.append(" - "); lastConfigString.append("Phase Addr. 1: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                                if (phase == null) {
                                    return null;
                                } else {
                                    if (phase.equals(PHASE_L1_L2)) {
                                        img = IMG_IT_SPR_2C_L1L2_L3L1;
                                    }
                                    if (phase.equals(PHASE_L2_L3)) {
                                        img = IMG_IT_SPR_2C_L2L3_L1L2;
                                    }
                                    if (phase.equals(PHASE_L3_L1)) {
                                        img = IMG_IT_SPR_2C_L3L1_L2L3;
                                    }
                                }
                            }
                            if (activeSettingsManager.getNoOfEvcc() == 3) {
                                img = IMG_IT_SPR_3C;
                            }
                            // Any count from 4 to 6 uses the six-station diagram.
                            if (activeSettingsManager.getNoOfEvcc() > 3) {
                                img = IMG_IT_SPR_6C;
                            }
                            break;
                        case TRAFO_1PH:
                            if (activeSettingsManager.getNoOfEvcc() == 1) {
                                String phase = showAlternativeDialog(owner, "What phases will the charger be connected to?", PHASE_L1_L2, PHASE_L3_L1, PHASE_L2_L3);
                                lastConfigString.append(" - "); lastConfigString.append("Phases: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                                if (phase == null) {
                                    return null;
                                } else {
                                    if (phase.equals(PHASE_L1_L2)) {
                                        img = IMG_IT_SPR_1C_L1_L2_1PHTRAFO;
                                    }
                                    if (phase.equals(PHASE_L2_L3)) {
                                        img = IMG_IT_SPR_1C_L2_L3_1PHTRAFO;
                                    }
                                    if (phase.equals(PHASE_L3_L1)) {
                                        img = IMG_IT_SPR_1C_L3_L1_1PHTRAFO;
                                    }
                                }
                            }
                            if (activeSettingsManager.getNoOfEvcc() == 2) {
                                String phase = showAlternativeDialog(owner, "What phases are connected to the charge controller with address 1?", PHASE_L1_L2, PHASE_L3_L1, PHASE_L2_L3);
                                lastConfigString.append(" - "); lastConfigString.append("Phases Addr. 1: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                                if (phase == null) {
                                    return null;
                                } else {
                                    if (phase.equals(PHASE_L1_L2)) {
                                        img = IMG_IT_SPR_2C_L1L2_L3L1_1PHTRAFO;
                                    }
                                    if (phase.equals(PHASE_L2_L3)) {
                                        img = IMG_IT_SPR_2C_L2L3_L1L2_1PHTRAFO;
                                    }
                                    if (phase.equals(PHASE_L3_L1)) {
                                        img = IMG_IT_SPR_2C_L3L1_L2L3_1PHTRAFO;
                                    }
                                }
                            }
                            // With a single-phase transformer, three or more controllers share the
                            // three-station diagram.
                            if (activeSettingsManager.getNoOfEvcc() >= 3) {
                                img = IMG_IT_SPR_3C_1PHTRAFO;
                            }
                            break;
                        case TRAFO_3PH:
                            if (activeSettingsManager.getNoOfEvcc() == 1) {
                                String phase = showAlternativeDialog(owner, "What phase will the charger be connected to?", PHASE_L1, PHASE_L2, PHASE_L3);
                                lastConfigString.append(" - "); lastConfigString.append("Phase: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                                if (phase == null) {
                                    return null;
                                } else {
                                    if (phase.equals(PHASE_L1)) {
                                        img = IMG_IT_SPR_1C_3PHTRAFO_1PH_L1;
                                    }
                                    if (phase.equals(PHASE_L2)) {
                                        img = IMG_IT_SPR_1C_3PHTRAFO_1PH_L2;
                                    }
                                    if (phase.equals(PHASE_L3)) {
                                        img = IMG_IT_SPR_1C_3PHTRAFO_1PH_L3;
                                    }
                                }
                            }
                            // The first phase choice fixes the pair: L1 leads to a second question
                            // with L2 or L3, while L2 implies L2 and L3 without asking.
                            if (activeSettingsManager.getNoOfEvcc() == 2) {
                                String phase = showAlternativeDialog(owner, "What phase will the first charger be connected to?", PHASE_L1, PHASE_L2);
                                lastConfigString.append(" - "); lastConfigString.append("Phase charger 1: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                                if (phase == null) {
                                    return null;
                                } else {
                                    if (phase.equals(PHASE_L1)) {
                                        String phase2 = showAlternativeDialog(owner, "What phase will the second charger be connected to?", PHASE_L2, PHASE_L3);
                                        lastConfigString.append(" - "); lastConfigString.append("Phase charger 2: "); lastConfigString.append(phase2); lastConfigString.append("\r\n");
                                        if (phase2 == null) {
                                            return null;
                                        } else {
                                            if (phase2.equals(PHASE_L2)) {
                                                img = IMG_IT_SPR_2C_3PHTRAFO_1PH_L1_L2;
                                            }
                                            if (phase2.equals(PHASE_L3)) {
                                                img = IMG_IT_SPR_2C_3PHTRAFO_1PH_L1_L3;
                                            }
                                        }
                                    }
                                    if (phase.equals(PHASE_L2)) {
                                        img = IMG_IT_SPR_2C_3PHTRAFO_1PH_L2_L3;
                                    }
                                }
                            }
                            if (activeSettingsManager.getNoOfEvcc() == 3) {
                                img = IMG_IT_SPR_3C_3PHTRAFO_1PH;
                            }
                            if (activeSettingsManager.getNoOfEvcc() > 3) {
                                img = IMG_IT_SPR_6C_3PHTRAFO_1PH;
                            }
                            break;
                    }
                }

            }
            // Only the stored value "Three-phase" reaches here, which is the value behind the IT
            // label "Three-phase with transformer"; any count above 1 uses the five-station
            // diagram.
            if (activeSettingsManager.getModeOfOperation().equals("Three-phase")) {
                if (activeSettingsManager.getNoOfEvcc() == 1) {
                    img = IMG_IT_TP_1C_3PHTRAFO;
                }
                if (activeSettingsManager.getNoOfEvcc() > 1) {
                    img = IMG_IT_TP_5C_3PHTRAFO;
                }
            }
        }

        // For TN, the single-phase-only and three-phase cases need no questions, and rotation asks
        // only for one or two controllers.
        if (activeSettingsManager.getNetworkMode().equals("TN")) {
            if (activeSettingsManager.getModeOfOperation().equals("Single-phase only")) {
                if (activeSettingsManager.getNoOfEvcc() == 1) {
                    img = IMG_TN_SP_1C;
                }
                if (activeSettingsManager.getNoOfEvcc() == 2) {
                    img = IMG_TN_SP_2C;
                }
            }
            if (activeSettingsManager.getModeOfOperation().equals("Single-phase rotation")) {
                if (activeSettingsManager.getNoOfEvcc() == 1) {
                    String phase = showAlternativeDialog(owner, "What phases will the charger be connected to?", PHASE_L1, PHASE_L2, PHASE_L3);
                    lastConfigString.append(" - "); lastConfigString.append("Phase: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                    if (phase ==  null) {
                        return null;
                    } else {
                        switch (phase) {
                            case PHASE_L1:
                                img = IMG_TN_SPR_1C_L1;
                                break;
                            case PHASE_L2:
                                img = IMG_TN_SPR_1C_L2;
                                break;
                            case PHASE_L3:
                                img = IMG_TN_SPR_1C_L3;
                                break;
                        }
                    }
                }
                if (activeSettingsManager.getNoOfEvcc() == 2) {
                    String phase = showAlternativeDialog(owner, "What phases will the chargers be connected to?", PHASE_L1_L2, PHASE_L1_L3, PHASE_L2_L3);
                    lastConfigString.append(" - "); lastConfigString.append("Phases: "); lastConfigString.append(phase); lastConfigString.append("\r\n");
                    if (phase ==  null) {
                        return null;
                    } else {
                        switch (phase) {
                            case PHASE_L1_L2:
                                img = IMG_TN_SPR_2C_L1_L2;
                                break;
                            case PHASE_L1_L3:
                                img = IMG_TN_SPR_2C_L1_L3;
                                break;
                            case PHASE_L2_L3:
                                img = IMG_TN_SPR_2C_L2_L3;
                                break;
                        }
                    }
                }
                if (activeSettingsManager.getNoOfEvcc() == 3) {
                    img = IMG_TN_SPR_3C;
                }
                if (activeSettingsManager.getNoOfEvcc() > 3) {
                    img = IMG_TN_SPR_6C;
                }
            }
            if (activeSettingsManager.getModeOfOperation().equals("Three-phase")) {
                if (activeSettingsManager.getNoOfEvcc() == 1) {
                    img = IMG_TN_TP_1C;
                }
                if (activeSettingsManager.getNoOfEvcc() > 1) {
                    img = IMG_TN_TP_6C;
                }
            }
        }

        // Callers treat null as "do not continue", whether the user cancelled or no diagram
        // matched.
        return img;
    }

    /**
     * Wrapped in runLater because writeSettings calls it from the worker. A non-null manualimg
     * skips the installation questions and shows the diagram chosen before the write.
     */
    void showConfigSchematic(Stage owner, String manualimg) {

        Platform.runLater(() -> {
            if (checkValidParameters(owner, false)) {

                String manual;

                if (manualimg != null) {
                    manual = manualimg;
                } else {
                    manual = getConfigSchematic(owner);
                }

                if (manual != null) {
                    Parent root = null;
                    try {
                        root = FXMLLoader.load(getClass().getResource("manual-dialog.fxml"));
                    } catch (IOException e) {
                    }

                    Stage popup = new Stage();

                    try {
                        // The image is decoded separately so the save button can write it as PNG;
                        // if reading fails, the save button keeps no handler and the dialog still
                        // opens.
                        BufferedImage bufferedImage = ImageIO.read(getClass().getResourceAsStream(manual));

                        Button saveButton = (Button) root.lookup("#saveButton");
                        saveButton.onMouseClickedProperty().set(event -> {
                            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                            fileChooser.getExtensionFilters().setAll(new FileChooser.ExtensionFilter(".png", "*.png"));
                            fileChooser.setInitialFileName("*.png");
                            fileChooser.setTitle("Save schematic");
                            File f;
                            try {
                                f = fileChooser.showSaveDialog(popup);
                                if (f != null) {
                                    ImageIO.write(bufferedImage, "png", f);
                                }
                            } catch (IOException e) {
                            }
                        });
                    } catch (IOException e) {
                    }


                    // The ImageView loads the resource again as a JavaFX Image.
                    ImageView manualImage = (ImageView) root.lookup("#manualImage");
                    manualImage.setImage(new Image(getClass().getResourceAsStream(manual)));

                    Button closeButton = (Button) root.lookup("#closeButton");
                    closeButton.onMouseClickedProperty().set(event -> {
                        popup.close();
                    });

                    double centerXPosition = owner.getX() + owner.getWidth() / 2d;
                    double centerYPosition = owner.getY() + owner.getHeight() / 2d;

                    popup.initOwner(owner);
                    popup.initModality(Modality.APPLICATION_MODAL);
                    popup.setTitle("Schematic");
                    popup.setScene(new Scene(root));
                    popup.setOnShowing(event -> {
                        popup.hide();
                    });
                    popup.setOnShown(event -> {
                        popup.setX(centerXPosition - popup.getWidth() / 2d);
                        popup.setY(centerYPosition - popup.getHeight() / 2d);
                        popup.show();
                    });

                    popup.show();
                    ((Stage) popup.getScene().getWindow()).getIcons().add(new Image(getClass().getResourceAsStream(WINDOW_ICON)));
                }
            }
        });
    }

    /**
     * Disables every control, then re-enables the set that suits the new state. In CONNECTED,
     * field availability follows the stored values: a total of -1 keeps the count and total
     * disabled, and a null network keeps mode and fuse disabled.
     */
    void setState(appStateEnum newState) {
        appState = newState;
        Platform.runLater(() -> {
            bottomBar.getStyleClass().removeAll("green","yellow","red");
            switch (appState) {
                case BUS_SEARCH: {
                    statusTextField.setText("Updating bus adaptors");
                    break;
                }
                case NOT_CONNECTED: {
                    bottomBar.getStyleClass().add("red");
                    statusTextField.setText("Not connected");
                    break;
                }
                case SEARCH: {
                    bottomBar.getStyleClass().add("yellow");
                    statusTextField.setText("Searching");
                    break;
                }
                case READING: {
                    bottomBar.getStyleClass().add("yellow");
                    statusTextField.setText("Reading");
                    break;
                }
                case WRITING: {
                    bottomBar.getStyleClass().add("yellow");
                    statusTextField.setText("Writing");
                    break;
                }
                case CONNECTED: {
                    bottomBar.getStyleClass().add("green");
                    statusTextField.setText("Connected");
                    break;
                }
            }
            enableEvccVersionDropdowns(0);
            animatedArrow.setVisible(false);
            // Connect follows the port selection in every state, so it can be pressed even while
            // searching or writing.
            connectButton.setDisable(comportSelect.getSelectionModel().getSelectedItem() == null);
            noOfEvccSelector.setDisable(true);
            networkTypeSelector.setDisable(true);
            modeOfOperationSelector.setDisable(true);
            totalCurrentTextField.setDisable(true);
            mainFuseSelect.setDisable(true);
            showConfigSchematicButton.setDisable(true);
            writeCfgButton.setDisable(true);
            readCfgButton.setDisable(true);
            enableAdvancedCheck.setDisable(true);
            advancedBox.setDisable(true);
            refreshButton.setDisable(true);
            comportSelect.setDisable(true);
            saveConfigButton.setDisable(true);
            centerProgressSpinner.setVisible(false);
            switch (appState) {
                case BUS_SEARCH:
                case SEARCH: {
                    centerProgressSpinner.setVisible(true);
                    break;
                }
                case NOT_CONNECTED: {
                    comportSelect.setDisable(false);
                    refreshButton.setDisable(false);
                    break;
                }
                case READING: {
                    animatedArrow.setRotate(180d);
                    animatedArrow.setVisible(true);
                    break;
                }
                case WRITING: {
                    animatedArrow.setRotate(0d);
                    animatedArrow.setVisible(true);
                    break;
                }
                case CONNECTED: {
                    noOfEvccSelector.setDisable(activeSettingsManager.getTotalCurrent() == -1);
                    networkTypeSelector.setDisable(false);
                    modeOfOperationSelector.setDisable(activeSettingsManager.getNetworkMode() == null);
                    totalCurrentTextField.setDisable(activeSettingsManager.getTotalCurrent() == -1);
                    showConfigSchematicButton.setDisable(false);
                    mainFuseSelect.setDisable(activeSettingsManager.getNetworkMode() == null);
                    writeCfgButton.setDisable(false);
                    saveConfigButton.setDisable(false);
                    readCfgButton.setDisable(false);
                    enableAdvancedCheck.setDisable(false);
                    advancedBox.setDisable(!advancedEnabled);
                    refreshButton.setDisable(false);
                    comportSelect.setDisable(false);
                    enableEvccVersionDropdowns(activeSettingsManager.getNoOfEvcc());
                    break;
                }
            }
        });
    }

    /**
     * Toggles the main form controls together; with enabled true, only as many version selectors
     * as the stored count are enabled.
     */
    public void enableUI(boolean enabled) {
        enableEvccVersionDropdowns(enabled ? activeSettingsManager.getNoOfEvcc() : 0);
        noOfEvccSelector.setDisable(!enabled);
        networkTypeSelector.setDisable(!enabled);
        modeOfOperationSelector.setDisable(!enabled);
        totalCurrentTextField.setDisable(!enabled);
        mainFuseSelect.setDisable(!enabled);
        writeCfgButton.setDisable(!enabled);
        readCfgButton.setDisable(!enabled);
        enableAdvancedCheck.setDisable(!enabled);
        refreshButton.setDisable(!enabled);
    }

    /**
     * Runs on the worker; it rebuilds comPorts from the current system list and replaces the
     * dropdown items on the FX thread. With no ports found it shows an error and the list becomes
     * empty.
     */
    void updateComPorts(Stage owner) {
        comPorts.clear();
        for (SerialPort sp : SerialPort.getCommPorts()) {
            comPorts.put(sp.getSystemPortName(),sp);
        }
        if (comPorts.size() == 0) {
            showAlert(owner, COM_ERROR_STRING, "No COM ports found", "Connect your Norvolt USB-RS485 interface to your computer and click the refresh button to find the correct COM port.",
                    Alert.AlertType.ERROR);
        }
        // Update UI with new port list here
        Platform.runLater(() -> {
            comportSelect.getSelectionModel().clearSelection();
            comportSelect.setItems(FXCollections.observableArrayList(comPorts.keySet()));
        });
    }

    /**
     * Clears every selection on the FX thread. The literal "6" equals getMinCurrent whenever mode
     * or network is unset, and index 0 is "Always off".
     */
    void resetUI() {
        Platform.runLater(() -> {
            for (int i = 0; i < 6; i++) {
                evccVersionSelectors.get(i).getSelectionModel().clearSelection();
            }
            modeOfOperation.clear();
            modeOfOperationSelector.setItems(FXCollections.observableArrayList(modeOfOperation));
            modeOfOperationSelector.getSelectionModel().clearSelection();
            noOfEvccSelector.getSelectionModel().clearSelection();
            networkTypeSelector.getSelectionModel().clearSelection();
            totalCurrentTextField.clear();
            totalSecondaryCurrent1TextField.setText("6");
            totalSecondaryCurrent2TextField.setText("6");
            relayActionSelector.getSelectionModel().select(0);
            mainFuseSelect.getSelectionModel().clearSelection();
        });
    }

    /**
     * New managers drop any values that listeners had stored; resetUI then clears the form to
     * match.
     */
    void clearConfig() {
        activeSettingsManager = new SettingsManager();
        confirmSettingsManager = new SettingsManager();
        resetUI();
    }

    /**
     * Shuts down the worker, waits at most one second for queued tasks, and replaces it with a
     * fresh executor so later buttons can still submit work. Clearing running first makes the bus
     * loops in the old tasks exit, and the device checker is paused until the next connect. The old
     * port is closed last.
     */
    void reset() {
        running = false;
        deviceChecker.pause();
        setState(appStateEnum.NOT_CONNECTED);
        executor.shutdown();
        try {
            executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        executor = Executors.newSingleThreadExecutor();
        if (activePort != null) {
            activePort.closePort();
        }
        activePort = null;
    }

    /**
     * Waits up to 30 s for the device, and running false ends it at once. A round that sees the
     * tool-present query replies to it and counts as found if no repeat query follows within 3 s.
     * A round that sees nothing sends the same "01" query getSettings uses, and a reply containing
     * '&' and longer than 10 characters counts as found.
     */
    void search(Stage owner) {
        setState(appStateEnum.SEARCH);
        boolean found = false;
        long start = System.currentTimeMillis();
        while (!found && running && System.currentTimeMillis() < start + 30000) {
            if (waitForBusMessage(QUERY_CHECK_TOOL_PRESENT, 3000)) {
                writeBusMessage(RESP_TOOL_PRESENT);
                if (!waitForBusMessage(QUERY_CHECK_TOOL_PRESENT, 3000)) {
                    found = true;
                }
            } else {
                if (running) {
                    String testResponse = queryBus("%" + ModBusDevice.appendLRC("01"));
                    if (testResponse.contains("&") && testResponse.length() > 10) {
                        found = true;
                    }
                }
            }
        }
        // On failure, reset closes the port and clears running.
        if (found){
            setState(appStateEnum.CONNECTED);
        } else {
            showAlert(owner, COM_ERROR_STRING, "Could not find homeCLU", "Check connection to bus and power.",
                    Alert.AlertType.ERROR);
            reset();
        }
    }

    /**
     * Makes up to 10 rounds, each sending both queries, until both parsers report success. For
     * example, if the "01" reply parses in round 1 but "02" fails, round 2 sends both again. With
     * toUI, the values are shown through the form's listeners, the state becomes CONNECTED and the
     * checker resumes.
     */
    void getSettings(Stage owner, SettingsManager settingsManager, boolean toUI, boolean showError, boolean reset) {
        setState(appStateEnum.READING);
        deviceChecker.pause();
        if (reset) {
            resetUI();
        }
        boolean stdSettings = false, advSettings = false;
        int tries = 0;
        while (true) {
            if ((stdSettings && advSettings) || tries >= 10) {
                break;
            }
            stdSettings = settingsManager.setStdConfigData(queryBus("%" + ModBusDevice.appendLRC("01")));
            advSettings = settingsManager.setAdvConfigData(queryBus("%" + ModBusDevice.appendLRC("02")));
            tries++;
        }
        if ((stdSettings && advSettings) || !showError) {
            if ((stdSettings && advSettings) && toUI) {
                Platform.runLater(() -> {
                    // Selecting null first makes the network listener fire even when the read
                    // value equals the current one, rebuilding the fuse and mode lists before they
                    // are selected below.
                    networkTypeSelector.getSelectionModel().select(null);
                    networkTypeSelector.getSelectionModel().select(settingsManager.getNetworkMode());
                    modeOfOperationSelector.getSelectionModel().select(modeOfOperationInv.get(settingsManager.getModeOfOperation()));
                    mainFuseSelect.getSelectionModel().select(fuseSizesInv.get(settingsManager.getFuseSize()));
                    totalCurrentTextField.setText(Integer.toString(settingsManager.getTotalCurrent()));
                    totalCurrentTextField.getStyleClass().removeAll("error");
                    populateNoOfEvcc();
                    // The list holds 1..n, so count n is at index n-1; populateNoOfEvcc runs first
                    // so that index exists.
                    noOfEvccSelector.getSelectionModel().select(settingsManager.getNoOfEvcc()-1);
                    for (int i = 0; i < settingsManager.getNoOfEvcc(); i++) {
                        // Index 1 is the version label mapped to true and index 0 the one mapped
                        // to false.
                        evccVersionSelectors.get(i).getSelectionModel().select(settingsManager.getEvccVersions().get(i) ? 1 : 0);
                    }
                    totalSecondaryCurrent1TextField.setText(Integer.toString(settingsManager.getSecondaryTotalCurrent()));
                    totalSecondaryCurrent1TextField.getStyleClass().removeAll("error");
                    totalSecondaryCurrent2TextField.setText(Integer.toString(settingsManager.getSecondaryTotalCurrent2()));
                    totalSecondaryCurrent2TextField.getStyleClass().removeAll("error");
                    relayActionSelector.getSelectionModel().select(relayModesInv.get(settingsManager.getRelayMode()));
                    // getMinCurrent reads activeSettingsManager, which already holds the read
                    // network and mode through the selections above, so defaults are judged
                    // against the read configuration.
                    if (settingsManager.getSecondaryTotalCurrent() != getMinCurrent()
                            || settingsManager.getSecondaryTotalCurrent2() != getMinCurrent()
                            || settingsManager.getRelayMode() != 0x02) {
                        enableAdvancedCheck.setSelected(true);
                    }
                });
            }
            if (toUI) {
                setState(appStateEnum.CONNECTED);
                deviceChecker.unpause();
            }
        } else {
            // After a failed read, the checker stays paused and the port stays open, so the user
            // can retry Read or reconnect.
            showAlert(owner, "Read failed", "Read failed", "Check connection and try again.",
                    Alert.AlertType.ERROR);
            setState(appStateEnum.NOT_CONNECTED);
        }
    }

    /**
     * Runs on the worker. On success, it sets framing and non-blocking timeouts, queues search,
     * and starts the checker. purgePort is queued after search in both cases and does nothing when
     * the port failed to open.
     */
    void startWithComPort(Stage owner, SerialPort newPort) {
        running = true;
        activePort = newPort;
        if (activePort.openPort()) {
            activePort.setBaudRate(BAUD_RATE);
            activePort.setNumDataBits(DATA_BITS);
            activePort.setNumStopBits(STOP_BITS);
            activePort.setParity(SerialPort.EVEN_PARITY);
            activePort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 100, 100);
            results.add(executor.submit(() -> {
                search(owner);
            }));
            // The checker thread is started on the first successful connect; later connects only
            // unpause it.
            deviceChecker.start();
        } else {
            Platform.runLater(() -> {
                showAlert(owner, COM_ERROR_STRING, "Colud not open COM port", "Check port is not being used by another application and try again.",
                        Alert.AlertType.ERROR);
            });
            activePort = null;
        }
        results.add(executor.submit(() -> {
            purgePort();
        }));
    }

    /**
     * Can be called from any thread: claiming the title in the concurrent set is atomic, and only
     * the dialog itself is built on the FX thread. The title is released only by the alert's close
     * request, so each title allows one open alert.
     */
    void showAlert(Stage owner, String title, String header, String content, Alert.AlertType type) {
        // Display a modal alert, at most one open per title
        if (activeAlertDialogs.add(title)) {
            Platform.runLater(() -> {
                Alert alert = new Alert(type);
                alert.setHeaderText(header);
                ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(getClass().getResourceAsStream(WINDOW_ICON)));
                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                alert.onCloseRequestProperty().set(event -> {
                    activeAlertDialogs.remove(title);
                });
                alert.initOwner(owner);
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.setContentText(content);
                alert.setTitle(title);
                alert.showAndWait();
            });
        }
    }

    /**
     * Reads one byte at a time and decodes it as ISO-8859-1. A '!' or '&' clears the buffer and
     * then starts the new message. CR and LF are skipped. It returns true as soon as the buffer
     * equals msg exactly. Example: bytes "x&99F7" clear at '&', then build "&99F7", so the query
     * is matched.
     */
    boolean waitForBusMessage(String msg, int timeout) {
        activeBuffer.setLength(0);
        long start = System.currentTimeMillis();
        byte[] buf = new byte[1];
        while (System.currentTimeMillis() < start + timeout && running) {
            int readBytes = activePort.readBytes(buf, 1);
            if (readBytes > 0) {
                char c = new String(buf, 0, 1, Charset.forName("ISO-8859-1")).charAt(0);
                if (c == '!' || c == '&') {
                    activeBuffer.setLength(0);
                }
                if (!(c == '\n' || c == '\r')) {
                    activeBuffer.append(c);
                }
                if (activeBuffer.toString().equals(msg)) {
                    activeBuffer.setLength(0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects one line with the same start-character rule and stops at the first CR or LF. A
     * timeout returns whatever was gathered, and a CR arriving first returns an empty string.
     */
    String readNextLine(int timeout) {
        activeBuffer.setLength(0);
        long start = System.currentTimeMillis();
        boolean read = true;
        byte[] buf = new byte[1];
        while (read && System.currentTimeMillis() < start + timeout && running) {
            int readBytes = activePort.readBytes(buf, 1);
            if (readBytes > 0) {
                char c = new String(buf, 0, 1, Charset.forName("ISO-8859-1")).charAt(0);
                if (c == '!' || c == '&') {
                    activeBuffer.setLength(0);
                }
                if (!(c == '\n' || c == '\r')) {
                    activeBuffer.append(c);
                } else {
                    read = false;
                }
            }
        }
        return activeBuffer.toString();
    }

    /**
     * Encodes with the platform default charset and succeeds only when the port is open and every
     * byte is written.
     */
    boolean writeBusMessage(String msg) {
        byte[] writeBytes = msg.getBytes();
        if (activePort != null && activePort.writeBytes(writeBytes, writeBytes.length) == writeBytes.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes and reopens the port before each query, reapplies any framing value that differs, and
     * switches to blocking reads and writes with 100 ms timeouts. This replaces the non-blocking
     * mode set in startWithComPort.
     */
    void purgePort() {
        if (activePort != null) {
            activePort.closePort();
            activePort.openPort();
            if (activePort.getBaudRate() != BAUD_RATE) {
                activePort.setBaudRate(BAUD_RATE);
            }
            if (activePort.getNumDataBits() != DATA_BITS) {
                activePort.setNumDataBits(DATA_BITS);
            }
            if (activePort.getNumStopBits() != STOP_BITS) {
                activePort.setNumStopBits(STOP_BITS);
            }
            if (activePort.getParity() != SerialPort.EVEN_PARITY) {
                activePort.setParity(SerialPort.EVEN_PARITY);
            }
            activePort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 100);
        }
    }

    /**
     * Synchronized because the worker and the DeviceChecker thread both send queries; the lock
     * keeps one purge, write and read together. The reply is read for 100 ms, and an empty string
     * means no reply.
     */
    synchronized String queryBus(String query) {
        purgePort();
        writeBusMessage(query + "\r\n");
        return readNextLine(100);
    }

    /**
     * Waits 200 ms, sends "05" + register + value through ModBusDevice.appendLRC, and succeeds
     * when ModBusDevice.check returns non-null. Example: a 25 A fuse gives the value "19", so the
     * payload before appendLRC is "050119".
     */
    private boolean setSetting(String param, String value) {
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        String query = "%" + ModBusDevice.appendLRC("05" + param + value);
        String response = queryBus(query);
        return ModBusDevice.check(query, response, false) != null;
    }

    /**
     * Returns false when no port is open, and true only if the open port's system name still
     * appears in a fresh port enumeration.
     */
    boolean isPortStillAvailable() {
        boolean exists = false;

        if (activePort == null) {
            return false;
        }

        for (SerialPort sp : SerialPort.getCommPorts()) {
            exists = exists || sp.getSystemPortName().equals(activePort.getSystemPortName());
        }
        return exists;
    }

    /**
     * Does its work in the constructor. It is skipped once an earlier write has failed, so one
     * failure stops all later writes. It tries up to 10 times, with 100 ms between tries. An
     * exception ends the retries and counts as failure, and the result is ANDed into the shared
     * flag.
     */
    private class ParameterWriter {
        ParameterWriter(AtomicBoolean successfulWrite, Callable<Boolean> task) {
            if (successfulWrite.get()) {
                boolean success = false;
                int tries = 0;
                try {
                    while (!success && tries < 10) {
                        if (tries > 0) {
                            Thread.sleep(100);
                        }
                        success = task.call();
                        tries++;
                    }
                } catch (Exception e) {
                }
                successfulWrite.set(successfulWrite.get() & success);
            }
        }
    }

    /**
     * Runs on the worker. It auto-saves the configuration to the working directory, writes eight
     * registers in this order, reads them back and compares. It then reports the result and
     * returns to CONNECTED either way.
     */
    void writeSettings(Stage stage, boolean writeAdvanced, String manual) {
        deviceChecker.pause();
        saveConfig(stage, true, writeAdvanced);
        setState(appStateEnum.WRITING);
        AtomicBoolean success = new AtomicBoolean(true);

        new ParameterWriter(success, () -> {
            byte[] barr = activeSettingsManager.getEvccVersions().toByteArray();
            // Sends only the first byte of the version flags as two uppercase hex digits; an empty
            // array sends "00". For example, a byte value of 5 gives "05".
            String evccVersionString = barr.length == 0 ? "00" : String.format("%02X", activeSettingsManager.getEvccVersions().toByteArray()[0]);
            return setSetting(ADDR_EVCC_VERSION, evccVersionString);
        });
        new ParameterWriter(success, () -> {
            // Fuse amps in hex: "No sensor" (0) sends "00", 63 A sends "3F" and 80 A sends "50".
            String fuseSizeString = String.format("%02X", activeSettingsManager.getFuseSize());
            return setSetting(ADDR_FUSE_SIZE, fuseSizeString);
        });
        new ParameterWriter(success, () -> {
            String totalCurrentString = String.format("%02X", activeSettingsManager.getTotalCurrent());
            return setSetting(ADDR_TOTAL_CHARGING_CURRENT, totalCurrentString);
        });
        new ParameterWriter(success, () -> {
            // getMode, unlike getModeOfOperation, gives the numeric code that is written to the
            // device.
            String modeOfOperationString = String.format("%02X", activeSettingsManager.getMode());
            return setSetting(ADDR_MODE_OF_OPERATION, modeOfOperationString);
        });
        new ParameterWriter(success, () -> {
            String noOfEvccString = String.format("%02X", activeSettingsManager.getNoOfEvcc());
            return setSetting(ADDR_NO_OF_EVCC, noOfEvccString);
        });
        new ParameterWriter(success, () -> {
            String relayModeString = String.format("%02X", activeSettingsManager.getRelayMode());
            return setSetting(ADDR_RELAY_ACTION, relayModeString);
        });
        new ParameterWriter(success, () -> {
            String secondaryCurrentString = String.format("%02X", activeSettingsManager.getSecondaryTotalCurrent());
            return setSetting(ADDR_INPUT1_CURRENT, secondaryCurrentString);
        });
        new ParameterWriter(success, () -> {
            String secondaryCurrentString2 = String.format("%02X", activeSettingsManager.getSecondaryTotalCurrent2());
            return setSetting(ADDR_INPUT2_CURRENT, secondaryCurrentString2);
        });

        // The non-short-circuit & runs the read-back even after a failed write, so the state and
        // checker are always restored below.
        success.set(success.get() & checkWrittenSettings(stage));

        if (success.get()) {
            // Reuses the diagram chosen at the click, so no installation questions are asked
            // again.
            showConfigSchematic(stage, manual);
            showAlert(stage, "Write successful", "Write successful", DONE_WRITING,
                    Alert.AlertType.INFORMATION);
            setState(appStateEnum.CONNECTED);
        } else {
            showAlert(stage, "Write failed", "Write failed", "Check connection and try again.",
                    Alert.AlertType.ERROR);
            setState(appStateEnum.CONNECTED);
        }
        deviceChecker.unpause();
    }

    /**
     * Validates first, then builds a text summary. A manual save (inAppDir false) asks the
     * installation questions again, stops on Cancel, and lets the user pick a file. The auto-save
     * writes "./config-write-" plus a yyyy-MM-dd-HH-mm-ss stamp, with no extension. Files are
     * opened with CREATE and APPEND, so an existing file is added to, and I/O errors are ignored.
     */
    void saveConfig(Stage stage, boolean inAppDir, boolean advanced) {
        if (checkValidParameters(stage, advanced)) {
            if (!inAppDir) {
                String res = getConfigSchematic(stage);
                if (res == null) {
                    return;
                }
            }

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("Power line in: " + activeSettingsManager.getNetworkMode());
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append("Main fuse size: " + activeSettingsManager.getFuseSize() + "A");
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append("Chargepoint type: " + activeSettingsManager.getModeOfOperation());
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append("Total charging current per phase: " + activeSettingsManager.getTotalCurrent() + "A");
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append("Number of charge controllers: " + activeSettingsManager.getNoOfEvcc());
            stringBuilder.append("\r\n");
            stringBuilder.append("Charge controller version:");
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            for (int i = 0; i < activeSettingsManager.getNoOfEvcc(); i++) {
                stringBuilder.append("------ Address " + (i + 1) + ": " + (activeSettingsManager.getEvccVersions().get(i) ? "EVCC2" : "EVCC1"));
                stringBuilder.append("\r\n");
                stringBuilder.append("\r\n");
            }
            stringBuilder.append("Input 1 current: " + activeSettingsManager.getSecondaryTotalCurrent() + "A");
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append("Input 2 current: " + activeSettingsManager.getSecondaryTotalCurrent2() + "A");
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");
            // The relay mode is written as its numeric code, not its label.
            stringBuilder.append("Relay mode: " + activeSettingsManager.getRelayMode());
            stringBuilder.append("\r\n");
            stringBuilder.append("\r\n");

            // Adds the answers from the latest getConfigSchematic run.
            if (lastConfigString.length() > 0) {
                stringBuilder.append(lastConfigString.toString());
            }

            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            fileChooser.getExtensionFilters().setAll(new FileChooser.ExtensionFilter(".txt", "*.txt"));
            fileChooser.setInitialFileName("*.txt");
            fileChooser.setTitle("Save config");
            File f;
            try {
                if (inAppDir) {
                    Timestamp time = new Timestamp(System.currentTimeMillis());
                    f = new File("./config-write-" + sdf.format(time));
                } else {
                    f = fileChooser.showSaveDialog(stage);
                }
                if (f != null) {
                    BufferedWriter writer = Files.newBufferedWriter(f.toPath(), Charset.forName("ISO-8859-1"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
                    writer.write(stringBuilder.toString(), 0, stringBuilder.length());
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Has its own running flag that shadows the outer field; pause and unpause toggle only this
     * one, while reset also pauses it.
     */
    private class DeviceChecker extends Thread {
        boolean running = true;
        Stage owner = null;

        public void setOwner(Stage owner) {
            this.owner = owner;
        }

        public void pause() {
            running = false;
        }

        public void unpause() {
            running = true;
        }

        /**
         * Thread.start may be called only once, or it throws IllegalThreadStateException, so the
         * NEW check lets every connect call this method safely.
         */
        @Override
        public synchronized void start() {
            running = true;
            if (getState() == State.NEW) {
                super.start();
            }
        }

        @Override
        public void run() {
            // Checks about once a second. If the port vanished while running, it alerts and
            // resets. Otherwise, when every queued task is done, it sends the standard "01" read
            // query, and an empty reply means the connection is lost. An interrupt pauses the
            // checker, but the loop continues.
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (!isPortStillAvailable() && running) {
                        showAlert(owner, COM_ERROR_STRING, "Port not available", "Check connection to configuration kit and try again.",
                                Alert.AlertType.ERROR);
                        reset();
                        running = false;
                    }
                    boolean done = true;
                    // done stays true only if every Future ever submitted has finished.
                    for (Future<?> result : results) {
                        done &= result.isDone();
                    }
                    if (done && running && activePort != null) {
                        String result = queryBus("%" + ModBusDevice.appendLRC("01"));
                        if (result.length() == 0 && running) {
                            showAlert(owner, COM_ERROR_STRING, "homeCLU connection lost", "Check bus connection to homeCLU.",
                                    Alert.AlertType.ERROR);
                            reset();
                            running = false;
                        }
                    }
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
    }

    /**
     * Hands control to JavaFX, which creates Main and calls start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
