/*
 * Callback that initParam calls with the parameter map once the server has answered.
 */
package com.telnodex.zylib;

import java.util.HashMap;

/**
 * 在线参数回调，参数从服务器取得后调用
 */
public interface ZYParamCall {
	void paramCallBack(HashMap<String, String> paramDict);
}
