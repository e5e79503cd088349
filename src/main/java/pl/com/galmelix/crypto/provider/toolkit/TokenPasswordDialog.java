/*
 * Shows a modal Swing dialog that asks for a token password and keeps what was typed. Either
 * constructor builds the widgets, positions the dialog, then fills the labels from a
 * TokenDescription or a KeyCertInfo. The labels are filled only when ToolkitItem.getKeys() is not
 * null. The OK and Cancel buttons reach confirm and cancel through the static delegate methods,
 * and each path disposes the dialog. The caller reads getPassword after the modal dialog closes,
 * where null means no password was accepted. All fixed texts, the font names, the UI colour keys
 * and the icon path are read by index from the shared static strings table.
 */
package pl.com.galmelix.crypto.provider.toolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.util.swing.dialog.AbstractDialog;

public class TokenPasswordDialog extends AbstractDialog
{
	private JPanel formPanel;
    private JButton cancelButton;
    private JLabel tokenLabel;
    private JPanel buttonPanel;
    private JButton okButton;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JLabel errorLabel;
    private JLabel iconLabel;
    private JLabel promptLabel;
    private JLabel manufacturerLabel;
    private JLabel serialLabel;
    private JLabel slotLabel;

    /**
     * Stays null until confirm runs. It is reset to null by cancel. Closing the window sets it on
     * neither path, so a fresh dialog closed that way also yields null.
     */
    private char [] password = null;

    /**
     * Filled once by the static initializer below and indexed from 0 to 16 by the constructors and
     * initComponents. Each text is used by its fixed index, so the order of the chunks must not
     * change.
     */
    private static final String [] strings;

    // Dekodowanie zaszyfrowanych napisów
    static
    {
	// The array is sized for 17 entries, and count grows by one per chunk. Any extra chunk would
	// go past the end of the array.
	String[] decoded = new String[17];
	int count = 0;
	String encoded = "";
	int length = encoded.length();
	// Only the first chunk of each pass has a fixed length. Every later length is the char value
	// stored right after the chunk before it.
	int chunkLength = 30;
	// Each loop pass starts with offset++, which skips the stored length char. For example, a
	// 30-char chunk at offset 0 is substring(0, 30); offset then becomes 30, charAt(30) gives the
	// next length, and the next chunk starts at 31.
	int offset = -1;
	int key = 106;
	boolean secondPart = false;
	while (true)
	{
	    offset++;
	    if (encoded.isEmpty()) {
	    	break;
	    }
	    decoded[count++] = decode(encoded.substring(offset, offset + chunkLength), key);
	    // If the offset is still inside the source, the char found there is the next chunk length,
	    // and the loop goes round again.
	    if ((offset += chunkLength) < length)
	    {
		chunkLength = encoded.charAt(offset);
		continue;
	    }
	    // The second source ends the loop.
	    if (secondPart)
	    {
		break;
	    }
	    // The loop moves on to the second source with its own first length (12) and key (119), and
	    // resets offset to -1 so that the pre-increment lands on 0.
	    encoded = "";
	    length = encoded.length();
	    chunkLength = 12;
	    offset = -1;
	    key = 119;
	    secondPart = true;
	}
	strings = decoded;
    }

    /**
     * Each char is XORed with key ^ mask, where the mask depends on the position modulo 7.
     * Positions 0, 5 and 6 share the same mask. For example, with key 106, index 8 gives 8 % 7 = 1
     * and mask 123, so that char is XORed with 106 ^ 123 = 17.
     */
    private static String decode (String chunk, int key)
    {
	char[] chars = chunk.toCharArray();
	int index = 0;
	while (index < chars.length) {
	    int mask;
	    switch (index % 7)
	    {
		case 0:
		    mask = 84;
		    break;
		case 1:
		    mask = 123;
		    break;
		case 2:
		    mask = 107;
		    break;
		case 3:
		    mask = 67;
		    break;
		case 4:
		    mask = 42;
		    break;
		case 5:
		    mask = 84;
		    break;
		default:
		    mask = 84;
		    break;
	    }
	    // XOR undoes itself, so applying the same key and position to the result gives back the
	    // input char.
	    chars[index] = (char) (chars[index] ^ (key ^ mask));
	    index++;
	}
	// Interning makes equal results share one String instance.
	return new String(chars).intern();
    }

