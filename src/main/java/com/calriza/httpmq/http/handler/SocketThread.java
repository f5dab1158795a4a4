/*
 * Serves one TCP client of the queue server on its own thread: each line read from the socket is
 * one command made of &-separated key=value pairs, and each command gets one reply line.
 * makeActionByParams parses the line into a CmdHolder, checks the auth token when the server is in
 * auth mode, and dispatches on opt to a do…Action method. Queue state is kept in two places that
 * the actions update together: the cache of HttpMQBean objects keyed by queue name, and the
 * LevelInnerDB store. In the store, a queue's metadata sits under "queue-<name>", its messages
 * under "<name>-<slot>", and an index entry "queue-<n>" maps to "queue-<name>", with the total
 * kept under "queue-count".
 */
package com.calriza.httpmq.http.handler;

import com.google.common.base.Strings;
import com.calriza.MQServer;
import com.calriza.httpmq.core.CmdHolder;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.util.MBeanInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentMap;

/**
 * httpmq java version socket access thread handler
 *
 */
public class SocketThread extends Thread {
	private Socket socket;  
	private MQServer mqs = null;
	private LevelInnerDB db = null;
	private ConcurrentMap<String, HttpMQBean> cache = null;
	private int timeout;
	/**
	 * Parsed command of the line being handled; makeActionByParams replaces it on each call.
	 */
	private CmdHolder holder = null;
    /**
     * Reply written back for the current line; it starts as the generic error string.
     */
    private String res = "HTTPSQS_ERROR";
  
    public SocketThread(MQServer mqs, LevelInnerDB db, ConcurrentMap<String, HttpMQBean> cache, int timeout, Socket socket){
    	this.mqs = mqs;
    	this.db = db;
    	this.cache = cache;
    	this.timeout = timeout;
        this.socket = socket;  
    }  
      
    /**
     * Leaves mqs, db and cache unset and timeout at 0, which setSoTimeout treats as waiting
     * without limit.
     */
    public SocketThread(Socket socket){  
        this.socket = socket;  
    } 
   
