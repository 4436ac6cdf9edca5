// Stand-in for the Sohu Changyan comment SDK's submit answer (com.sohu.cyan.android.sdk.http.response.SubmitResp).
package com.sohu.cyan.android.sdk.http.response;

public class SubmitResp {
}
