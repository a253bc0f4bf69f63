package de.evmerel.airfoilfinder;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ProfileCleanup {

	/**
	 * prints all profiles to the file profiles.dat in the public downloads directory
	 * @param profiles the profiles to be printed
	 */
	static void printProfilesToFile(Profile[] profiles) {
		// write profiles array to file
		try {
			PrintWriter out = new PrintWriter(new FileWriter(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/profiles.dat"));
			for (Profile p : profiles) {
				out.print(p);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * compares the number of points, as well as the y-values of all pairs of points
	 * @param p1 first profile
	 * @param p2 second profile
	 * @return some integer indicating sooner or later
	 */
	static int comparePointValues(Profile p1, Profile p2) {
		ArrayList<Double[]> p1Pts = p1.getPoints();
		ArrayList<Double[]> p2Pts = p2.getPoints();
		if (p1Pts.size() != p2Pts.size())
			return (p1Pts.size()-p2Pts.size())*100000;
		// The first y-value that differs in the fifth decimal decides. E.g. y 0.5 vs 0.25 gives 25000.
		for (int i = 0; i < p1Pts.size(); i++) {
			int diff = (int) Math.round((p1Pts.get(i)[1]-p2Pts.get(i)[1])*100000);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * ensures correct positioning of a profile (length 1 and centered along the x-axis)
	 * and ensures the x-value of the leading edge is 0
	 * @param p the profile to correct
	 */
	static void fixPoints(Profile p) {
		// Any exception, including one from an empty point list, is logged with the profile name
		// and leaves the points partly transformed.
		try {
			ArrayList<Double[]> points = p.getPoints();
			// denote the point with minimum and maximum x-value
			int minPtIdx = 0, maxPtIdx = 0, maxPt2Idx = 0;
			// maxPtIdx keeps the first point with the largest x and maxPt2Idx the last one. Their
			// mean y is the trailing-edge midpoint.
			for (int i = 0; i < points.size(); i++) {
				if (points.get(maxPtIdx)[0] < points.get(i)[0])
					maxPtIdx = i;
				if (points.get(maxPt2Idx)[0] <= points.get(i)[0])
					maxPt2Idx = i;
				if (points.get(minPtIdx)[0] > points.get(i)[0])
					minPtIdx = i;
			}
			double minX = points.get(minPtIdx)[0];
			double minY = points.get(minPtIdx)[1];
			// Moves the leading edge to the origin.
			for (Double[] pt : points) {
				pt[0] = (pt[0] - minX);
				pt[1] = (pt[1] - minY);
			}
			// rotate so leading and trailing edge lie on the x-axis
			double alpha = Math.atan((points.get(minPtIdx)[1]-(points.get(maxPtIdx)[1]+
												points.get(maxPt2Idx)[1])/2) /
										(points.get(maxPtIdx)[0]-points.get(minPtIdx)[0]));
			// E.g. a trailing-edge midpoint at (1, 1) gives alpha = -45° and rotates to (1.414,
			// 0).
			for (Double[] pt : points) {
				double newX = pt[0]*Math.cos(alpha)-pt[1]*Math.sin(alpha);
				pt[1] = pt[1]*Math.cos(alpha)+pt[0]*Math.sin(alpha);
				pt[0] = newX;
			}
			// scale to x-range of [0...1]
			// find min and max of y
			double maxY = Double.MIN_VALUE, minYNew = Double.MAX_VALUE;
			for (Double[] pt : points) {
				if (maxY < pt[1])
					maxY = pt[1];
				if (minYNew > pt[1])
					minYNew = pt[1];
			}
			// the length must be taken before the points themselves get scaled
			double length = points.get(maxPtIdx)[0]-points.get(minPtIdx)[0];
			for (Double[] pt : points) {
				pt[0] = pt[0]/length;
				// y is scaled by thickness, so it also spans 1, matching the bottom-top scaling in
				// drawProfile.
				pt[1] = pt[1]/(maxY-minYNew);
			}
			// clean up float values
			for (Double[] pt : points) {
				// E.g. 0.123456 becomes 0.12346.
				pt[0] = Math.round(pt[0]*100000)/100000.0;
				pt[1] = Math.round(pt[1]*100000)/100000.0;
			}
		} catch (Exception e) {
			System.err.println("### "+p.getName());
			e.printStackTrace();
		}
	}


}
