/*
 * Passes both flags straight to RootChecker.checkRootStatus and returns its int result.
 */
package com.soltato.trustapp;

import com.aldetor.aaplus.android.client.RootChecker;

public class CheckRooting {
	public static int checkRooting (boolean checkSu, boolean checkLagfix)
	{
		return RootChecker.checkRootStatus (checkSu, checkLagfix);
	}
}
