/*
 * Public-field record of one claimed reward, filled in from the server's reward list.
 */
package com.telnodex.zylib;

/**
 * 下载奖励信息
 */
public class ZYAwardInfo {
	public int    rid;
	public int    reward;
	public String rewardIcon;
	public String rewardId;
	public String rewardName;
	public String zyno;
}
