/*
 * Checks how the program's controls depend on each other: which controller counts are offered, the
 * current limits, the fuse list, and which schematic the choices and answers lead to. All three
 * tests share one program started in startProgram, and each test sets the controls it needs
 * through choose. getConfigSchematic shows dialogs while it runs, so it is run on the JavaFX
 * thread without waiting, and its dialogs are answered from this thread before its result is read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.testfx.util.WaitForAsyncUtils;

/** The rules behind the fields, on a started program whose settings are chosen in its own controls. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainRulesTest {
    /**
     * One program for the whole class, made possible by PER_CLASS.
     */
    private final ProgramDriver app = new ProgramDriver();

    @BeforeAll
    void startProgram() throws Exception {
        app.start();
    }

    @AfterAll
    void closeProgram() throws Exception {
        app.close();
    }

    /**
     * Sets network, charge point type, fuse and total current the way a user would. Then it waits
     * for pending JavaFX events, so the lists that depend on these values are rebuilt before the
     * caller reads them.
     */
    private void choose(String network, String chargePointType, String current) throws Exception {
        app.select("#networkTypeSelector", network);
        app.select("#modeOfOperationSelector", chargePointType);
        app.select("#mainFuseSelect", "No sensor");
        ProgramDriver.fx(() -> {
            ((TextField) app.node("#totalCurrentTextField")).setText(current);
            return null;
        });
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * The number of controller counts offered, read on the JavaFX thread.
     */
    private int controllersOffered() throws Exception {
        return ProgramDriver.fx(() -> ((ComboBox<?>) app.node("#noOfEvccSelector")).getItems().size());
    }

    @Test
    void controllersOfferedFollowNetworkTypeAndCurrent() throws Exception {
        // Each row holds a network, a type, a current and the number of counts offered. For
        // example, IT rotation at 11 A offers 3, while TN rotation already offers 3 at 6 A.
        Object[][] cases = {
            { "IT", "Single-phase only", "6", 1 }, { "IT", "Single-phase only", "12", 2 },
            { "IT", "Single-phase rotation", "6", 1 }, { "IT", "Single-phase rotation", "11", 3 }, { "IT", "Single-phase rotation", "22", 6 },
            { "IT", "Three-phase with transformer", "32", 3 }, { "IT", "Three-phase with transformer", "80", 5 },
            { "TN", "Single-phase only", "6", 1 }, { "TN", "Single-phase only", "12", 2 },
            { "TN", "Single-phase rotation", "6", 3 }, { "TN", "Single-phase rotation", "12", 6 },
            { "TN", "Three-phase", "32", 5 }, { "TN", "Three-phase", "40", 6 },
            // Below the 11A minimum for IT three-phase: none, and the choice is locked.
            { "IT", "Three-phase with transformer", "10", 0 },
        };
        for (Object[] c : cases) {
            choose((String) c[0], (String) c[1], (String) c[2]);
            assertEquals(c[3], controllersOffered(), List.of(c).toString());
        }
        // This checks only the final row: 10 A must leave the selector disabled, so that row must
        // stay last.
        assertTrue(app.node("#noOfEvccSelector").isDisabled());
    }

    @Test
    void currentLimitsAndFusesDependOnNetworkAndType() throws Exception {
        choose("IT", "Three-phase with transformer", "");
        // IT three-phase with a transformer spans 11 to 80 A and offers an 80A fuse; TN
        // three-phase tops out at 63 A and does not.
        assertEquals(11, (int) ProgramDriver.fx(app.main::getMinCurrent));
        assertEquals(80, (int) ProgramDriver.fx(app.main::getMaxCurrent));
        assertTrue(ProgramDriver.fx(() -> ((ComboBox<?>) app.node("#mainFuseSelect")).getItems().contains("80A")));

        choose("IT", "Single-phase rotation", "");
        assertEquals(6, (int) ProgramDriver.fx(app.main::getMinCurrent));

        choose("TN", "Three-phase", "");
        assertEquals(6, (int) ProgramDriver.fx(app.main::getMinCurrent));
        assertEquals(63, (int) ProgramDriver.fx(app.main::getMaxCurrent));
        assertFalse(ProgramDriver.fx(() -> ((ComboBox<?>) app.node("#mainFuseSelect")).getItems().contains("80A")));
    }

    /**
     * Returns at once with a future. getConfigSchematic may show question dialogs, which the
     * caller answers before reading the result.
     */
    private Future<String> schematicFor(String network, String chargePointType, String current, int controllers) throws Exception {
        choose(network, chargePointType, current);
        app.select("#noOfEvccSelector", controllers);
        return WaitForAsyncUtils.asyncFx(() -> app.main.getConfigSchematic(app.stage));
    }

    @Test
    void schematicFollowsTheSettingsAndTheAnswers() throws Exception {
        // TN three-phase with one controller asks nothing, so the future finishes without any
        // answers.
        assertTrue(schematicFor("TN", "Three-phase", "6", 1).get(10, TimeUnit.SECONDS)
                .endsWith("TN 3 phase in - TN 3 phase out 1 station.png"));

        Future<String> twoBehindATransformer = schematicFor("IT", "Single-phase rotation", "11", 2);
        // The questions come one after another, and each is answered before the next shows.
        app.answer(app.dialog("transformer", 5), "Three-phase");
        app.answer(app.dialog("first charger", 5), "L1");
        app.answer(app.dialog("second charger", 5), "L3");
        assertTrue(twoBehindATransformer.get(10, TimeUnit.SECONDS).endsWith("3ph trafo - TN 1 phase out 2 stations L1 L3.png"));

        Future<String> cancelled = schematicFor("IT", "Single-phase only", "6", 1);
        app.answer(app.dialog("transformer", 5), "Cancel");
        // Cancelling the first question must give no schematic at all.
        assertNull(cancelled.get(10, TimeUnit.SECONDS));
    }
}
