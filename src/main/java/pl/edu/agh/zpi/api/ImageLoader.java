/*
 * Returns an image for a file name, taking it from a name-to-image map when present and otherwise
 * reading it from the application's images directory.
 */
package pl.edu.agh.zpi.api;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import pl.edu.agh.zpi.gui.Application;

public class ImageLoader {
	private HashMap<String,Image> images = new HashMap<String,Image>();

	public Image loadImage(String filename) throws IOException {
		Image result = images.get(filename);
		
		if(result == null) {
			// The name is appended straight to the directory path, so it must include its own
			// extension.
			result = ImageIO.read(new File(Application.getImagesDirectory()+filename));
		}
		
		return result;
	}
}
