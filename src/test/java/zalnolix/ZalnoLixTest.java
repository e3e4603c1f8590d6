package zalnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives ZalnoLix in headless MicroEmulator as the phone's keys would, against the bank's stand-in
 * from stubs/ reached as the HTTP proxy.
 */
public class ZalnoLixTest {

    static final long WAIT = 10000;
    static final File RATES = new File("target/test-rates.txt");
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String port = Integer.toString(socket.getLocalPort());
        socket.close();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RateServer.java", port,
                RATES.getPath()).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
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
        if (MIDletBridge.getCurrentMIDlet() instanceof ZalnoLix) {
            ZalnoLix midlet = (ZalnoLix) MIDletBridge.getCurrentMIDlet();
            midlet.destroyApp(true);
            waitForEnd(midlet);
        }
    }

    @Before
    public void emptyStores() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        serve("AUD", "EUR", "JPY", "USD");
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Writes a rates file with one row per code, in the given order. */
    static void serve(String... codes) throws Exception {
        StringBuilder text = new StringBuilder("11.12.2026 #239\nzemě|měna|množství|kód|kurz\n");
        for (String code : codes) {
            text.append(row(code, "|")).append('\n');
        }
        Files.write(RATES.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String row(String code, String separator) {
        return String.join(separator, "Země " + code, "měna " + code, "1", code, code.length() + ",5");
    }

    /** The list as the date followed by a line per code, every column shown. */
    static String[] listing(String separator, String... codes) {
        String[] lines = new String[codes.length + 1];
        lines[0] = "11.12.2026\n";
        for (int i = 0; i < codes.length; i++) {
            lines[i + 1] = row(codes[i], separator) + "\n";
        }
        return lines;
    }

    /** Starts the MIDlet over the file record stores, as the phone does. */
    static ZalnoLix start() {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "zalnolix.ZalnoLix"});
        return (ZalnoLix) MIDletBridge.getCurrentMIDlet();
    }

    /** Fires a command as the phone's key would. */
    static void fire(ZalnoLix midlet, Displayable displayable, Command command) {
        midlet.commandAction(command, displayable);
    }

    static void pick(ZalnoLix midlet, int index) {
        midlet.mainMenu.setSelectedIndex(index, true);
        fire(midlet, midlet.mainMenu, javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    static void waitFor(ZalnoLix midlet, Displayable screen) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (midlet.display.getCurrent() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(screen, midlet.display.getCurrent());
    }

    /** Waits until the phone has ended the MIDlet and gone back to its launcher. */
    static void waitForEnd(ZalnoLix midlet) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    static String[] items(ZalnoLix midlet) {
        String[] lines = new String[midlet.listForm.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((StringItem) midlet.listForm.get(i)).getText();
        }
        return lines;
    }

    static ZalnoLix download() throws Exception {
        ZalnoLix midlet = start();
        waitFor(midlet, midlet.emptyDbForm);
        fire(midlet, midlet.emptyDbForm, midlet.emptyDbForm.yesCommand);
        waitFor(midlet, midlet.listForm);
        return midlet;
    }

    @Test
    public void firstStartDownloadsAndListsEveryCurrency() throws Exception {
        ZalnoLix midlet = download();
        assertArrayEquals(listing(" ", "AUD", "EUR", "JPY", "USD"), items(midlet));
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
        ZalnoLix midlet = download();
        fire(midlet, midlet.listForm, midlet.listForm.menuCommand);
        waitFor(midlet, midlet.mainMenu);
        pick(midlet, 2);
        waitForEnd(midlet);

        midlet = start();
        waitFor(midlet, midlet.mainMenu);
        pick(midlet, 0);
        waitFor(midlet, midlet.listForm);
        assertArrayEquals(listing(" ", "AUD", "EUR", "JPY", "USD"), items(midlet));
    }
}
