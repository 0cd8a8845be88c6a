/*
 * Tests the applet's save-as-image menu items end to end. One applet on the test document is
 * shared by the whole class. Each save clicks a menu item on the event thread, polls the open
 * windows for the save dialog, fills it in and approves it, then reads the written file back.
 * openSaveDialog finds the chooser and save builds on it, and each test closes its dialog by
 * approving or cancelling it before the next one opens.
 */
package app;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import app.swing.JSVGViewer;
import browser.AppletLauncher;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageManagerTest {
    static AppletLauncher browser;
    static JSVGViewer viewer;

    @BeforeClass
    public static void start() throws Exception {
        // The colon in the title 'Plan: 7' is what the suggested names are checked against: the
        // tests expect it replaced by a space, which gives two spaces in 'Plan  7.png'.
        browser = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg", "title=Plan: 7");
        viewer = browser.applet.getViewer();
    }

    @AfterClass
    public static void stop() {
        browser.close();
    }

    /** Chooses the menu item (2 JPG, 3 PDF, 4 PNG) and waits for its save dialog. */
    static ImageManager.SAFileChooser openSaveDialog(int item) throws Exception {
        // The click is queued rather than waited on, so this thread goes straight on to polling
        // for the dialog the click opens.
        EventQueue.invokeLater(() -> ((JMenuItem)viewer.getDocker().getComponent(item)).doClick());
        AtomicReference<ImageManager.SAFileChooser> chooser = new AtomicReference<>();
        // Scans every window on each poll and takes the chooser from a showing dialog whose
        // content pane starts with one; if several match, the last one found wins.
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog
                    && ((JDialog)w).getContentPane().getComponent(0) instanceof ImageManager.SAFileChooser) {
                    chooser.set((ImageManager.SAFileChooser)((JDialog)w).getContentPane().getComponent(0));
                }
            }
            return chooser.get() != null;
        });
        return chooser.get();
    }

    /**
     * The chooser gets a fresh temp folder and the base name 'image' with no extension. The file
     * is therefore expected as 'image' plus the extension of expectedName, so 'Plan  7.png' leads
     * to image.png.
     */
    static File save(int item, String size, String expectedName) throws Exception {
        ImageManager.SAFileChooser chooser = openSaveDialog(item);
        File file = new File(Files.createTempDirectory("saved").toFile(), "image");
        EventQueue.invokeAndWait(() -> {
            assertEquals(expectedName, chooser.getSelectedFile().getName());
            if (size != null) {
                chooser.sizeText.setText(size);
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        File saved = new File(file.getParentFile(), "image" + expectedName.substring(expectedName.lastIndexOf('.')));
        // A non-zero length does not show that the writer has finished, so the half-second sleep
        // gives it time before the file is read.
        await(() -> saved.length() > 0);
        Thread.sleep(500);
        return saved;
    }

    @Test
    public void savesPngAndJpgAtTheTypedSizeAndPdf() throws Exception {
        // Item 4 saves PNG at the typed size 300; the document's blue rectangle covers it, so the
        // centre pixel is pure blue once alpha is masked off.
        BufferedImage png = ImageIO.read(save(4, "300", "Plan  7.png"));
        assertEquals(300, png.getWidth());
        assertEquals(300, png.getHeight());
        assertEquals(0x0000FF, png.getRGB(150, 150) & 0xFFFFFF);

        BufferedImage jpg = ImageIO.read(save(2, "120", "Plan  7.jpg"));
        assertEquals(120, jpg.getWidth());
        // JPEG is lossy, so only the blue channel is checked, and only for being above 200 rather
        // than exactly 255.
        assertTrue((jpg.getRGB(60, 60) & 0xFF) > 200);

        byte[] pdf = Files.readAllBytes(save(3, null, "Plan  7.pdf").toPath());
        // The PDF is only checked for its '%PDF' header; ISO-8859-1 maps each byte to one char.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
    }

    @Test
    public void sizeFieldTakesWholeNumbersFrom1To2975() throws Exception {
        // The field starts at 1024. Both '12a' and 2976 are rejected, leaving the previous text,
        // while 2975 is kept. Cancelling writes no file and closes the dialog for the next test.
        ImageManager.SAFileChooser chooser = openSaveDialog(4);
        EventQueue.invokeAndWait(() -> {
            assertEquals("1024", chooser.sizeText.getText());
            chooser.sizeText.setText("12a");
            assertEquals("1024", chooser.sizeText.getText());
            chooser.sizeText.setText("2976");
            assertEquals("1024", chooser.sizeText.getText());
            chooser.sizeText.setText("2975");
            assertEquals("2975", chooser.sizeText.getText());
            chooser.cancelSelection();
        });
    }
}
