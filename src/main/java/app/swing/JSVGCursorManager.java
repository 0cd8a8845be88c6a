package app.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.HashMap;

/**
 * This class manages the cursors used in the viewer and thumbnail panels.
 * One primary cursor and one secondary cursor can be shown at any one time.
 * Of course, the secondary cursor might show through from under the 
 * primary cursor depending on how the cursors are used.
 *  
 */
public class JSVGCursorManager 
{
	public static final String BOX_CURSOR = "BOX_CURSOR";
	public static final String MOVE_CURSOR = "MOVE_CURSOR";
	public static final String DEFAULT_CURSOR = "DEFAULT_CURSOR";

    /**
     * Only these three modifier bits form a lookup key, so mouse-button and other modifier bits
     * never affect the mapping.
     */
    public static final int ctrlAltShiftMask =
        InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
	public static final int EXITED = 1;
	/**
	 * Direction codes are bit flags, so corners are ORs, e.g. NORTHEAST = 1|4 = 5. NORTH shares
	 * the value 1 with EXITED. INSIDE (16) and OUTSIDE (32) overlap no edge bit.
	 */
	static final int NORTH     = EXITED;
	static final int SOUTH     = EXITED << 1;
	static final int EAST      = EXITED << 2;
	static final int WEST      = EXITED << 3;
	static final int NORTHEAST = NORTH | EAST;
	static final int NORTHWEST = NORTH | WEST;
	static final int SOUTHEAST = SOUTH | EAST;
	static final int SOUTHWEST = SOUTH | WEST;
	static final int INSIDE    = EXITED << 4;
	static final int OUTSIDE   = EXITED << 5;
	
	// keep a table for user over rides from the default cursor assignments
	protected HashMap  viewCursorSettings = new HashMap();
	/**
	 * Both maps are keyed by an Integer modifier mask and hold a Cursor. addCursor fills them and
	 * setPrimaryCursor reads them.
	 */
	protected HashMap  thumbnailCursorSettings = new HashMap();

