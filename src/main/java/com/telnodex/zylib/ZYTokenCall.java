/*
 * Callback that receives the token string after registration succeeds.
 */
package com.telnodex.zylib;

/**
 * 注册成功取得token后调用
 */
public interface ZYTokenCall {
	void getTokenCall(String tokenStr);
}
