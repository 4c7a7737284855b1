import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Starts the program the way it starts itself, on a stage of its own, and reads and clicks what it shows. */
class ProgramDriver {
    final FxRobot robot = new FxRobot();
    /**
     * Main is made on the test thread; only start() runs on the FX thread.
     */
    final Main main = new Main();
    Stage stage;

    ProgramDriver start() throws Exception {
        // Starts the FX toolkit. The program gets a fresh Stage so ownedBy() can tell its windows
        // from TestFX's primary stage.
        FxToolkit.registerPrimaryStage();
        stage = fx(Stage::new);
        fx(() -> {
            main.start(stage);
            return null;
        });
        return this;
    }

    /** Closes the window without its close request, which would end the JVM. */
    void close() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
    }

    static <T> T fx(Callable<T> call) throws Exception {
        // A blocked FX thread becomes a TimeoutException after 20 s instead of a hung test. This
        // must not be called on the FX thread, because it waits for a task queued there.
        return WaitForAsyncUtils.asyncFx(call).get(20, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup(id);
    }

    @SuppressWarnings("unchecked")
    void select(String comboId, Object item) throws Exception {
        fx(() -> {
            ComboBox<Object> combo = node(comboId);
            // Clearing first makes selecting the value already shown still fire a change, which
            // the program reacts to.
            combo.getSelectionModel().clearSelection();
            combo.getSelectionModel().select(item);
            return null;
        });
        // Lets the listeners that the selection sets off run before the caller goes on.
        WaitForAsyncUtils.waitForFxEvents();
    }

    void click(String id) {
        robot.clickOn((Node) node(id));
    }

    private boolean ownedBy(Window window) {
        // Only windows owned by the program's stage count, so other windows in the JVM are never
        // matched.
        return window instanceof Stage && ((Stage) window).getOwner() == stage;
    }

    /** A showing dialog of the program's whose title or header holds the text, or null. */
    DialogPane showingDialog(String text) throws Exception {
        return fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && ownedBy(window) && window.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    // Title and header are searched together; a missing header shows as "null".
                    if ((((Stage) window).getTitle() + "\n" + pane.getHeaderText()).contains(text)) {
                        return pane;
                    }
                }
            }
            return null;
        });
    }

    /** Waits for a showing dialog of the program's whose title or header holds the text. */
    DialogPane dialog(String text, int seconds) throws Exception {
        // waitFor throws TimeoutException if none shows in time. The second lookup gives null if
        // the dialog closed in between.
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> showingDialog(text) != null);
        return showingDialog(text);
    }

    /** Waits for a showing window of the program's, other than an alert, whose scene holds the node. */
    Stage window(String nodeId, int seconds) throws Exception {
        Stage[] found = new Stage[1];
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && ownedBy(window) && window.getScene().lookup(nodeId) != null) {
                    found[0] = (Stage) window;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    void answer(DialogPane pane, String button) {
        for (ButtonType type : pane.getButtonTypes()) {
            // Buttons are matched by their shown text, so callers pass "OK", "No" and so on as
            // displayed.
            if (type.getText().equals(button)) {
                robot.clickOn(pane.lookupButton(type));
                WaitForAsyncUtils.waitForFxEvents();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> fx(condition));
    }
}
