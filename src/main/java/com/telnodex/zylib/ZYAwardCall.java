/*
 * Callback passed to loadGameServer; it receives the list of rewards the player has claimed.
 */
package com.telnodex.zylib;

import java.util.ArrayList;

/**
 * 领取下载奖励后调用，传入领到的奖励
 */
public interface ZYAwardCall {
	void awardCall(ArrayList<ZYAwardInfo> awardArray);
}
