/*
 * Reads one image through ImageIO, shows it in a frame sized to the image, and writes it to a
 * relative path with the writer registered as "jpeg 2000". ImageIO.read returns null when no
 * reader accepts the file, so a JPEG 2000 plugin must be available.
 */
package it.smart.swing.test;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class J2KTest
{
	public static void main(String[] args)
	{
		try
		{
			BufferedImage bi = ImageIO.read(new File("c://temp/Aladdin_HP/image.j2f"));
			final JFrame f = new JFrame("Test");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.getContentPane().add(new JComponent()
			{
				@Override
				public void paint(Graphics g_)
				{
					super.paint(g_);
					// Draws at the component origin, with the frame as the image observer.
					g_.drawImage(bi, 0, 0, f);
				}
			});

			f.setSize(new Dimension(bi.getWidth(), bi.getHeight()));
			f.setVisible(true);

			File dest = new File("jai//imagedest.jp2");
			ImageIO.write(bi, "jpeg 2000", dest);
			System.out.println("Complete");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
}