    public void run() {  
    	InputStream inputStream = null;
    	InputStreamReader inputStreamReader = null;
    	BufferedReader bufferedReader = null;
    	OutputStream outputStream = null;
    	OutputStreamWriter osw = null;
    	BufferedWriter bw = null;
        try {
        	// With a positive timeout, a client that stays idle for that many milliseconds makes
        	// readLine throw SocketTimeoutException, which the second catch handles.
        	socket.setSoTimeout(timeout);
        	socket.setKeepAlive(true);
        	socket.setTcpNoDelay(true);
            inputStream = socket.getInputStream();
            // the line protocol is UTF-8 both ways, whatever the platform default
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            outputStream = socket.getOutputStream();
            osw= new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            bw = new BufferedWriter(osw);
            String temp = null;  
            // readLine returns null once the client has closed its end, which ends the loop; each
            // reply is flushed right away so the client can read it before sending its next line.
            while ((temp = bufferedReader.readLine()) != null) {
            	try {
            		// one command at a time: the queues are shared with the other connections and HTTP
            		synchronized (cache) {
            			res = makeActionByParams(temp);
            		}
				} catch (Exception e) {
					e.printStackTrace();
				}
            	bw.write(res);
            	bw.newLine();
            	bw.flush();
            }  
            // the client closed its side: release the connection
            socket.close();
        } 
        catch (SocketException  e) {
			System.out.println("one tcp client disconnect! SocketException ");
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
        catch (SocketTimeoutException  e) {
			System.out.println("one tcp client disconnect! SocketTimeoutException");
			try {
				bw.close();
				osw.close();
				outputStream.close();
				bufferedReader.close();
				inputStreamReader.close();
				inputStream.close();
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				System.out.println("xxxxxxxx");
			}
		}
        catch (Exception e) {
        	System.err.println("Warning:client send nothing on the CMD request, closed!"); 
        	try {
        		bw.close();
        		osw.close();
        		outputStream.close();
        		bufferedReader.close();
        		inputStreamReader.close();
        		inputStream.close();
        		socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				System.out.println("xxxxxxxx");
			}
        } 
    }
    
    /**
     * 通过命令参数达到命令的解释
     * @param uri command line, optionally prefixed with "/?"
     * @return the command result
     */
    private String makeActionByParams(String uri){
    	String res = "HTTPSQS_ERROR";
        // An empty line gets the error reply without touching the holder or the queues.
        if (uri==null || "".equals(uri)) {
            return "HTTPSQS_ERROR";
        }
        String uri_temp = "";
        // Accepts both "/?name=q&opt=get" and "name=q&opt=get"; only the leading "/?" is stripped.
        if (uri.startsWith("/?")) {
            uri_temp=uri.substring(uri.indexOf("?")+1);
        }else{
            uri_temp=uri;
        }
    
          // get the para values
          StringTokenizer st = new StringTokenizer(uri_temp, "&");
          holder = new CmdHolder();
          while (st.hasMoreElements()) {
          String ct = st.nextToken();
            if (ct.startsWith("name=")) {
              holder.name = ct.substring(ct.indexOf("=")+1);
            }
            else if (ct.startsWith("opt=")) {
              holder.opt = ct.substring(ct.indexOf("=")+1);
            }else if (ct.startsWith("data=")) {
              holder.data = ct.substring(ct.indexOf("=")+1);
            }else if (ct.startsWith("auth=")) {
              holder.auth = ct.substring(ct.indexOf("=")+1);
            }
            else if (ct.startsWith("pos=")) {
              holder.pos = ct.substring(ct.indexOf("=")+1);
            }
            else if (ct.startsWith("num=")) {
                holder.num = ct.substring(ct.indexOf("=")+1);
              }
            else if (ct.startsWith("charset=")) {
              holder.charset = ct.substring(ct.indexOf("=")+1);
            }
          }
        // start building the message
        if (mqs.isAuthMode() && !mqs.getAuth().equals(holder.auth)) {
          return "HTTPSQS_AUTH_FAILED";
        }
        
        if (Strings.isNullOrEmpty(holder.opt)) {
        	return "HTTPSQS_ERROR";
		}
        
        switch (holder.opt) {
	        case "put":
	          res = doPutAction(holder); 
	          break;
	        case "get":
	          res = doGetAction(holder);
	          break;
	        case "listqueue":
	          res = doListQueueAction(holder);
	          break;
	        case "listqueue_xml":
	          res = doListQueueXMLAction(holder);
	          break;
	        case "maxqueue":
	          res = doMaxQueueAction(holder);
	          break;
	        case "status":
	          res = doStatusAction(holder);
	          break;
	        case "status_json":
	          res = doStatusJSONAction(holder);
	          break;
	        case "reset":
	          res = doResetAction(holder);
	          break;
	        case "status_xml":
	          res = doStatusXMLAction(holder);
	          break;
	        case "view":
	          res = doViewAction(holder);
	          break;
	        case "cleandb":
	          res = doCleanDBAction(holder);
	          break;
	        case "info":
	          res = doInfoAction(holder);
	          break;
	        case "synctime":
	          res = doSyncTimeAction(holder);
	          break;
	        case "stop":
	          doStopAction(holder);
	          break;
	        default:
	          return "HTTPSQS_ERROR";
		}
		return res;
    }

	/**
	 * Builds the same fields as the plain status reply as a one-object JSON string, with every
	 * number written as a quoted string.
	 */
	private String doStatusJSONAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("{\"queue\": { \"name\": "+"\"");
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
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			
			StringBuffer sb = new StringBuffer();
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

	/**
	 * The stop command replies with the value res had before the switch, because this method
	 * returns nothing.
	 */
	private void doStopAction(CmdHolder holder) {
		try {
			mqs.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Wipes the store through cleanAllDBInfo, resets the cache and the stored queue count to zero,
	 * then reloads the cache from the store with db.load.
	 */
	private String doCleanDBAction(CmdHolder holder) {
		try {
			if(!db.cleanAllDBInfo() ){
				return "HTTPSQS_CLEAN_DB_ERROR";
			}
			HttpMQBean m = new HttpMQBean();
			m.setMqcount(0);
			cache.clear();
			cache.put("queue-count ", m);
			
			db.put("queue-count", "0");
			
			//load
			System.out.println("DB clean ok and reload cache....");
			db.load(cache);
			
			return "HTTPSQS_CLEAN_DB_OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_CLEAN_DB_ERROR";	
	}
	
	/**
	 * Reads one slot without moving the get position or changing unread. The position must lie
	 * within 1..maxqueue and not above putlap; for example, with maxqueue 10 and putlap 4, pos 5
	 * gives HTTPSQS_GET_OUT_OF_DATA.
	 */
	private String doViewAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_VIEWE_ERROR";
			}
			
			if (Strings.isNullOrEmpty(holder.pos)) {
				return "HTTPSQS_VIEWE_ERROR";
			}
			
			int pos = Integer.parseInt(holder.pos);
			if (pos > mq.getMaxqueue() || pos < 1) {
				return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
			}
			
			if (Integer.parseInt(holder.pos) > mq.putlap) {
				return "HTTPSQS_GET_OUT_OF_DATA";
			}
			
			String v = db.get(mq.name + "-" + holder.pos);
			// Without a charset, the stored text is returned as it was put; with one, it is
			// URL-decoded using that charset.
			if (!Strings.isNullOrEmpty(holder.charset)) {
				v = URLDecoder.decode(v, holder.charset);
			}
			return v;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_VIEWE_ERROR";
	}

	private String doSyncTimeAction(CmdHolder holder) {
		return db.syncQueues(cache) ? "HTTPSQS_SYNCTIME_OK" : "HTTPSQS_SYNCTIME_CANCEL";
	}

	/**
	 * Plain-text report in which every line ends with CRLF; the "put position" line shows putlap
	 * and the "get position" line shows getlap.
	 */
	private String doStatusAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}

			StringBuffer sb = new StringBuffer();
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Name:").append(mq.name).append("\r\n");
			sb.append("Maximum number of queues:").append(mq.maxqueue).append("\r\n");
			sb.append("Put position of queue (1st lap):").append(mq.putlap).append("\r\n");
			sb.append("Get position of queue (1st lap):").append(mq.getlap).append("\r\n");
			sb.append("Number of unread queue:").append(mq.unread).append("\r\n");
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * Rewinds the queue to empty and sets its size back to 1000000, then saves the metadata.
	 * Stored message entries are not deleted, so later puts overwrite them starting from slot 1.
	 */
	private String doResetAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_RESET_ERROR";
			}
			