    /**
     * Returns the field itself, so the caller sees the same array that confirm stored. It is meant
     * to be called after the modal dialog has returned.
     */
    public char [] getPassword ()
    {
	return password;
    }
 
    /**
     * initComponents must run before the setText calls, because it creates the labels. Positioning
     * happens after it, and initComponents ends with pack(), so the dialog already has its size
     * when it is positioned.
     */
    public TokenPasswordDialog (Frame owner, TokenDescription description, boolean isError)
    {
	super(owner, true);
	String[] keys = ToolkitItem.getKeys();
	initComponents();

	setLocationByScreen();
	errorLabel.setVisible(isError);
	manufacturerLabel.setText(description.getSlotManufacturer());
	// When keys is null, the slot label keeps the placeholder set in initComponents.
	if (keys != null)
	{
	    // If the serial number is null or empty, only the slot description is shown. Otherwise the
	    // label shows the description, the strings[14] separator and the serial, joined in that
	    // order.
	    if (description.getModuleSerialNumber() == null || description.getModuleSerialNumber().length() <= 0)
	    {
		slotLabel.setText(description.getSlotDescription());
	    }
	    else 
	    {
		slotLabel.setText(description.getSlotDescription() + strings[14] + description.getModuleSerialNumber() + "");
	    }
	}

	// The token label is set whether or not keys is null.
	tokenLabel.setText(description.getTokenLabel());
    }

    /**
     * This constructor positions the dialog by the owner frame and never sets the token label, so
     * that label keeps its initComponents placeholder.
     */
    public TokenPasswordDialog (Frame owner, KeyCertInfo keyCertInfo, boolean isError)
   {
	super(owner, true);
	initComponents();
	String[] keys = ToolkitItem.getKeys();
	setLocationByFrame(owner);
	errorLabel.setVisible(isError);
	manufacturerLabel.setText(keyCertInfo.getSlotName());
	if (keys != null)
	{
	    // For a locked private key the label shows the fixed text strings[10] instead of the
	    // subject.
	    if (!keyCertInfo.hasLockedPrivateprovider())
	    {
		slotLabel.setText(keyCertInfo.getBasicSubject());
	    }
	    else
	    {
		slotLabel.setText(strings[10]);
	    }
	}
    }

    /**
     * Creates every widget, wires both buttons and builds three GroupLayouts: the button row, the
     * form and the content pane. The texts set here are placeholders that the constructors may
     * overwrite afterwards.
     */
    private void initComponents ()
    {
        GroupLayout formPanelLayout, buttonPanelLayout, layout;

        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        iconLabel = new JLabel();
        formPanel = new JPanel();
        promptLabel = new JLabel();
        manufacturerLabel = new JLabel();
        serialLabel = new JLabel();
        slotLabel = new JLabel();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        errorLabel = new JLabel();
        tokenLabel = new JLabel();

        // Closing the window disposes the dialog without calling cancel, so the password field is
        // left as it was.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(strings[15]);
        setModal(true);
        setResizable(false);

        okButton.setText(strings[1]);

        okButton.addActionListener(new OkListener(this));

        cancelButton.setText(strings[2]);

        cancelButton.addActionListener(new CancelListener(this));

        buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);

