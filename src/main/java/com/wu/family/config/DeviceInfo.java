/*
 * Plain static fields, each 0 until assigned.
 */
package com.wu.family.config;

/**
 * 屏幕信息，由 LaunchNewActivity 启动时写入。
 */
public class DeviceInfo {

	public static int SCREEN_WIDTH;

	public static int SCREEN_HEIGHT;

	public static int DENSITYDPI;
}
