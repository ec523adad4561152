/*
 * A dialog that creates a new Link or edits a given one, with name, a "Show URL" checkbox, URL, a
 * read-only decoded view of the URL, and notes. The constructor builds the form, whose fields
 * createCenterComponent fills from the link, and ends by calling setVisible(true).
 * validateDialogData runs its URL checks in a fixed order and stops at the first failure, which
 * shows a message and focuses the URL field. The "Open..." button uses the same checks before
 * opening a browser. save copies the field values into the link, and getLink returns it.
 */
package familytree.gui.detail;

import arcommon.net.NetUtil;
import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.component.MyJTextField;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractOKCancelSettingsJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.Link;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;

public class LinkCreateUpdateDialog extends AbstractOKCancelSettingsJDialog {
	/**
	 * The notes area is given this component name so that it can be looked up by name.
	 */
	public final static String COMPONENT_NAME_OF_NOTES_TEXT_AREA = "Notes"; 


	private static final long serialVersionUID = 4762033833855849214L;

	private Link link;
	
	private MyJTextField nameMyJTextField;
	private JCheckBox showUrlJCheckBox;
	private MyJTextField urlMyJTextField;
	private JTextArea urlDisplayJTextArea;
	private MyJTextArea notesJTextArea;
	
	/**
	 * Set only for a new link, so the first focus on the URL field selects the prefilled protocol
	 * and typing replaces it.
	 */
	private boolean selectOnFirstFocus;
	
	public LinkCreateUpdateDialog() {
		this(null);
	}
	
