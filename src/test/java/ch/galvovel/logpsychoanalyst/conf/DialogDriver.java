package ch.galvovel.logpsychoanalyst.conf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the modal dialogs of a test as a user would: each step waits for a showing window of
 * the given title, then runs its action on the event thread. Steps are taken in order; a step
 * whose title repeats the previous one waits until that window has been hidden first.
 */
class DialogDriver extends Thread {
	interface Step { void run(Container w) throws Exception; }

	private final Vector titles = new Vector();
	private final Vector steps = new Vector();
	volatile Throwable failure = null;
	volatile int done = 0;

	DialogDriver on(String title, Step step) {
		titles.add(title);
		steps.add(step);
		return this;
	}

	public void run() {
		Window previous = null;
		try {
			for (int i = 0; i < titles.size(); i++) {
				String title = (String) titles.get(i);
				if (previous != null && title.equals(titles.get(i - 1))) {
					while (previous.isShowing()) Thread.sleep(20);
				}
				final Window w = waitFor(title);
				final Step step = (Step) steps.get(i);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try { step.run(w); done++; } catch (Throwable t) { failure = t; }
					}
				});
				previous = w;
			}
		} catch (Throwable t) {
			failure = t;
			closeDialogs();
		}
	}

	/** After a failed step, hides the modal dialogs left open so that the job returns. */
	private static void closeDialogs() {
		for (int n = 0; n < 30; n++) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Window[] windows = Window.getWindows();
					for (int i = 0; i < windows.length; i++) {
						if (windows[i] instanceof Dialog && windows[i].isShowing()) windows[i].setVisible(false);
					}
				}
			});
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
	}

	private static Window waitFor(String title) throws InterruptedException {
		for (int n = 0; n < 1000; n++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				String t = windows[i] instanceof Dialog ? ((Dialog) windows[i]).getTitle()
						: windows[i] instanceof Frame ? ((Frame) windows[i]).getTitle() : null;
				if (windows[i].isShowing() && title.equals(t)) return windows[i];
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no window '" + title + "' within 20 s");
	}

	/** Starts the steps, runs the job on the event thread and checks that every step was taken. */
	Object drive(final Callable job) throws Exception {
		start();
		Object result = onEdt(job);
		join(20000);
		if (failure != null) throw new AssertionError("dialog step failed: " + failure, failure);
		if (done != steps.size()) throw new AssertionError(done + " of " + steps.size() + " dialog steps taken");
		return result;
	}

	static Object onEdt(final Callable job) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try { result[0] = job.call(); } catch (Exception e) { error[0] = e; }
			}
		});
		if (error[0] != null) throw error[0];
		return result[0];
	}

	/** The index-th component of the given class inside c, depth first. */
	static Component find(Container c, Class cls, int index) {
		Vector found = new Vector();
		collect(c, cls, found);
		return (Component) found.get(index);
	}

	private static void collect(Container c, Class cls, Vector found) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (cls.isInstance(children[i])) found.add(children[i]);
			if (children[i] instanceof Container) collect((Container) children[i], cls, found);
		}
	}

	/** Clicks the first button (or radio button) inside c with this text. */
	static void click(Container c, String text) {
		click(c, text, 0);
	}

	/** Clicks the n-th button inside c with this text. */
	static void click(Container c, String text, int n) {
		Vector found = new Vector();
		collect(c, AbstractButton.class, found);
		for (int i = 0; i < found.size(); i++) {
			AbstractButton b = (AbstractButton) found.get(i);
			if (text.equals(b.getText()) && n-- == 0) { b.doClick(); return; }
		}
		throw new AssertionError("no button '" + text + "'");
	}

	/** A step that presses the button with this text. */
	static Step press(final String text) {
		return new Step() {
			public void run(Container w) { click(w, text); }
		};
	}

	/** A step that closes the dialog with its window's close button. */
	static Step closeWindow() {
		return new Step() {
			public void run(Container w) {
				w.dispatchEvent(new WindowEvent((Window) w, WindowEvent.WINDOW_CLOSING));
			}
		};
	}

	/** A step that types the text into the (input) dialog's first text field and presses OK. */
	static Step answer(final String text) {
		return new Step() {
			public void run(Container w) {
				((JTextField) find(w, JTextField.class, 0)).setText(text);
				click(w, "OK");
			}
		};
	}

	/** A job that clicks the button with this text. */
	static Callable clicking(final Container c, final String text) {
		return new Callable() {
			public Object call() { click(c, text); return null; }
		};
	}

	/** A private field of a dialog class, read as the form does. */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
