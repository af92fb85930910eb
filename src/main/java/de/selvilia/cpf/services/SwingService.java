/*
 * Owns the single undecorated frame, with a hidden cursor, that shows one ImagePanel at a time,
 * plus a separate window for typing the Dropbox code. initialize must run first, since the other
 * methods use frame. It builds the frame on the event thread, calls the listener and then shows
 * the bundled default image. Fullscreen switching is tracked by isFS.
 */
package de.selvilia.cpf.services;

import de.selvilia.cpf.controls.ImagePanel;
import de.selvilia.cpf.framework.ServiceLocator;
import de.selvilia.cpf.listeners.InitializedListener;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwingService {
	private static final Logger log = LogManager.getLogger(SwingService.class);

	private String authCode;
	private JFrame frame;
	private ImagePanel lastImage;

	/**
	 * Volatile because enableFullscreen runs on whichever thread calls it, while disableFullscreen
	 * changes the flag on the event thread.
	 */
	private volatile boolean isFS = false;

	public void initialize(InitializedListener initializedListener) {
		SwingUtilities.invokeLater(() -> {

			frame = new JFrame();
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					ServiceLocator.get(SlideshowService.class).stop();
					e.getWindow().dispose();
				}
			});

			// A fully transparent 16x16 image, so the cursor is invisible over the picture.
			BufferedImage cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Cursor blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
					cursorImg, new Point(0, 0), "blank cursor");
			frame.getContentPane().setCursor(blankCursor);

			frame.setUndecorated(true);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setLayout(new CardLayout());

			// MainService's startup runs synchronously here, before the default image appears.
			initializedListener.initializeFinished();

			try {
				showImage(SwingService.class.getResourceAsStream("/img/default-wp.png"));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

		});
	}

	/**
	 * Works on the calling thread rather than on the event thread. Repeat calls do nothing while
	 * isFS is set.
	 */
	public void enableFullscreen() {
		if (!isFS) {
			log.info("Enable Fullscreen");

			frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
			frame.setAlwaysOnTop(true);
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(frame);
			frame.setVisible(true);
			// Raised as well, for displays without a window manager that keeps it on top.
			frame.toFront();

			isFS = true;
		}
	}

	public void disableFullscreen() {
		if (isFS) {
			SwingUtilities.invokeLater(() -> {
				log.info("Disable Fullscreen");

				// The full-screen window is the frame set by enableFullscreen. It is disposed and
				// released, then the frame is hidden and iconified.
				GraphicsDevice defaultScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				Window fullScreenWindow = defaultScreenDevice.getFullScreenWindow();

				fullScreenWindow.dispose();
				defaultScreenDevice.setFullScreenWindow(null);

				frame.setAlwaysOnTop(false);
				frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED);
				frame.setVisible(false);

				isFS = false;
			});
		}
	}

	/**
	 * Called only from initialize's event-thread task, for the bundled default image.
	 */
	private void showImage(InputStream stream) {
		if (lastImage != null) {
			frame.remove(lastImage);
		}

		ImagePanel panel = new ImagePanel(stream);
		showImage(panel);
	}

	/**
	 * May be called from any thread, such as the slideshow timer. The swap runs on the event
	 * thread and removes the previous panel, so only one panel stays in the frame.
	 */
	public void showImage(File imageFile) {
		SwingUtilities.invokeLater(() -> {
			if (lastImage != null) {
				frame.remove(lastImage);
			}

			showImage(new ImagePanel(imageFile));
		});
	}

	/**
	 * Re-packs, centers and maximizes the frame for each new panel. The black background fills the
	 * area around the scaled image.
	 */
	private void showImage(ImagePanel panel) {
		lastImage = panel;

		frame.add(panel);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

		panel.setBackground(Color.BLACK);

		frame.revalidate();
		frame.repaint();
		panel.revalidate();
		panel.repaint();
	}

	public void openAuthWindow(String authorizeUrl, ActionListener listener) {
		// Fullscreen is left first so the new window is not hidden behind the always-on-top
		// picture.
		disableFullscreen();

		JFrame jFrame = new JFrame();
		// With four rows and six components, GridLayout makes two columns. Each prompt sits left
		// of its field, and the button sits right of an empty label.
		jFrame.setLayout(new GridLayout(4, 1));

		// The authorize URL is placed in a text field so it can be copied.
		JTextField textField = new JTextField(authorizeUrl);
		JTextField txtCode = new JTextField();
		JButton btnOk = new JButton("Autorisieren");

		// The code is stored before notifying, because the listener reads it back through
		// getAuthCode.
		btnOk.addActionListener(e -> {
			authCode = txtCode.getText();
			listener.actionPerformed(e);
		});

		jFrame.getContentPane().add(new JLabel("Diese Webseite besuchen und mit Account einloggen:"));
		jFrame.getContentPane().add(textField);
		jFrame.getContentPane().add(new JLabel("Autorisierungscode hier eingeben:"));
		jFrame.getContentPane().add(txtCode);
		jFrame.getContentPane().add(new JLabel());
		jFrame.getContentPane().add(btnOk);

		jFrame.pack();
		// Shown after the current event, so the frame that initialize shows next does not cover it.
		SwingUtilities.invokeLater(() -> jFrame.setVisible(true));
	}

	public String getAuthCode() {
		return authCode;
	}
}
