/*
 * Runs the app's main activity under Robolectric against a local HTTP switch board process
 * launched from stubs/SwitchBoard.java on port 333, and checks the startup scan, the status
 * controls and the toggle switches. Each test starts the board (except the no-board case), then
 * the activity, then waits for StatsData's address to leave null. holdScan blocks AsyncTask's
 * serial executor so a test can act while a scan is still pending. Pin state lives in the board
 * for the whole test, so /pin=1NN requests flip pins and /pin=2NN requests read them back.
 */
package obbetra.ash.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's jobs, started as the launcher starts MainActivity, against the board's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Each load: its status control's word, its pin, its switch and the text its toggle shows.
    private static final String[] STATUS = {"Hall bulb status", "Gallery bulb status", "Tube light status", "Fan status"};
    /**
     * Index i in all four arrays refers to the same load, and each pin is two digits to fit the
     * board's request pattern.
     */
    private static final String[] PINS = {"12", "13", "11", "10"};
    private static final int[] SWITCHES = {R.id.swicthHallBulb, R.id.switchGalaryBulb, R.id.switchTube, R.id.switchFan};
    private static final String[] TOGGLED = {"Hall bulb clicked....", "Gallary Bulb Clicked", "Tube clicked....", "Fan clicked...."};

    /**
     * Stays null in a test that never starts the board, so stopBoard skips it.
     */
    private Process board;

    @After
    public void stopBoard() throws InterruptedException {
        if (board != null) {
            board.destroy();
            // Waiting for exit lets the next test's board bind port 333 again.
            board.waitFor();
        }
    }

    @Test
    public void scanAtStartStoresTheBoardsAddress() throws Exception {
        startBoard();
        startApp();
        assertEquals("127.0.0.1", awaitScan());
    }

    @Test
    public void scanWithNoBoardStoresNotFound() throws Exception {
        startApp();
        // Without a listener on port 333, the scan stores this marker instead of an address.
        assertEquals("WebServerNotFound", awaitScan());
    }

    @Test
    public void statusControlsSetEachSwitchFromItsPin() throws Exception {
        startBoard();
        MainActivity app = startApp();
        assertEquals("127.0.0.1", awaitScan());
        // Tapped while a later scan runs, a status control does not wait behind it.
        CountDownLatch scan = holdScan();
        // With the scan held for up to 5 s, finishing under 4 s shows the status request does not
        // queue on the serial executor.
        long tapped = System.nanoTime();
        click(app, STATUS[0]);
        scan.countDown();
        assertTrue(System.nanoTime() - tapped < TimeUnit.SECONDS.toNanos(4));
        for (int i = 0; i < 4; i++) {
            Switch load = app.findViewById(SWITCHES[i]);
            // Flipping pin 12 with /pin=112 turns it HIGH, so the status tap must check the
            // switch; the second flip returns it to LOW.
            askBoard("/pin=1" + PINS[i]);
            click(app, STATUS[i]);
            assertTrue(STATUS[i], load.isChecked());
            askBoard("/pin=1" + PINS[i]);
            click(app, STATUS[i]);
            assertFalse(STATUS[i], load.isChecked());
        }
        assertEquals("Status updated..", ((TextView) app.findViewById(R.id.lblStatus)).getText().toString());
    }

    @Test
    public void toggleControlsFlipEachPinOnTheBoard() throws Exception {
        startBoard();
        CountDownLatch scan = holdScan();
        MainActivity app = startApp();
        // Tapped before the scan stores an address, a toggle sends nothing and its switch goes back.
        app.findViewById(SWITCHES[0]).performClick();
        // No address is stored yet, so the switch must end unchecked.
        assertFalse(((Switch) app.findViewById(SWITCHES[0])).isChecked());
        scan.countDown();
        assertEquals("127.0.0.1", awaitScan());
        for (int i = 0; i < 4; i++) {
            app.findViewById(SWITCHES[i]).performClick();
            assertEquals(TOGGLED[i], ((TextView) app.findViewById(R.id.lblStatus)).getText().toString());
            String state = "LOW";
            // The toggle request is sent in the background, so the board is polled up to 50 × 100
            // ms = 5 s until it reports HIGH.
            for (int wait = 0; wait < 50 && state.equals("LOW"); wait++) {
                Thread.sleep(100);
                state = askBoard("/pin=2" + PINS[i]);
            }
            assertEquals(TOGGLED[i], "HIGH", state);
        }
    }

    private MainActivity startApp() {
        // Clearing the address first means awaitScan sees only this activity's scan result.
        StatsData.setIpAddress(null);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, first octet in the lowest byte
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String awaitScan() throws InterruptedException {
        // Gives up after 600 × 100 ms = 60 s and then returns null.
        for (int wait = 0; wait < 600 && StatsData.getIpAddress() == null; wait++) {
            Thread.sleep(100);
        }
        return StatsData.getIpAddress();
    }

    /** Holds AsyncTask's serial executor, where a scan runs, until counted down (5 s at most). */
    private static CountDownLatch holdScan() {
        CountDownLatch held = new CountDownLatch(1);
        // The serial executor runs one task at a time, so a scan queued after this task waits
        // until countDown or the 5 s timeout.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        return held;
    }

    private static void click(MainActivity app, String word) {
        ArrayList<View> found = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; with no match, get(0) throws.
        found.get(0).performClick();
    }

    private void startBoard() throws Exception {
        board = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SwitchBoard.java")
                .start();
        // Polls for up to 300 × 100 ms = 30 s; if the port never opens it returns anyway, and the
        // test's later assertions fail.
        for (int wait = 0; wait < 300; wait++) {
            try (Socket probe = new Socket("127.0.0.1", 333)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    private static String askBoard(String path) throws IOException {
        // Sends a GET and returns the body, which is HIGH or LOW for a pin request.
        try (InputStream in = new URL("http://127.0.0.1:333" + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }
}
