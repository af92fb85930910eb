/*
 * Shows one picture, read from a file or a stream, enlarged or shrunk until one side fills the
 * screen while keeping its aspect ratio, as a label in the panel's center. Both constructors read,
 * scale and add the label. Any failure is logged and leaves the panel empty, for example when
 * ImageIO returns null for an unreadable format and scaling then throws.
 */
package de.selvilia.cpf.controls;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImagePanel extends JPanel {
	private static final Logger log = LogManager.getLogger(ImagePanel.class);

	public ImagePanel(File imageFile) {
		try {
			setLayout(new BorderLayout());

			BufferedImage image = ImageIO.read(imageFile);
			image = scaleToScreen(image);

			add(new JLabel(new ImageIcon(image)));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public ImagePanel(InputStream stream) {
		try {
			setLayout(new BorderLayout());

			BufferedImage image = ImageIO.read(stream);
			image = scaleToScreen(image);

			add(new JLabel(new ImageIcon(image)));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Compares aspect ratios to find the limiting side. On a 1920x1080 screen (ratio 1.78), a
	 * 4000x3000 image (1.33) fits the height and becomes 1440x1080, while a 3000x1000 image (3.0)
	 * fits the width and becomes 1920x640. Equal ratios fit the height, which then fills the width
	 * as well.
	 */
	private BufferedImage scaleToScreen(BufferedImage image) {
		int screenWidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		int screenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();

		double imageRatio = image.getWidth() / (double) image.getHeight();
		double screenRatio = screenWidth / (double) screenHeight;

		if (imageRatio < screenRatio) {
			return getFitToHeight(image, imageRatio, screenHeight);
		} else if (imageRatio > screenRatio) {
			return getFitToWidth(image, imageRatio, screenWidth);
		} else {
			return getFitToHeight(image, imageRatio, screenHeight);
		}
	}

	private BufferedImage getFitToWidth(BufferedImage image, double ratio, int screenWidth) {
		// The int cast truncates, so 1920 / 1.4 = 1371.4 becomes a height of 1371.
		double targetHeight = screenWidth / ratio;
		return resizeTo(image, screenWidth, (int) targetHeight);
	}

	private BufferedImage getFitToHeight(BufferedImage image, double ratio, int screenHeight) {
		double targetWidth = screenHeight * ratio;
		return resizeTo(image, (int) targetWidth, screenHeight);
	}


	/**
	 * Draws the source into a new ARGB image of the target size with bilinear smoothing, then
	 * disposes the graphics context to release it.
	 */
	private BufferedImage resizeTo(BufferedImage image, int width, int height) {
		BufferedImage resizedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = resizedImg.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, width, height, null);
		g2.dispose();

		return resizedImg;
	}

}
