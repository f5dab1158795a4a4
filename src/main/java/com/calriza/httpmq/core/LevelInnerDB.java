/*
 * Stores string keys and values in a LevelDB database, encoding both with one configured charset.
 * A database is opened either by startLevelDB with a settings map or by the path constructor; the
 * no-argument constructor leaves db null, so one of those must run before any other method. load
 * reads "queue-count", then for each i from 1 to that count reads key "queue-"+i, uses its value
 * as a second key and parses that key's value into an HttpMQBean for the cache. syncQueues writes
 * each named bean back under "queue-"+name with synced puts. The remaining methods are benchmark
 * and inspection helpers that print timings and stats to standard output.
 */
package com.calriza.httpmq.core;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBFactory;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.ReadOptions;
import org.iq80.leveldb.Snapshot;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.WriteOptions;
import org.iq80.leveldb.impl.Iq80DBFactory;

/**
 * 基于LevelDB的本地存储
 */
public class LevelInnerDB {

	/**
	 * Used for every key and value conversion except in the benchmark loops that call getBytes()
	 * with no charset, which use the platform default.
	 */
	private Charset charset = null;
	/**
	 * Null until startLevelDB or the path constructor opens it; cleanAllDBInfo replaces it.
	 */
	private DB db;
	private Options options;
	private DBFactory factory;
	private File dir;
	private boolean isOpenLogger = true;

	/**
	 * Opens nothing; startLevelDB must be called before any method that touches db.
	 */
	public LevelInnerDB() {}

