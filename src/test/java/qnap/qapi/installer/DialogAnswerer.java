package qnap.qapi.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper, started in a child JVM in place of Installer: runs Installer.main and answers its
 * dialogs as a user would. Each dialog that shows is printed on stdout as "TITLE: MESSAGE" (line
 * breaks as " | "), and the button named by the next line of stdin is clicked.
 */
public class DialogAnswerer {

	public static void main(String[] args) {
		var thread = new Thread(DialogAnswerer::answer);
		// Daemon, so this thread, blocked on stdin or polling, never keeps the JVM alive after
		// Installer.main ends.
		thread.setDaemon(true);
		thread.start();
		Installer.main(args);
	}

	private static void answer() {
		var in = new BufferedReader(new InputStreamReader(System.in));
		try {
			while (true) {
				Thread.sleep(50);
				for (var window : Window.getWindows()) {
					boolean showing;
					// A dialog is shown and its COMPONENT_SHOWN event, which resets the pane's
					// value, is queued under the tree lock: a click queued after it counts.
					synchronized (window.getTreeLock()) {
						showing = window instanceof JDialog && window.isShowing();
					}
					if (showing) {
						var pane = find(window, JOptionPane.class, null);
						// Line breaks are replaced so each dialog takes exactly one stdout line,
						// matched by one answer line on stdin.
						System.out.println(((JDialog) window).getTitle() + ": "
							+ String.valueOf(pane.getMessage()).replace("\n", " | "));
						System.out.flush();
						// At end of stdin the text is null, which matches the first button found.
						var button = find(pane, AbstractButton.class, in.readLine());
						SwingUtilities.invokeAndWait(button::doClick);
						// Waits for the dialog to close so that it is not printed and answered
						// twice.
						while (window.isShowing()) {
							Thread.sleep(50);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first; returns the first match in component order, or null. A non-null text is
	 * compared as button text, so type must then be AbstractButton or a subtype.
	 */
	private static <T extends Component> T find(Component component, Class<T> type, String text) {
		if (type.isInstance(component)
				&& (text == null || text.equals(((AbstractButton) component).getText()))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (var child : ((Container) component).getComponents()) {
				var found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
