package com.sg.calnovan;

public class SGUtil
{
	private static SGUtil instance;

	//========================================================
	//========================================================

	public static SGUtil getInstance()
	{
		if (instance == null)
			instance = new SGUtil();
		return instance;
	}

	/**
	 * Prices are kept in fen; 100 fen make one yuan.
	 */
	public double getPriceYuanDouble(int fen)
	{
		// 600 fen gives 6.0 and 1999 gives 19.99; as a double it can carry rounding error.
		return fen / 100.0;
	}
}
