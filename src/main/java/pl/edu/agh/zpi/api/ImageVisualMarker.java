/*
 * Marker that draws one image centred on a point, with a z-index handed to AbstractVisualMarker;
 * image and point can be swapped through setters after construction.
 */
package pl.edu.agh.zpi.api;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;

public final class ImageVisualMarker extends AbstractVisualMarker{

	private Image imageToDraw;
	private Point location;
	
	public ImageVisualMarker(Image imageToDraw,Point location, int zIndex) {
		super(zIndex);
		// Both are required here, although the setters below accept any value.
		if(imageToDraw == null || location==null)
			throw new IllegalArgumentException("image or its location cannot be null");
		this.imageToDraw = imageToDraw;
		this.location = location;
	}

	@Override
	public final void draw(Graphics2D g) {
		if(imageToDraw != null) {
			// Centring: a 40x20 image at (100,50) has its top-left corner drawn at (80,40).
			int posX = location.x - imageToDraw.getWidth(null)/2;
			int posY = location.y - imageToDraw.getHeight(null)/2;
			g.drawImage(imageToDraw, posX, posY, null);
		}
	}

	public Image getImage() {
		return imageToDraw;
	}

	public void setImage(Image imageToDraw) {
		this.imageToDraw = imageToDraw;
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

}
