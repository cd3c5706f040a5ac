package com.priberel.taskmsg.bean;

/**
 * 通用返回，用于完成一个处理动作后，在成功/失败后提醒用户
 * 自定义一个消息处理类，记录状态代码和状态信息
 */
public class CommonResult {
	// 正常返回
	public static final int StateOK = 0;
	// 逻辑失败，这时Message记录失败信息
	public static final int StateFail = 1;
	// 程序异常，这时Message记录异常信息
	public static final int StateError = 2;
	//状态代码
	public int stateCode;
	//返回数据后，状态信息
	public String message;
}
