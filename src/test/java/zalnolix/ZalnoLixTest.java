/*
 * Runs end-to-end tests of the ZalnoLix MIDlet in headless MicroEmulator, with its downloads
 * answered by a local HTTP server process that serves a rates file the tests rewrite. Class setup
 * starts that server once and points the JVM's HTTP proxy at it. Before each test the record
 * stores are wiped and a four-code file is written; after each test the running MIDlet is
 * destroyed and awaited so its save finishes first. Tests call commandAction directly as key
 * presses would, then poll the Display for the expected screen, since the event thread and the
 * download work run on their own.
 */
package zalnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives ZalnoLix in headless MicroEmulator as the phone's keys would, against the bank's stand-in
 * from stubs/ reached as the HTTP proxy.
 */
public class ZalnoLixTest {

    /**
     * Upper bound in milliseconds for each poll or latch wait; a wait that runs out just returns
     * and leaves the next assertion to fail.
     */
    static final long WAIT = 10000;
    static final File RATES = new File("target/test-rates.txt");
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the child
        // server can bind the same number.
        ServerSocket socket = new ServerSocket(0);
        String port = Integer.toString(socket.getLocalPort());
        socket.close();
        // Runs the server's source file with this JVM's own launcher, passing the port and the
        // rates path; stderr is merged so any output reaches the reader below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RateServer.java", port,
                RATES.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does only after start(), so no
        // test request arrives before it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // With the proxy set, the MIDlet's request for its usual URL is sent to the local server,
        // whose context matches that URL's path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /** Ends the test's MIDlet as the phone does, so that its save is done before the next test. */
    @After
    public void endMidlet() throws Exception {
        // Only a ZalnoLix is ended; if the test already ended it with "Konec", the current MIDlet
        // is no longer a ZalnoLix and nothing is done.
        if (MIDletBridge.getCurrentMIDlet() instanceof ZalnoLix) {
            ZalnoLix midlet = (ZalnoLix) MIDletBridge.getCurrentMIDlet();
            midlet.destroyApp(true);
            waitForEnd(midlet);
        }
    }

