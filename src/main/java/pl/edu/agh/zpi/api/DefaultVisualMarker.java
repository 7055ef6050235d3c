package pl.edu.agh.zpi.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Domyślna implementacja markera. Kształt jest narysowywany na pozycji podanej przez agenta ze współrzędnymi x i y. Pozycja
 * x powinna mieścić się w zakresie (0, {@link AbstractVisualMarker#getVisualizationPanelWidth()}), pozycja y powinna mieścić
 * się w zakresie (0, {@link AbstractVisualMarker#getVisualizationPanelHeight()}).
 */
public final class DefaultVisualMarker extends AbstractVisualMarker {

	/**
	 * Enum odzwierciedlający różne kształty, mogące zostać narysowane.
	 */
	public enum Type {
		/**
		 * Shapes are built in calculateShape; a type with no branch there leaves the shape null.
		 */
		CIRCLE, ELLIPSE, TRIANGLE, SQUARE, STAR
	};

	/**
	 * Typ znacznika.
	 */
	private Type type;

	/**
	 * Rozmiar markera.
	 */
	private int size;

	/**
	 * Kolor wypełnienia.
	 */
	private Color color;

	/**
	 * Kolor obramowania.
	 */
	private Color borderColor;

	/**
	 * Położenie markera.
	 */
	private Point location;

	/**
	 * Kształt, który ma być narysowany.
	 */
	private Shape shapeToDraw;

	/**
	 * Konstruktor. Dostępne kształty to koło, elipsa, trójkąt, kwadrat, gwiazda.
	 * 
	 * @param type
	 *            typ markera, zgodnie z enumaratorem {@link Type}.
	 * @param size
	 *            rozmiar znacznika.
	 * @param color
	 *            kolor wypełnienia.
	 * @param borderColor
	 *            kolor obwódki.
	 * @param location
	 *            położenie znacznika.
	 * @param zIndex
	 *            współrzędna z znacznika.
	 */
	public DefaultVisualMarker(Type type, int size, Color color, Color borderColor, Point location, int zIndex) {
		super(zIndex);
		this.type = type;
		this.size = size;
		this.color = color;
		this.borderColor = borderColor;
		this.location = location;

		// The shape is cached, so every setter that affects geometry must call calculateShape
		// again.
		calculateShape();
	}

	/**
	 * Metoda rysująca kształt. Wypełnia narysowany kształt kolorem {@link DefaultVisualMarker#color}, rysuje obwódkę na
	 * kolorze {@link DefaultVisualMarker#borderColor}.
	 */
	public final void draw(Graphics2D g) {
		// A 1-pixel stroke is set every time, because the Graphics2D is shared with other markers.
		g.setStroke(new BasicStroke(1));

		g.setColor(color);
		g.fill(shapeToDraw);
		g.setColor(borderColor);
		g.draw(shapeToDraw);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
		calculateShape();
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		calculateShape();
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		calculateShape();
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		calculateShape();
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
		calculateShape();
	}

	/**
	 * Metoda prywatna. Zmienia wartość zmiennej {@link DefaultVisualMarker#shapeToDraw}, na bazie typu, rozmiaru i lokacji
	 * markera.
	 */
	private void calculateShape() {
		Shape result = null;

		// Integer division: a size of 7 gives radius 3.0, not 3.5.
		double radius = size / 2;
		int posX = location.x;
		int posY = location.y;

		if (type == Type.CIRCLE) {
			result = new Ellipse2D.Double(posX - radius, posY - radius, 2 * radius, 2 * radius);

		} else if (type == Type.ELLIPSE) {
			// The ellipse is twice as wide as high: size 10 gives 20 by 10.
			result = new Ellipse2D.Double(posX - 2 * radius, posY - radius, 4 * radius, 2 * radius);

		} else if (type == Type.TRIANGLE) {
			// Half side of an equilateral triangle inscribed in the radius, e.g. radius 10 gives
			// 9.
			int offset = (int) Math.round(radius * Math.sqrt(3) / 2);
			int x[] = { posX - offset, posX + offset, posX };
			int y[] = { posY + (int) (radius / 2), (int) (posY + radius / 2), (int) (posY - radius) };
			result = new Polygon(x, y, 3);

		} else if (type == Type.SQUARE) {
			// For a square inscribed in the circle, the offset is half the side: radius 10 gives
			// 7, so 14 by 14.
			int offset = (int) Math.round(radius * Math.sqrt(2) / 2);
			int x[] = { posX - offset, posX + offset, posX + offset, posX - offset };
			int y[] = { posY - offset, posY - offset, posY + offset, posY + offset };
			result = new Polygon(x, y, 4);

		} else if (type == Type.STAR) {
			// Ten vertices 36 degrees apart, alternating outer and inner radius, make five points.
			double angle = 2 * Math.PI / 10;
			int x[] = new int[10];
			int y[] = new int[10];
			double inner_radius = radius / 2;
			double r;

			for (int i = 0; i < 10; i++) {
				r = ((i & 1) == 0) ? radius : inner_radius;

				// The half-step offset rotates the star so its outer points fall between the axis
				// angles.
				x[i] = (int) (location.x + Math.cos((i - 0.5) * angle) * r);
				y[i] = (int) (location.y + Math.sin((i - 0.5) * angle) * r);
			}

			result = new Polygon(x, y, 10);
		}

		shapeToDraw = result;
	}
}
