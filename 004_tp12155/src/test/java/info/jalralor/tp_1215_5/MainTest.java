/*
 * Drives the whole configurator window against a local board object listening on a UDP port: each
 * test types into fields, clicks buttons and waits for the board's answers to reach the UI. A
 * listener on the window list counts every Popup shown, so a test can wait for the success popup
 * that follows a write. Waits poll with a five-second limit instead of sleeping, since answers
 * arrive asynchronously. TestFX runs start before each test, giving it a fresh stage and board,
 * which stopBoard closes afterwards.
 */
package info.jalralor.tp_1215_5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.jalralor.board.BoardStandIn;
import info.jalralor.mega.ui.SettingsGroup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class MainTest {

    private BoardStandIn board;
    private final AtomicInteger popups = new AtomicInteger();

    @Start
    void start(Stage stage) throws Exception {
        // Tests never use a fixed port; they read the board's port through getPort.
        board = new BoardStandIn(0);
        board.start();
        // Registered before Main starts, so popups from the first write are counted; the counter
        // only grows and tests compare against its value before acting.
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            while (c.next()) {
                // Only Popup windows count; error dialogs are stages and are not counted.
                c.getAddedSubList().stream().filter(w -> w instanceof Popup).forEach(w -> popups.incrementAndGet());
            }
        });
        // Starts the application on the stage TestFX created.
        new Main().start(stage);
    }

    @AfterEach
    void stopBoard() {
        board.close();
    }

    @Test
    void listsFourPagesInOrderWithIcons(FxRobot robot) {
        ListView<SettingsGroup> list = robot.lookup(".list-view").queryAs(ListView.class);
        assertEquals(List.of("Информация", "Сетевые настройки", "Дата и время", "О программе"),
                     list.getItems().stream().map(SettingsGroup::getGroupName).collect(Collectors.toList()));
        // Empty cells that fill the list's height have null items and are filtered out.
        List<ListCell> cells = robot.lookup(".list-cell").queryAllAs(ListCell.class).stream()
                .filter(c -> c.getItem() != null).collect(Collectors.toList());
        assertEquals(4, cells.size());
        for (ListCell c : cells) {
            // isError is true when the icon file could not be loaded.
            assertFalse(((ImageView) c.getGraphic()).getImage().isError());
        }
        // The information page is selected first, so its send button is visible at start.
        assertTrue(robot.lookup("#sendButton").query().isVisible());
    }

    @Test
    void connectShowsBoardValuesAndSilentAddressShowsError(FxRobot robot) throws Exception {
        connect(robot, "127.0.0.1:" + board.getPort());
        // Waits on three pages at once, since connect makes every page read, not only the shown
        // one.
        waitUntil(() -> "0.00".equals(text(robot, "#number1Edit")) && "127".equals(text(robot, "#address1Edit"))
                        && !robot.lookup("#dateTimeLabel").queryAs(Label.class).getText().isEmpty());
        assertEquals("255", text(robot, "#mask1Edit"));

        int silentPort;
        // Binding and closing a socket gives a port just freed, where no board answers.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            silentPort = s.getLocalPort();
        }
        connect(robot, "127.0.0.1:" + silentPort);
        // Several pages fail together, but ErrorDialogController shows one dialog at a time, so
        // one OK is enough.
        waitUntil(() -> robot.lookup("Плата не ответила").tryQuery().isPresent());
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        // No second dialog is left open after that OK.
        assertFalse(robot.lookup("Плата не ответила").tryQuery().isPresent());

        connect(robot, "127.0.0.1");
        // No port: the address is rejected before any request, so the dialog is there at once
        // without waiting.
        assertTrue(robot.lookup("Адрес табло задаётся как адрес:порт").tryQuery().isPresent());
        robot.clickOn("OK");
    }

    @Test
    void informationSendsNumbersAndLineAndReadsThemBack(FxRobot robot) throws Exception {
        connect(robot, "127.0.0.1:" + board.getPort());
        waitUntil(() -> "0.00".equals(text(robot, "#number4Edit")));
        Button send = robot.lookup("#sendButton").queryButton();
        type(robot, "#number1Edit", "12.34");
        type(robot, "#number2Edit", "123.4");
        type(robot, "#number3Edit", "0.01");
        type(robot, "#number4Edit", "99.99");
        // With 123.4 in the second field Send stays disabled, as it does below with a comma
        // decimal; 3.5 enables it.
        assertTrue(send.isDisable());
        type(robot, "#number2Edit", "3,5");
        assertTrue(send.isDisable());
        type(robot, "#number2Edit", "3.5");
        assertFalse(send.isDisable());

        robot.interact(() -> robot.lookup("#creepingLine").queryAs(TextField.class).setText("Бегущая строка"));
        robot.clickOn("#showCreepingLine");
        sendAndReconnect(robot, send);
        // Values come back with two decimals, so 3.5 reads back as "3.50".
        assertEquals(List.of("12.34", "3.50", "0.01", "99.99"), List.of(text(robot, "#number1Edit"),
                     text(robot, "#number2Edit"), text(robot, "#number3Edit"), text(robot, "#number4Edit")));
        assertEquals("Бегущая строка", text(robot, "#creepingLine"));
        assertTrue(robot.lookup("#showCreepingLine").queryAs(CheckBox.class).isSelected());

        // Unchecking and sending again shows the flag is written both ways while the text stays.
        robot.clickOn("#showCreepingLine");
        sendAndReconnect(robot, send);
        assertEquals("Бегущая строка", text(robot, "#creepingLine"));
        assertFalse(robot.lookup("#showCreepingLine").queryAs(CheckBox.class).isSelected());
    }

    @Test
    void networkSettingsWriteAndReadBack(FxRobot robot) throws Exception {
        connect(robot, "127.0.0.1:" + board.getPort());
        robot.clickOn("Сетевые настройки");
        waitUntil(() -> "127".equals(text(robot, "#address1Edit")));
        // 256 is out of octet range, so Write shows the error dialog and sends nothing.
        type(robot, "#address1Edit", "256");
        robot.clickOn("Записать");
        assertTrue(robot.lookup("Каждое число адреса, маски и шлюза должно быть от 0 до 255").tryQuery().isPresent());
        robot.clickOn("OK");

        String[] values = {"10", "1", "2", "3", "255", "255", "255", "0", "10", "1", "2", "254"};
        String[] ids = {"address", "mask", "gateway"};
        robot.interact(() -> {
            // i / 4 picks the row and i % 4 + 1 the field: i = 5 sets mask2Edit to "255".
            for (int i = 0; i < 12; i++) {
                robot.lookup("#" + ids[i / 4] + (i % 4 + 1) + "Edit").queryAs(TextField.class).setText(values[i]);
            }
        });
        int shown = popups.get();
        robot.clickOn("Записать");
        // Waits for one more popup than before: this write's success popup.
        waitForPopups(robot, shown + 1);
        // Clears every text field in the scene, the address field included, so values seen later
        // can only come from the board; Read uses the address stored at connect.
        robot.interact(() -> robot.lookup(".text-field").queryAllAs(TextField.class).forEach(f -> f.setText("")));
        robot.clickOn("Прочитать");
        // Waits for the last field, then checks all twelve.
        waitUntil(() -> "254".equals(text(robot, "#gateway4Edit")));
        for (int i = 0; i < 12; i++) {
            assertEquals(values[i], text(robot, "#" + ids[i / 4] + (i % 4 + 1) + "Edit"));
        }
    }

    @Test
    void dateTimeSetsTheComputersTime(FxRobot robot) throws Exception {
        // Puts the board's clock to 2000-01-01 00:00:00 as a raw request (type 7, stamp 0).
        try (DatagramSocket s = new DatagramSocket()) {
            // Five bytes: the type byte, then the stamp as a little-endian int.
            byte[] put = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 7).putInt(0).array();
            s.send(new DatagramPacket(put, put.length, InetAddress.getLoopbackAddress(), board.getPort()));
            // Waits for the board's reply so its clock is set before the UI connects.
            s.receive(new DatagramPacket(new byte[64], 64));
        }
        connect(robot, "127.0.0.1:" + board.getPort());
        robot.clickOn("Дата и время");
        Label label = robot.lookup("#dateTimeLabel").queryAs(Label.class);
        // Compared only to the minute, so seconds passed since the clock was set don't matter.
        waitUntil(() -> label.getText().startsWith("01.01.2000 00:00"));
        int shown = popups.get();
        robot.clickOn("Записать");
        waitForPopups(robot, shown + 1);
        robot.clickOn("Прочитать");
        // Compared by date only.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        waitUntil(() -> label.getText().startsWith(today));
    }

    @Test
    void aboutShowsItsText(FxRobot robot) {
        robot.clickOn("О программе");
        assertNotNull(robot.lookup("Конфигуратор табло").tryQuery().orElse(null));
        // The board type the main window passes shows on the About page.
        assertTrue(robot.lookup("Тип табло: MEGA_BOARD").tryQuery().isPresent());
        // About's operation type is null, so Read is hidden.
        assertFalse(robot.lookup("Прочитать").query().isVisible());
    }

    private void sendAndReconnect(FxRobot robot, Button send) throws Exception {
        int shown = popups.get();
        robot.clickOn(send);
        // Send yields two success popups; both are awaited before going on.
        waitForPopups(robot, shown + 2);
        robot.interact(() -> {
            // Clearing these two fields makes the wait below pass only once the reconnect has read
            // them again.
            robot.lookup("#creepingLine").queryAs(TextField.class).setText("");
            robot.lookup("#number2Edit").queryAs(TextField.class).setText("");
        });
        connect(robot, "127.0.0.1:" + board.getPort());
        waitUntil(() -> "3.50".equals(text(robot, "#number2Edit")) && !text(robot, "#creepingLine").isEmpty());
    }

    // A success popup hides on the next click outside it and eats that click, as for a user.
    private void waitForPopups(FxRobot robot, int count) throws Exception {
        waitUntil(() -> popups.get() >= count);
        // Copies the list first because hiding a window changes Window.getWindows while it is
        // streamed.
        robot.interact(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof Popup).forEach(Window::hide));
    }

    private static void connect(FxRobot robot, String address) {
        robot.interact(() -> robot.lookup("#addressField").queryAs(TextField.class).setText(address));
        robot.clickOn("Подключиться");
    }

    private static void type(FxRobot robot, String query, String text) {
        robot.interact(() -> robot.lookup(query).queryAs(TextField.class).clear());
        // Clicking gives the field focus so the robot's keystrokes go into it.
        robot.clickOn(query).write(text);
    }

    private static String text(FxRobot robot, String query) {
        return robot.lookup(query).queryAs(TextField.class).getText();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // waitFor throws after five seconds if the condition never holds; waitForFxEvents then
        // lets queued FX updates finish before the asserts.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }
}
