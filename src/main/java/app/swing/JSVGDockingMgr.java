package app.swing;

import app.Utility;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Context menu for the JSVGViewer window.
 * 
 */
public class JSVGDockingMgr extends JPopupMenu implements ActionListener 
{
	JSVGViewer viewer = null;
	/**
	 * Each menu gets localized text and mnemonics when it is first shown.
	 */
	private boolean contextShown = false;

	// state
	private static String 	AUTO_HIDE_ACTION = "AutoHide",
							HIDDEN_ACTION = "Hidden",
							FLOATING_ACTION = "Floating",
							DOCKED_ACTION = "Docked",
							PDF_ACTION = "SavePDF",
							JPG_ACTION = "SaveJPG",
							PNG_ACTION = "SavePNG",
							PRINT_ACTION = "Print";
	/**
	 * Its label comes from localization on first show.
	 */
	JMenu thumbnailMenu = new JMenu("");
	/**
	 * These radio items are not in a ButtonGroup. Each set method selects one item and clears the
	 * other three itself.
	 */
	JRadioButtonMenuItem autoHide = new JRadioButtonMenuItem("Auto-Hide", false);
	JRadioButtonMenuItem floating = new JRadioButtonMenuItem("Floating", false);
	JRadioButtonMenuItem hidden = new JRadioButtonMenuItem("Hidden", false);
	JRadioButtonMenuItem docked = new JRadioButtonMenuItem("Docked", true);
	JMenuItem saveJPG = new JMenuItem("Save As JPG...");
	JMenuItem savePDF = new JMenuItem("Save As PDF...");
	JMenuItem savePNG = new JMenuItem("Save As PNG...");
	JMenuItem printImage = new JMenuItem("Print...");

	/**
	 * Constructor
	 * @param viewer The parent viewer
	 */
	public JSVGDockingMgr(JSVGViewer viewer)
	{
		this.viewer = viewer;

		// Set action commands.
		autoHide.setActionCommand(AUTO_HIDE_ACTION);
		floating.setActionCommand(FLOATING_ACTION);
		hidden.setActionCommand(HIDDEN_ACTION);
		docked.setActionCommand(DOCKED_ACTION);
		saveJPG.setActionCommand(JPG_ACTION);
		savePDF.setActionCommand(PDF_ACTION);
		savePNG.setActionCommand(PNG_ACTION);
		printImage.setActionCommand(PRINT_ACTION);
		
		// Add action listener.
		autoHide.addActionListener(this);
		floating.addActionListener(this);
		hidden.addActionListener(this);
		docked.addActionListener(this);
		saveJPG.addActionListener(this);
		savePDF.addActionListener(this);
		savePNG.addActionListener(this);
		printImage.addActionListener(this);

		// Add the thumbnail state items to the thumbnail menu.
		if (this.viewer.thumbnailEnabled)
		{
			add(thumbnailMenu);
			thumbnailMenu.add(autoHide);
			thumbnailMenu.add(hidden);
			thumbnailMenu.add(floating);
			thumbnailMenu.add(docked);
			addSeparator();
		}
		add(saveJPG);
		add(savePDF);
		add(savePNG);
		add(printImage);
	}

	/**
	 * The action listener for the menu actions.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The auto-hide item selects auto-hide with the thumbnail hidden. setState reaches the
		// same state through setAutoHide.
		if (e.getActionCommand().equals(AUTO_HIDE_ACTION))
			this.setAutoHideHide();
		else if (e.getActionCommand().equals(HIDDEN_ACTION))
			this.setHidden();
		else if (e.getActionCommand().equals(FLOATING_ACTION))
			this.setFloating();
		else if (e.getActionCommand().equals(DOCKED_ACTION))
			this.setDocked();
		else if (e.getActionCommand().equals(JPG_ACTION))
			viewer.saveImage(IViewerListener.JPG_TYPE);
		else if (e.getActionCommand().equals(PDF_ACTION))
			viewer.saveImage(IViewerListener.PDF_TYPE);
		else if (e.getActionCommand().equals(PNG_ACTION))
			viewer.saveImage(IViewerListener.PNG_TYPE);
		else if (e.getActionCommand().equals(PRINT_ACTION))
			viewer.printImage();
	}
	
	/**
	 * @return The state: AutoHide, Floating, Docked, or Hidden.
	 */
	public String getState()
	{
		// Docked is derived as none of the other three flags, so this order always yields exactly
		// one state name.
		if (isAutoHide())
			return AUTO_HIDE_ACTION;
		if (isFloating())
			return FLOATING_ACTION;
		if (isDocked())
			return DOCKED_ACTION;
		return HIDDEN_ACTION;
	}

	/**
	 * @param state The state
	 */
	public void setState(String state)
	{
		// Matching ignores case. Any unrecognized string falls through to setHidden, and a null
		// state throws NullPointerException.
		if (state.equalsIgnoreCase(AUTO_HIDE_ACTION))
			setAutoHide();
		else if (state.equalsIgnoreCase(FLOATING_ACTION))
			setFloating();
		else if (state.equalsIgnoreCase(DOCKED_ACTION))
			setDocked();
		else
			setHidden();
	}
	
	/**
	 * @return True if auto-hide, otherwise false.
	 */
	public boolean isAutoHide()
	{
		return autoHide.isSelected();
	}

	/**
	 * @return True if auto-hide on auto-hide close
	 */
	public boolean isAutoHideHide()
	{
		// Requires viewer.thumbnail to be non-null, as does isAutoHideShow.
		return autoHide.isSelected() && !viewer.thumbnail.isVisible();
	}

	/**
	 * @return True if auto-hide on auto-hide open
	 */
	public boolean isAutoHideShow()
	{
		return autoHide.isSelected() && viewer.thumbnail.isVisible();
	}

