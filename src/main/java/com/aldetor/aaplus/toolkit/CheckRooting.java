package com.aldetor.aaplus.toolkit;

import com.aldetor.aaplus.android.client.RootChecker;

/**
 *  Android Root 권한을 체크한다.
 *  
 * 	RootChecker를 직접 접근하지 않고 이 클래스를 경유하는 방식으로 한다.
 */
public class CheckRooting {
	
	/**
	 * aaplus RootChecker.checkRootStatus 호출 한다.
	 * 
	 * @param checkSu
	 * @param checkLagfix
	 * @return RootChecker.checkRootStatus의 결과
	 */
	public static int checkRooting(boolean checkSu, boolean checkLagfix) {
		return RootChecker.checkRootStatus(checkSu, checkLagfix);
	}

}
