/*
 * Starts the whole program with nothing answering the connection check and expects the warning
 * dialog as the only window shown. Once the dialog is answered, the main frame appears alone with
 * the default picture, whose centre is 0x303030.
 */
package de.selvilia.cpf;

import static de.selvilia.cpf.TestSupport.await;
import static de.selvilia.cpf.TestSupport.findAll;
import static de.selvilia.cpf.TestSupport.mainFrame;
import static de.selvilia.cpf.TestSupport.onEdt;
import static de.selvilia.cpf.TestSupport.shownColor;
import static de.selvilia.cpf.TestSupport.visibleWindows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class MainTest {
	/**
	 * No stub runs here, so the connection check finds nothing on www.google.de:80.
	 */
	@Test
	void withoutConnectionOnlyTheDialogShowsThenTheFrameWithTheDefaultImage() throws Exception {
		Main.main(new String[0]);

		JDialog dialog = await(() -> visibleWindows().stream().filter(JDialog.class::isInstance).map(JDialog.class::cast).findFirst().orElse(null));
		// Comparing against the whole list proves that the main frame is not shown while the
		// dialog waits.
		assertEquals(List.of(dialog), visibleWindows());
		JOptionPane pane = findAll(dialog, JOptionPane.class, p -> "No internet connection".equals(p.getMessage())).get(0);
		onEdt(() -> {
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});

		assertEquals(0x303030, await(() -> shownColor()));
		assertEquals(List.of(mainFrame()), onEdt(TestSupport::visibleWindows));
	}
}
