package garnotro;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Scrollable;

class CMPropertyPanels extends JPanel implements Scrollable {

	private CMWindow controller;
	private Vector propertyPanels;
	private GridBagLayout gridBag;
	private Dimension viewportSize;

	CMPropertyPanels(CMWindow controller) {
		this.controller = controller;
		propertyPanels = new Vector();
		gridBag = new GridBagLayout();
		setLayout(gridBag);
		// Computed before any panel is added, so it fits an empty panel until setViewportSize is
		// called again.
		setViewportSize();
	}

	/*
	 * Add a property panel on its own row.
	 */
	void addPropertyPanel(CMPropertyPanel panel) {
		propertyPanels.add(panel);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		// REMAINDER ends the row, putting each panel on its own line.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		gridBag.setConstraints(panel, c);
		add(panel);
	}

	/*
	 * Attempt to apply all the current values of the propertyPanels and return
	 * whether or not they were all applied successfully.
	 */
	boolean applyCurrentValues() {
		boolean retVal = true;
		// Every panel is applied even after a failure, so each invalid field gets its own marker.
		// The result is false if any one failed.
		for (int i = 0; i < propertyPanels.size(); i++) {
			if (!((CMPropertyPanel)propertyPanels.elementAt(i)).applyCurrentValue()) {
				retVal = false;
			}
		}
		return retVal;
	}

	/*
	 * Set enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < propertyPanels.size(); i++) {
			((CMPropertyPanel)propertyPanels.elementAt(i)).setEnabled(enabled);
		}
	}

	/**
	 * Modify viewportSize to be the largest we can make it
	 */
	void setViewportSize() {
		// Init
		int scrollWidth;
		int scrollHeight;

		// Make the width as wide as the window or the preferred size
		scrollWidth = getPreferredSize().width + 40; //approximation
		if (scrollWidth > controller.getScreenWidth() - 40) {
			scrollWidth = controller.getScreenWidth() - 40;
		}
		
		// Make the height as tall as the window (-controlHeight) or the 
		//   preferred height
		scrollHeight = getPreferredSize().height;
		// Height is capped so the apply/save panel and a 100 pixel margin still fit. Example:
		// screen 1000 with a 60 pixel panel caps at 840.
		if (scrollHeight > controller.getScreenHeight() -
				controller.getApplySavePanelHeight() - 100) {
			scrollHeight = controller.getScreenHeight() -
				controller.getApplySavePanelHeight() - 100;
		}
		
		// Update the viewportSize
		viewportSize = new Dimension(scrollWidth, scrollHeight);	
	}

	// Scrollable interface

	/**
	 * Returns the preferred size of the viewport for a view component.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return viewportSize;
	}

	/**
	 * Components that display logical rows or columns should compute the
	 * scroll increment that will completely expose one new row or column,
	 * depending on the value of orientation.  
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		// A fixed 10 pixel step, whatever the orientation or direction.
		return 10;
	}

	/**
	 * Return false if we do not want the viewport height to controlled the
	 * height of this scroll pane.
	 */
	public boolean getScrollableTracksViewportHeight() {
		// Returning false keeps the preferred height, so a scroll bar appears instead of the rows
		// being squeezed.
		return false;
	}

	/**
	 * Return false if we do not want the viewport width to controlled the
	 * width of this scroll pane.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	/**
	 * Components that display logical rows or columns should compute the
	 * scroll increment that will completely expose one new row or column,
	 * depending on the value of orientation.  
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 10;
	}
}
