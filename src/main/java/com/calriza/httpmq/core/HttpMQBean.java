/*
 * Holds one queue's state (name, capacity, put and get positions, putlap and getlap, unread count)
 * plus an mqcount field, all public and mutable. toString writes the fields as comma-separated
 * key=value pairs, and buildMQ parses that same text back into this instance.
 * LevelInnerDB.syncQueues persists beans with toString, and LevelInnerDB.load rebuilds them with
 * buildMQ.
 */
package com.calriza.httpmq.core;

public class HttpMQBean {

	// 共有多少个队列
	public int mqcount = 0;
	// 队列名称
	public String name;
	//最大队列
	public int maxqueue = 1000000;
	// 入队的位置
	public int putpos = 0;
	//put_lap
	public int putlap;
	// 出队的位置
	public int getpos;
	//get_lap
	public int getlap;
	// 未读队列长度
	public int unread;

	/**
	 * Leaves maxqueue at its initializer of 1000000, name null and every other int at 0.
	 */
	public HttpMQBean() {
		super();
	}

	/**
	 * mqcount is not a parameter, so it stays 0 here.
	 */
	public HttpMQBean(String name, int maxqueue, int putpos, int putlap, int getpos, int getlap,
			int unread) {
		super();
		this.name = name;
		this.maxqueue = maxqueue;
		this.putpos = putpos;
		this.putlap = putlap;
		this.getpos = getpos;
		this.getlap = getlap;
		this.unread = unread;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxqueue() {
		return maxqueue;
	}

	public void setMaxqueue(int maxqueue) {
		this.maxqueue = maxqueue;
	}

	public int getPutpos() {
		return putpos;
	}

	public void setPutpos(int putpos) {
		this.putpos = putpos;
	}

	public int getPutlap() {
		return putlap;
	}

	public void setPutlap(int putlap) {
		this.putlap = putlap;
	}

	public int getMqcount() {
		return mqcount;
	}

	public void setMqcount(int mqcount) {
		this.mqcount = mqcount;
	}
	
	public int getGetpos() {
		return getpos;
	}

	public void setGetpos(int getpos) {
		this.getpos = getpos;
	}

	public int getGetlap() {
		return getlap;
	}

	public void setGetlap(int getlap) {
		this.getlap = getlap;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	@Override
	public String toString() {
		// Produces the exact key=value order and separators that buildMQ expects, so a bean
		// survives a round trip through storage.
		return new StringBuilder("mqcount=").append(mqcount).
				append(",name=").append(name).
				append(",maxqueue=").append(maxqueue).
				append(",putpos=").append(putpos).
				append(",putlap=").append(putlap).
				append(",getpos=").append(getpos).
				append(",getlap=").append(getlap).
				append(",unread=").append(unread).toString();
	}
	
	/**
	 * Overwrites only the fields whose keys appear in the text, so absent keys keep their current
	 * values. For example, "name=e, maxqueue=10" sets name to "e" and maxqueue to 10 and leaves
	 * the rest unchanged. A null argument throws NullPointerException, and a non-numeric int value
	 * throws NumberFormatException. An empty string matches no key and leaves the bean unchanged.
	 */
	public HttpMQBean buildMQ(String queueInfo){
		
		String[] mqinfo = queueInfo.split(",");
		for (String kv : mqinfo) {
			// Removes the spaces that may follow each comma, so that startsWith still matches keys
			// such as " maxqueue".
			kv = kv.trim();
			if(kv.startsWith("mqcount")){
				mqcount = Integer.parseInt(kv.replace("mqcount=", ""));
			}
			if(kv.startsWith("name")){
				name = kv.replace("name=", "");
			}
			
			if(kv.startsWith("maxqueue")){
				maxqueue = Integer.parseInt(kv.replace("maxqueue=", ""));
			}
			
			if(kv.startsWith("putpos")){
				putpos = Integer.parseInt(kv.replace("putpos=", ""));
			}
			
			if(kv.startsWith("putlap")){
				putlap = Integer.parseInt(kv.replace("putlap=", ""));
			}
			
			if(kv.startsWith("getpos")){
				getpos = Integer.parseInt(kv.replace("getpos=", ""));
			}
			
			if(kv.startsWith("getlap")){
				getlap = Integer.parseInt(kv.replace("getlap=", ""));
			}
			
			if(kv.startsWith("unread")){
				unread = Integer.parseInt(kv.replace("unread=", ""));
			}
		}
		
		// Returns this same instance, so the call can be chained onto a new HttpMQBean().
		return this;
	}

}