    @Before
    public void emptyStores() throws Exception {
        // Deleting the emulator's folder under the user's home removes the file record stores, so
        // each start is a first start with no saved rates, which download() relies on when it
        // waits for emptyDbForm.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        serve("AUD", "EUR", "JPY", "USD");
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory;
     * listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Writes a rates file with one row per code, in the given order. */
    static void serve(String... codes) throws Exception {
        // A header line holding the date and a "#239" number, then a column header, both before
        // the rows.
        StringBuilder text = new StringBuilder("11.12.2026 #239\nzemě|měna|množství|kód|kurz\n");
        for (String code : codes) {
            text.append(row(code, "|")).append('\n');
        }
        Files.write(RATES.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String row(String code, String separator) {
        // Five columns with the rate's integer part set to the code's length; row("EUR", "|")
        // gives "Země EUR|měna EUR|1|EUR|3,5".
        return String.join(separator, "Země " + code, "měna " + code, "1", code, code.length() + ",5");
    }

    /** The list as the date followed by a line per code, every column shown, space-separated. */
    static String[] listing(String... codes) {
        // Index 0 holds only the header's date, without the "#239"; every line, the date included,
        // ends in a newline.
        String[] lines = new String[codes.length + 1];
        lines[0] = "11.12.2026\n";
        for (int i = 0; i < codes.length; i++) {
            lines[i + 1] = row(codes[i], " ") + "\n";
        }
        return lines;
    }

    /** Starts the MIDlet over the file record stores, as the phone does. */
    static ZalnoLix start() {
        // The system class loader makes the emulator load ZalnoLix from the test's classpath, so
        // the cast and the direct field access below work on the launched instance.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "zalnolix.ZalnoLix"});
        return (ZalnoLix) MIDletBridge.getCurrentMIDlet();
    }

    /** Fires a command as the phone's key would. */
    static void fire(ZalnoLix midlet, Displayable displayable, Command command) {
        // Runs on the test thread, not the event thread, so any screen change it causes may show
        // up later; callers wait for it.
        midlet.commandAction(command, displayable);
    }

    static void pick(ZalnoLix midlet, int index) {
        // Selecting then sending SELECT_COMMAND is how an implicit List reports a choice; the
        // tests use 0 for the list, 1 for settings and 2 for "Konec".
        midlet.mainMenu.setSelectedIndex(index, true);
        fire(midlet, midlet.mainMenu, List.SELECT_COMMAND);
    }

    /** Picks a main menu item and waits for the screen it opens. */
    static void open(ZalnoLix midlet, int index, Displayable screen) throws Exception {
        pick(midlet, index);
        waitFor(midlet, screen);
    }

    /** "Menu" on the list. */
    static void menu(ZalnoLix midlet) throws Exception {
        fire(midlet, midlet.listForm, midlet.listForm.menuCommand);
        waitFor(midlet, midlet.mainMenu);
    }

    /** Waits, bounded, for what the phone and the worker do on their own threads. */
    static void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 20 ms until the condition holds or WAIT has passed.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until the phone's event thread has shown every screen asked for so far. */
    static void settle(ZalnoLix midlet) throws Exception {
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially queues the runnable behind the events already on the event thread, so once
        // the latch opens, screen changes asked for before it have been handled.
        midlet.display.callSerially(shown::countDown);
        shown.await(WAIT, TimeUnit.MILLISECONDS);
    }

    static void waitFor(ZalnoLix midlet, Displayable screen) throws Exception {
        waitUntil(() -> midlet.display.getCurrent() == screen);
        // Reports the failure if the poll above ran out.
        assertSame(screen, midlet.display.getCurrent());
    }

    /** Waits until the phone has ended the MIDlet and gone back to its launcher. */
    static void waitForEnd(ZalnoLix midlet) throws Exception {
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    static boolean[] ticks(ChoiceGroup choice) {
        boolean[] ticks = new boolean[choice.size()];
        // Fills the array by index with each element's tick state.
        choice.getSelectedFlags(ticks);
        return ticks;
    }

    static String[] items(ZalnoLix midlet) {
        String[] lines = new String[midlet.listForm.size()];
        for (int i = 0; i < lines.length; i++) {
            // Assumes every item on listForm is a StringItem.
            lines[i] = ((StringItem) midlet.listForm.get(i)).getText();
        }
        return lines;
    }

    static ZalnoLix download() throws Exception {
        ZalnoLix midlet = start();
        waitFor(midlet, midlet.emptyDbForm);
        // "Yes" on the empty-store screen starts the download; the list appears once it has
        // finished.
        fire(midlet, midlet.emptyDbForm, midlet.emptyDbForm.yesCommand);
        waitFor(midlet, midlet.listForm);
        return midlet;
    }

    /** "Konec" in the main menu, then the next start, which opens the main menu. */
    static ZalnoLix restart(ZalnoLix midlet) throws Exception {
        menu(midlet);
        // With rates saved, the next start opens the main menu instead of emptyDbForm.
        pick(midlet, 2);
        waitForEnd(midlet);
        midlet = start();
        waitFor(midlet, midlet.mainMenu);
        return midlet;
    }

    @Test
    public void firstStartDownloadsAndListsEveryCurrency() throws Exception {
        ZalnoLix midlet = download();
        assertArrayEquals(listing("AUD", "EUR", "JPY", "USD"), items(midlet));
    }

    @Test
    public void downloadSkipsCrLfAndBlankLines() throws Exception {
        String text = new String(Files.readAllBytes(RATES.toPath()), StandardCharsets.UTF_8);
        // Each "\n" becomes "\r\n\r\n", giving CRLF endings plus a blank line after every line;
        // the listing must come out unchanged.
        Files.write(RATES.toPath(), text.replace("\n", "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(listing("AUD", "EUR", "JPY", "USD"), items(download()));
    }

    @Test
    public void aFailedDownloadGoesBackToTheScreenItCameFrom() throws Exception {
        ZalnoLix midlet = start();
        waitFor(midlet, midlet.emptyDbForm);
        // With the file gone, the server's handler cannot read it, so this download cannot get the
        // rates.
        RATES.delete();
        fire(midlet, midlet.emptyDbForm, midlet.emptyDbForm.yesCommand);
        // Without it, waitFor would pass at once, since emptyDbForm is still current from before
        // the press.
        settle(midlet);
        waitFor(midlet, midlet.emptyDbForm);

        serve("AUD", "EUR", "JPY", "USD");
        fire(midlet, midlet.emptyDbForm, midlet.emptyDbForm.yesCommand);
        waitFor(midlet, midlet.listForm);
        midlet = restart(midlet);
        open(midlet, 0, midlet.listForm);
        // Repeats the failure from the list after a restart; the list must stay current with the
        // saved rows.
        RATES.delete();
        fire(midlet, midlet.listForm, midlet.listForm.refreshCommand);
        settle(midlet);
        waitFor(midlet, midlet.listForm);
        assertArrayEquals(listing("AUD", "EUR", "JPY", "USD"), items(midlet));
    }

    @Test
    public void konecOnEmptyDbFormEndsTheMidlet() throws Exception {
        ZalnoLix midlet = start();
        waitFor(midlet, midlet.emptyDbForm);
        fire(midlet, midlet.emptyDbForm, midlet.emptyDbForm.exitCommand);
        waitForEnd(midlet);
    }

    @Test
    public void konecInMenuSavesAndTheNextStartRestores() throws Exception {
        ZalnoLix midlet = restart(download());
        open(midlet, 0, midlet.listForm);
        assertArrayEquals(listing("AUD", "EUR", "JPY", "USD"), items(midlet));
    }

    @Test
    public void resumeAfterAPauseKeepsTheList() throws Exception {
        ZalnoLix midlet = download();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pauses and resumes through the emulator's access, as the phone does on an interruption;
        // the list must stay the current screen.
        access.pauseApp();
        access.startApp();
        settle(midlet);
        assertSame(midlet.listForm, midlet.display.getCurrent());
    }

    @Test
    public void showRebuildsTheListFromTheMenu() throws Exception {
        ZalnoLix midlet = download();
        menu(midlet);
        open(midlet, 0, midlet.listForm);
        assertArrayEquals(listing("AUD", "EUR", "JPY", "USD"), items(midlet));
    }

    @Test
    public void settingsApplyOnSaveAndAreShownAfterARestart() throws Exception {
        ZalnoLix midlet = download();
        SettingsForm settings = midlet.settingsForm;
        menu(midlet);
        open(midlet, 1, settings);
        // Unticks the third column (the amount), unticks EUR and sets ";"; the expected rows below
        // drop both.
        settings.displayOptions.setSelectedIndex(2, false);
        settings.countryChoice.setSelectedIndex(1, false);
        settings.separatorField.setString(";");
        fire(midlet, settings, settings.saveCommand);
        waitFor(midlet, midlet.mainMenu);
        open(midlet, 0, midlet.listForm);
        String[] shown = {"11.12.2026\n", "Země AUD;měna AUD;AUD;3,5\n", "Země JPY;měna JPY;JPY;3,5\n",
            "Země USD;měna USD;USD;3,5\n"};
        assertArrayEquals(shown, items(midlet));

        menu(midlet);
        open(midlet, 1, settings);
        // Re-ticks EUR and sets "-", but leaves by "Menu" rather than saving, so neither the list
        // nor the saved settings change.
        settings.countryChoice.setSelectedIndex(1, true);
        settings.separatorField.setString("-");
        fire(midlet, settings, settings.menuCommand);
        waitFor(midlet, midlet.mainMenu);
        open(midlet, 0, midlet.listForm);
        assertArrayEquals(shown, items(midlet));

        midlet = restart(midlet);
        open(midlet, 1, midlet.settingsForm);
        // After the restart the saved choices come back: the third of five display flags and the
        // second of four currency flags are unticked.
        assertArrayEquals(new boolean[] {true, true, false, true, true}, ticks(midlet.settingsForm.displayOptions));
        assertEquals(";", midlet.settingsForm.separatorField.getString());
        assertArrayEquals(new boolean[] {true, false, true, true}, ticks(midlet.settingsForm.countryChoice));
    }

    @Test
    public void aClearedSeparatorIsSavedAsASpace() throws Exception {
        ZalnoLix midlet = download();
        menu(midlet);
        open(midlet, 1, midlet.settingsForm);
        // An empty separator is saved, yet the list must still use spaces, as the default listing
        // shows.
        midlet.settingsForm.separatorField.setString("");
        fire(midlet, midlet.settingsForm, midlet.settingsForm.saveCommand);
        waitFor(midlet, midlet.mainMenu);
        open(midlet, 0, midlet.listForm);
        assertArrayEquals(listing("AUD", "EUR", "JPY", "USD"), items(midlet));
    }

    @Test
    public void refreshHidesRowsWhoseTickIsForAnotherCodeAndShowsNewOnes() throws Exception {
        ZalnoLix midlet = download();
        // Swaps AUD and EUR and appends GBP; the first two positions now hold codes other than the
        // ones their ticks were saved for.
        serve("EUR", "AUD", "JPY", "USD", "GBP");
        fire(midlet, midlet.listForm, midlet.listForm.refreshCommand);
        // Polls for four items, the date plus three rows, because the refresh finishes on its own
        // thread; only JPY and USD keep their positions, and the new GBP is shown.
        waitUntil(() -> midlet.listForm.size() == 4);
        assertArrayEquals(listing("JPY", "USD", "GBP"), items(midlet));
    }
}