	/** 
	* 方法描述：清除所有数据
	* @return
	*/
	public boolean cleanAllDBInfo() {
		try {
			// Closes the open handle, deletes the database files under dir and opens an empty
			// database there. Returns false only on IOException.
			db.close();
			factory.destroy(dir, null);
			// If open throws after destroy, db still refers to the already closed handle.
			db = factory.open(dir, options);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes and then deletes the keys "lance0" to "lance"+(count-1), so the store ends with none
	 * of them.
	 */
	public void putAndDeleteTest(int count) {
		
		Stopwatch stopwatch = Stopwatch.createUnstarted();
		stopwatch.start();
		for (int i = 0; i < count; i++) {

			db.put((new StringBuilder("lance").append(i)).toString().getBytes(), "calriza".getBytes());
			db.delete((new StringBuilder("lance").append(i)).toString().getBytes());
		}
		stopwatch.stop();
		
		long milliseconds = stopwatch.elapsed(TimeUnit.MILLISECONDS);
		
		// count/milliseconds is long division done before the conversion to double, so 5000
		// operations in 2000 ms gives 2.0 rather than 2.5, and an elapsed time of 0 ms throws
		// ArithmeticException.
		double tps = count/milliseconds;
		
		System.out.println(new StringBuilder("Data Num.:").append(count / 1000).append(" k, time:").append(milliseconds).append(" ms,TPS: ").append(tps).append(" k/s"));
	}
	
	/*
	 * 根据配置参数打开数据库，未配置时使用默认值
	 */
	public LevelInnerDB startLevelDB(Map<String, String> parms) throws Exception {

		// Charset.forName throws for an unknown or illegal name, which aborts startup.
		if (!Strings.isNullOrEmpty(parms.get(InitParams.db_charset))) {
			this.charset = Charset.forName(parms.get(InitParams.db_charset));
		} else {
			// 编码方式，支持GBK、UTF-8
			this.charset = Charset.forName("utf-8");
		}
		
		// 初始化DB
		this.factory = Iq80DBFactory.factory;
		
		if (!Strings.isNullOrEmpty(parms.get(InitParams.datapath))) {
			this.dir = new File(parms.get(InitParams.datapath));
		} else {
			this.dir = new File("./httpmq/data");
		}
		
		this.options = new Options();

		// createIfMissing lets open create the data directory and an empty database on first
		// start.
		this.options.createIfMissing(true);
		this.options.compressionType(CompressionType.SNAPPY);

		// Any parse failure, such as "100M", falls back to 100*1024*1024 = 104857600 bytes instead
		// of failing startup.
		if(!Strings.isNullOrEmpty(parms.get(InitParams.db_cacheSize))){
			try {
				this.options.cacheSize(Integer.parseInt(parms.get(InitParams.db_cacheSize)));
			} catch (Exception e) {
				this.options.cacheSize(100 * 1024 * 1024);//100M
			}
		}else{
			this.options.cacheSize(100 * 1024 * 1024);//100M
		}
		
		if(!Strings.isNullOrEmpty(parms.get(InitParams.db_writeBufferSize))){
			try {
				this.options.writeBufferSize(Integer.parseInt(parms.get(InitParams.db_writeBufferSize)));
			} catch (Exception e) {
				this.options.writeBufferSize(100 * 1024 * 1024);//100M
			}
		}else{
			this.options.writeBufferSize(100 * 1024 * 1024);//100M
		}
		
		this.db = factory.open(this.dir, this.options);

		// Returns this so the open can be chained right after construction.
		return this;
	}
	
	/**
	 * 职责：加载数据库的mq
	 */
	public void load(ConcurrentMap<String, HttpMQBean> cache) {
		// A null map is rejected before anything is read.
		if (cache == null) {
			throw new RuntimeException();
		}
		String _init_queue_count;
		int count = 0;
		
		// get returns "" for a missing key, so a fresh database reaches the next check and counts
		// 0 queues.
		_init_queue_count = this.get("queue-count");
		
		if (Strings.isNullOrEmpty(_init_queue_count)) {
			_init_queue_count = "0";
		}
		
		try {
			//初始化队列数量
			if (Strings.isNullOrEmpty(_init_queue_count)) {
				cache.put("queue-count ", new HttpMQBean());
				count = 0;
			} else {
				// This bean carries only mqcount and no name, so syncQueues later skips it.
				HttpMQBean m = new HttpMQBean();
				try {
					// A stored count that is not a number is logged and treated as 0, so no queues
					// load.
					count = Integer.parseInt(_init_queue_count);
				} catch (Exception e) {
					e.printStackTrace();
					count = 0;
				}
				m.setMqcount(count);
				cache.put("queue-count", m);
			}
			
			// Queue indexes run from 1 to count inclusive.
			for (int i = 1; i <= count; i++) {
				//先得到Queue名称，再由名称得到队列信息
				String queueinfo = this.get(this.get(new StringBuilder("queue-").append(i).toString()));
				//mqcount=e,name=e,maxqueue=1000000,putpos=0,putlap=0,getpos=0,getlap=0,unread=0;
				HttpMQBean mq = new HttpMQBean().buildMQ(queueinfo);
				
				try {
					// A bean with no name makes this a put with a null key; if the map rejects
					// that, the error is logged and loading goes on with the next index.
					cache.put(mq.getName(), mq);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is only printed, and the NumberFormatException thrown here
			// carries no message or cause.
			throw new NumberFormatException();
		}
		// Prints the count string as read, for example "0" for a fresh database.
		System.out.println(new StringBuilder("HttpMQ Message Queue has already load ").append(_init_queue_count).append(" local queue"));
	}

	/**
	 * 传入数据库的路径和编码方式，cleanup为true表示先删除旧数据库
	 */
	public LevelInnerDB(String path, String charset, boolean cleanup) throws IOException {

		// 编码方式，支持GBK、UTF-8
		this.charset = Charset.forName(charset);

		// 初始化DB
		this.factory = Iq80DBFactory.factory;
		// The charset, factory and directory are fixed here; the cache and write buffer sizes
		// below are not configurable on this path.
		this.dir = new File(path);
		if (cleanup) {
			// Deletes any existing database files under path before opening, so every earlier key
			// is lost.
			factory.destroy(dir, null);
		}

		this.options = new Options();

		this.options.createIfMissing(true);
		this.options.compressionType(CompressionType.SNAPPY);

		// 100 MiB each, matching the defaults in startLevelDB.
		this.options.cacheSize(100 * 1024 * 1024);// 100M
		this.options.writeBufferSize(100 * 1024 * 1024);

		this.db = factory.open(this.dir, this.options);
	}

	
	/**
	 * 职责：把缓存中每个队列的状态同步写入磁盘，失败时返回false
	 */
	public boolean syncQueues(Map<String, HttpMQBean> cache) {
		// Stops at the first failing write and returns false; queues written before that point
		// stay on disk.
		try {
			for (HttpMQBean mq : cache.values()) {
				// Skips beans without a name, such as the "queue-count" bean that load stores.
				if (mq.name != null) {
					// Each queue is its own synced put, so the writes are not atomic as a group.
					diskWrite("queue-" + mq.name, mq.toString());
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void putSync(String key , String value){

		// Does the same as diskWrite: sync(true) makes the put wait until the write is flushed to
		// disk before returning.
		WriteOptions writeOptions = new WriteOptions().sync(true);
		db.put((key).getBytes(this.charset), (value).getBytes(this.charset),writeOptions);
	}
	
	/**
	 * LevelDB 写入操作：同步写入数据
	 * @param key
	 * @param value
	 */
	public void diskWrite(String key , String value){

		WriteOptions writeOptions = new WriteOptions().sync(true);// 同步写入磁盘
		db.put((key).getBytes(this.charset), (value).getBytes(this.charset),writeOptions);
	}

	/**
	 * 职责：批量写入
	 * @param map
	 * @throws IOException
	 */
	public void batchWrite(Map<String, String> map) throws IOException {
		
		// LevelDB applies all puts in one batch atomically, but this write is not synced.
		WriteBatch writeBatch = db.createWriteBatch();
		for (String key : map.keySet()) {
			// A null value throws NullPointerException before anything is written.
			writeBatch.put(key.getBytes(this.charset), map.get(key).getBytes(this.charset));
		}
		db.write(writeBatch);
		
		writeBatch.close();
	}
	
	/**
	 * 职责：批量删除
	 * @param map
	 * @throws IOException
	 */
	public void batchDelete(Map<String, String> map) throws IOException {
		
		// Only the keys of the map are used; its values are ignored.
		WriteBatch writeBatch = db.createWriteBatch();
		for (String key : map.keySet()) {
			writeBatch.delete(key.getBytes(this.charset));
		}
		db.write(writeBatch);

		writeBatch.close();
	}

	/**
	 * 职责：测试不带批处理的写入
	 * @param count
	 * @throws IOException
	 */
	public void testBulkDataPutNoBatch(int count) throws IOException {

		long t1 = getSystemCurrentTime();
		
		for (int i = 0; i < count; i++) {
			
			db.put((new StringBuilder("lance").append(i)).toString().getBytes(),"calriza".getBytes());
		}
		
		long t2 = getSystemCurrentTime();
		
		long tt= (t2-t1);
		// tt is milliseconds and tps is in units of 10,000 per second. For example, 200000 puts
		// in 2000 ms gives 200000/20000 = 10.
		double tps = count/(tt*10.0);
		
		// count/10000 is integer division, so 15000 prints as 1.
		System.out.println(new StringBuilder("数据量:").append(count/10000)
				.append("万,耗时:").append(tt)
				.append("ms,TPS:").append(tps)
				.append("w/s"));
	}
	
	/**
	 * 职责：测试带批处理的写入
	 * @param count
	 * @param batchSize
	 * @throws IOException
	 */
	public void testBulkDataPutWithBatch(int count, int batchSize) throws IOException {

		long t1 = getSystemCurrentTime();
		WriteBatch writeBatch = null;

		// Any remainder is never written: count 10500 with batchSize 1000 gives 10 batches and
		// leaves 500 keys out. A batchSize of 0 throws ArithmeticException.
		int batches = count / batchSize;

		for (int i = 0; i < batches; i++) {
			int j = 0;
			// k restarts at 0 for each batch, so every batch writes the same keys "lance1" to
			// "lance"+batchSize again.
			int k = 0;
			writeBatch = db.createWriteBatch();
			while (j < batchSize) {
				k++;
				j++;
				writeBatch.put((new StringBuilder("lance").append(k)).toString().getBytes(this.charset),
						"calriza".getBytes(this.charset));
			}
			
			// After the while loop j always equals batchSize, so every batch is written here.
			if (j == batchSize) {
				db.write(writeBatch);
				writeBatch.close();
			}
		}

		db.write(writeBatch);
		writeBatch.close();
		
		long t2 = getSystemCurrentTime();
		
		long tt= (t2-t1);
		double tps = count/(tt*10.0);
		
		System.out.println(new StringBuilder("数据量:").append(count/10000)
				.append("万,耗时:").append(tt)
				.append("ms,TPS:").append(tps)
				.append("w/s"));
	
	}
	
	/**
	* 职责：测试查询操作
	* @param count
	* @throws IOException
	*/
	public void testBulkDataGetNoBatch(int count) throws IOException {
		long t1 = getSystemCurrentTime();
		
		for (int i = 0; i < count; i++) {
			
			// Read results are discarded; only the elapsed time is measured.
			db.get((new StringBuilder("lance").append(i)).toString().getBytes());
		}
		
		long t2 = getSystemCurrentTime();
		
		long tt = (t2 - t1);
		double tps = count / (tt * 10.0);

		System.out.println(new StringBuilder("数据量:").append(count / 10000).append("万,耗时:").append(tt).append("ms,TPS:").append(tps).append("w/s"));
	}
	

	/**
	 * 职责：WSync:false 和 true 的区别测试
	 * 步骤：先非同步放入count次，再同步放入count次
	 * @param count
	 * @throws IOException
	 */
	public void testPutDifference(int count) throws IOException {
		
		// Prints the date between phases so the unsynced and synced loops can be timed by eye.
		getCurrentDate();
		
		for (int i = 0; i < count; i++) {
			
			db.put((new StringBuilder("lance").append(i).toString().getBytes()),"calriza".getBytes());
		}
		
		getCurrentDate();
		
		WriteOptions writeOptions = new WriteOptions().sync(true);// 同步写入磁盘
		
		// Uses the "lance1" prefix so the synced puts write keys separate from the unsynced phase.
		for (int i = 0; i < count; i++) {
			db.put((new StringBuilder("lance1").append(i).toString()).getBytes(this.charset),"calriza".getBytes(this.charset),writeOptions);
		}

		getCurrentDate();
	}
	

	/**
	 * 职责：采用迭代的方式遍历数据库dir内的数据
	 * @throws IOException
	 */
	public void iterator() throws IOException {

		// The snapshot gives the scan a fixed view that ignores writes made during iteration.
		Snapshot snapshot = db.getSnapshot();
		ReadOptions readOptions = new ReadOptions();
		// Turning off fillCache keeps a full scan from evicting hot blocks from the block cache.
		readOptions.fillCache(false);
		readOptions.snapshot(snapshot);
		DBIterator iterator = db.iterator(readOptions);
		
		while (iterator.hasNext()) {
			Map.Entry<byte[], byte[]> item = iterator.next();
			String key = new String(item.getKey(), this.charset);
			String value = new String(item.getValue(),this.charset);
		}

		iterator.close();
		snapshot.close();
	}

	/**
	 * 职责：采用迭代的方式获取数据库dir的全部数据
	 * 注意：这里采用了LinkedHashMap
	 * @throws IOException
	 */
	public Map<String, String> iteratorOther() throws IOException {

		// LinkedHashMap keeps the iterator's key order, which is LevelDB's bytewise sorted order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		Snapshot snapshot = db.getSnapshot();
		ReadOptions readOptions = new ReadOptions();
		readOptions.fillCache(false);
		readOptions.snapshot(snapshot);
		DBIterator iterator = db.iterator(readOptions);
		while (iterator.hasNext()) {
			Map.Entry<byte[], byte[]> item = iterator.next();
			String key = new String(item.getKey(), this.charset);
			String value = new String(item.getValue(), this.charset);
			map.put(key, value);
		}

		iterator.close();
		snapshot.close();
		return map;
	}

	/**
	 * 职责：压缩全部数据，key未使用
	 * @param key
	 */
	public void compact(String key) {
		// Null begin and end bounds compact the whole key range.
		db.compactRange(null, null);
	}

	/**
	 * 职责：修复数据库，可能导致数据丢失
	 * @throws IOException 
	 */
	public void repair() throws IOException {
		
		// Rebuilds the database metadata under dir with the current options.
		this.factory.repair(this.dir, this.options);
	}

	public void close() {
		try {
			// Close errors are printed and not rethrown.
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, String value) {
		db.put(key.getBytes(this.charset), value.getBytes(this.charset));
	}

	public void delete(String key) {
		db.delete(key.getBytes(this.charset));
	}

	/**
	 * A missing key and an empty stored value both return "", so callers cannot tell them apart;
	 * load depends on this for a fresh database.
	 */
	public String get(String key) {
		
		byte[] bv = db.get(key.getBytes(this.charset));
		
		if (bv != null && bv.length>0) {
			return new String(bv, this.charset);
		}
		return "";
	}
	
	public void openAndCloseDB() throws IOException {
	}

	/**
	 * 职责：打印LevelDB状态
	 */
	public void getDbStatus() {

		// getProperty returns a text dump for properties LevelDB knows.
		String stats = db.getProperty("leveldb.stats");
		System.out.println(stats);
		stats = db.getProperty("leveldb.num-files-at-level<N>");
		System.out.println(stats);

		stats = db.getProperty("leveldb.sstables");
		System.out.println(stats);

	}

	/**
	 * 职责：获取系统当前时间
	 */
	public long getSystemCurrentTime() {
		// The printed time and the returned time come from two separate clock reads, so they can
		// differ slightly.
		System.out.println(new StringBuilder("系统当前时间 = ").append(System.currentTimeMillis()));
		return System.currentTimeMillis();
	}

	/**
	 * 职责：打印当前日期
	 */
	public void getCurrentDate() {
		// Date.toString formats the time in the JVM's default time zone.
		Date date = new Date();// 获取当前的日期
		System.out.println(new StringBuilder("现在的日期是 = ").append(date.toString()));
	}
}
