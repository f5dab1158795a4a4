/*
 * Handles one selector event for an NIO HTTP message-queue endpoint. On accept, it registers the
 * new client channel for reads and writes. On a key that is both readable and writable, it parses
 * the request, dispatches on the "opt" parameter to a queue operation, and writes the returned
 * text back. Queue state lives in a shared ConcurrentMap of HttpMQBean objects, mirrored into
 * LevelInnerDB: the bean string goes under "queue-<name>", message bodies under
 * "<name>-<position>", and queue numbering under "queue-count" and "queue-<n>". Operations report
 * outcomes as status strings; only an exception escaping dispatch becomes a 500 response carrying
 * the stack trace.
 */
package com.calriza.depricated;

import com.google.common.base.Strings;
import com.calriza.MQServer;
import com.calriza.httpmq.core.CmdHolder;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.util.MBeanInfo;
import com.calriza.tcpHttpServer.HttpServletRequest;
import com.calriza.tcpHttpServer.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentMap;

public class TCPHttpHandler implements Runnable {

	/**
	 * Capacity in bytes of the ByteBuffer attached to every channel accepted by handleAccept.
	 */
	private int bufferSize = 1024;
	private SelectionKey key;
	/**
	 * Status code passed to pushToClient; run sets it to 500 when dispatch throws.
	 */
	private int CODE = 200;

	
	//获取httpmq server实例
	private MQServer mqs = null;
	private LevelInnerDB db=null;
	/**
	 * Keyed by queue name, plus a "queue-count" entry whose mqcount holds how many queues exist.
	 */
	private ConcurrentMap<String,HttpMQBean> cache=null;	
	private int http_timeout;
	/**
	 * Replaced with a fresh CmdHolder at the start of every makeActionByParams call.
	 */
	private CmdHolder holder = null;	
	/**
	 * Only the selection key is set here; mqs, db and cache stay null.
	 */
	public TCPHttpHandler(SelectionKey key) {
		this.key = key;
		
	}
	
	
	
	public TCPHttpHandler(MQServer mqs_, LevelInnerDB db_, ConcurrentMap<String,HttpMQBean> cache_,int http_timeout_, SelectionKey key) {
		mqs = mqs_;
		db = db_;
		cache = cache_;
		http_timeout =http_timeout_;
		this.key = key;

		
	}
	
	
	/**
	 * 处理连接请求
	 * @throws IOException
	 */
	public void handleAccept() throws IOException {
		// The same key's selector gets the client registered for OP_READ and OP_WRITE together,
		// matching the combined readiness test in run.
		SocketChannel clientChannel = ((ServerSocketChannel) key.channel())
				.accept();
		// 配置为非阻塞
		clientChannel.configureBlocking(false);
		// 注册到selector，等待可读可写事件
		clientChannel.register(key.selector(), SelectionKey.OP_READ
				| SelectionKey.OP_WRITE, ByteBuffer.allocate(bufferSize));

	}

