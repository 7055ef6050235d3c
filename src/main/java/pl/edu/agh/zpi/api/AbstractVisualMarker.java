package pl.edu.agh.zpi.api;

import java.awt.Graphics2D;

/**
 * Absztrakcyjna klasa reprezentująca znacznik wizualizacji. <b>Wszystkie własne klasy reprezentujące przykładowe markery
 * powinny po niej dziedziczyć.</b>
 */
public abstract class AbstractVisualMarker implements Comparable<AbstractVisualMarker> {

	/**
	 * Próg szerokości panelu wizualizacji. Szerokość panelu eksperymentu nie może przekraczać tej kwoty.
	 */
	private static final int visualizationPanelWidth = 800;

	/**
	 * Próg wysokości panelu wizualizacji. Wysokość panelu eksperymentu nie może przekraczać tej kwoty.
	 */
	private static final int visualizationPanelHeight = 600;

	/**
	 * Współrzędna z określająca kolejność znaczników.
	 */
	private int zIndex;

	/**
	 * Rysuje znacznik (przykład w {@link DefaultVisualMarker}).
	 * 
	 * @param g
	 *            kontekst graficzny, na którym rysowany jest znacznik.
	 */
	public abstract void draw(Graphics2D g);

	/**
	 * Konstruktor. Ustawia zIndex.
	 * 
	 * @param zIndex
	 *            indeks z ustawiany na pozycji.
	 */
	public AbstractVisualMarker(int zIndex) {
		// The z-index has no range check; any int, negative included, is accepted and only its
		// order relative to other markers matters.
		this.zIndex = zIndex;
	}

	/**
	 * Enkapsulatorowy getter.
	 * 
	 * @return z-indeks znacznika.
	 */
	public int getzIndex() {
		return zIndex;
	}

	/**
	 * Enkapsulatorowy setter.
	 * 
	 * @param zIndex
	 *            indeks z ustawiany na pozycji.
	 */
	public void setzIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	/**
	 * Porównuje znaczniki według z-indeksu.
	 * 
	 * @param o
	 *            - drugi AbstractVisualMarker do porownania
	 * @return wynik porównania z-indeksów.
	 */
	@Override
	public int compareTo(AbstractVisualMarker o) {
		// Integer.compare avoids the overflow a subtraction would hit, e.g. MIN_VALUE minus 1.
		// Equal z-indexes compare as 0, so their relative order is left to the sorting code.
		return Integer.compare(this.getzIndex(), o.getzIndex());
	}

	/**
	 * @return Próg szerokości panelu wizualizacji. Szerokość panelu eksperymentu nie może przekraczać tej kwoty.
	 */
	public static int getVisualizationPanelWidth() {
		// Fixed at 800 by 600 with no setter, so every marker position should be checked against
		// these two getters.
		return visualizationPanelWidth;
	}

	/**
	 * @return Próg wysokości panelu wizualizacji. Wysokość panelu eksperymentu nie może przekraczać tej kwoty.
	 */
	public static int getVisualizationPanelHeight() {
		return visualizationPanelHeight;
	}

}
