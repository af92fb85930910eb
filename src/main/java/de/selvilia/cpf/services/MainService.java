/*
 * Runs startup once the window exists. With internet it starts the Dropbox sign-in. On success it
 * turns on fullscreen if configured and starts the slideshow; on failure it leaves fullscreen.
 * Without internet it only shows a message.
 */
package de.selvilia.cpf.services;

import de.selvilia.cpf.framework.ServiceLocator;
import de.selvilia.cpf.listeners.AuthFinishedListener;
import de.selvilia.cpf.settings.Settings;
import de.selvilia.cpf.utils.SystemUtil;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainService {
	private static final Logger log = LogManager.getLogger(MainService.class);

	public void initialize() {
		try {
			checkConnections();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void checkConnections() {
		boolean netOk = SystemUtil.checkInternetConnection();
		if (netOk) {
			DropBoxService dropBoxService = ServiceLocator.get(DropBoxService.class);
			// These callbacks can also run later, from the auth window's button or from a
			// slideshow tick's re-authentication. schedule ignores repeat calls, so a second
			// success starts no second timer.
			dropBoxService.check(new AuthFinishedListener() {
				@Override
				public void authFinishedSuccessful() {
					onDropBoxAuthSuccessful();
				}

				@Override
				public void authFinishedWithError(Exception e) {
					onAuthFinishedWithErrors();
				}
			});
		} else {
			log.error("No internet connection");
			JOptionPane.showMessageDialog(null, "No internet connection");
		}
	}

	private void onDropBoxAuthSuccessful() {
		if (Settings.getInstance().getConfig().isEnableFullscreenMode()) {
			ServiceLocator.get(SwingService.class).enableFullscreen();
		}

		ServiceLocator.get(SlideshowService.class).schedule();
	}

	private void onAuthFinishedWithErrors() {
		ServiceLocator.get(SwingService.class).disableFullscreen();
	}
}