	/**
	 * @return True if hidden, otherwise false.
	 */
	public boolean isHidden()
	{
		return hidden.isSelected();
	}

	/**
	 * @return True if floating, otherwise false.
	 */
	public boolean isFloating()
	{
		return floating.isSelected();
	}

	/**
	 * @return True if docked, false otherwise.
	 */
	public boolean isDocked()
	{
		// Derived from the other three flags rather than read from the docked item, so it agrees
		// with getState.
		return !isAutoHide() && !isHidden() && !isFloating();
	}

	/**
	 * Sets the preferences to auto-hide and hides the thumbnail window.
	 */
	public void setAutoHideHide()
	{
		// set check box state
		autoHide.setSelected(true);
		hidden.setSelected(false);
		floating.setSelected(false);
		docked.setSelected(false);
		// Hide window
		viewer.thumbnail.setVisible(false);
		// Position window
		viewer.positionThumbnailDocked();
		// Show docking icon
		viewer.dockingIcon.setVisible(true);
		// set preferences
		viewer.saveThumbnailState();
	}

	/**
	 * Sets the preferences to auto-hide and shows the thumbnail window.
	 */
	public void setAutoHideShow()
	{
		// set check box state
		autoHide.setSelected(true);
		// The icon is hidden and the window positioned before it is made visible, so it first
		// appears in its docked place.
		hidden.setSelected(false);
		floating.setSelected(false);
		docked.setSelected(false);
		// Hide docking icon
		viewer.dockingIcon.setVisible(false);
		// Position window
		viewer.positionThumbnailDocked();
		// Show window
		viewer.thumbnail.setVisible(true);
		// set preferences
		viewer.saveThumbnailState();
	}
	
	/**
	 * Sets the preferences to autohide and hides the thumbnail window.
	 */
	public void setAutoHide()
	{
		// set check box state
		autoHide.setSelected(true);
		// Same steps as setAutoHideHide. This is the entry point setState uses when restoring the
		// auto-hide state.
		hidden.setSelected(false);
		floating.setSelected(false);
		docked.setSelected(false);
		// Hide window
		viewer.thumbnail.setVisible(false);
		// Position window
		viewer.positionThumbnailDocked();
		// Show docking icon
		viewer.dockingIcon.setVisible(true);
		// set preferences
		viewer.saveThumbnailState();
	}
	
	/**
	 * Sets the preferences to Hidden
	 */
	public void setHidden()
	{
		// set check box state
		autoHide.setSelected(false);
		hidden.setSelected(true);
		floating.setSelected(false);
		docked.setSelected(false);
		// Hide window
		viewer.thumbnail.setVisible(false);
		// Hide docking icon
		viewer.dockingIcon.setVisible(false);
		// Position window
		viewer.positionThumbnailDocked();
		// set preferences
		viewer.saveThumbnailState();
	}
	
	/**
	 * Sets the preferences to Floating
	 */
	public void setFloating()
	{
		// set check box state
		autoHide.setSelected(false);
		// The window is positioned before it is shown so it appears at the floating location.
		hidden.setSelected(false);
		floating.setSelected(true);
		docked.setSelected(false);
		// Position the thumbnail as a floating window
		viewer.positionThumbnailFloating();
		// Show docking icon
		viewer.dockingIcon.setVisible(true);
		// Show thumbnail
		viewer.thumbnail.setVisible(true);
		// set preferences
		viewer.saveThumbnailState();
	}
	
	/**
	 * Sets the preferences to Docked.
	 */
	public void setDocked()
	{
		// set check box state
		autoHide.setSelected(false);
		hidden.setSelected(false);
		// Every state setter ends with saveThumbnailState, so each change is persisted
		// immediately.
		floating.setSelected(false);
		docked.setSelected(true);
		// Hide docking icon
		viewer.dockingIcon.setVisible(false);
		// Position window
		viewer.positionThumbnailDocked();
		// Show window
		viewer.thumbnail.setVisible(true);
		// set preferences
		viewer.saveThumbnailState();
	}

	/**
	 * Localizes the menu text the first time it is shown, then shows the menu
	 * @param component
	 * @param x
	 * @param y
	 */
	public void show(Component component, int x, int y)
	{
		// Translate the menu if this is the first time it's been shown.
		if (!contextShown)
		{
			// The flag is set first, so this block runs once even if a lookup below throws.
			contextShown = true;
			autoHide.setText(Utility.getLocalizedString(AUTO_HIDE_ACTION));
			floating.setText(Utility.getLocalizedString(FLOATING_ACTION));
			hidden.setText(Utility.getLocalizedString(HIDDEN_ACTION));
			docked.setText(Utility.getLocalizedString(DOCKED_ACTION));
			saveJPG.setText(Utility.getLocalizedString(JPG_ACTION));
			savePDF.setText(Utility.getLocalizedString(PDF_ACTION));
			savePNG.setText(Utility.getLocalizedString(PNG_ACTION));
			printImage.setText(Utility.getLocalizedString(PRINT_ACTION));
			thumbnailMenu.setText(Utility.getLocalizedString("ThumbTitleMenu"));
		    		    
			// Mnemonics are set here with the localized text.
			autoHide.setMnemonic('a');
			floating.setMnemonic('f');
			hidden.setMnemonic('h');
			docked.setMnemonic('d');
			saveJPG.setMnemonic('j');
			savePDF.setMnemonic('p');
			savePNG.setMnemonic('n');
			printImage.setMnemonic('r');
			thumbnailMenu.setMnemonic('z');
		}

		// Call the parental method.
		super.show(component, x, y);
	}

	/**
	 * Disposes of the context menu
	 */
	public void dispose()
	{
		viewer = null;
	}
}
