package de.evmerel.airfoilfinder;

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
	
}
