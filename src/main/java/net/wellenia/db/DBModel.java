/*
 * Wraps a DBApp connection with helpers for a play-history table, an image cache table and generic
 * table updates. The constructor opens the connection through openDatabase, and every other method
 * then uses the database field directly. History is held near ten rows per type. readHistoryData
 * returns at most ten rows, and saveHistoryData uses that list to decide on trimHistory and on
 * update versus insert. saveHistoryDataByEntity finds an existing row through checkHistroyData and
 * deletes the oldest row once a type reaches eleven. Image bytes are stored and read back by their
 * URL.
 */
package net.wellenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.wellenia.model.HistoryItem;
import net.wellenia.util.Logger;

public class DBModel implements DbOperator {

	private static final String TAG = DBModel.class.getName();
	/**
	 * True only after a DBApp has been created; close resets it, and ifOpen reports it.
	 */
	private boolean opened = false;// 数据库连接
	private Context context;

	private DBApp database;

	public DBModel(Context _context) {
		this.context = _context;
		openDatabase();
	}

	/**
	 * 根据Bundle中的内容填充ContentValues的内容
	 * @param srcBundle 由填充内容的bundle
	 * @param contentValue 需要填充的ContentValues
	 */
	private void copyBundle(Bundle srcBundle, ContentValues contentValue) {
		// Every value is read with getString, so a value that is not a String in the bundle is
		// stored as null.
		Set<String> set = srcBundle.keySet();
		for(String key : set) {
			contentValue.put(key, srcBundle.getString(key));
		}
	}

	/**
	 * 判断指定播放类型的记录，如果超过10条，则删除_id最小的一条记录
	 * 该方法主要适用于存储播放记录
	 * @param type 播放的类型
	 */
	private void trimHistory(String type) {
		String[] params = new String[] { type };
		Cursor cursor = database.query("playhistory", DBConfig.HISTORY_PROJECTION, "type=?", params, null);
		// Deletes only when the type has more than ten rows, and then just one row: the one with
		// the smallest _id of that type.
		if(cursor != null && cursor.getCount() > 10) {
			database.delete("playhistory", "_id=(select min(_id) from playhistory where type=?)", params);
		}
		if(cursor != null)
			cursor.close();
	}

	public static DbOperator newInstance(Context _context) {
		DBModel dbModel = new DBModel(_context);

		return dbModel;
	}

	/**
	 * 判断输入的参数在历史数据表中是否存在记录，如果存在则给id赋值，否则给id不赋值
	 * @param selection 查询语句
	 * @param params 需要填充的参数
	 * @param id 保存id的数组，数组的长度大于等于1即可
	 * @return 如果存在，则返回true，否则返回false
	 */
	public boolean checkHistroyData(String selection, String[] params, int[] id) {
		boolean isExist = false;
		Cursor cursor = null;
		// Only _id is fetched; when several rows match, the first row in cursor order is taken.
		cursor = database.query("playhistory", new String[] { "_id" }, selection, params, null);
		if (cursor != null && cursor.getCount() > 0) {
			if(cursor.getCount() > 1) {
				Logger.warn(TAG, "checkHistroyData 不可能大于1，此时已经大于1了，说明存储历史数据时发生了错误");
			}
			cursor.moveToFirst();
			// 判断记录是否存在
			int columnIndex = cursor.getColumnIndex("_id");
			// Only id[0] is written, and only when a row exists, so callers preset it, as
			// saveHistoryDataByEntity does with -1.
			id[0] = cursor.getInt(columnIndex);
			isExist = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isExist;
	}

	@Override
	public void clearImageCache() {
		// Removes every cached image and then closes the connection, leaving opened false.
		database.deleteAll("imageCache");
		close();
	}

	@Override
	public void close() {
		if (database != null)
			database.close();
		// database keeps its reference here, so a later openDatabase call finds it non-null and
		// does not create a new DBApp.
		opened = false;
	}

	public void emptyTable(String tableName) {
		database.deleteValue(tableName, null, null);
	}

	/**
	 * 获取对应电视剧或综艺在播放历史中保存的集数
	 * @param cId 保存在历史记录中的编号
	 * @param pdsd 保存历史记录中的类型
	 * @return 如果有集数返回
	 */
	public String[] getHistoryEsposide(String cId, String pdsd) {
		String[] esposide = null;

		String[] params = new String[]{cId, pdsd};
		// Rows are ordered by _id descending, so the newest insert comes first; the array has one
		// slot per matching row and is empty when none match.
		Cursor cursor = database.query("playhistory", DBConfig.HISTORY_PROJECTION, "cId=? And pdsd=?", params, BaseColumns._ID + " desc");
		if(cursor == null)
			return null;

		esposide = new String[cursor.getCount()];
		int index = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String number = cursor.getString(cursor.getColumnIndex("number"));

			esposide[index] = number;
			index++;
			
			cursor.moveToNext();
		}

		cursor.close();
		return esposide;
	}
	