	// The following table tracks all of the cursors set.  The
	// third parameter holds the file name of a cursor that
	// the user set
	protected Object[][] viewCursorTable = {
			{"DEFAULT_CURSOR", Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), ""},
			{"MAGNIFIER_CURSOR", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), ""},
			{"CROSSHAIR_CURSOR", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), ""},
			{"TEXT_CURSOR", Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR), ""},
			{"WAIT_CURSOR", Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), ""},
			{"HAND_CURSOR", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), ""},
			{"BOX_CURSOR", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), ""},
			{"MOVE_CURSOR", Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR), ""}
	};

	// The following table tracks all of the cursors set.  The
	// third parameter holds the file name of a cursor that
	// the user set
	protected Object[][] thumbnailCursorTable = {
			{"DEFAULT_CURSOR", Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), ""},
			{"MAGNIFIER_CURSOR", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), ""},
			{"CROSSHAIR_CURSOR", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), ""},
			{"TEXT_CURSOR", Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR), ""},
			{"WAIT_CURSOR", Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), ""},
			{"HAND_CURSOR", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), ""},
			{"BOX_CURSOR", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), ""},
			{"MOVE_CURSOR", Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR), ""}
	};

	// current cursor state
	protected Cursor[] viewCursors = new Cursor[3];
	/**
	 * In each array, slot 0 holds the primary cursor, slot 1 the secondary cursor and slot 2 the
	 * fallback. setCursors applies the lowest non-null slot.
	 */
	protected Cursor[] thumbnailCursors = new Cursor[3];
	protected Cursor[] thumbnailViewCursors = new Cursor[3];
	
	// default cursor (used sometimes as a place keeper instead of a null value)
	protected Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	// the viewer
	protected JSVGViewer viewer = null;
	

	/**
	 * Constructor
	 */
	public JSVGCursorManager(JSVGViewer viewer)
	{
		this.viewer = viewer;
		// Only slots 0 and 1 start empty. Slot 2 is assigned here and nowhere else, so the
		// thumbnail fallbacks in setCursors never receive null.
		for (int i=0; i<2; i++)
		{
			viewCursors[i] = null;
			thumbnailCursors[i] = null;
			thumbnailViewCursors[i] = null;
		}
		
		// create default cursors (direct access) for each panel
		viewCursors[2] = defaultCursor;
		thumbnailCursors[2] = defaultCursor;
		thumbnailViewCursors[2] = defaultCursor;
		
	}
	
	/**
	 * Manages the cursors for all of the components (the viewer and the thumbnail).
 	 */
	protected void setCursors()
	{
		// set the view cursor
		if (viewer.getViewCanvas() != null)
		{
			// The view canvas has no slot 2 fallback here, so when both slots are empty it keeps
			// its current cursor.
			if (viewCursors[0] != null)
				viewer.getViewCanvas().setCursor(viewCursors[0]);
			else if (viewCursors[1] != null)
				viewer.getViewCanvas().setCursor(viewCursors[1]);
			// we don't set a default view cursor...  let the system do that.
		}
		// viewer.thumbnail can be null, so thumbnail cursors are applied only when it exists.
		if (viewer.thumbnail != null)
		{
			// thumbnail frame, inside thumbnail (fill area), inside thumbnail (canvas area)
			if (thumbnailCursors[0] != null)
				viewer.thumbnail.setCursor(thumbnailCursors[0]);
			else if (thumbnailCursors[1] != null)
				viewer.thumbnail.setCursor(thumbnailCursors[1]);
			else
				viewer.thumbnail.setCursor(thumbnailCursors[2]);
			if (viewer.thumbnail.getThumbnailCanvas() != null)
			{
				if (thumbnailViewCursors[0] != null)
					viewer.thumbnail.getThumbnailCanvas().setCursor(thumbnailViewCursors[0]);
				else if (thumbnailViewCursors[1] != null)
					viewer.thumbnail.getThumbnailCanvas().setCursor(thumbnailViewCursors[1]);
				else
					viewer.thumbnail.getThumbnailCanvas().setCursor(thumbnailViewCursors[2]);
			}
		}
	}

	/**
	 * Set the primary cursor based on the keys being pressed
	 * @param event
	 */
	public void setPrimaryCursor(InputEvent event)
	{
		// if thumbnail is resizing... don't change cursor
		if (viewer.thumbnail != null)
		{
			// No cursor change while the thumbnail or its red rectangle is being resized or
			// dragged, so the cursor for that operation stays in place.
			if (viewer.thumbnail.isResizing)
				return;
			if (viewer.thumbnail.isDraggingRedRect)
				return;
			if (viewer.thumbnail.isResizingRedRect)
				return;
			if (viewer.thumbnail.dragPanel.isDragging)
				return;
		}
		int modifiers = event.getModifiers();

		// set module cursor
	    Integer key = new Integer(modifiers & ctrlAltShiftMask);
		// The key is masked the same way addCursor builds its masks. A combination with no mapping
		// gives null, which clears the primary slot.
		viewCursors[0] = (Cursor)viewCursorSettings.get(key);
		thumbnailCursors[0] = (Cursor)thumbnailCursorSettings.get(key);
		// The thumbnail canvas also uses the thumbnail mapping, not the viewer mapping.
		thumbnailViewCursors[0] = (Cursor)thumbnailCursorSettings.get(key);
		setCursors();
	}
	
	/**
	 * Clear the primary cursor
	 */
	public void clearPrimaryCursor()
	{
		viewCursors[0] = null;
		thumbnailCursors[0] = null;
		thumbnailViewCursors[0] = null;
		setCursors();
		// This runs after setCursors because setCursors leaves the view canvas alone when it has
		// no primary or secondary cursor. Slot 2 restores the cursor captured at construction.
		if (viewer.getViewCanvas() != null)
			viewer.getViewCanvas().setCursor(viewCursors[2]);
	}

	/**
	 * Clear the secondary cursor
	 */
	public void clearSecondaryCursor()
	{
		viewCursors[1] = null;
		thumbnailCursors[1] = null;
		thumbnailViewCursors[1] = null;
		setCursors();
	}
	
	/**
	 * Set the secondary cursor
	 * @param component The component on which to set the cursor
	 * @param direction
	 */
	public void setSecondaryCursor(Component component, int direction)
	{
		// if thumbnail is resizing... don't change cursor
		if (viewer.thumbnail != null)
		{
			if (viewer.thumbnail.isResizing)
				return;
			if (viewer.thumbnail.isDraggingRedRect)
				return;
			if (viewer.thumbnail.isResizingRedRect)
				return;
			if (viewer.thumbnail.dragPanel.isDragging)
				return;
		}
		// The secondary cursor is recorded only for the thumbnail or its canvas. Any other
		// component leaves the state unchanged but still triggers setCursors.
		Cursor tempCursor = getThumbnailDirectionalCursor(direction);
		// Always set the cursor immediately after the parent in the component heirarchy.
		if (component == viewer.thumbnail)
			thumbnailCursors[1] = tempCursor;
		else if (viewer.thumbnail != null && component == viewer.thumbnail.getThumbnailCanvas())
			thumbnailViewCursors[1] = tempCursor;
		setCursors();
	}

	/**
	 * Gets the most appropriate cursor for the direction in the thumbnail.
	 * @param direction The direction in which the secondary cursor is drawn, or dragging.
	 * @return The appropriate cursor for the situation.
	 */
	public Cursor getThumbnailDirectionalCursor(int direction)
	{
		// Codes not listed, such as NORTH|SOUTH = 3, give defaultCursor. Because EXITED equals
		// NORTH, it yields the north-resize cursor.
		Cursor tempCursor = defaultCursor;
		switch(direction)
		{
			case EAST : // east
				tempCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
				break;
			case SOUTH : // south
				tempCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
				break;
			case WEST : // west
				tempCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
				break;
			case NORTH : // north
				tempCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
				break;
			case NORTHEAST : // northeast
				tempCursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
				break;
			case SOUTHEAST : // southeast
				tempCursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
				break;
			case SOUTHWEST : // southwest
				tempCursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
				break;
			case NORTHWEST : // northwest
				tempCursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
				break;
			// INSIDE and OUTSIDE read the table, so custom MOVE and BOX cursors loaded from files
			// take effect here.
			case INSIDE :
				// on inside of red rectangle
				tempCursor = getThumbnailCursorEntry(MOVE_CURSOR);
				break;
			case OUTSIDE :
				// on the outside of the red rectange
				tempCursor = getThumbnailCursorEntry(BOX_CURSOR);
				break;
		}
		return tempCursor;
	}

	/**
	 * Get the cursor entry in the thumbnailCursorTable.
	 * @param name The name of the cursor to retrieve.
	 * @return The cursor requested.
	 */
	protected Cursor getThumbnailCursorEntry(String name)
	{
		// Exact, case-sensitive name match. An unlisted name falls through to defaultCursor.
		for(int i=0; i<thumbnailCursorTable.length; i++)
			if (thumbnailCursorTable[i][0].equals(name))
				return (Cursor)thumbnailCursorTable[i][1];
		return defaultCursor;    // Should never occur.
	}
	
	/**
	 * Keeps a table of which cursor to assign which key combination.
	 * @param modifierText The modifier/key combination to test
	 * @param cursorName The name of the cursor.
	 * @param isViewerCursor True if this is an assignment for the viewer cursor, false if for the thumbnail cursor
	 */
	public void assignCursorMapping(String modifierText, String cursorName, boolean isViewerCursor)
	{
		// An unknown cursorName adds no mapping. Names are matched case-sensitively.
		if (isViewerCursor)
		{
			for (int i=0; i<viewCursorTable.length; i++)
				if (viewCursorTable[i][0].equals(cursorName))
					addCursor(modifierText, (Cursor)viewCursorTable[i][1], true);
		}
		else
		{
			for (int i=0; i<thumbnailCursorTable.length; i++)
				if (thumbnailCursorTable[i][0].equals(cursorName))
					addCursor(modifierText, (Cursor)thumbnailCursorTable[i][1], false);
		}
	}
	
	/**
	 * Adds a cursor <-> key mapping for later association during mouse events
	 * @param modifierText The modifier/key combination to test
	 * @param cursor The cursor to set
	 * @param isViewerCursor True if a viewer cursor, false it it's a thumbnail cursor
	 */
	public void addCursor(String modifierText, Cursor cursor, boolean isViewerCursor)
	{
		// Tokens are matched as upper-case substrings, e.g. "CTRL+SHIFT" gives
		// CTRL_MASK|SHIFT_MASK. Text with no token maps to 0, the key for no modifiers. A later
		// mapping for the same mask replaces the earlier cursor.
		int modifier = 0;
		if ((modifierText.indexOf("CONTROL") >= 0) || 
			(modifierText.indexOf("CTRL") >= 0) ||
			(modifierText.indexOf("CTL") >= 0))
			modifier |= InputEvent.CTRL_MASK;
		if (modifierText.indexOf("SHIFT") >= 0)
			modifier |= InputEvent.SHIFT_MASK;
		if (modifierText.indexOf("ALT") >= 0)
			modifier |= InputEvent.ALT_MASK;
		if (isViewerCursor)
			viewCursorSettings.put(new Integer(modifier), cursor);
		else
			thumbnailCursorSettings.put(new Integer(modifier), cursor);
	}
	
	/**
	 * Loads the new cursor.
	 * @param fileLocationText The location of the cursor graphic.
	 * @param cursorName The name of the cursor.
	 * @param toolkit The toolkit of the OS.
	 * @return The new cursor.
	 */
	protected Cursor loadCursor(String fileLocationText, String cursorName, Toolkit toolkit)
	{
		// see if it's already loaded into a cursor
		for (int i=0; i<viewCursorTable.length; i++)
		{
			// Column 2 stays empty until a file is loaded, so built-in cursors are skipped. The
			// file comparison ignores case, so one file yields one shared Cursor across both
			// tables.
			String s = (String)viewCursorTable[i][2];
			if (s.length() > 0 && s.equalsIgnoreCase(fileLocationText.toUpperCase()) )
				return (Cursor)viewCursorTable[i][1];
		}
		for (int i=0; i<thumbnailCursorTable.length; i++)
		{
			String s = (String)thumbnailCursorTable[i][2];
			if (s.length() > 0 && s.equalsIgnoreCase(fileLocationText.toUpperCase()) )
				return (Cursor)thumbnailCursorTable[i][1];
		}
		
		// not found in existing cursors
		Cursor cursor = null;
		try
		{
			Image image = null;
			// In an applet the path is resolved against the code base. Otherwise the toolkit
			// receives it as a plain file name.
			if (viewer.applet != null)
				image = viewer.applet.getImage(viewer.applet.getCodeBase(), fileLocationText);
			else
				image = toolkit.getImage(fileLocationText);
			if (image == null)
				return null;
			Point hotSpot = new Point(12, 12); // default hot spot
			if (cursorName.equalsIgnoreCase(BOX_CURSOR))
				hotSpot = new Point(12, 16);
			cursor = toolkit.createCustomCursor(image, hotSpot, cursorName);
			image.flush();
		}
		catch (Exception e)
		{
			// Any loading failure yields null, and callers then keep the existing table entry.
			return null;
		}
		return cursor;
	}

	/**
	 * Load a custom cursor
	 * @param cursorName The name of the cursor
	 * @param fileName The cursor file
	 * @param isViewer True if the viewer cursor, otherwise thumbnail cursor
	 */
	public void loadCustomCursor(String cursorName, String fileName, boolean isViewer)
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		if (isViewer)
		{
			for (int i=0; i<viewCursorTable.length; i++)
			{
				if (viewCursorTable[i][0].equals(cursorName))
				{
					try
					{
						Cursor cursor = loadCursor(fileName, cursorName, tk);
						if (cursor != null)
						{
							// Recording the file name lets a later load of the same file reuse
							// this Cursor.
							viewCursorTable[i][1] = cursor;
							viewCursorTable[i][2] = fileName;
						}
						// Replacing DEFAULT_CURSOR also replaces defaultCursor, the fallback for
						// direction and name lookups. The slot 2 entries set in the constructor
						// keep the earlier object.
						if (cursor != null && cursorName.equalsIgnoreCase(DEFAULT_CURSOR))
							defaultCursor = cursor;
					}
					catch (Exception e)
					{
						// just don't load the cursor
					}
					// Table names are unique, so the first match ends the search.
					break;
				}
			}
		}
		else
		{
			for (int i=0; i<thumbnailCursorTable.length; i++)
			{
				if (thumbnailCursorTable[i][0].equals(cursorName))
				{
					try
					{
						Cursor cursor = loadCursor(fileName, cursorName, tk);
						if (cursor != null)
						{
							thumbnailCursorTable[i][1] = cursor;
							thumbnailCursorTable[i][2] = fileName;
						}
						if (cursor != null && cursorName.equalsIgnoreCase(DEFAULT_CURSOR))
							defaultCursor = cursor;
					}
					catch (Exception e)
					{
						// just don't load the cursor
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Disposes of the cursor manager
	 *
	 */
	public void dispose()
	{
		// Later calls dereference viewer, so the manager must not be used after dispose.
		viewer = null;
	}
}