	@Override
	public void run() {
		// The accept test and the read/write test are independent ifs, so both are checked for
		// every key.
		if (key.isAcceptable()) {// 处理请求链接
			try {
				this.handleAccept();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		// A request is served only when the key reports read and write readiness at the same
		// moment.
		if (key.isReadable() && key.isWritable())
		{

			try {
				
				HttpServletRequest req = new HttpServletRequest(this.key);
				HttpServletResponse rep = new HttpServletResponse(this.key);
				
				try {
					
					rep.println(makeActionByParams(req));
						
				} catch (Exception e) {
					e.printStackTrace();
					
					// Any exception from parsing or dispatch turns the response into a 500 whose
					// body is the printed stack trace.
					CODE = 500;
					
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw, true);
					e.printStackTrace(pw);
					pw.flush();
					sw.flush();
					rep.println(sw.toString());
				
				}
				
				// The finally block closes request and response even when pushing the reply
				// throws.
				try {
					rep.pushToClient(CODE);
				} finally {
					req.close();
					rep.close();
				}
				
			} catch (IOException e) {
			
				e.printStackTrace();
			
			}		
		
		
		
		}
	}
	
	


	private String makeActionByParams(HttpServletRequest req) {
		
		
		// This default is what comes back for an unrecognised opt and for "stop", whose handler
		// returns nothing.
		String res="HTTPSQS_ERROR";
		
		//初始化参数bean
		holder = new CmdHolder();
		//获取参数name
		String tname =req.getParameter("name");
		// Empty parameters count as absent, so the holder field keeps whatever default CmdHolder
		// gives it.
		if(!Strings.isNullOrEmpty(tname))
		{
			holder.name=tname;
		}
		//opt
		String topt = req.getParameter("opt");
		if(!Strings.isNullOrEmpty(topt))
		{
			holder.opt=topt;
		}
		//data
		String tdata = req.getParameter("data");
		if(!Strings.isNullOrEmpty(tdata))
		{
			holder.data=tdata;
		}
		
		//auth
		String tauth = req.getParameter("auth");
		if(!Strings.isNullOrEmpty(tauth))
		{
			holder.auth=tauth;
		}
		//pos
		String tpos = req.getParameter("pos");
		if(!Strings.isNullOrEmpty(tpos))
		{
			holder.pos=tpos;
		}
		
		//num
		String tnum = req.getParameter("num");
		if(!Strings.isNullOrEmpty(tnum))
		{
			holder.num=tnum;}
		
		//charset
		String tcharset = req.getParameter("charset");
		if(!Strings.isNullOrEmpty(tcharset))
		{
			holder.charset=tcharset;
		}
		
		//request all info for HOLDER OBJECT;
		
		if(mqs.isAuthMode())
		{
			// Both sides are compared as UTF-8 bytes with MessageDigest.isEqual; a missing auth
			// parameter fails at once.
			byte[] expectedAuth = mqs.getAuth().getBytes(StandardCharsets.UTF_8);
			if(holder.auth == null
					|| !MessageDigest.isEqual(expectedAuth, holder.auth.getBytes(StandardCharsets.UTF_8)))
			{
				return "HTTPSQS_AUTH_FAILED";
			}
		}	
		
		// Without an opt there is nothing to dispatch, so the request ends here with a generic
		// error.
		if(Strings.isNullOrEmpty(holder.opt))
		{
			return "HTTPSQS_ERROR";
		}
		
		switch(holder.opt)
		{
			case "get" :
				res = doGetAction(holder);
				break;
			case "put":
				res=doPutAction(holder);
				break;
			case "listqueue":
				res=doListQueueAction(holder);
				break;
			case "status":
				res = doStatusAction(holder);
				break;
			case "status_json":
				res = doStatusJSONAction(holder);
				break;
			case "status_xml":
				res=doStatusXMLAction(holder);
				break;
			case "view":
				res=doViewAction(holder);
				break;
			case "reset":
				res=doResetAction(holder);
				break;
			case "maxqueue":
				res=doMaxQueueAction(holder);
				break;
			case "synctime":
				res=doSyncTimeAction(holder);
				break;
			case "cleandb":
				res=doCleanDBAction(holder);
				break;
			case "stop"	:
				doStopAction(holder);
				break;
			case "info":
				res=doInfoAction(holder);
				break;
		}
		return res;
	}



	private String doStatusJSONAction(CmdHolder holder) {
	
		try {
			
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null)
			{
				return "HTTPSQS_NOT_EXIST";
			}
			
			StringBuffer sb = new StringBuffer();
			// Numbers are emitted as JSON strings, and the "putpos" and "getpos" keys carry putlap
			// and getlap.
			sb.append("{\"queue\": { \"name\": \"");
			sb.append(mq.name+"\",");
			sb.append("\"maxinum\": \""+mq.maxqueue+"\",");
			sb.append("\"putpos\": \""+mq.putlap+"\",");
			sb.append("\"getpos\": \""+mq.getlap+"\",");
			
			sb.append("\"unread\": \""+mq.unread+"\"}}");
			
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}



	private String doStatusXMLAction(CmdHolder holder) {
		
		
		try {
	
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null)
			{
				return "HTTPSQS_NOT_EXIST";
			}
			
			StringBuffer sb = new StringBuffer();
			// Same fields as the JSON form, with values appended unescaped between tags.
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<queue>");
			
			sb.append("<name>");
			sb.append(mq.name);
			sb.append("</name>");
			
			sb.append("<maxinum>");
			sb.append(mq.maxqueue);
			sb.append("</maxinum>");
			
			sb.append("<putpos>");
			sb.append(mq.putlap);
			sb.append("</putpos>");
			
			sb.append("<getpos>");
			sb.append(mq.getlap);
			sb.append("</getpos>");
			sb.append("<unread>");
			sb.append(mq.unread);
			sb.append("</unread>");
			
			sb.append("</queue>");
			
			return sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return "HTTPSQS_ERROR";
	
	}



	private void doStopAction(CmdHolder holder) {
		
		  try {
			this.mqs.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	/**
	 * After the store is wiped, the cache is cleared and seeded with a count bean, and the stored
	 * count is set to "0" before db.load repopulates the cache.
	 */
	private String doCleanDBAction(CmdHolder holder) {

		try {
			if(!this.db.cleanAllDBInfo())
			{
				return "HTTPSQS_CLEAN_DB_ERROR";
			}
			//reload cahce;
			
			HttpMQBean bean = new HttpMQBean();
			bean.setMqcount(0);
			cache.clear();
			cache.put("queue-count ",bean);
			db.put("queue-count", "0");
			System.out.println("DB clean ok and reload cache....");
			this.db.load(cache);
			return "HTTPSQS_CLEAN_DB_OK";	
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return "HTTPSQS_CLEAN_DB_ERROR";
		
	}



	/**
	 * Reads one stored message without moving the read counters. For example, with maxqueue 5 and
	 * putlap 3: pos 6 gives HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH, and pos 4 with no entry gives
	 * HTTPSQS_GET_OUT_OF_DATA. A non-numeric pos throws and ends as HTTPSQS_VIEWE_ERROR.
	 */
	private String doViewAction(CmdHolder holder) {

		
		try {
			HttpMQBean mq = cache.get(holder.name);

			if(mq == null)
			{
				return "HTTPSQS_VIEWE_ERROR";
			}
			if(Strings.isNullOrEmpty(holder.pos))
			{
				return "HTTPSQS_VIEWE_ERROR";
			}
			

			int pos = Integer.parseInt(holder.pos);
			if(pos>mq.getMaxqueue()||pos<1)
			{
				return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
			}
			
			
			
			String v=db.get(mq.name+"-"+holder.pos);
			if(Strings.isNullOrEmpty(v) && pos>mq.putlap)
			{
				return "HTTPSQS_GET_OUT_OF_DATA";
			}
			if(!Strings.isNullOrEmpty(holder.charset))
			{
				// An unknown charset name makes URLDecoder throw, which the catch turns into the
				// error string.
				v=URLDecoder.decode(v,holder.charset);
			}
			
			//return result
			return v;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return "HTTPSQS_VIEWE_ERROR";
	}



	/**
	 * The reply only reflects whether syncQueues reported true.
	 */
	private String doSyncTimeAction(CmdHolder holder) {
		return db.syncQueues(cache) ? "HTTPSQS_SYNCTIME_OK" : "HTTPSQS_SYNCTIME_CANCEL";
	}



	private String doStatusAction(CmdHolder holder) {
		
		
		try {

			HttpMQBean mq = cache.get(holder.name);
			
			if(mq == null)
			{
				return "HTTPSQS_NOT_EXIST";
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Name:"+ mq.name+"\r\n");
			sb.append("Maximum number of queues:"+mq.maxqueue+"\r\n");
			sb.append("Put position of queue (1st lap):" + mq.putlap +"\r\n");
			sb.append("Get position of queue (1st lap):" +mq.getlap+"\r\n");
			sb.append("Number of unread queue:"+mq.unread+"\r\n");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}



	/**
	 * Zeroes all counters and sets maxqueue to 1000000, then saves the bean; stored message
	 * entries are not touched here.
	 */
	private String doResetAction(CmdHolder holder) {
		
		
		try {
			HttpMQBean mq = cache.get(holder.name);
			
			if(mq == null)
			{
				return "HTTPSQS_RESET_ERROR";
			}
			
			mq.putpos = 0;
			mq.putlap = 0;
			mq.getpos = 0;
			mq.getlap = 0;
			mq.unread = 0;
			mq.maxqueue= 1000000;
			
			db.put("queue-" + mq.name,mq.toString());
			cache.put(mq.name, mq);
			
			return "HTTPSQS_RESET_OK";
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return "HTTPSQS_RESET_ERROR";
	}



	/**
	 * Shrinking below putlap is refused. With maxqueue 100 and putlap 40, num 30 gives
	 * HTTPSQS_MAXQUEUE_CANCEL, while num 50 or 200 is saved. A missing or non-numeric num makes
	 * parseInt throw, giving HTTPSQS_ERROR.
	 */
	private String doMaxQueueAction(CmdHolder holder) {
		

		try{
			HttpMQBean mq = cache.get(holder.name);
			int newQueueLen = Integer.parseInt(holder.num);
			
			if(mq==null)
			{
				return "HTTPSQS_NOT_EXIST";
			}
			if(newQueueLen<mq.maxqueue)
				{
				if(newQueueLen<mq.putlap)
				{
					return "HTTPSQS_MAXQUEUE_CANCEL";
				}
				else
				{
					mq.maxqueue = newQueueLen;
					db.put("queue-" + mq.name,mq.toString());
					cache.put(mq.name, mq);
					return "HTTPSQS_MAXQUEUE_OK";
				}
			}
			
		    mq.maxqueue = newQueueLen;
			db.put("queue-" + mq.name,mq.toString());
			cache.put(mq.name, mq);
			return "HTTPSQS_MAXQUEUE_OK";
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
		return "HTTPSQS_ERROR";
        
	}



	/**
	 * For each n from 1 to the count, "queue-<n>" holds the key "queue-<name>" written by
	 * doPutAction, and looking that key up yields the bean string. A count of 0 prints only the
	 * header.
	 */
	private String doListQueueAction(CmdHolder holder) {
		
		

		try {
			
			HttpMQBean mqcount = cache.get("queue-count");
			if(mqcount==null)
			{
				return "HTTPSQS_NOT_EXIST";
			}
			int numOfMq = mqcount.getMqcount();
			
			StringBuffer sb = new StringBuffer();
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Number:"+numOfMq+ "\r\n");
			
			for(int i = 1 ;i<=numOfMq;i++)
			{
				String temp_qname = this.db.get("queue-"+i);
				sb.append("Queue Name:[" + temp_qname+"]---->["+this.db.get(temp_qname)+"]\r\n");
			
			}
			return sb.toString();
		} catch (Exception e) {
	      e.printStackTrace();
		}
		
		return "HTTPSQS_ERROR";
	}
	
	
	private String doInfoAction(CmdHolder holder)
	{
		try
		{
			return  MBeanInfo.print();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return "HTTPSQS_ERROR";
	}



	/**
	 * With pos, one message is returned without changing counters. Without pos, the next unread
	 * message is consumed and the bean is saved.
	 */
	private String doGetAction(CmdHolder holder) {
		
		try {
			HttpMQBean mq = cache.get(holder.name);

			if(mq == null)
			{
				return "HTTPSQS_NOT_EXIST";
			}
			
			if(!Strings.isNullOrEmpty(holder.pos))
			{
				// Positions above maxqueue get the length error; the second test only adds the pos
				// below 1 case, reported as out of data.
				if(Integer.parseInt(holder.pos)>mq.getMaxqueue())
				{
					return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
				}
				
				int pos = Integer.parseInt(holder.pos);
				if(pos>mq.getMaxqueue()||pos<1)
				{
					return "HTTPSQS_GET_OUT_OF_DATA";
				}
				
				
				String v=db.get(mq.name+"-"+holder.pos);
				if(!Strings.isNullOrEmpty(holder.charset))
				{
					v=URLDecoder.decode(v,holder.charset);
				}
	         
				//return result
				return v;	
			}
			else
			{
		          //判断一下当前队列有没有未读的数据
				if (mq.getUnread()==0)
				{
					return "HTTPSQS_GET_END";
				}
				// 到达最大值时，与 put 一样从头开始取
				if (mq.getGetpos() == mq.getMaxqueue()) {
					mq.getlap = 0;
					mq.getpos = 0;
				}
				mq.getlap++;
				mq.getpos++;
				mq.unread--;
				// The read key uses getpos after the increment, so positions run from 1 to
				// maxqueue.
				String v=db.get(mq.name+"-"+mq.getpos);
				if(!Strings.isNullOrEmpty(holder.charset))
				{
					v=URLDecoder.decode(v,holder.charset);
				}
	            //更新队列属性
				db.put("queue-"+mq.name, mq.toString());
				cache.put(mq.name, mq);
				//return result
				return v;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return "HTTPSQS_GET_ERROR";
	}

	/**
	 * Appends holder.data, creating the queue on first use; empty data is rejected before the
	 * cache is consulted.
	 */
	private String doPutAction(CmdHolder holder) {
		
		try{
			if(Strings.isNullOrEmpty(holder.data))
			{
				return "HTTPSQS_ERROR";
			}
			// 1.+判断队列是否存在
			
			HttpMQBean mq=cache.get(holder.name);
			//如果队列不存在，则创建新的队列
			//并更新index数据
			if(mq==null)
			{
		      // Creating a queue bumps the shared count and stores the first message at position 1
		      // with unread 1. It also writes the "queue-<n>" index entry that doPutAction's
		      // listing counterpart follows.
		      HttpMQBean mcount=cache.get("queue-count");
		      int newQueueCount=mcount.getMqcount()+1;
		      this.db.put("queue-count", newQueueCount+"");
		      mcount.setMqcount(newQueueCount);

			  mq = new HttpMQBean();
			  mq.name=holder.name;
			  mq.putpos=1;
			  mq.putlap=1;
			  
			  mq.getpos=0;
			  mq.getlap=0;
			  
			  mq.unread=1;
			  mq.mqcount=newQueueCount;
			  
			  //存入数据，存入数据信息
			  db.put(mq.name+"-"+mq.putpos, holder.data);
			  db.put("queue-"+newQueueCount,"queue-"+mq.name);
			  db.put("queue-"+mq.name, mq.toString());
			  
			  cache.put(mq.name, mq);
			  
			  System.out.println("HttpMQ Queue Server create a new queue "+mq.name+", currently, it has "+mq.mqcount+" queue(s)");
			  return "HTTPSQS_PUT_OK";
			}

			
			//每个位置都是未读消息时拒绝放入，不覆盖最早的消息
			if(mq.getUnread() >= mq.getMaxqueue())
			{
				return "HTTPSQS_PUT_END";
			}
			//如果队列存在，判断 pos_put== maxlen
			if(mq.getPutlap() == mq.getMaxqueue())
			{
				//update the put pos and lap
				mq.putlap=0;
				mq.putpos=0;
				//添加数据到队列中
				db.put(mq.name+"-"+(mq.putlap+1), holder.data);
				
				//更新所有队列信息
				mq.putlap++;
				mq.putpos++;
				mq.unread++;
				db.put("queue-"+mq.name, mq.toString());
				cache.put(mq.name, mq);
				
			}
			else//pos_putlap!=maxlen，正常添加逻辑
			{
				//添加数据
				db.put(mq.name+"-"+(mq.putlap+1),holder.data);
				
				//更新所有队列信息
				mq.putlap++;
				mq.putpos++;
				mq.unread++;
				db.put("queue-"+mq.name, mq.toString());
				cache.put(mq.name, mq);
			}
			
			return "HTTPSQS_PUT_OK";
			
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
	
		}
		
		return "HTTPSQS_PUT_ERROR";
	}

}