	public LinkCreateUpdateDialog(Link currentLink) {
		super(currentLink != null ? "Update link" : "Create link");
		
		// A given link is edited in place by save; otherwise a fresh Link is filled.
		if(currentLink != null) {
			this.link = currentLink;
		} else {
			this.link = new Link();
		}
		
		// The fields used below are only assigned while the form is built, so this must come
		// first.
		createComponents();
		
		
		if(currentLink == null) {
			// A new link starts with the first entry of VALID_LINK_PROTOCOLS as its URL text.
			urlMyJTextField.setText(FamilyTreeConstants.VALID_LINK_PROTOCOLS[0]);
			selectOnFirstFocus = true;
		}

		// The key listeners only run on key release, so the checkbox state and the readable URL
		// are synced once for the initial text.
		updateEnabled();
		updateDisplayLabel();

		JButton openJButton = new JButton("Open...");
		addExtraButton(openJButton);
		openJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String providedUrl = urlMyJTextField.getText();

				// The URL is read before validation, but validation returns false whenever it
				// rewrites the field, so on success providedUrl still matches the field.
				if (!validateDialogData()) {
					return;
				}
				
				NetUtil.openBrowserWithDialog(providedUrl);
			}
		});
		
		// The dialog is shown only after the extra button and its listener are in place.
		setVisible(true);
	}

	protected Component createCenterComponent() {
		LabelFieldJComponent mainJComponent = new LabelFieldJComponent();
		mainJComponent.setPreferredSize(new Dimension(700, 200));
		
		nameMyJTextField = new MyJTextField();
		mainJComponent.addLabelField("Name", nameMyJTextField);
		nameMyJTextField.setPreferredSize(new Dimension(100, nameMyJTextField.getPreferredSize().height));
		nameMyJTextField.setText(link.getName());
		nameMyJTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateEnabled();
			}
		});
		
		showUrlJCheckBox = new JCheckBox("Show URL");
		mainJComponent.addCheckBox(showUrlJCheckBox);
		showUrlJCheckBox.setSelected(link.isShowUrl());

		urlMyJTextField = new MyJTextField();
		mainJComponent.addLabelField("URL", urlMyJTextField);
		urlMyJTextField.setPreferredSize(new Dimension(100, urlMyJTextField.getPreferredSize().height));
		urlMyJTextField.setText(link.getUrl());
		urlMyJTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateDisplayLabel();
			}
		});

		urlMyJTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// Selects the text only on the first focus; later focus events leave the caret
				// alone.
				if(! selectOnFirstFocus) {
					return;
				}
				
				selectOnFirstFocus = false;
				urlMyJTextField.selectAll();
			}
		});
		
		
		
		urlDisplayJTextArea = new JTextArea();
		mainJComponent.addLabelField("URL (Readable)", urlDisplayJTextArea);
		urlDisplayJTextArea.setWrapStyleWord(true);
		urlDisplayJTextArea.setLineWrap(true);
		urlDisplayJTextArea.setEditable(false);
		// Disabled so it cannot be focused, with black disabled text so the decoded URL stays
		// readable on the gray background.
		urlDisplayJTextArea.setEnabled(false);
		urlDisplayJTextArea.setPreferredSize(new Dimension(100, 50));
		urlDisplayJTextArea.setBackground(Color.LIGHT_GRAY);
		urlDisplayJTextArea.setDisabledTextColor(Color.BLACK);


		notesJTextArea = new MyJTextArea();
		mainJComponent.addLabelField("Notes", notesJTextArea);
		notesJTextArea.setName(COMPONENT_NAME_OF_NOTES_TEXT_AREA);
		notesJTextArea.setText(link.getNotes());
		notesJTextArea.setPreferredSize(new Dimension(100, 100));
		return mainJComponent;
	}

	private void updateEnabled() {
		String name = nameMyJTextField.getText();

		// The checkbox can only be used while a name is typed; save applies the same rule, so a
		// ticked box with an empty name stores false.
		showUrlJCheckBox.setEnabled(name != null && name.length() > 0);
	}

	private void updateDisplayLabel() {
		String url = urlMyJTextField.getText();

		// A URL that fails to decode is not an error here; the exception message is shown in the
		// readable view instead.
		try {
			String readableText = NetUtil.decodeUrlToDisplayString(url);
			urlDisplayJTextArea.setText(readableText);
		} catch (Exception e) {
			urlDisplayJTextArea.setText("Invalid (" + e.getMessage() + ")");
		}
	}
	
	protected boolean validateDialogData() {
		String url = urlMyJTextField.getText();
		
		if (url.length() == 0) {
			GUIUtil.showErrorMessage("URL is empty");
			urlMyJTextField.requestFocusInWindow();
			return false;
		}

		// Protocol check
		boolean urlHasValidProtocol = false;
		// A URL passes this check if it starts with any one of the listed protocol strings.
		for (int i = 0; i < FamilyTreeConstants.VALID_LINK_PROTOCOLS.length; i++) {
			if(url.startsWith(FamilyTreeConstants.VALID_LINK_PROTOCOLS[i])) {
				urlHasValidProtocol = true;
				break;
			}
		}
		
		if(! urlHasValidProtocol) {
			GUIUtil.showErrorMessage("URL protocol is not valid. Must be one of " + Arrays.toString(FamilyTreeConstants.VALID_LINK_PROTOCOLS));
			urlMyJTextField.requestFocusInWindow();
			return false;
		}
		

		// URL encoding
		String encodedUrl;
		
		try {
			encodedUrl = NetUtil.encodeUrlMyVariant(url);
		} catch (Exception e2) {
			GUIUtil.showErrorMessage("URL is not valid. (" + e2.getMessage() + ")");
			urlMyJTextField.requestFocusInWindow();
			return false;
		}
		
		
		// If encoding changed the text, the encoded form replaces the field and validation fails
		// with a warning, so the user sees it and confirms by pressing again; that pass succeeds
		// once the text encodes to itself.
		if (! encodedUrl.equals(url)) {
			urlMyJTextField.setText(encodedUrl);
			updateDisplayLabel();
			
			GUIUtil.showWarning("URL encoded");
			urlMyJTextField.requestFocusInWindow();
			return false;
		}
		

		if(! NetUtil.isUrlValid(url)) {
			GUIUtil.showErrorMessage("URL is not valid.");
			urlMyJTextField.requestFocusInWindow();
			return false;
		}
		

		return true;
	}

	protected void save() {
		link.setName(nameMyJTextField.getText());
		// showUrl is stored only when the box is ticked and the name is non-empty.
		link.setShowUrl(showUrlJCheckBox.getSelectedObjects() != null && nameMyJTextField.getText() != null && nameMyJTextField.getText().length() > 0);
		link.setUrl(urlMyJTextField.getText());
		link.setNotes(notesJTextArea.getText());
	}
	
	public Link getLink() {
		return link;
	}
}
