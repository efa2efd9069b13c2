/*
 * Drives ConnectionForm and DownloadForm headlessly. whenOpen queues an action that fills the
 * widgets and clicks a button once the form's Display exists on the test thread. open blocks until
 * that click ends the form, and the assertions then read what the form stored in ConnectionData.
 */
package es.altenor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The test body runs on its own thread, so a form that never closes fails after 60 seconds instead
 * of hanging the build.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FormsTest {

	/**
	 * Ejecuta la acción una vez en la interfaz de la ventana que abre este hilo.
	 * Se envía hasta que se ejecuta: Display es visible antes de terminar su constructor.
	 */
	private static void whenOpen(Runnable action) {
		// Captured before open, because this same thread later builds the Display that findDisplay
		// must find.
		Thread ui = Thread.currentThread();
		AtomicBoolean done = new AtomicBoolean();
		// Several asyncExec calls may be queued before the first one runs; the compare-and-set
		// lets only the first run the action.
		Runnable once = () -> {
			if (done.compareAndSet(false, true))
				action.run();
		};
		new Thread(() -> {
			while (!done.get()) {
				try {
					// findDisplay gives null until the thread has built its Display, so the call
					// throws and is retried 50 ms later.
					Display.findDisplay(ui).asyncExec(once);
				} catch (RuntimeException e) {
					// Display aún sin construir
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Depth-first in child order, so Text widgets come out in the order they sit in the form; the
	 * login test relies on this for user then password.
	 */
	private static void collect(Control control, List<Control> controls) {
		controls.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, controls);
	}

	@Test
	void connectionFormKeepsTheLogin() {
		ConnectionData data = new ConnectionData();
		whenOpen(() -> {
			List<Control> controls = new ArrayList<>();
			collect(Display.getCurrent().getShells()[0], controls);
			List<Text> texts = new ArrayList<>();
			for (Control control : controls) {
				if (control instanceof Text)
					texts.add((Text) control);
			}
			texts.get(0).setText("demo");
			texts.get(1).setText("secret");
			for (Control control : controls) {
				// notifyListeners fires the button's Selection listeners as a real click would,
				// which makes open return.
				if (control instanceof Button && "Conectar".equals(((Button) control).getText()))
					control.notifyListeners(SWT.Selection, new Event());
			}
		});
		new ConnectionForm(data).open();

		assertEquals("demo", data.getUser());
		assertEquals("secret", data.getPass());
		assertTrue(data.getConnection());
	}

	@Test
	void downloadFormKeepsTheChoices() {
		ConnectionData data = new ConnectionData();
		DownloadForm form = new DownloadForm(data, new String[] {"Serie32_1.0", "Serie64_2.1", "Serie64_2.0"});
		AtomicReference<String[]> versions = new AtomicReference<>();
		whenOpen(() -> {
			// Widgets may only be read on the UI thread, so the items are handed out through the
			// AtomicReference; they come back in descending order.
			versions.set(form.cbVersion.getItems());
			// Index 1 of the descending list is Serie64_2.0, the version the assertion expects.
			form.cbVersion.select(1);
			form.cbDownloadType.select(DOWNLOADS.MANUALS);
			form.txtFolder.setText("/tmp/descargas");
			form.chkInstall.setSelection(true);
			// setSelection alone sends no Selection event, so one is fired for the form's listener
			// to see the install choice.
			form.chkInstall.notifyListeners(SWT.Selection, new Event());
			form.btDownload.notifyListeners(SWT.Selection, new Event());
		});
		form.open();

		assertArrayEquals(new String[] {"Serie64_2.1", "Serie64_2.0", "Serie32_1.0"}, versions.get());
		assertEquals("Serie64_2.0", data.getVersion());
		assertEquals(DOWNLOADS.MANUALS, data.getDownloadType());
		assertEquals("/tmp/descargas", data.getLocalDirectory());
		assertTrue(data.getInstall());
		assertTrue(data.getDownload());
	}
}