			mq.putpos=0;
			mq.putlap=0;
			mq.getpos=0;
			mq.getlap=0;
			mq.unread=0;
			mq.maxqueue=1000000;
			
			db.put("queue-"+mq.name, mq.toString());
			cache.put(mq.name, mq);
			return "HTTPSQS_RESET_OK";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_RESET_ERROR";
	}

	private String doMaxQueueAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			// num must parse as an integer; a missing or bad value ends in the catch block and the
			// generic error reply.
			int newQueueLen = Integer.parseInt(holder.num);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			
			// Shrinking is refused when the new size is below putlap. For example, with maxqueue
			// 1000 and putlap 600, num 500 gives CANCEL while num 700 is applied. Growing is
			// always applied.
			if (newQueueLen < mq.maxqueue) {
				if (newQueueLen < mq.putlap) {
					return "HTTPSQS_MAXQUEUE_CANCEL";
				}
				mq.maxqueue=newQueueLen;
				db.put("queue-"+mq.name, mq.toString());
				cache.put(mq.name, mq);
				return "HTTPSQS_MAXQUEUE_OK";
			}
			
			mq.maxqueue=newQueueLen;
			db.put("queue-"+mq.name, mq.toString());
			cache.put(mq.name, mq);
			return "HTTPSQS_MAXQUEUE_OK";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	private String doListQueueXMLAction(CmdHolder holder) {
		try {
			// Walks the index: for i from 1 to the count, "queue-i" yields "queue-<name>", and
			// looking that up yields the queue's metadata string.
			HttpMQBean mqcount = cache.get("queue-count");
			if (mqcount == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			
			int numOfMq = mqcount.getMqcount();
			
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<list>");
			sb.append("<name>"+" HTTP Message Queue Java v2.2"+"</name>");
			sb.append("<count>"+" "+numOfMq+"</count>");
			sb.append("<item>");
			for(int i=1; i<=numOfMq;i++){
				String temp_qname = db.get("queue-"+i);
				sb.append("<qinfo>"+" "+db.get(temp_qname)+"</qinfo>");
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
	 * Plain-text version of the same index walk as the XML listing, one bracketed metadata string
	 * per queue.
	 */
	private String doListQueueAction(CmdHolder holder) {
		try {
			HttpMQBean mqcount = cache.get("queue-count");
			if (mqcount == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			int numOfMq = mqcount.getMqcount();
			StringBuffer sb = new StringBuffer();
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Number:").append(numOfMq).append("\r\n");
			for(int i=1; i<=numOfMq;i++){
				String temp_qname = db.get("queue-"+i);
				sb.append("[").append(db.get(temp_qname)).append("]\r\n");
			}
			
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	private String doInfoAction(CmdHolder holder) {
		try {
			return MBeanInfo.print();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	private String doGetAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			
			// With pos given, the slot is read directly and the queue's positions and unread count
			// stay unchanged.
			if (!Strings.isNullOrEmpty(holder.pos)) {
				if(Integer.parseInt(holder.pos) > mq.getMaxqueue()){
					return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
				}
				
				int pos = Integer.parseInt(holder.pos);
				if (pos > mq.getMaxqueue() || pos < 1) {
					return "HTTPSQS_GET_OUT_OF_DATA";
				}
				
				String v = db.get(mq.name + "-" + holder.pos);
				if (!Strings.isNullOrEmpty(holder.charset)) {
					return URLDecoder.decode(v, holder.charset);
				}
				return v;
			}
			
			// Only a read with no pos consumes a message, and it needs at least one unread entry.
			if (mq.getUnread() == 0) {
				return "HTTPSQS_GET_END";
			}

			// update queue head
			// 到达最大值时，与 put 一样从头开始取
			if (mq.getGetpos() == mq.getMaxqueue()) {
				mq.getlap = 0;
				mq.getpos = 0;
			}
			// Positions advance before the read, so getpos names the slot being consumed. For
			// example, with maxqueue 3 and getpos 3, both reset to 0 and then become 1, so slot
			// "<name>-1" is read.
			mq.getlap++;
			mq.getpos++;
			mq.unread--;
			
			String v = db.get(mq.name + "-" + mq.getpos);
			if (!Strings.isNullOrEmpty(holder.charset)) {
				v = URLDecoder.decode(v, holder.charset);
			}
			// The advanced positions are persisted as well as cached, so the message counts as
			// consumed even though its slot entry stays in the store.
			db.put("queue-" + mq.name, mq.toString());
			cache.put(mq.name, mq);
			return v;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_GET_ERROR";
	}

	private String doPutAction(CmdHolder holder) {
		try {
			if (Strings.isNullOrEmpty(holder.data)) {
				return "HTTPSQS_ERROR";
			}
			HttpMQBean mq = cache.get(holder.name);
			
			// The first put to an unknown name creates the queue with its message in slot 1. It
			// raises queue-count to n, records index "queue-<n>" pointing to "queue-<name>", and
			// stores the metadata. The "queue-count" entry must already be in the cache.
			if (mq == null) {
		        // create a new queue
				HttpMQBean mcount = cache.get("queue-count");
				int newQueueCount = mcount.getMqcount() + 1;
		
				db.put("queue-count", newQueueCount + "");
				mcount.setMqcount(newQueueCount);
				
				mq = new HttpMQBean();
				mq.name = holder.name;
				mq.putpos = 1;
				mq.putlap = 1;
				mq.getpos = 0;
				mq.getlap = 0;
				mq.unread = 1;
				mq.mqcount=newQueueCount;
				
				db.put(mq.name + "-" + mq.putpos, holder.data);
				db.put("queue-"+newQueueCount, "queue-"+mq.name);
				db.put("queue-"+mq.name, mq.toString());
				
				cache.put(mq.name, mq);
				System.out.println("HttpMQ Queue Server create a new queue " + mq.name + ", currently, it has "+mq.mqcount+" queue(s)");
				return "HTTPSQS_PUT_OK";
			}
			
			// every slot holds an unread message: refuse rather than overwrite the oldest
			if (mq.getUnread() >= mq.getMaxqueue()) {
				return "HTTPSQS_PUT_END";
			}
			
			// put position at the end: wrap around to the first slot
			if (mq.getPutlap() == mq.getMaxqueue()) {
				mq.putlap = 0;
				mq.putpos = 0;
				
				db.put(mq.name + "-" + (mq.putlap+1), holder.data);
				mq.putlap++;
				mq.putpos++;
				mq.unread++;
				
				db.put("queue-"+mq.name, mq.toString());
				cache.put(mq.name, mq);
				
				return "HTTPSQS_PUT_OK";
			}

			db.put(mq.name + "-" + (mq.putlap+1), holder.data);
			mq.putlap++;
			mq.putpos++;
			mq.unread++;
			
			db.put("queue-"+mq.name, mq.toString());
			cache.put(mq.name, mq);
			
			return "HTTPSQS_PUT_OK";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_PUT_ERROR";
	}
    
}
