package app;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import app.swing.JSVGViewer;
import browser.AppletLauncher;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void localeParameterChoosesThatLanguagesTexts() throws Exception {
        // UIStrings_fr.properties among the test resources; the texts are chosen once a process
        AppletLauncher browser = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg", "locale=fr");
        JSVGViewer viewer = browser.applet.getViewer();
        assertEquals("Vue d'ensemble", viewer.thumbnail.dragPanel.title.getText());
        mouse(viewer.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 300, 300, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        JMenu states = (JMenu)viewer.getDocker().getComponent(0);
        assertEquals("Flottant", states.getItem(2).getText());
        // a key the translation lacks
        assertEquals("Hidden", states.getItem(1).getText());
        // a key no bundle has
        assertEquals("NoSuchText", Utility.getLocalizedString("NoSuchText"));
        browser.close();
    }
}
