/*
 * Runs the slideshow on a java.util.Timer. Each tick syncs with Dropbox once the sync interval has
 * passed, then moves to the next local image and hands it to SwingService. A sync that changed
 * files reloads the list and restarts at the first image, and with no images the bundled default
 * picture is shown. While not authenticated, a tick only retries authentication and shows nothing.
 */
package de.selvilia.cpf.services;

import de.selvilia.cpf.framework.ServiceLocator;
import de.selvilia.cpf.settings.Settings;
import de.selvilia.cpf.utils.SystemUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SlideshowService {
	private static final Logger log = LogManager.getLogger(SlideshowService.class);

	/**
	 * Milliseconds, compared with differences of currentTimeMillis.
	 */
	private static int syncInterval;

	private boolean isRunning;
	private List<File> fileImageList = new ArrayList<>();
	/**
	 * -1, so a first tick without a sync change shows the first image.
	 */
	private int currentPosition = -1;
	private Timer slideShowTimer;
	/**
	 * 0 makes the first tick sync at once.
	 */
	private long lastSync = 0;
	/**
	 * A copy of the bundled default image, since inside a jar it is no file of its own.
	 */
	private File defaultImageFile;

	public SlideshowService() {
		syncInterval = Settings.getInstance().getConfig().getSyncInterval();
	}

	public void schedule() {
		if (!isRunning) {
			isRunning = true;

			fileImageList = ServiceLocator.get(DropBoxService.class).getImagesList();
			slideShowTimer = new Timer();
			// Ticks run on the timer's own thread, starting at once and then repeating every
			// slideshow interval in milliseconds.
			slideShowTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onTick();
				}
			}, 0, Settings.getInstance().getConfig().getSlideshowInterval());
		}
	}

	private void onTick() {
		DropBoxService dropBoxService = ServiceLocator.get(DropBoxService.class);
		if (dropBoxService.isAuthenticated()) {
			boolean hasChanged = false;

			if (System.currentTimeMillis() - lastSync > syncInterval) {
				log.info("dropbox sync started...");
				hasChanged = dropBoxService.syncFolder();
				lastSync = System.currentTimeMillis();
				log.info("dropbox sync hasChanged: " + hasChanged);
			}

			if (hasChanged) {
				fileImageList = dropBoxService.getImagesList();
				currentPosition = 0;
			} else {
				// Overflow past the last image is wrapped by showImage.
				currentPosition++;
			}

			showImage();
		} else {
			dropBoxService.authenticate();
		}
	}

	private void showImage() {
		try {
			File fileToShow;

			// Example with three images: position 3 wraps to 0. With none, the default image is
			// used.
			if (currentPosition < fileImageList.size()) {
				File imageFile = fileImageList.get(currentPosition);
				fileToShow = new File(DropBoxService.imagesFolder, imageFile.getName());
			} else if (currentPosition >= fileImageList.size() && fileImageList.size() > 0) {
				currentPosition = 0;

				File imageFile = fileImageList.get(currentPosition);
				fileToShow = new File(DropBoxService.imagesFolder, imageFile.getName());
			} else {
				if (defaultImageFile == null) {
					File tempFile = File.createTempFile("default-wp", ".png");
					tempFile.deleteOnExit();
					try (InputStream stream = SystemUtil.getResource("img/default-wp.png").openStream()) {
						Files.copy(stream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					defaultImageFile = tempFile;
				}
				fileToShow = defaultImageFile;
			}

			ServiceLocator.get(SwingService.class).showImage(fileToShow);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Clearing isRunning lets schedule create a fresh timer later, since a cancelled Timer cannot
	 * be reused.
	 */
	public void stop() {
		isRunning = false;
		// the timer only exists once the slideshow has been scheduled
		if (slideShowTimer != null) {
			slideShowTimer.cancel();
		}
	}
}
