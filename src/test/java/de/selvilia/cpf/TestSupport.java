/*
 * onEdt runs a callable on the Swing event thread through invokeAndWait and returns its result to
 * the test thread, and await repeats that until an answer arrives. backupSettings moves the real
 * settings file's bytes into a static field, and restoreSettings deletes what the tests wrote and
 * writes those bytes back, so the two run as a pair around tests that save settings.
 */
package de.selvilia.cpf;

import static org.junit.jupiter.api.Assertions.fail;

import de.selvilia.cpf.controls.ImagePanel;
import de.selvilia.cpf.utils.SystemUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Looks at the program's windows on the event thread, and keeps the settings file of a real run
 * aside while tests write their own.
 */
public class TestSupport {
	private static final File settingsFile = new File(SystemUtil.getAppFolderPath(), "settings.ser");
	private static byte[] savedSettings;

	public static void backupSettings() throws IOException {
		// null marks that no file existed, so restoreSettings then leaves none behind.
		savedSettings = settingsFile.exists() ? Files.readAllBytes(settingsFile.toPath()) : null;
		Files.deleteIfExists(settingsFile.toPath());
	}

	public static void restoreSettings() throws IOException {
		Files.deleteIfExists(settingsFile.toPath());
		if (savedSettings != null) {
			Files.write(settingsFile.toPath(), savedSettings);
		}
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions; invokeAndWait hands this one to the
				// caller wrapped in an InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/**
	 * Asks on the event thread until the answer is neither null nor false, for up to 20 seconds.
	 */
	public static <T> T await(Callable<T> condition) throws Exception {
		// Time is checked before each attempt and 50 ms are slept after each, so at most about 400
		// attempts run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T answer = onEdt(condition);
			// Boolean false counts as not met, so one helper serves both conditions and lookups
			// that return null until found.
			if (answer != null && !Boolean.FALSE.equals(answer)) {
				return answer;
			}
		}
		return fail("condition not met within 20 seconds");
	}

	public static List<Window> visibleWindows() {
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing).collect(Collectors.toList());
	}

	public static <T extends Component> List<T> findAll(Container container, Class<T> type, Predicate<T> test) {
		// Matching direct children come first, then each child's subtree, depth-first; no match
		// gives an empty list, and callers taking get(0) then throw.
		List<T> found = Arrays.stream(container.getComponents()).filter(type::isInstance).map(type::cast)
				.filter(test).collect(Collectors.toList());
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				found.addAll(findAll((Container) child, type, test));
			}
		}
		return found;
	}

	/**
	 * The undecorated frame that SwingService builds.
	 */
	public static JFrame mainFrame() {
		return (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isUndecorated).findFirst().orElse(null);
	}

	/**
	 * The RGB colour in the middle of the picture that the main frame shows, or null.
	 */
	public static Integer shownColor() {
		JFrame frame = mainFrame();
		List<JLabel> labels = frame == null ? List.of()
				: findAll(frame.getContentPane(), JLabel.class, label -> label.getParent() instanceof ImagePanel && label.getIcon() != null);
		if (labels.isEmpty()) {
			return null;
		}
		BufferedImage image = (BufferedImage) ((ImageIcon) labels.get(0).getIcon()).getImage();
		// The mask drops alpha: opaque red 0xFFFF0000 gives 0xFF0000.
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
	}
}
