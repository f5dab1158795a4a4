/*
 * Catch-all handler that turns one query string into one queue command and a plain-text reply.
 * handle locks the shared cache, and makeActionByParams parses the parameters into a fresh
 * CmdHolder, checks auth and dispatches on opt to one do*Action method. Those methods read and
 * write queue state in the cache and persist it to LevelInnerDB under fixed keys: "<name>-<pos>"
 * holds a message, "queue-<name>" holds a queue's state, "queue-<n>" maps the n-th queue to its
 * state key, and "queue-count" holds the number of queues. The reply is encoded and labelled with
 * the request's charset, or UTF-8 when none is given.
 */
package com.calriza.httpmq.http.handler;

import com.google.common.base.Strings;
import com.calriza.MQServer;
import com.calriza.httpmq.core.CmdHolder;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.util.MBeanInfo;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentMap;

/**
 * This handler provides a high level interface for
 * the server. more than one paramenter can supported 
 * in the URL. like below: 
 * '/?name=xxx&pos=xxx&opt=get&charset=utf8&auth=123456'
 * 
 * in addition,if current queue-server is running in non_auth
 * mode, auth will be ignored even when we input it.
 * 
 * we provide more functionalities here,such as:
 * 1. get queue length infomation synchronously.
 * 2. get current system memory summarize.
 * 3. you can provide charset as you need when talking with
 *    the queue-server.
 * 
 * @exception HTTPSQS_ERROR ,this exception throws when something
 *            unexpected happened in the process.but, we don't
 *            be sure what cause this exception at the moment,so
 *            we return the ERROR text.
 *            
 *            HTTPSQS_AUTH_FAILED failed when current running in auth-mode
 *            but, params 'auth=xxx' is wrong.
 */
public class CmdHandlerHigh implements HttpHandler{
	/**
	 * Supplies the auth settings, the stop operation and the null check that turns every request
	 * into "HTTPSQS_ERROR".
	 */
	private MQServer mqs = null;
	private LevelInnerDB db = null;
	/**
	 * Queue name to live queue state, plus the "queue-count" entry; the same map is locked per
	 * request and is the object the actions mutate.
	 */
	private ConcurrentMap<String ,HttpMQBean> cache = null;
	private int http_timeout;
	/**
	 * Replaced on every parse; handle reads its charset after the action returns to encode the
	 * reply.
	 */
	private CmdHolder holder = null;
	
	public CmdHandlerHigh(MQServer mqs_,LevelInnerDB db_,ConcurrentMap<String, HttpMQBean> cache_,int http_timeout_){
		mqs = mqs_;db=db_;cache=cache_;http_timeout=http_timeout_;
	}
	
	
	@Override
	public void handle(HttpExchange exchange)
			throws IOException {
		String requestMethod = exchange.getRequestMethod();
		String uri = exchange.getRequestURI().toString();
		String res = "HTTPSQS_ERROR";
		
		if(this.mqs==null){
			res = "HTTPSQS_ERROR";
		}else{
			if(Strings.isNullOrEmpty(uri)){
				res = "HTTPSQS_ERROR";
			}else{
				// one command at a time: the queues are shared with the other exchanges and TCP
				synchronized (cache) {
					res = this.makeActionByParams(uri);
				}
			}
		}
		
        // encoded in the charset that the Content-Type below declares
        byte[] back = res.getBytes(Strings.isNullOrEmpty(holder.charset) ? "UTF-8" : holder.charset);
        
        // Content-Type carries the same charset used to encode the bytes, so a client decoding by
        // the header reads the text correctly.
        Headers responseHeaders = exchange.getResponseHeaders();
        if(Strings.isNullOrEmpty(holder.charset)){
        	responseHeaders.set("Content-Type", "text/plain;charset=UTF-8");
        }else{
        	responseHeaders.set("Content-Type", "text/plain;charset="+holder.charset);
        }
        
        // The length is known up front because the whole reply is built as one string before any
        // header is sent.
        exchange.sendResponseHeaders(200, back.length);
        
        
        if (!requestMethod.equalsIgnoreCase("HEAD")) {  
            OutputStream out = exchange.getResponseBody();
            out.write(back);  
            out.flush();  
            out.close();  
            exchange.close();
        } 
	}
	
