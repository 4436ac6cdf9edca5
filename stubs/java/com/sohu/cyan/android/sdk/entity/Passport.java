// Stand-in for the Sohu Changyan comment SDK's comment author (com.sohu.cyan.android.sdk.entity.Passport).
package com.sohu.cyan.android.sdk.entity;

public class Passport {

	public String nickname;
}
