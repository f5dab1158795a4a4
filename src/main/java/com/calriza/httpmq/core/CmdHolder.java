package com.calriza.httpmq.core;

/**
 * Every field is a raw string left null when absent; pos and num are not yet parsed as numbers.
 */
public class CmdHolder{
	public String name = null; //队列名称
	public String opt = null; //操作行为
	public String pos = null; //队列ID
	public String num = null; //多少笔数据
	public String auth = null; //校验字段
	public String data = null; //put数据
	public String charset = null;// 文本的编码类型
}