	//0. status
	//1. get
	//2. put
	//3. view
	//4. listqueue , xml
	//5. status_json
	//6. status_xml
	//7. reset
	//8. maxqueue  ->num
	//9. stop
	//10.synctime
	//11.cleandb
	private String makeActionByParams(String uri){
		String res = "HTTPSQS_ERROR";
		if(uri==null || "".equals(uri)){
			return res;
		}
		
		// Only a URI starting with "/?" has its prefix stripped, so "/?name=q&opt=get" yields
		// "name=q&opt=get". Any other URI is tokenized whole, and its first parameter is then lost
		// to the prefix.
		String uri_temp = "";
		if(uri.startsWith("/?")){
			uri_temp = uri.substring(uri.indexOf("?")+1);
		}else{
			uri_temp = uri;
		}
		
		// Pairs are split on '&' and each value is the text after the first '='. Unknown keys are
		// ignored, a repeated key keeps its last value, and values are not URL-decoded here.
		StringTokenizer st = new StringTokenizer(uri_temp,"&");
		holder = new CmdHolder();
		while (st.hasMoreElements()){
			String ct = st.nextToken();
			
			if(ct.startsWith("name=")){
				holder.name=ct.substring(ct.indexOf("=")+1);continue;
			}
			if(ct.startsWith("opt=")){
				holder.opt=ct.substring(ct.indexOf("=")+1);continue;
			}
			if(ct.startsWith("data=")){
				holder.data=ct.substring(ct.indexOf("=")+1);continue;
			}
			if(ct.startsWith("auth=")){
				holder.auth=ct.substring(ct.indexOf("=")+1);continue;
			}
			if(ct.startsWith("pos=")){
				holder.pos=ct.substring(ct.indexOf("=")+1);continue;
			}
			if(ct.startsWith("num=")){
				holder.num=ct.substring(ct.indexOf("=")+1);continue;
			}
			if(ct.startsWith("charset=")){
				holder.charset=ct.substring(ct.indexOf("=")+1);continue;
			}
			
		}
		
		// In auth mode a missing auth parameter fails, and otherwise the configured and supplied
		// secrets are compared as UTF-8 byte arrays.
		if(mqs.isAuthMode()){
			if(holder.auth == null || !MessageDigest.isEqual(
					mqs.getAuth().getBytes(StandardCharsets.UTF_8),
					holder.auth.getBytes(StandardCharsets.UTF_8))){
				return "HTTPSQS_AUTH_FAILED";
			}
		}
		
		// The opt parameter is required, and an opt that no case names falls to default and
		// returns "HTTPSQS_ERROR".
		if(Strings.isNullOrEmpty(holder.opt)) return "HTTPSQS_ERROR";
		
		//现在才开始选择操作
		switch (holder.opt) {
		case "get":
			res = doGetAction(holder);
			break;
		case "put":
			res = doPutAction(holder);
			break;
		case "view":
			res = doViewAction(holder);
			break;
		case "listqueue":
			res = doListQueueAction(holder);
			break;
		case "listqueue_xml":
			res = doListQueueXMLAction(holder);
			break;
		case "status":
			res = doStatusAction(holder);
			break;
		case "status_xml":
			res = doStatusXMLAction(holder);
			break;
		case "status_json":
			res = doStatusJSONAction(holder);
			break;
		case "info":
			res = doInfoAction(holder);
			break;
		case "maxqueue":
			res = doMaxQueueAction(holder);
			break;
		case "reset":
			res = doResetAction(holder);
			break;
		// No result is assigned here, so the reply is whatever res already holds after mqs.stop()
		// returns or fails.
		case "stop":
			doStopAction(holder);
			break;
		case "synctime":
			res = doSyncTimeAction(holder);
			break;
		case "cleandb":
			res = doCleanDBAction(holder);
			break;
			
		default:
			break;
		}
		
		return res;
	}
	
	
	private String doStatusJSONAction(CmdHolder holder)
	{
		try {
			// A null or unknown name gives "HTTPSQS_NOT_EXIST" rather than an error.
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null){ return "HTTPSQS_NOT_EXIST";}
			
			StringBuffer sb = new StringBuffer();
			
			// Every value is emitted as a JSON string, for example {"queue": { "name":
			// "q1","maxinum": "1000","putpos": "5","getpos": "2","unread": "3"}}, with putpos and
			// getpos taken from the lap counters.
			sb.append("{\"queue\": { \"name\": \"");
			sb.append(mq.name+"\",");
			sb.append("\"maxinum\": \""+mq.maxqueue + "\",");
			sb.append("\"putpos\": \""+mq.putlap+"\",");
			sb.append("\"getpos\": \""+mq.getlap+"\",");
			sb.append("\"unread\": \""+mq.unread+"\"}}");
			
			return sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}
	}
	
	private String doStatusXMLAction(CmdHolder holder)
	{
		try {
			HttpMQBean mq =  this.cache.get(holder.name);
			if(mq==null){ return "HTTPSQS_NOT_EXIST";}
			
			StringBuffer sb = new StringBuffer();
			
			// Same fields as the JSON and text status, wrapped in queue elements after an XML
			// declaration.
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<queue>");
			sb.append("<name>");sb.append(mq.name);sb.append("</name>");
			sb.append("<maxinum>");sb.append(mq.maxqueue);sb.append("</maxinum>");
			sb.append("<putpos>");sb.append(mq.putlap);sb.append("</putpos>");
			sb.append("<getpos>");sb.append(mq.getlap);sb.append("</getpos>");
			sb.append("<unread>");sb.append(mq.unread);sb.append("</unread>");
			sb.append("</queue>");
			
			return sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}
	}

	private void doStopAction(CmdHolder holder) {

	try {
			mqs.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ;
	}
	
	private String doCleanDBAction(CmdHolder holder)
	{
		try{
			// The cache is rebuilt only after the database reports a successful wipe; a false
			// result returns before the cache is touched.
			if(!this.db.cleanAllDBInfo()) return "HTTPSQS_CLEAN_DB_ERROR";
			
			//cleanDB ok then reload cache....
			HttpMQBean m = new HttpMQBean();
			// Start the count entry at zero queues so the index restarts from queue 1 on the next
			// new put.
			m.setMqcount(0);
			
			//1. clear the shared cache
			this.cache.clear();
			
			this.cache.put("queue-count ",m);
			this.db.put("queue-count", "0");
			
			System.out.println("DB clean ok and reload cache....");
			
			//2. reload new leveldb info.
			this.db.load(this.cache);
			
			return "HTTPSQS_CLEAN_DB_OK";
		}catch(Exception e){
			e.printStackTrace();
		}
		return "HTTPSQS_CLEAN_DB_ERROR";
	}
	
	private String doViewAction(CmdHolder holder)
	{
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null) { return "HTTPSQS_VIEWE_ERROR";}
			
			// Viewing never moves the read position or unread count; it only reads one stored
			// slot.
			if(Strings.isNullOrEmpty(holder.pos)) return "HTTPSQS_VIEWE_ERROR";
			
			// A non-numeric pos throws NumberFormatException, which falls through to
			// "HTTPSQS_VIEWE_ERROR".
			int pos = Integer.parseInt(holder.pos);
			
			//check queue pos
			if(pos > mq.getMaxqueue() || pos<1) return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
			
			//查询消息
			String v = this.db.get(mq.name+"-"+holder.pos);
			
			//if the queue length in view-mode smaller the database
			//and the the data in the queue then response that
			if(Strings.isNullOrEmpty(v) && pos > mq.putlap){
				// An empty slot beyond the last written lap means that nothing was ever put there.
				return "HTTPSQS_GET_OUT_OF_DATA";
			}
		
			// Messages are stored as sent, so the charset parameter is also what URL-decodes the
			// stored text on the way out.
			if(!Strings.isNullOrEmpty(holder.charset)) { 
				v=URLDecoder.decode(v, holder.charset);	
			}
			return v;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_VIEWE_ERROR";
	}
	
	private String doSyncTimeAction(CmdHolder holder)
	{
		// The reply depends only on the boolean result of syncing the cached queue states into the
		// database.
		return db.syncQueues(cache) ? "HTTPSQS_SYNCTIME_OK" : "HTTPSQS_SYNCTIME_CANCEL";
	}
		
	private String doStatusAction(CmdHolder holder)
	{
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null){ return "HTTPSQS_NOT_EXIST";}
			
			StringBuffer sb = new StringBuffer();
			// Plain-text report, with the put and get positions shown from the lap counters.
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Name:"+mq.name+"\r\n");
			sb.append("Maximum number of queues:"+mq.maxqueue+"\r\n");
			sb.append("Put position of queue (1st lap):"+mq.putlap+"\r\n"); //放入对列末位
			sb.append("Get position of queue (1st lap):"+mq.getlap+"\r\n"); //取出对列首位
			sb.append("Number of unread queue:"+mq.unread+"\r\n"); //待读数量
			
			return sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	private String doResetAction(CmdHolder holder) {
	
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null) return "HTTPSQS_RESET_ERROR";
			// Only the state record is rewritten. Old message keys stay in the database and are
			// overwritten as puts restart from position 1.
			mq.putpos=0;
			mq.putlap=0;
			mq.getpos=0;
			mq.getlap=0;
			mq.unread=0;
			// A reset also restores the capacity to 1,000,000 slots, whatever maxqueue was set
			// before.
			mq.maxqueue=1000000;
			
			//更新持久化数据
			this.db.put("queue-"+mq.name, mq.toString());
			
			//更新缓存
			this.cache.put(mq.name, mq);
			return "HTTPSQS_RESET_OK";
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "HTTPSQS_RESET_ERROR";
	}

	/**
	 * 设置队列最大长度
	 * @param holder
	 * @return
	 */
	private String doMaxQueueAction(CmdHolder holder)
	{
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			// The number is parsed before the existence check, so a bad or missing num returns
			// "HTTPSQS_ERROR" even for an unknown queue.
			int newQueueLen = Integer.parseInt(holder.num);
			if(mq==null){
				return "HTTPSQS_NOT_EXIST";
			}
			
			//扩张 queue 的时候不用判断最大值， 只有在变小时判断
			if(newQueueLen < mq.maxqueue){
				// Shrinking is refused below the current put lap. For example, with maxqueue 10
				// and putlap 7, num=5 is cancelled but num=8 is accepted.
				if(newQueueLen < mq.putlap)
					return "HTTPSQS_MAXQUEUE_CANCEL";
				
				//设置新的最大队列
				mq.maxqueue=newQueueLen;
				//持久化数据
				this.db.put("queue-"+mq.name, mq.toString());
				
				//更新缓存
				this.cache.put(mq.name, mq);
			
				return "HTTPSQS_MAXQUEUE_OK";
			}else{
				// Growing, or setting the same size, is always accepted.
				mq.maxqueue=newQueueLen;
				//持久化数据
				this.db.put("queue-"+mq.name, mq.toString());
				
				//更新缓存
				this.cache.put(mq.name, mq);
				return "HTTPSQS_MAXQUEUE_OK";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * 获取列表信息
	 * @param holder
	 * @return
	 */
	private String doListQueueXMLAction(CmdHolder holder) {
		try {
			// This is the same entry that doPutAction increments whenever it creates a queue.
			HttpMQBean mqcount = this.cache.get("queue-count");
			
			if(mqcount==null){
				return "HTTPSQS_NOT_EXIST";
			}
			
			int numOfMq = mqcount.getMqcount();
			StringBuffer sb = new StringBuffer();
			
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<list>");
			sb.append("<name> HTTP Message Queue Java v2.2</name>");
			sb.append("<count> "+numOfMq+"</count>");
			
			sb.append("<item>");
			// Two lookups per queue: "queue-3" gives "queue-orders", and that key gives the stored
			// state string of the "orders" queue.
			for(int i=1;i<=numOfMq;i++){
				String temp_qname = this.db.get("queue-"+i);
				sb.append("<qinfo> "+this.db.get(temp_qname)+"</qinfo>");
			}
			sb.append("</item>");
			sb.append("</list>");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * 获取列表信息
	 * @param holder
	 * @return
	 */
	private String doListQueueAction(CmdHolder holder)
	{
		try {
			//与对列始终保持一致 queue-name
			HttpMQBean mqcount = this.cache.get("queue-count");
			if(mqcount==null){
				return "HTTPSQS_NOT_EXIST";
			}
			
			int numOfMq = mqcount.getMqcount();
			StringBuffer sb = new StringBuffer();
			
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Number:"+numOfMq+"\r\n");
			
			// Queues are listed in creation order, from index 1 to the stored count.
			for(int i=1;i<=numOfMq;i++){
				String temp_qname = this.db.get("queue-"+i);
				sb.append("["+this.db.get(temp_qname)+"]"+"\r\n");
			}
			
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}
	
	private String doInfoAction(CmdHolder holder)
	{
		try {
			// Returns whatever text MBeanInfo.print() builds; any exception becomes
			// "HTTPSQS_ERROR".
			return MBeanInfo.print();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}
	
	private String doGetAction(CmdHolder holder)
	{
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null){ return "HTTPSQS_NOT_EXIST";}
			
			//如果用户自定义拉取位置，则按照 get (pos=xxx)
			if(!Strings.isNullOrEmpty(holder.pos)){
				
				// A get with pos reads that slot directly, like view, and leaves getpos and unread
				// unchanged.
				int pos = Integer.parseInt(holder.pos);
				
				// A pos above capacity and a pos below 1 give different error texts.
				if(pos > mq.getMaxqueue()){
					return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
				}
				//位置必须在 1 到最大队列长度之间
				if(!(pos<=mq.getMaxqueue()&&pos>=1)){
					return "HTTPSQS_GET_OUT_OF_DATA";
				}
				
				String v = this.db.get(mq.name+"-"+holder.pos);
				if(!Strings.isNullOrEmpty(holder.charset)){
				      v=URLDecoder.decode(v,holder.charset);
				}
				return v;
			}else{
			//否则按顺序拉取下一条
				//如果可读数量是 0
				if(mq.getUnread()==0){
					return "HTTPSQS_GET_END";
				}
				// 到达最大值时，与 put 一样从头开始取
				if (mq.getGetpos() == mq.getMaxqueue()) {
					// The read position wraps the same way puts do. With maxqueue 3 and getpos 3,
					// the counters reset to 0 and the next read is slot "<name>-1".
					mq.getlap = 0;
					mq.getpos = 0;
				}
				// getlap and getpos advance together, and unread drops by one before the slot is
				// read.
				mq.getlap++;
				mq.getpos++;
				mq.unread--;
				//获取当前值
				String v = this.db.get(mq.name+"-"+mq.getpos);
				if(!Strings.isNullOrEmpty(holder.charset)){
				      v=URLDecoder.decode(v,holder.charset);
				}
	            // The new read position is persisted before the message is returned, so a repeated
	            // get never returns the same slot twice.
	            this.db.put("queue-"+mq.name, mq.toString());
	            //更新缓存
	            this.cache.put(mq.name, mq);
				return v;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_GET_ERROR";
	}
	
	private String doPutAction(CmdHolder holder)
	{
		try {
			// Empty or missing data is rejected before any queue is created.
			if(Strings.isNullOrEmpty(holder.data)){
				return "HTTPSQS_ERROR";
			}
			String postbuffer = holder.data;
			HttpMQBean mq = this.cache.get(holder.name);
			if(mq==null){
				// A put to an unknown name creates the queue, and this relies on the "queue-count"
				// entry already being in the cache.
				HttpMQBean mcount = this.cache.get("queue-count");
				
				//current mqcount
				int newQueueCount = mcount.getMqcount()+1;
				//需要及时同步队列数据
				this.db.put("queue-count",newQueueCount+"");
				mcount.setMqcount(newQueueCount);
				
				//create new queue. 创建新的 putpos=1,putlap=1,getpos=0,getlap=0
				
				mq = new HttpMQBean();
				// A new queue starts with its first message already written at slot 1, so putpos,
				// putlap and unread are all 1. maxqueue is not set here and keeps the bean's
				// default.
				mq.name=holder.name;
				mq.putpos=1;
				mq.putlap=1;
				mq.getpos=0;
				mq.getlap=0;
				mq.unread=1;
				mq.mqcount=newQueueCount;
				
				// Writes, for example with two queues existing: "orders-1" = data, "queue-3" =
				// "queue-orders" for the list index, and "queue-orders" = the queue state.
				this.db.put(mq.name+"-"+mq.putpos, postbuffer);
				this.db.put("queue-"+newQueueCount, "queue-"+mq.name);
				this.db.put("queue-"+mq.name, mq.toString());
				
				//更新缓存包含系统对列
				this.cache.put(mq.name, mq);
				
				System.out.println("HttpMQ Queue Server create a new queue "+mq.name+", currently, it has "+mq.mqcount+" queue(s)");
				
				return "HTTPSQS_PUT_OK";
			}else{
				//每个位置都是未读消息时拒绝放入，不覆盖最早的消息
				if(mq.getUnread() >= mq.getMaxqueue()){
					// When unread equals capacity, every slot still holds an unread message, so
					// the put is refused and nothing is overwritten.
					return "HTTPSQS_PUT_END";
				}
				//如果到达最大值
				if(mq.getPutlap() == mq.getMaxqueue())
				{
					//当前最大队列了， 重新开始放
					mq.putlap=0;
					mq.putpos=0;
					
					// Wrap-around. With maxqueue 3 and putlap 3, the counters reset to 0, the data
					// goes to "<name>-1", and putlap and putpos become 1.
					this.db.put(mq.name+"-"+(mq.putlap+1), postbuffer);
					mq.putlap = mq.putlap+1;
					mq.putpos = mq.putpos+1;
					mq.unread=mq.unread+1;
					
					this.db.put("queue-"+mq.name, mq.toString());
	
					//更新缓存
					this.cache.put(mq.name, mq);
					
					return "HTTPSQS_PUT_OK";
				}else{
					//如果没有到达池子最大值，则可以继续向池中放入对列
					this.db.put(mq.name+"-"+(mq.putlap+1),postbuffer);
					// The slot written is putlap+1. For example, with putlap 4, the message goes
					// to "<name>-5" and putlap becomes 5.
					mq.putlap = mq.putlap+1;
					mq.putpos = mq.putpos+1;
					mq.unread = mq.unread+1; //加1
					//更新该队列数据库
					this.db.put("queue-"+mq.name, mq.toString());
					
					//更新缓存
					this.cache.put(mq.name, mq);
					
					return "HTTPSQS_PUT_OK";
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_PUT_ERROR";
	}

	
}
