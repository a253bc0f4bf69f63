package de.evmerel.airfoilfinder;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Profile {
	private ArrayList<Double[]> points;
	private int index;
	private String name;

	public Profile(int index, String name) {
		points = new ArrayList<Double[]>();
		this.index = index;
		this.name = name;
	}
	
	protected void addPoints(Double[] pt) {
		points.add(pt);
	}
	
	/**
	 * Returns the live list; fixPoints changes the {x, y} arrays in place.
	 */
	public ArrayList<Double[]> getPoints() {
		return points;
	}
	
	public String getName() {
		return name;
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * The name line, then one "x y" line per point, as Main.loadProfiles reads them. Plain
	 * decimals, because Double.toString writes 1.0E-4, which Main's value pattern does not take.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('\n');
		for (Double[] pt : points)
			text.append(BigDecimal.valueOf(pt[0]).toPlainString()).append(' ')
				.append(BigDecimal.valueOf(pt[1]).toPlainString()).append('\n');
		return text.toString();
	}
	
}
