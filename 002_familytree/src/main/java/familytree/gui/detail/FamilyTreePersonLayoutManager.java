package familytree.gui.detail;

import arcommon.ui.component.MyJList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stacks three children top to bottom at full width: child 0 is the information panel, child 1 the
 * tabs panel, child 2 the debug list. The nested child paths used below must exist, or
 * getComponent throws.
 */
public class FamilyTreePersonLayoutManager implements LayoutManager {
	/**
	 * When true, the information panel is sized at its minimum height, which leaves more height
	 * for the panels below it.
	 */
	private boolean favorDebugMyJList = false;
	public boolean getFavorDebugMyJList() {
		return favorDebugMyJList;
	}
	public void setFavorDebugMyJList(boolean favorDebugMyJList) {
		this.favorDebugMyJList = favorDebugMyJList;
	}
	
	
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Fixed sizes, whatever the children contain.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(400, 800);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(75, 75);
	}



	private class Data {
		public int preferredHeight;
		public Component component;
	}

	/**
	 * Follows child indexes down from parent, for example {1, 0, 0, 0} means child 0 of child 0 of
	 * child 0 of child 1. Every step casts to Container, so a path through a leaf throws.
	 */
	private Data getSubComponent(Container parent, int[] indexesPath) {
		Component comp = parent;

		// Traverse down the components, adding up the insets
		Insets insets = new Insets(0, 0, 0, 0);

		for (int i = 0; i < indexesPath.length; i++) {
			// Fetch the insets of the container before moving by index
			if (comp instanceof JComponent) {
				Insets newInsets = ((JComponent) comp).getInsets();
				insets = new Insets(insets.top + newInsets.top, insets.left + newInsets.left, insets.bottom + newInsets.bottom, insets.right + newInsets.right);
			}

			comp = ((Container) comp).getComponent(indexesPath[i]);
		}

		// Only the insets of the containers passed on the way are added, not the leaf's own.
		int additionalHeight = insets.top + insets.bottom;

		Dimension preferredSize = comp.getPreferredSize();
		Data data = new Data();
		// Example: a leaf preferring 100, under containers with top/bottom insets of 5/5 and 2/3,
		// yields 115.
		data.preferredHeight = (int) preferredSize.getHeight() + additionalHeight;
		data.component = comp;

		return data;
	}

	public void layoutContainer(Container parent) {
		// Figure out what the preferred height of each component is
		Component firstInformationJComponent = parent.getComponent(0);
		int augmentedFirstInformationJComponentHeight = (int)firstInformationJComponent.getPreferredSize().getHeight();
		
		// The nested component at path {0, 2} adds its height when it is visible
		Data malePinButtonData = getSubComponent(parent, new int[] { 0, 2 });
		if (malePinButtonData.component.isVisible()) {
			// This is the current height, not the preferred one, so it is 0 until that component
			// has been laid out.
			augmentedFirstInformationJComponentHeight += malePinButtonData.component.getHeight();
		}
		
		int firstInformationJComponentMinimumHeight = firstInformationJComponent.getMinimumSize().height;

		if(favorDebugMyJList) {
			augmentedFirstInformationJComponentHeight = firstInformationJComponentMinimumHeight;
		}

		JPanel tabsJPanel = (JPanel) parent.getComponent(1);
		Data tabJPanelTextAreaData = getSubComponent(parent, new int[] { 1, 0, 0, 0 });
		Data picturesPanelData = getSubComponent(parent, new int[] { 1,  1});
		int augmentedTabbedJComponentHeight = tabJPanelTextAreaData.preferredHeight + picturesPanelData.preferredHeight;
		int tabbedJComponentMinimumHeight = tabsJPanel.getMinimumSize().height;
		// Tabs get the text area plus pictures preferred height, raised to at least the tabs
		// panel's minimum. A hidden panel counts as 0 in every case below.
		augmentedTabbedJComponentHeight = Math.max(augmentedTabbedJComponentHeight, tabbedJComponentMinimumHeight);
		if (! tabsJPanel.isVisible()) {
			augmentedTabbedJComponentHeight = 0;
			tabbedJComponentMinimumHeight = 0;
		}


		MyJList myDebugJList = (MyJList)parent.getComponent(2);

		Data myJListData = getSubComponent(parent, new int[] { 2, 0, 0 });
		
		int myJListData_preferredHeight = myJListData.preferredHeight + 15; // 15 is an extra margin
		
		// The minimum is taken from the list leaf's grandparent.
		int advancedDebugMyJComponent_minimumHeight = myJListData.component.getParent().getParent().getMinimumSize().height;

		int augmentedAdvancedDebugJComponentHeight = Math.max(myJListData_preferredHeight, advancedDebugMyJComponent_minimumHeight);
		if (! myDebugJList.isVisible()) {
			augmentedAdvancedDebugJComponentHeight = 0;
			advancedDebugMyJComponent_minimumHeight = 0;
		}
		

		int height = parent.getHeight();
		
		int firstInformationJComponentHeight = 0;
		int tabbedJComponentHeight = 0;
		int advancedDebugJComponentHeight = 0;

		if(! tabsJPanel.isVisible() && !myDebugJList.isVisible()) {
			firstInformationJComponentHeight = height;
			tabbedJComponentHeight = 0;
			advancedDebugJComponentHeight = 0;
		} else {
			// The cases go from most space to least: all at preferred height, then tabs shrunk,
			// then tabs at minimum, then the information panel shrunk, then everything scaled.
			if (augmentedFirstInformationJComponentHeight + augmentedTabbedJComponentHeight + augmentedAdvancedDebugJComponentHeight < height) {
				// Everything's preferred size combined is less then the height of the container, so the extra height is split between the visible panels
				firstInformationJComponentHeight = augmentedFirstInformationJComponentHeight;

				int extraHeight = height - firstInformationJComponentHeight - augmentedTabbedJComponentHeight - augmentedAdvancedDebugJComponentHeight;

				// Split up the extra height between the visible panels
				// Note that at least one of them is visible, since otherwise we would be in the above situation. 
				
				int fullComponentCount = (tabsJPanel.isVisible() ? 1 : 0) + (myDebugJList.isVisible() ? 1 : 0);
				
				if (tabsJPanel.isVisible()) {
					// Integer division. For example, 101 extra pixels split across two panels
					// gives 50 each, and 1 pixel stays unused at the bottom.
					tabbedJComponentHeight = augmentedTabbedJComponentHeight + extraHeight / fullComponentCount;
				}

				if (myDebugJList.isVisible()) {
					advancedDebugJComponentHeight = augmentedAdvancedDebugJComponentHeight + extraHeight/ fullComponentCount;
				}
			
			} else if (augmentedFirstInformationJComponentHeight + tabbedJComponentMinimumHeight + augmentedAdvancedDebugJComponentHeight < height) {
				// The tabbed panel gets less than its preferred height, the other components keep theirs.
				firstInformationJComponentHeight = augmentedFirstInformationJComponentHeight;
				
				if (tabsJPanel.isVisible()) {
					tabbedJComponentHeight = height - firstInformationJComponentHeight - augmentedAdvancedDebugJComponentHeight;
					advancedDebugJComponentHeight = augmentedAdvancedDebugJComponentHeight;
				} else {
					advancedDebugJComponentHeight = height - firstInformationJComponentHeight;
				}
			} else if (augmentedFirstInformationJComponentHeight + tabbedJComponentMinimumHeight + advancedDebugMyJComponent_minimumHeight < height) {
				// The tabbed panel gets its minimum height and the rest goes to myDebugJList
				firstInformationJComponentHeight = augmentedFirstInformationJComponentHeight;

				if(myDebugJList.isVisible()) {
					tabbedJComponentHeight = tabbedJComponentMinimumHeight;
					advancedDebugJComponentHeight = height - firstInformationJComponentHeight - tabbedJComponentMinimumHeight;
				} else {
					tabbedJComponentHeight = height - firstInformationJComponentHeight;
				}
			} else if (firstInformationJComponentMinimumHeight + tabbedJComponentMinimumHeight + advancedDebugMyJComponent_minimumHeight < height) {
				// The other components get their minimum heights
				// and the height of "firstInformationJComponent" is decreased below its preferred size
				
				firstInformationJComponentHeight = height - tabbedJComponentMinimumHeight - advancedDebugMyJComponent_minimumHeight;
				tabbedJComponentHeight = tabbedJComponentMinimumHeight;
				advancedDebugJComponentHeight = advancedDebugMyJComponent_minimumHeight;
			} else {
				// Everything's combined minimums is still bigger then the height of the container, so we'll reduce everything relative to it's amount of height
				
				int totalNeededPreferredHeight = firstInformationJComponentMinimumHeight;
				totalNeededPreferredHeight += tabbedJComponentMinimumHeight;
				totalNeededPreferredHeight += advancedDebugMyJComponent_minimumHeight;
	
				// Every minimum is scaled by the same factor. Minimums of 100, 200 and 100 in a
				// height of 300 become 75, 150 and 75.
				firstInformationJComponentHeight = firstInformationJComponentMinimumHeight * height / totalNeededPreferredHeight;
				tabbedJComponentHeight = tabbedJComponentMinimumHeight * height / totalNeededPreferredHeight;
				advancedDebugJComponentHeight = advancedDebugMyJComponent_minimumHeight * height / totalNeededPreferredHeight;
			}
		}


		int width = parent.getWidth();
		

		// Update the actual visual component heights accordingly
		firstInformationJComponent.setLocation(0,0);
		firstInformationJComponent.setSize(width, firstInformationJComponentHeight);

		tabsJPanel.setLocation(0, firstInformationJComponentHeight);
		tabsJPanel.setSize(width, tabbedJComponentHeight);

		myDebugJList.setLocation(0, firstInformationJComponentHeight + tabbedJComponentHeight);
		myDebugJList.setSize(width, advancedDebugJComponentHeight);
	}
}
