/*
 * Drives the View menu of a started program with the test tree loaded, then checks the settings
 * object and the matching widgets. choose() clicks the menu item with the given text, and
 * showing() tells whether the first component of a type in the frame is on screen. Both tests
 * share one program and get the settings from FamilyTreeSettings.load() first. They read that
 * object after the clicks, so they expect it to be the one the program changes.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import familytree.data.FamilyTreeSettings;
import familytree.gui.detail.FamilyTreePersonComponent;

class ViewTest {

	@TempDir
	static Path dir;

	static FamilyTreeController controller;
	static FamilyTreeGuiMain frame;
	static FamilyTreeMenuBar menu;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		frame = TestUtil.waitForMainWindow();
		menu = (FamilyTreeMenuBar) frame.getJMenuBar();
		TestUtil.loadTestTree(controller, dir);
	}

	private static void choose(String menuText) throws Exception {
		// The menu is searched breadth-first, and a missing text ends the test with an
		// AssertionError.
		JMenuItem item = TestUtil.menuItem(menu, menuText);
		TestUtil.onEdt(() -> item.doClick());
	}

	private static boolean showing(Class<? extends Component> type) throws Exception {
		return TestUtil.onEdt(() -> {
			Component component = TestUtil.find(frame, type);
			// An absent component counts as not showing.
			return component != null && component.isShowing();
		});
	}

	@Test
	void panelsShowOptionsPresetsAndMaxWidthFollowTheViewMenuAndTheShowPanel() throws Exception {
		FamilyTreeSettings settings = FamilyTreeSettings.load();
		choose("Show person list");
		assertTrue(showing(FamilyTreePersonListJPanel.class));
		choose("Show person details");
		// The details show on new settings, so the first click hides them and the second shows
		// them again.
		assertFalse(showing(FamilyTreePersonComponent.class));
		choose("Show person details");
		assertTrue(showing(FamilyTreePersonComponent.class));
		choose("Show mini map");
		assertTrue(settings.getShowMiniMap());
		for (String panel : List.of("Show show panel", "Show edit panel", "Show navigation panel"))
			choose(panel);
		// After one click each, the show and navigation panels show and the edit panel does not.
		assertTrue(TestUtil.onEdt(() -> frame.getShowPanel().isShowing() && !frame.getEditPanel().isShowing() && frame.getNavigationPanel().isShowing()));

		// A show panel check box and its menu item are one option.
		AbstractButton relation = frame.getShowFamilyRelationJCheckBox();
		TestUtil.onEdt(() -> relation.doClick());
		// The check box and the menu item share one option, so the menu item is cleared too.
		assertFalse(settings.getShowFamilyRelation());
		assertFalse(menu.getShowFamilyRelationJCheckBoxMenuItem().isSelected());
		choose("Show first name only");
		// First name only turns off full name, birth and death, and gender.
		assertFalse(settings.getShowFullName() || settings.getShowBirthDeath() || settings.getShowGender());
		choose("Show all");
		assertEquals(List.of(true, true, true, true), List.of(settings.getShowFamilyRelation(), settings.getShowFullName(), settings.getShowBirthDeath(), relation.isSelected()));

		choose("Max width");
		choose("50");
		assertTrue(settings.getMaxWidth());
		assertEquals(50, settings.getMaxWidthSize());
		// 50 is the third of the four max width items.
		assertEquals(List.of(false, false, true, false), TestUtil.onEdt(() -> menu.getMaxWidthMyJRadioButtonMenuItems().stream().map(AbstractButton::isSelected).toList()));
		// The width the user picks in the show panel's box.
		JComboBox<?> widths = frame.getMaxWidthSizeMyJComboBox();
		TestUtil.onEdt(() -> widths.setPopupVisible(true));
		// Under the basic look and feel, the combo box's first accessible child is its popup,
		// which holds the list of choices.
		JList<?> choices = TestUtil.onEdt(() -> ((ComboPopup) widths.getUI().getAccessibleChild(widths, 0)).getList());
		Rectangle cell = TestUtil.onEdt(() -> choices.getCellBounds(1, 1));
		// Moved, pressed and released are posted as a user's click, on choice 1, which is 20.
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(choices, id, 0, 0, cell.x + 5, cell.y + 3, 1, false, MouseEvent.BUTTON1));
		TestUtil.onEdt(() -> null);
		assertEquals(20, settings.getMaxWidthSize());
		assertEquals(List.of(false, true, false, false), TestUtil.onEdt(() -> menu.getMaxWidthMyJRadioButtonMenuItems().stream().map(AbstractButton::isSelected).toList()));
		choose("Max width");
		// Max width toggles off, and the show panel's check box follows.
		assertFalse(settings.getMaxWidth() || frame.getMaxWidthJCheckBox().isSelected());
	}

	@Test
	void zoomsByLevelInOutAndToFullScreen() throws Exception {
		FamilyTreeSettings settings = FamilyTreeSettings.load();
		choose("50%");
		assertEquals(0.5f, settings.getZoom());
		assertEquals(List.of(false, false, true, false, false, false, false, false), TestUtil.onEdt(() -> menu.getZoomMyJRadioButtonMenuItems().stream().map(AbstractButton::isSelected).toList()));
		// Zoom in steps through the levels: 50% goes to 100%, and two steps out go to 50% and then
		// 25%.
		TestUtil.onEdt(() -> menu.getZoomInJMenuItem().doClick());
		assertEquals(1.0f, settings.getZoom());
		TestUtil.onEdt(() -> menu.getZoomOutJMenuItem().doClick());
		TestUtil.onEdt(() -> menu.getZoomOutJMenuItem().doClick());
		assertEquals(0.25f, settings.getZoom());
		choose("250%");
		// At 250%, zoom in is disabled, since the test expects it to be the top level.
		assertFalse(menu.getZoomInJMenuItem().isEnabled());
		choose("Zoom to full screen");
		// The fitted zoom is read after a pause, and only its range is checked.
		Thread.sleep(2000);
		float fit = TestUtil.onEdt(() -> settings.getZoom());
		assertTrue(fit > 0.05f && fit < 2.5f, "zoom " + fit);
	}
}
