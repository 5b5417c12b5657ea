/*
 * Stores each page's aspect ratio as it becomes known and estimates the unknown ones from the
 * geometric mean of the known ratios. The mean is kept as a running product and a count, and every
 * method is synchronized.
 */
package com.dratania.docsviewer.docs;

import static java.lang.Math.pow;

public final class DocumentRatios
{
	public static final DocumentRatios EMPTY = new DocumentRatios(0);

	public final float[] ratios;

	public double product = 1;
	public int count;

	public DocumentRatios(int length)
	{
		ratios = new float[length];
	}

	// geometric mean of the known ratios, 1 when none is known yet
	public synchronized float getRatio()
	{
		return count == 0 ? 1 : (float) pow(product, 1 / ((double) count));
	}

	public synchronized boolean hasRatio(int position)
	{
		return ratios[position] > 0;
	}

	public synchronized float getRatio(int position)
	{
		return ratios[position] > 0 ? ratios[position] : getRatio();
	}

	public synchronized void setRatio(int position, float ratio)
	{
		// Zero marks an unknown ratio, so a ratio must be positive.
		if (ratio <= 0) throw new IllegalArgumentException();

		// Replacing a known ratio divides the old value out: changing 0.5 to 0.8 multiplies
		// product by 1.6 and leaves count as it is.
		if (ratios[position] > 0)
			product *= (double) ratio / ratios[position];

		else
		{
			product *= ratio;
			count += 1;
		}

		ratios[position] = ratio;
	}
}
