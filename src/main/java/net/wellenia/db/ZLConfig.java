/*
 * Holds the database file name, schema version 5 and the entity classes listed as its tables, all
 * as public static fields that are not final.
 */
package net.wellenia.db;

import net.wellenia.db.entity.AppItem;
import net.wellenia.db.entity.CollectCont;
import net.wellenia.db.entity.EpgItem;
import net.wellenia.db.entity.ResultContent;

public final class ZLConfig {
	//数据库文件名称
	public static String DATABASE_NAME="Wellenia.db";
	//数据库操版本
	public static int DATABASE_VERSION=5;
	//数据库列表信息
	public static Class[] TABLE_ENTITY={
			//缓存表
			CollectCont.class, AppItem.class, ResultContent.class
			//EPG数据表
			, EpgItem.class
	};
}
