package com.valmeren.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Finds the windows a program opened and the components in them, for the tests of the Swing
 * programs (they need a display: run under xvfb-run).
 */
public class Windows {

	public static void assumeDisplay() {
		// Skips the test, rather than failing it, when there is no display.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
	}

	/** The showing window whose title or class name contains the text, waiting up to 20 s for it. */
	public static Window waitFor(final String text) throws Exception {
		Window found = poll(new Callable<Window>() {
			public Window call() {
				for (Window w : Window.getWindows()) {
					// Only Frame and Dialog have titles; other windows match by class name alone.
					// String.valueOf turns a null title into "null".
					String title = w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
							: w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
					if (w.isShowing() && (String.valueOf(title).contains(text) || w.getClass().getName().contains(text))) {
						return w;
					}
				}
				return null;
			}
		});
		if (found == null) {
			throw new AssertionError("no window " + text);
		}
		return found;
	}

	/** Calls find on the event thread until it answers other than null or false, for up to 20 s; answers its last answer. */
	public static <T> T poll(Callable<T> find) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The first try is made at once, then one every 100 ms.
		T found = onEdt(find);
		// Returns the last answer, which may still be null or false after 20 s; callers check it.
		while ((found == null || Boolean.FALSE.equals(found)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			found = onEdt(find);
		}
		return found;
	}

	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	/**
	 * Depth-first and pre-order, root included, so found lists components in tree order.
	 */
	private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// invokeAndWait cannot be called from the event thread. An Exception from call is rethrown
		// here unchanged. An Error such as AssertionError escapes run and arrives wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception e) {
					failure.set(e);
				}
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	public static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					// Disposes every window of the JVM, not only those of the current test.
					w.dispose();
				}
			}
		});
	}
}
