package pl.com.galmelix.crypto.provider.toolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK button of the token password dialog: takes the password and closes the dialog.
 */
public class OkListener implements ActionListener {
	private final TokenPasswordDialog dialog;

	/**
	 * Package-private, so only the dialog's package creates it, passing the dialog whose password
	 * it confirms.
	 */
	OkListener(TokenPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		TokenPasswordDialog.delegateConfirm(dialog, event);
	}
}