	public ArrayList getHistoryEsposideNew(String cId, String pdsd) {
		ArrayList numberList = null;

		String[] params = new String[]{cId, pdsd};
		Cursor cursor = database.query("playhistory", DBConfig.HISTORY_PROJECTION, "cId=? And "
				+ "pdsd=?"
				, params,
				" limits asc"
				);
		if(cursor == null)
			return null;

		// Only the number column goes into the list; CreatedTime is read just for the debug log.
		numberList=new ArrayList();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String createTime= cursor.getString(cursor.getColumnIndex("CreatedTime"));
			
			Logger.debug(TAG, "cid="+number+",createTime="+createTime);

			numberList.add(number);
			
			cursor.moveToNext();
		}

		cursor.close();
		return numberList;
	}
		
	/**
	 * 根据图片URL从数据源中读取图片的byte[]
	 * @param urlString 图片的url
	 * @return 如果有存储图片，返回图片的byte[]形式，否则返回null
	 */
	@Override
	public byte[] getImage(String urlString) {
		byte[] dataBin = null;
		String[] params = new String[] { urlString };
		// Returns only the first matching row's blob, or null when no row matches or the cursor is
		// null.
		Cursor cursor = database.query("imageCache", new String[] { "picdata" }, "pic=?", params, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("picdata");
				dataBin = cursor.getBlob(columnIndex);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return dataBin;
	}
	
	public List getImageUrl(String pactName) {
		String[] params = new String[] { pactName };
		List urls = new ArrayList();
		// Collects the pic URL of every cached image saved under the given PactName.
		Cursor cursor = database.query("imagecache", new String[]{"pic", "picdata"}, "PactName=?",params, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int columnIndex = cursor.getColumnIndex("pic");
			String url = cursor.getString(columnIndex);
			urls.add(url);
			cursor.moveToNext();
		}
		if (cursor != null) {
			cursor.close();
		}
		return urls;
	}

	/**
	 * 获得数据库中一个表的属性域
	 * @param tableName 需要查询的表
	 * @return 字符串数组，数组中每一个数据指定一列名称
	 */
	public String[] getTableField(String tableName) {
		String[] tableField = null;
		Cursor cursor = database.rawQuery("PRAGMA table_info(\"" + tableName + "\")", null);
		// A table that yields no rows leaves the result null rather than an empty array.
		if(cursor != null && cursor.getCount() > 0) {
			tableField = new String[cursor.getCount()];
			int index = 0;
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				tableField[index++] = name;
				cursor.moveToNext();
			}
		}
		if(cursor != null)
			cursor.close();
		return tableField;
	}

	@Override
	public boolean ifOpen() {
		return opened;
	}

	public void openDatabase() {
		try {
			// Tries up to three times to create DBApp and stops on the first success; if the field
			// is already set nothing happens, and after three failures database stays null and
			// opened stays false.
			for (int i = 0; i < 3; i++) {
				if (database == null) {
					try {
						database = new DBApp(context);
						opened = true;
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					break;
				} else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从播放记录中读取指定播放类型的记录，最多10条
	 * @param type 播放的类型
	 * @return 返回指定格式的列表,List中包含HistoryItem对象
	 */
	public List readHistoryData(String type) {

		List list = new ArrayList();
		Cursor cursor = null;
		String selection =  "type=?" ;
		String[] params = { type };
		// Rows come newest first by CreatedTime, so the ten kept are the ten latest.
		cursor = database.query("playhistory", DBConfig.HISTORY_PROJECTION, selection, params, "CreatedTime desc");
		if (cursor != null) {
			boolean stop = false;
			int columnIndex;
			cursor.moveToFirst();
			while (!cursor.isAfterLast() && !stop) {
				//由于需要显示每结存储在数据库中的数据，所有需要一个类对指定数据进行封装
				HistoryItem item = new HistoryItem();

				columnIndex = cursor.getColumnIndex("cId");
				item.setCId(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("duration");
				item.setDuration(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("info");
				item.setInfo(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("jsonURL");
				item.setJsonUrl(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("number");
				item.setNumber(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("pic");
				item.setPic(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("position");
				item.setPosition(cursor.getString(columnIndex));
				Logger.debug(TAG, "page.getHis_Position()=" + item.getPosition());

				columnIndex = cursor.getColumnIndex("title");
				item.setTitle(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("type");
				item.setType(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("totalEpisodes");
				item.setTotalEpisodes(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("price");
				item.setPrice(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("description");
				item.setDescription(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("pdsd");
				item.setPdsd(cursor.getString(columnIndex));

				columnIndex = cursor.getColumnIndex("CreatedTime");
				item.setCreatedTime(cursor.getString(columnIndex));

				// The eleventh row is still read into an item, then discarded, and the loop ends,
				// so at most ten items come back.
				if(list.size() < 10 ) {
					list.add(item);
				} else {
					Logger.debug(TAG, "stop:list.size=" + list.size());
					stop = true;
				}
				cursor.moveToNext();
			}
			if (cursor != null) {
				cursor.close();
			}

			Logger.debug(TAG, "list.size()=" + list.size());
			for (int i = 0; i < list.size(); i++) {
				HistoryItem page = (HistoryItem) list.get(i);
				Logger.debug(TAG, "page.toString()=" + page.toString());
			}
		}
		return list;
	}

	/**
	 * 根据参数更新数据库中的数据
	 * @param table 需要更新数据的表
	 * @param bundle 更新数据内容
	 * @return 数据库中更新的数据条数
	 */
	@Override
	public int saveBundle(String table, Bundle bundle) {
		ContentValues contentValues = new ContentValues();
		copyBundle(bundle, contentValues);
		int retCount = database.update(table, contentValues, null, null);
		// The caller's bundle is cleared along with the values, so it cannot be reused after this
		// call; the update itself gets no where clause or arguments.
		bundle.clear();
		contentValues.clear();
		return retCount;
	}

	/**
	 * 保存用户播放记录数据，如果用户播放操作改变了记录的状态，则根据播放记录的cid和number进行更新，
	 * 如果用户所操作节目没存在播放记录中，则直接插入记录，如果记录条数达到10条则删除_id最小的一条记录
	 * @param pagedb 需要保存的保放记录
	 */
	public void saveHistoryData(HistoryItem pagedb) {
		ContentValues values = new ContentValues();
		values.put("cId", pagedb.getCId());
		values.put("info", pagedb.getInfo());
		values.put("jsonURL", pagedb.getJsonUrl());
		values.put("number", pagedb.getNumber());
		values.put("pic", pagedb.getPic());
		values.put("position", pagedb.getPosition());
		values.put("title", pagedb.getTitle());
		values.put("type", pagedb.getType());
		values.put("duration", pagedb.getDuration());
		values.put("totalEpisodes", pagedb.getTotalEpisodes());
		values.put("price", pagedb.getPrice());
		values.put("pdsd", pagedb.getPdsd());
		values.put("CreatedTime", pagedb.getCreatedTime());
		Logger.debug(TAG, "HIS_PDSD=" + pagedb.getPdsd());
		values.put("description", pagedb.getDescription());
		//判断ContentValues是否有更新内容
		if(values.size() > 0) {
			int index, length;
			//判断播放类型的记录是否足够10条，如果足够则进行清理
			List list = readHistoryData(pagedb.getType());
			// The list holds at most the ten newest rows of this type, so a matching row older
			// than those is not found and a new row is inserted. trimHistory only deletes above
			// ten rows, so with exactly ten rows nothing is removed here.
			if(list.size() >= 10 ) {
				trimHistory(pagedb.getType());
			}
			//判断是否已经存在保存需要的历史记录，存在则更新数据，否则直接插入数据
			boolean isExist = false;
			for(index = 0, length = list.size(); index < length; ++index) {
				HistoryItem dbPage = (HistoryItem) list.get(index);
				// A row matches when both cId and number equal the new item's; the update's where
				// clause then uses only number and cId.
				if(dbPage.getCId().equals(pagedb.getCId()) && dbPage.getNumber().equals(pagedb.getNumber())) {
					database.update("playhistory", values, "number=? And "
							+ "cId=?", new String[] { pagedb.getNumber(), pagedb.getCId() });
					isExist = true;
					break;
				}
			}
			if(!isExist)
				database.insert("playhistory", values);
		}
	}

	/**
	 * 保存用户播放记录数据，如果用户播放操作改变了记录的状态，则根据播放记录数据库表的主键id进行更新，
	 * 如果用户所操作节目没存在播放记录中，则直接插入记录，如果记录条数超过10条则删除播放时间最久远的一条记录
	 * @param item 需要保存的保放记录
	 */
	public void saveHistoryDataByEntity(HistoryItem item) {
		ContentValues values = new ContentValues();
		values.put("cId", item.getCId());
		values.put("info", item.getInfo());
		values.put("jsonURL", item.getJsonUrl());
		values.put("number", item.getNumber());
		values.put("pic", item.getPic());
		values.put("position", item.getPosition());
		values.put("title", item.getTitle());
		values.put("type", item.getType());
		values.put("duration", item.getDuration());
		values.put("totalEpisodes", item.getTotalEpisodes());
		values.put("price", item.getPrice());
		values.put("pdsd", item.getPdsd());
		values.put("CreatedTime", item.getCreatedTime());
		values.put("description", item.getDescription());
		Log.i(""+item.getCreatedTime(), "saveHistoryDataByEntity       page.getHIS_CreatedTime()");
		//判断是否已经存在保存需要的历史记录，存在则更新数据，否则直接插入数据
		int id[] = {-1};
		boolean isExist = false;
		// Type "0" rows are matched by cId and number, so each episode keeps its own row; any
		// other type keeps one row per cId.
		if(item.getType().equals("0")) {
			isExist = checkHistroyData("cId=? and number=? ", new String[]{item.getCId(), item.getNumber()}, id);
		} else {
			isExist = checkHistroyData("cId=? ", new String[]{item.getCId()}, id);
		}
		if(isExist) {
			//更新记录时可能更新播放类型，所以这里需要判断播放记录是否超标
			database.update("playhistory", values, BaseColumns._ID + "=?", new String[]{id[0] + ""});
		} else {
			database.insert("playhistory", values);
		}

		//判断播放类型的记录是否足够11条，如果足够则删除播放最早播放的一个记录
		Cursor cursor = database.query("playhistory", new String[] { BaseColumns._ID }, "type=?", new String[] { item.getType() }, "CreatedTime asc");
		// Runs after the insert or update; with eleven or more rows of this type, only the row
		// with the earliest CreatedTime is deleted, so ten rows plus one insert leaves ten.
		if(cursor != null && cursor.getCount() >= 11) {
			int columnIndex;
			cursor.moveToFirst();
			columnIndex = cursor.getColumnIndex(BaseColumns._ID);
			id[0] = cursor.getInt(columnIndex);
			cursor.close();

			database.delete("playhistory", BaseColumns._ID + "=?", new String[]{id[0] + ""});
		} else if(cursor != null) {
			cursor.close();
		}
	}

	/**
	 * 保存图片到数据库的缓存中
	 * @param pictureName 图片对应的cp名
	 * @param urlString 图片的url
	 * @param data 图片的数据二进制形式
	 */
	@Override
	public boolean saveImage(String pictureName, String urlString, byte[] data) {
		boolean success = false;
		ContentValues values = new ContentValues();
		values.put("PactName", pictureName);
		values.put("pic", urlString);
		values.put("picdata", data);
		// Inserts a new row and returns true without checking the insert's outcome.
		database.insert("imagecache", values);
		success = true;
		return success;
	}
}
