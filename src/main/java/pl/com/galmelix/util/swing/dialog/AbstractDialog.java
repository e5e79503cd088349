package pl.com.galmelix.util.swing.dialog;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JDialog;

/**
 * Base of the library's dialogs: a JDialog that places itself on the screen or over its owner.
 */
public abstract class AbstractDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * @param owner - the frame the dialog belongs to, or null
	 * @param modal - true for a dialog that blocks its owner while shown
	 */
	public AbstractDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * Centres the dialog in the usable area of the screen.
	 */
	protected void setLocationByScreen() {
		// Uses the current size, so the dialog must be sized first. The usable area leaves out
		// task bars.
		Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int x = bounds.x + (bounds.width - getWidth()) / 2;
		int y = bounds.y + (bounds.height - getHeight()) / 2;
		// A dialog larger than the area is kept at its top-left corner: width 1000 on an area of
		// 800 gives x = -100, which is moved to bounds.x.
		setLocation(Math.max(bounds.x, x), Math.max(bounds.y, y));
	}

	/**
	 * Centres the dialog over a frame; over the screen when the frame is missing or not shown.
	 * 
	 * @param frame - the frame to centre on
	 */
	protected void setLocationByFrame(Frame frame) {
		if (frame == null || !frame.isShowing()) {
			setLocationByScreen();
			return;
		}
		setLocationRelativeTo(frame);
	}
}
