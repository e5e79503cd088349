package pl.com.galmelix.crypto.provider.toolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel button of the token password dialog: drops the password and closes the dialog.
 */
public class CancelListener implements ActionListener {
	private final TokenPasswordDialog dialog;

	/**
	 * Package-private, so only the dialog's package creates it, passing the dialog it acts on.
	 */
	CancelListener(TokenPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		TokenPasswordDialog.delegateCancel(dialog, event);
	}
}
