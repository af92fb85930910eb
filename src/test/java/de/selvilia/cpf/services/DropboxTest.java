/*
 * Runs the program against the stub, started as a separate java process, over a temporary cloud
 * folder of three pictures, one in a subfolder with a non-ASCII name. Before all tests the real
 * settings are set aside, the intervals are saved and the local picture folder is emptied; after
 * all tests the stub is stopped and the settings are restored. The tests share state in their
 * order: the program started in the first keeps running, synced pictures stay in the local folder,
 * and from the seventh test on the stub is gone.
 */
package de.selvilia.cpf.services;

import static de.selvilia.cpf.TestSupport.await;
import static de.selvilia.cpf.TestSupport.backupSettings;
import static de.selvilia.cpf.TestSupport.findAll;
import static de.selvilia.cpf.TestSupport.mainFrame;
import static de.selvilia.cpf.TestSupport.onEdt;
import static de.selvilia.cpf.TestSupport.restoreSettings;
import static de.selvilia.cpf.TestSupport.shownColor;
import static de.selvilia.cpf.TestSupport.visibleWindows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selvilia.cpf.Main;
import de.selvilia.cpf.controls.ImagePanel;
import de.selvilia.cpf.framework.ServiceLocator;
import de.selvilia.cpf.listeners.AuthFinishedListener;
import de.selvilia.cpf.settings.AppConfig;
import de.selvilia.cpf.settings.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that need Dropbox, in the order a user meets them, against stubs/DropboxStub.java on
 * a cloud folder in target/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DropboxTest {
	private static final String code = "TEST-CODE";
	private static final File img = DropBoxService.imagesFolder;
	private static Path cloud;
	private static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		backupSettings();
		AppConfig config = Settings.getInstance().getConfig();
		config.setSlideshowInterval(300);
		// Only the slideshow's first tick syncs; the sync test calls syncFolder itself.
		config.setSyncInterval(Integer.MAX_VALUE);
		Settings.getInstance().saveConfig(config);

		String basedir = System.getProperty("basedir");
		cloud = Files.createTempDirectory(Path.of(basedir, "target"), "cloud");
		writePicture(cloud.resolve("Red.png"), Color.RED);
		// The subfolder and the umlaut check that nested pictures and non-ASCII names arrive; the
		// sync test expects Grün.png directly in the local folder.
		writePicture(Files.createDirectory(cloud.resolve("Sub")).resolve("Grün.png"), Color.GREEN);
		writePicture(cloud.resolve("Blue.png"), Color.BLUE);
		emptyImg();

		// Runs the stub's source file with the same JDK. The working folder is basedir because the
		// stub opens stubs/keystore.p12 by a relative path, and the stub's error output goes to
		// the test's own.
		stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/DropboxStub.java", cloud.toString(), code)
				.directory(new File(basedir)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stub prints one line ending with the code once both servers listen; null means it
		// ended first.
		String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue(started != null && started.endsWith(code), "the stub did not start (ports 80 and 443 need root)");
	}

	@AfterAll
	static void stopStub() throws Exception {
		stub.destroy();
		stub.waitFor();
		restoreSettings();
	}

	@Test
	@Order(1)
	void firstLinkTakesOnlyTheRightCodeAndSavesTheToken() throws Exception {
		Main.main(new String[0]);

		JFrame authWindow = await(() -> authWindows().stream().findFirst().orElse(null));
		JTextField codeField = findAll(authWindow, JTextField.class, field -> field.getText().isEmpty()).get(0);
		JButton button = findAll(authWindow, JButton.class, b -> "Autorisieren".equals(b.getText())).get(0);
		GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		// From fullscreen, an error is seen as fullscreen left.
		SwingService swingService = ServiceLocator.get(SwingService.class);
		onEdt(() -> {
			swingService.enableFullscreen();
			return null;
		});
		// An empty code leaves fullscreen on, unlike the rejected WRONG below.
		enterCode(button, codeField, "");
		assertNotNull(onEdt(screen::getFullScreenWindow));

		enterCode(button, codeField, "WRONG");
		await(() -> screen.getFullScreenWindow() == null);
		assertEquals("", Settings.getInstance().getConfig().getDropBoxAuthToken());

		enterCode(button, codeField, code);
		// Asserted without waiting, so this relies on the code being exchanged within the click's
		// listeners, which doClick runs before onEdt returns.
		assertTrue(ServiceLocator.get(DropBoxService.class).isAuthenticated());
		assertNotEquals("", Settings.getInstance().getConfig().getDropBoxAuthToken());
		assertSame(mainFrame(), await(screen::getFullScreenWindow));
	}

	@Test
	@Order(2)
	void slideshowShowsTheSyncedPicturesInTurn() throws Exception {
		Set<Integer> seen = new HashSet<>();
		// add gives false for a colour already seen, which cuts the check short, so the set can
		// only be complete on the call that adds its last new colour: red, red, green, blue ends
		// on blue.
		await(() -> seen.add(shownColor()) && seen.containsAll(Set.of(0xFF0000, 0x00FF00, 0x0000FF)));
	}

	@Test
	@Order(3)
	void closingTheFrameStopsTheSlideshow() throws Exception {
		JFrame frame = mainFrame();
		onEdt(() -> {
			// The listeners alone: the frame's EXIT_ON_CLOSE would end the test JVM.
			for (WindowListener listener : frame.getWindowListeners()) {
				listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
			return null;
		});

		// Half a second lets a change already under way finish. The lists hold the panel objects
		// themselves, so any panel swapped in during the next second fails the comparison.
		Thread.sleep(500);
		List<ImagePanel> shown = onEdt(() -> findAll(frame.getContentPane(), ImagePanel.class, panel -> true));
		Thread.sleep(1000);
		assertEquals(shown, onEdt(() -> findAll(frame.getContentPane(), ImagePanel.class, panel -> true)));
	}

	@Test
	@Order(4)
	void syncMirrorsEveryFileFlatAndDeletesPicturesGoneOnline() throws Exception {
		// New.png exists only online, Old.png only locally as a picture, and notes.txt only
		// locally as no picture: the sync adds the first, deletes the second and keeps the third.
		writePicture(cloud.resolve("New.png"), Color.WHITE);
		Files.writeString(img.toPath().resolve("Old.png"), "gone online");
		Files.writeString(img.toPath().resolve("notes.txt"), "only local");

		DropBoxService dropBoxService = ServiceLocator.get(DropBoxService.class);
		assertTrue(dropBoxService.syncFolder());
		assertEquals(Set.of("Red.png", "Grün.png", "Blue.png", "New.png", "notes.txt"), Set.of(img.list()));
		// Nothing is left to change, so the second call gives false.
		assertFalse(dropBoxService.syncFolder());
	}

	@Test
	@Order(5)
	void laterStartLinksWithTheSavedTokenWithoutAuthWindow() throws Exception {
		int authWindowsBefore = authWindows().size();
		// A new instance rather than the shared one, so it starts from the saved token as a later
		// program start would.
		DropBoxService laterStart = new DropBoxService();

		assertTrue(check(laterStart).get(20, TimeUnit.SECONDS));
		assertEquals(authWindowsBefore, onEdt(DropboxTest::authWindows).size());
		// The saved token really works: a picture missing locally comes back.
		Files.delete(img.toPath().resolve("Red.png"));
		assertTrue(laterStart.syncFolder());
	}

	@Test
	@Order(6)
	void aRejectedSavedTokenOpensTheAuthWindowAgain() throws Exception {
		AppConfig config = Settings.getInstance().getConfig();
		// Any token other than the one the stub derives from its code gets a 401.
		config.setDropBoxAuthToken("revoked");
		Settings.getInstance().saveConfig(config);
		int authWindowsBefore = authWindows().size();

		CompletableFuture<Boolean> linked = check(new DropBoxService());
		await(() -> authWindows().size() > authWindowsBefore);
		// Neither listener method is called while the auth window waits, so the future stays open.
		assertFalse(linked.isDone());
	}

	@Test
	@Order(7)
	void aDownloadBrokenOffLeavesNoFileThatLaterSyncsSkip() throws Exception {
		// The stub waits on the pipe for content while the program has the local file open; then the
		// connection drops.
		Path stuck = cloud.resolve("Stuck.png");
		// mkfifo makes a named pipe; with no writer, the stub's read of it blocks. The test needs
		// a system that has mkfifo.
		assertEquals(0, new ProcessBuilder("mkfifo", stuck.toString()).start().waitFor());
		CompletableFuture<Boolean> sync = CompletableFuture.supplyAsync(ServiceLocator.get(DropBoxService.class)::syncFolder);
		// The local file exists once the program has opened it; only then is the stub killed,
		// which leaves it stopped for the eighth test too.
		await(() -> new File(img, "Stuck.png").exists());
		stub.destroy();

		sync.get(20, TimeUnit.SECONDS);
		assertFalse(new File(img, "Stuck.png").exists());
	}

	@Test
	@Order(8)
	void withoutPicturesTheSlideshowShowsTheDefaultImageAlsoFromAJar() throws Exception {
		emptyImg();
		Path jar = cloud.resolveSibling(cloud.getFileName() + ".jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); InputStream image = Main.class.getResourceAsStream("/img/default-wp.png")) {
			out.putNextEntry(new JarEntry("img/default-wp.png"));
			image.transferTo(out);
		}

		// The slideshow's timer takes the class loader of the thread that schedules it: here one
		// that finds the image only in the jar, as when the program runs from a jar.
		Thread starter = new Thread(ServiceLocator.get(SlideshowService.class)::schedule);
		// A null parent leaves only the jar and the bootstrap classes to this loader, so the image
		// cannot come from the test classpath.
		starter.setContextClassLoader(new URLClassLoader(new URL[] { jar.toUri().toURL() }, null));
		starter.start();
		starter.join();
		await(() -> Integer.valueOf(0x303030).equals(shownColor()));
	}

	/**
	 * Runs check on the event thread and turns the listener calls into a future: true on success,
	 * false on error, still open while the auth window waits.
	 */
	private static CompletableFuture<Boolean> check(DropBoxService dropBoxService) throws Exception {
		CompletableFuture<Boolean> linked = new CompletableFuture<>();
		onEdt(() -> {
			dropBoxService.check(new AuthFinishedListener() {
				@Override
				public void authFinishedSuccessful() {
					linked.complete(true);
				}

				@Override
				public void authFinishedWithError(Exception e) {
					linked.complete(false);
				}
			});
			return null;
		});
		return linked;
	}

	private static void emptyImg() {
		// listFiles gives null when the folder does not exist, and then there is nothing to
		// delete.
		File[] leftOver = img.listFiles();
		for (File file : leftOver == null ? new File[0] : leftOver) {
			file.delete();
		}
	}

	private static void enterCode(JButton button, JTextField codeField, String text) throws Exception {
		onEdt(() -> {
			codeField.setText(text);
			button.doClick();
			return null;
		});
	}

	private static List<JFrame> authWindows() {
		return visibleWindows().stream().filter(JFrame.class::isInstance).map(JFrame.class::cast)
				.filter(frame -> !findAll(frame, JButton.class, b -> "Autorisieren".equals(b.getText())).isEmpty()).toList();
	}

	private static void writePicture(Path file, Color color) throws Exception {
		BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = picture.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 400, 300);
		graphics.dispose();
		ImageIO.write(picture, "png", file.toFile());
	}
}
