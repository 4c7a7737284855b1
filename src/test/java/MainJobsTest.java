import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The jobs, driven in order through one running program, as an installer would: the device
 * stand-in (stubs/) answers on a pseudo-terminal of this test's own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainJobsTest {
    /**
     * Link names created under /dev; the program lists them by these names.
     */
    private static final String DEVICE = "ttyJobDevice", SILENT = "ttyJobSilent";
    // Registers 00..07: IT three-phase, 40A fuse, 3 controllers, relay "On when charging",
    // versions EVCC2 EVCC1 EVCC2, input 1 12A, total 40A, input 2 14A.
    private static final String REGISTERS = "05 28 03 01 05 0C 28 0E";

    /**
     * Every socat process started by port, ended in stopAll.
     */
    private final List<Process> processes = new ArrayList<>();
    private Process device, silent;
    private final ProgramDriver app = new ProgramDriver();
    /**
     * Taken once when the instance is created, which under PER_CLASS happens before any test, so
     * stopAll can tell new files from files that were already there.
     */
    private final Set<String> configFilesBefore = configWriteFiles();

    @BeforeAll
    void startDeviceAndProgram() throws Exception {
        device = port(DEVICE, "EXEC:" + System.getProperty("java.home") + "/bin/java stubs/DeviceStandIn.java " + REGISTERS);
        app.start();
    }

    @AfterAll
    void stopAll() throws Exception {
        // The program's window is closed first, so it stops using the ports before their processes
        // end.
        app.close();
        for (Process process : processes) {
            process.descendants().forEach(child -> signal("-CONT", child.pid()));
            // Children are ended before socat, because once socat exits they are no longer its
            // descendants and this loop would not find them.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            process.waitFor();
        }
        // Deletes only the files the program wrote during this run; earlier files stay.
        for (String name : configWriteFiles()) {
            if (!configFilesBefore.contains(name)) {
                Files.delete(Path.of(name));
            }
        }
    }

    /**
     * Starts socat with a raw pseudo-terminal linked at /dev/name, then polls every 100 ms, up to
     * 100 times (about 10 s), until the link exists. If the link never appears it still returns,
     * and the later waits in the tests time out.
     */
    private Process port(String name, String otherEnd) throws Exception {
        Process process = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + name, otherEnd)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(process);
        for (int i = 0; i < 100 && !Files.exists(Path.of("/dev/" + name)); i++) {
            Thread.sleep(100);
        }
        return process;
    }

    /**
     * Sends the signal through the kill command, wrapping failures as unchecked so it can be
     * called inside forEach lambdas.
     */
    private static void signal(String signal, long pid) {
        try {
            new ProcessBuilder("kill", signal, Long.toString(pid)).start().waitFor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names are relative to the working directory, where the program writes its config-write-
     * files and where stopAll deletes them.
     */
    private static Set<String> configWriteFiles() {
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith("config-write-"));
        return Arrays.stream(files).map(File::getName).collect(Collectors.toSet());
    }

    private String status() throws Exception {
        return ProgramDriver.fx(() -> ((Label) app.node("#statusTextField")).getText());
    }

    /**
     * Chooses the port, presses connect, and waits up to the given seconds for the status text to
     * become the expected value. waitUntil throws if that never happens, which fails the test.
     */
    private void connect(String port, String expectedStatus, int seconds) throws Exception {
        app.select("#comportSelectDropdown", port);
        app.click("#connectButton");
        app.waitUntil(seconds, () -> status().equals(expectedStatus));
    }

    private void setText(String id, String text) throws Exception {
        ProgramDriver.fx(() -> {
            ((TextField) app.node(id)).setText(text);
            return null;
        });
    }

    /**
     * A failed connection can be ended by the search or by the watchdog; their alerts share a title
     * and show once, and each that shows is answered.
     */
    private void answerConnectionAlerts() throws Exception {
        // Lets the second connection alert show, if there is one, before the loop looks for it;
        // each pass answers one alert until none with that title is showing.
        Thread.sleep(2500);
        for (DialogPane alert; (alert = app.showingDialog("COM port error")) != null; ) {
            app.answer(alert, "OK");
        }
    }

    private Object selected(String id) throws Exception {
        return ProgramDriver.fx(() -> ((ComboBox<?>) app.node(id)).getValue());
    }

    @Test
    @Order(1)
    void startShowsVersionStatusAndPorts() throws Exception {
        // The build must pass project.version as a system property; the title must end in a space
        // followed by that version.
        assertTrue(app.stage.getTitle().endsWith(" " + System.getProperty("project.version")), app.stage.getTitle());
        // The port list fills asynchronously after start, so the test waits for it.
        app.waitUntil(10, () -> ((ComboBox<?>) app.node("#comportSelectDropdown")).getItems().contains(DEVICE));
        assertEquals("Not connected", status());
        assertTrue(app.node("#bottomBar").getStyleClass().contains("red"));
    }

    @Test
    @Order(2)
    void refreshListsAPortThatAppearedAfterStart() throws Exception {
        // This port is created after the program started, so it must be missing until refresh is
        // pressed.
        silent = port(SILENT, "SYSTEM:cat > /dev/null");
        assertFalse(ProgramDriver.fx(() -> ((ComboBox<?>) app.node("#comportSelectDropdown")).getItems().contains(SILENT)));
        app.click("#refreshButton");
        app.waitUntil(10, () -> ((ComboBox<?>) app.node("#comportSelectDropdown")).getItems().contains(SILENT));
    }

    @Test
    @Order(3)
    void connectToAPortWithNoDeviceEndsInCouldNotFind() throws Exception {
        // cat never answers, so the search gives up, which can take up to 40 s here, and reports
        // "Could not find".
        connect(SILENT, "Searching", 5);
        app.dialog("Could not find", 40);
        answerConnectionAlerts();
        assertEquals("Not connected", status());
    }

    @Test
    @Order(4)
    void watchdogReportsAPortThatVanishes() throws Exception {
        connect(SILENT, "Searching", 5);
        // The search runs for a moment before socat ends; when socat exits, the /dev link goes
        // away and the watchdog reports the port gone.
        Thread.sleep(1000);
        silent.destroy();
        app.dialog("Port not available", 15);
        answerConnectionAlerts();
        assertEquals("Not connected", status());
    }

    @Test
    @Order(5)
    @SuppressWarnings("unchecked")
    void connectFindsTheDevice() throws Exception {
        // The checks that follow also confirm the earlier failed connects left nothing broken for
        // this one.
        connect(DEVICE, "Connected", 20);
        assertTrue(app.node("#bottomBar").getStyleClass().contains("green"));
        // This is the third connect: each queued task, the watchdog's start among them, ended well.
        Field results = Main.class.getDeclaredField("results");
        results.setAccessible(true);
        for (Future<?> task : (List<Future<?>>) results.get(app.main)) {
            if (task.isDone()) {
                task.get();
            }
        }
    }

    @Test
    @Order(6)
    void readFillsEveryFieldFromTheDevice() throws Exception {
        // The relay choice comes from the advanced block. The test waits for it and for the status
        // to be "Connected" again before checking every field.
        app.click("#readCfgButton");
        app.waitUntil(10, () -> "On when charging".equals(selected("#relayActionSelector")) && status().equals("Connected"));
        // These values follow from REGISTERS: 05 is IT three-phase with a transformer, 0x28 is 40
        // for both the fuse and the total, 0x0C is 12 and 0x0E is 14. Register 04, 05 is binary
        // 101, so controllers 0 and 2 are EVCC2.
        assertEquals("IT", selected("#networkTypeSelector"));
        assertEquals("40A", selected("#mainFuseSelect"));
        assertEquals("Three-phase with transformer", selected("#modeOfOperationSelector"));
        assertEquals("40", ((TextField) app.node("#totalCurrentTextField")).getText());
        assertEquals(3, selected("#noOfEvccSelector"));
        assertEquals(List.of("EVCC2", "EVCC1", "EVCC2"), List.of(selected("#evccVersionSelector0"),
                selected("#evccVersionSelector1"), selected("#evccVersionSelector2")));
        assertEquals("12", ((TextField) app.node("#totalSecondaryCurrent1TextField")).getText());
        assertEquals("14", ((TextField) app.node("#totalSecondaryCurrent2TextField")).getText());
        // The advanced box is expected to be ticked after a read that filled the advanced fields.
        assertTrue(((CheckBox) app.node("#enableAdvancedCheck")).isSelected());
    }

    @Test
    @Order(7)
    void helpLinksAndAboutShowTheirTexts() throws Exception {
        // Collected in a set, so the ten links must show ten different texts.
        Set<String> texts = new HashSet<>();
        for (String link : List.of("#comPortInfoLink", "#networkTypeInfoLink", "#mainFuseSizeInfoLink", "#modeOfOperationInfoLink",
                "#totalChargingCurrentInfoLink", "#noOfEVCCInfoLink", "#evccVersionsInfoLink", "#input1MaxCurrentInfoLink",
                "#input2MaxCurrentInfoLink", "#relayModeInfoLink")) {
            app.click(link);
            DialogPane info = app.dialog("Parameter description", 5);
            assertFalse(info.getContentText().isBlank());
            texts.add(info.getContentText());
            app.answer(info, "OK");
        }
        assertEquals(10, texts.size());

        // The About window is found by its version label, not by its title.
        app.robot.clickOn("Help").clickOn("About");
        Stage about = app.window("#versionLabel", 5);
        assertEquals("Version " + System.getProperty("project.version"), ((Label) about.getScene().lookup("#versionLabel")).getText());
        app.robot.clickOn(about.getScene().lookup("#closeButton"));
    }

    @Test
    @Order(8)
    void editingChecksTheCurrentAndOffersControllersByCurrent() throws Exception {
        // Clicking first gives the field focus. Clicking another field then moves focus away, and
        // that is what triggers the check on the value 90.
        TextField total = app.node("#totalCurrentTextField");
        app.robot.clickOn(total);
        setText("#totalCurrentTextField", "90");
        app.click("#totalSecondaryCurrent1TextField");
        DialogPane alert = app.dialog("Invalid current value", 5);
        assertTrue(total.getStyleClass().contains("error"));
        app.answer(alert, "OK");

        // The network is still IT three-phase with a transformer from the read; the list of
        // controller counts must follow the current, with 22 giving up to 2 and 32 giving up to 3.
        setText("#totalCurrentTextField", "22");
        app.waitUntil(5, () -> ((ComboBox<?>) app.node("#noOfEvccSelector")).getItems().equals(List.of(1, 2)));
        setText("#totalCurrentTextField", "32");
        app.waitUntil(5, () -> ((ComboBox<?>) app.node("#noOfEvccSelector")).getItems().equals(List.of(1, 2, 3)));
    }

    @Test
    @Order(9)
    void writeWithAFieldMissingListsIt() throws Exception {
        // With the total emptied, write must list the field as missing in a popup; Cancel leaves
        // the device unchanged.
        setText("#totalCurrentTextField", "");
        app.click("#writeCfgButton");
        Stage popup = app.window("#paramList", 5);
        List<String> listed = ((VBox) popup.getScene().lookup("#paramList")).getChildren().stream()
                .map(label -> ((Label) label).getText()).collect(Collectors.toList());
        assertTrue(listed.contains("Total charging current per phase"), listed.toString());
        app.robot.clickOn(popup.getScene().lookup("#cancelButton"));
    }

    @Test
    @Order(10)
    void writeStoresTheSettingsInTheDevice() throws Exception {
        setText("#totalCurrentTextField", "32");
        // Lets the controller list be rebuilt for 32 A before 3 is selected from it.
        WaitForAsyncUtils.waitForFxEvents();
        app.select("#noOfEvccSelector", 3);
        for (int i = 0; i < 3; i++) {
            app.select("#evccVersionSelector" + i, "EVCC1");
        }
        app.click("#writeCfgButton");
        // After a successful write the program shows the schematic window, which must be closed
        // before later clicks reach the main window.
        app.answer(app.dialog("Write successful", 30), "OK");
        Stage schematic = app.window("#manualImage", 5);
        app.robot.clickOn(schematic.getScene().lookup("#closeButton"));

        // Exactly one new config-write- file must appear, and it must hold the written total.
        Set<String> written = configWriteFiles();
        written.removeAll(configFilesBefore);
        assertEquals(1, written.size());
        assertTrue(Files.readString(Path.of(written.iterator().next())).contains("Total charging current per phase: 32A"));

        // Emptying the field first ensures that the 32 seen afterwards comes from reading the
        // device and not from what was left in the field.
        setText("#totalCurrentTextField", "");
        app.click("#readCfgButton");
        app.waitUntil(10, () -> "32".equals(((TextField) app.node("#totalCurrentTextField")).getText()) && status().equals("Connected"));
        assertEquals(List.of("EVCC1", "EVCC1", "EVCC1"), List.of(selected("#evccVersionSelector0"),
                selected("#evccVersionSelector1"), selected("#evccVersionSelector2")));
    }

    /** IT, single-phase rotation, one controller: no transformer, then the pair of phases. */
    private void answerInstallationQuestions() throws Exception {
        // Each dialog is found by text in its title or header.
        app.answer(app.dialog("transformer", 5), "No");
        app.answer(app.dialog("What phases", 5), "L2 and L3");
    }

    @Test
    @Order(11)
    void showSchematicAsksTheInstallationAndShowsItsImage() throws Exception {
        // Three inputs of 6 A with one controller give the IT single-phase rotation setup that
        // answerInstallationQuestions answers for.
        app.select("#modeOfOperationSelector", "Single-phase rotation");
        setText("#totalCurrentTextField", "6");
        setText("#totalSecondaryCurrent1TextField", "6");
        setText("#totalSecondaryCurrent2TextField", "6");
        WaitForAsyncUtils.waitForFxEvents();
        app.select("#noOfEvccSelector", 1);
        app.click("#showConfigSchematicButton");
        answerInstallationQuestions();
        Stage schematic = app.window("#manualImage", 5);
        Image shown = ((ImageView) schematic.getScene().lookup("#manualImage")).getImage();
        // An Image keeps no file name, so the test matches the shown image to the resource file by
        // width. The file is found by the end of its name in the source tree, which requires the
        // project root as the working directory.
        int expectedWidth = ImageIO.read(getClass().getResource("/images/" + new File("src/main/resources/images").list(
                (dir, name) -> name.endsWith("IT 3 phase in - IT 1 phase out 1 station L2-L3.png"))[0])).getWidth();
        assertEquals(expectedWidth, (int) shown.getWidth());
        app.robot.clickOn(schematic.getScene().lookup("#closeButton"));
    }

    @Test
    @Order(12)
    void saveConfigWritesTheSummaryToTheChosenFile() throws Exception {
        // A fresh temporary directory, so the file exists only once the program has saved it.
        Path saved = Files.createTempDirectory("config-tool-test").resolve("saved-config.txt");
        app.click("#saveConfigButton");
        answerInstallationQuestions();
        // The save dialog is the desktop's own (GTK), out of the JavaFX robot's reach.
        new ProcessBuilder("xdotool", "search", "--sync", "--name", "^Save config$", "windowfocus", "--sync", "%1",
                "key", "ctrl+a", "type", "--delay", "20", saved.toString()).start().waitFor();
        // Presses Return to confirm the typed path; ctrl+a before the typing replaced any name the
        // dialog offered.
        new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
        app.waitUntil(10, () -> Files.exists(saved));
        String summary = Files.readString(saved);
        assertTrue(summary.contains("Chargepoint type: Single-phase rotation"), summary);
        assertTrue(summary.contains("Phases: L2 and L3"), summary);
        // Deletes the file and then its now-empty directory.
        Files.delete(saved);
        Files.delete(saved.getParent());
    }

    @Test
    @Order(13)
    void resetClearsTheFieldsAndReleasesThePort() throws Exception {
        app.click("#resetButton");
        // Reset is expected to set the status to "Not connected" and empty the fields.
        app.waitUntil(5, () -> status().equals("Not connected") && ((TextField) app.node("#totalCurrentTextField")).getText().isEmpty());
        assertNull(selected("#networkTypeSelector"));
        // The pseudo-terminal behind the link. The program runs in this JVM, so after reset none
        // of this process's open descriptors may point to it.
        String pty = Files.readSymbolicLink(Path.of("/dev/" + DEVICE)).toString();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(pty);
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @Test
    @Order(14)
    void watchdogReportsASilentDevice() throws Exception {
        // Reset released the port, so a new connect must succeed.
        connect(DEVICE, "Connected", 20);
        device.descendants().forEach(child -> signal("-STOP", child.pid()));
        app.answer(app.dialog("connection lost", 10), "OK");
        app.waitUntil(5, () -> status().equals("Not connected"));
    }
}
