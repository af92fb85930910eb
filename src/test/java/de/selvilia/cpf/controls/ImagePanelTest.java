/*
 * Encodes a blank PNG of the given size, builds an ImagePanel from its bytes and reads the size of
 * the icon on its first child label. The expected sizes are the picture scaled by the smaller of
 * the two ratios against 1920x1080.
 */
package de.selvilia.cpf.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Runs on the README's 1920x1080 screen.
 */
class ImagePanelTest {
	@Test
	void picturesFitTheScreenKeepingTheirAspectRatio() throws Exception {
		assertEquals(new Dimension(1080, 1080), shownSize(1000, 1000));
		// 1920/4000 = 0.48 is smaller than 1080/1000, giving 1920x480; the square 1000x1000 takes
		// 1080/1000 = 1.08.
		assertEquals(new Dimension(1920, 480), shownSize(4000, 1000));
	}

	private static Dimension shownSize(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		Icon icon = ((JLabel) new ImagePanel(new ByteArrayInputStream(png.toByteArray())).getComponent(0)).getIcon();
		return new Dimension(icon.getIconWidth(), icon.getIconHeight());
	}
}