        // The flexible leading gap pushes Cancel and OK to the right. The two buttons are fixed at
        // 81 px wide and sit 18 px apart.
        buttonPanelLayout.setHorizontalGroup(
            buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()
            )
        );
        buttonPanelLayout.setVerticalGroup(
            buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton)
                )
                .addContainerGap()
            )
        );

        iconLabel.setBackground(new Color(255, 255, 255));
        iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // Class.getResource resolves a path without a leading slash relative to this class's
        // package.
        iconLabel.setIcon(new ImageIcon(getClass().getResource(strings[13])));
        iconLabel.setOpaque(true);

        promptLabel.setText(strings[3]);

        manufacturerLabel.setFont(new Font(strings[6], Font.PLAIN, 12));
        manufacturerLabel.setText(strings[11]);
        manufacturerLabel.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor(strings[5])));
        // Setting the minimum, preferred and maximum sizes to the same 134 by 20 keeps the layout
        // from resizing this label.
        manufacturerLabel.setMaximumSize(new Dimension(134, 20));
        manufacturerLabel.setMinimumSize(new Dimension(134, 20));
        manufacturerLabel.setPreferredSize(new Dimension(134, 20));

        serialLabel.setText(strings[16]);

        slotLabel.setFont(new Font(strings[7], Font.PLAIN, 12));
        slotLabel.setText(strings[8]);
        slotLabel.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor(strings[4])));
        slotLabel.setPreferredSize(new Dimension(134, 20));

        passwordLabel.setText(strings[12]);

        passwordField.setFont(new Font(strings[7], Font.PLAIN, 14));
        passwordField.setHorizontalAlignment(SwingConstants.LEFT);
        passwordField.setMaximumSize(new Dimension(110, 20));
        passwordField.setMinimumSize(new Dimension(110, 20));
        passwordField.setPreferredSize(new Dimension(110, 20));

        // The label is created visible here; each constructor then shows or hides it from its
        // isError argument.
        errorLabel.setForeground(Color.red);
        errorLabel.setText(strings[0]);

        tokenLabel.setFont(new Font(strings[7], Font.PLAIN, 12));
        tokenLabel.setText(strings[9]);
        tokenLabel.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor(strings[4])));
        tokenLabel.setPreferredSize(new Dimension(134, 20));

        formPanelLayout = new GroupLayout(formPanel);
        formPanel.setLayout(formPanelLayout);

        // The form has two columns, captions on the left and values on the right. The error label
        // follows the password field after a gap of at least 61 px that can grow.
        formPanelLayout.setHorizontalGroup(
            formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(passwordLabel)
                            .addComponent(promptLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(formPanelLayout.createSequentialGroup()
                                .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 61, Short.MAX_VALUE)
                                .addComponent(errorLabel)
                            )
                            .addComponent(manufacturerLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                    )
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(serialLabel)
                        .addGap(53, 53, 53)
                        .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tokenLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(slotLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                    )
                )
                .addContainerGap()
            )
        );

        // Rows from top to bottom: the manufacturer row, an 18 px gap, the slot row, the token
        // label, a flexible gap of at least 18 px, then the password row.
        formPanelLayout.setVerticalGroup(
            formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(manufacturerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(promptLabel)
                )
                .addGap(18, 18, 18)
                .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(serialLabel)
                    .addComponent(slotLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tokenLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                .addGroup(formPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(errorLabel)
                )
            )
        );

        layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        // The icon banner prefers a width of 462 px and can stretch. The form is inset by
        // container gaps on both sides.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(iconLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 462, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(formPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()
            )
        );

        // The icon is fixed at 79 px high. The flexible gap above the buttons takes any spare
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(formPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
        );

        // pack() must come after all three layouts are set, because it sizes the dialog from their
        // preferred sizes.
        pack();
    }

    /**
     * Stores the typed characters and then disposes the dialog, which lets the modal caller
     * continue.
     */
    private void confirm (ActionEvent e)
    {
	password = this.passwordField.getPassword();
	this.dispose();
    }
	
    /**
     * Clears any stored password so that the caller can tell a cancel from a confirm by the null.
     */
    private void cancel (ActionEvent e)
    {
	password = null; 
	this.dispose();
    }

	/**
	 * These package-level entry points let the listener classes reach the private cancel and
	 * confirm methods. The event is only passed through.
	 */
	static void delegateCancel (TokenPasswordDialog dialog, ActionEvent event) {
		dialog.cancel(event);
	}
	static void delegateConfirm (TokenPasswordDialog dialog, ActionEvent event) {
		dialog.confirm(event);
	}
}
