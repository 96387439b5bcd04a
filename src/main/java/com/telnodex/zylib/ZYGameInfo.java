/*
 * Public-field record of one promoted game, kept across starts. The image fields hold URLs whose
 * last path segment names the downloaded file. url is the APK address that the download service
 * receives.
 */
package com.telnodex.zylib;

/**
 * 互推游戏信息，对应服务器gameInfo列表中的一项和表adgame中的一行
 */
public class ZYGameInfo {
	public String zyno;
	public String scheme;
	public String packageName;
	public String version;
	public String url;
	public String button;
	public String buttonFlash;
	public String triButton;
	public int    buttonType;
	public String img;
	public String listImg;
	public String rewardId;
	public String rewardName;
	public String rewardIcon;
	public int    reward;
	public String pushdate;
	public String defdate;
}
