/*
 * Fixed prompt texts for the Bluetooth printer; tests compare shown toasts and dialog messages
 * against these exact strings.
 */
package com.beldavio.service;

/**
 * 蓝牙打印机相关的提示文字
 */
public class Global {
	public static final String toast_notconnect = "蓝牙打印机未连接，是否连接蓝牙打印机？";
	public static final String toast_fail = "连接蓝牙打印机失败，请确认打印机已开启后重试";
	public static final String toast_success = "蓝牙打印机连接成功";
	public static final String toast_connecting = "正在连接";
	public static final String isConnectOtherPrinter = "已连接蓝牙打印机，是否连接其他蓝牙打印机？";
}
