package zalnolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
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

    /** Fires a command as the phone's key would; fails if it does not return in time. */
    static void fire(final ZalnoLix midlet, final Displayable displayable, final Command command) throws Exception {
        Thread key = new Thread(() -> midlet.commandAction(command, displayable));
        key.setDaemon(true);
        key.start();
        key.join(WAIT);
        assertFalse("command did not return", key.isAlive());
    }

    static void pick(ZalnoLix midlet, int index) throws Exception {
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
}
