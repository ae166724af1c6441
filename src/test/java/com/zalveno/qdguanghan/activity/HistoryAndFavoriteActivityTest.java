/*
 * Robolectric tests, on a 1280x720 television configuration, of the screen that lists favourite
 * and history records. Records are written through RecordStore, and the activity is opened with
 * its favourites menu focused. The texts of the submenu and content views are compared as strings
 * joined by " | ". Focusing a menu entry is what switches the list, so each switch is followed by
 * a short settle. The tests cover which content types appear as submenu tabs, which detail
 * activity a clicked record starts, clearing history behind a confirmation dialog, merging a
 * record stored twice, and relative dates read from rows edited directly in the database.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.find;
import static testsupport.Host.texts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.data.RecordItem;
import app.data.RecordStore;
import app.data.request.shop.model.SaleDetailResult;
import app.storage.DlbDatabase;
import app.storage.ResultContent;
import lib.core.net.request.content.data.SeriesData;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class HistoryAndFavoriteActivityTest {
    /**
     * The application context serves both RecordStore and the activity, so the records written
     * here are the ones the screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private HistoryAndFavoriteActivity hf;

    @Test
    public void listsFavouritesAndHistoryByTypeOpensARecordAndClearsHistoryAfterItsConfirm() throws Exception {
        // Favourites as the product and video pages store them, and a search result that was opened.
        RecordStore.addRecord(app, RecordItem.fromShop("favorite", product().getGallery()));
        // The film's contentType "1" is shown as 电影 and the product as 购物, giving the tabs
        // asserted below after 全部.
        RecordStore.addRecord(app, RecordItem.fromAppInfo("favorite", video("8.6")));
        ResultContent opened = new ResultContent();
        opened.setContentId("v2001");
        opened.setName("长安人家");
        opened.setType("2");
        // This is a history record, so it stays out of the favourites list; its type "2" appears
        // as the 电视剧 tab on the history page.
        RecordStore.addRecord(app, RecordItem.fromLocalApp("history", opened));

        open();
        assertEquals("全部 | 电影 | 购物", texts(hf.findViewById(R.id.history_favorite_submenu)));
        String favourites = texts(hf.findViewById(R.id.history_favorite_content));
        // Records stored just now show 今天 with hour and minute, which vary with the clock, hence a
        // pattern rather than a fixed string.
        assertTrue(favourites, favourites.matches(".*星际归途 \\| 电影 \\| 今天 \\d\\d:\\d\\d.*"));
        assertTrue(favourites, favourites.matches(".*空气炸锅 \\| 购物 \\| 今天 \\d\\d:\\d\\d.*"));
        // A product record starts ShopDetailActivityV2, while the video record opened later starts
        // ContentActivity; both pass the content id in the "contentid" extra.
        find(hf.findViewById(R.id.history_favorite_content), "空气炸锅").performClick();
        Intent shop = shadowOf(hf).getNextStartedActivity();
        assertEquals(ShopDetailActivityV2.class.getName(), shop.getComponent().getClassName());
        assertEquals("s8003", shop.getStringExtra("contentid"));

        select(R.id.hf_menu_history);
        assertEquals("全部 | 电视剧", texts(hf.findViewById(R.id.history_favorite_submenu)));
        find(hf.findViewById(R.id.history_favorite_content), "长安人家").performClick();
        Intent detail = shadowOf(hf).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("v2001", detail.getStringExtra("contentid"));

        select(R.id.hf_menu_clear);
        // Clicking the clear button only opens the confirmation, so all 3 records are still stored
        // until its positive button is pressed.
        hf.findViewById(R.id.hf_clear_history).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要清除所有历史记录吗？", ((TextView) confirm.findViewById(R.id.custom_dialog_message)).getText().toString());
        assertEquals(3, RecordStore.getAllRecords(app).size());
        confirm.findViewById(R.id.custom_dialog_positive).performClick();
        List<RecordItem> left = RecordStore.getAllRecords(app);
        assertEquals(2, left.size());
        // Only history rows are deleted; both favourites survive.
        assertTrue(left.get(0).isRecordType("favorite") && left.get(1).isRecordType("favorite"));
        select(R.id.hf_menu_history);
        // With no history left, the history page shows its empty hint; the expected text begins
        // with a zero-width space.
        assertEquals("\u200b还没有任何历史记录", texts(hf.findViewById(R.id.history_favorite_none_hint)));
    }

    @Test
    public void storingARecordAgainKeepsOneRowWithItsStoredFieldsAndPutsItFirst() throws Exception {
        RecordStore.addRecord(app, RecordItem.fromAppInfo("favorite", video("8.6")));
        // The short sleeps give each store a later timestamp, so the order asserted below does not
        // depend on two writes landing in the same millisecond.
        Thread.sleep(5);
        RecordStore.addRecord(app, RecordItem.fromShop("favorite", product().getGallery()));
        Thread.sleep(5);
        // The video page without its series loaded stores only the id, name and type.
        RecordItem again = new RecordItem();
        again.setRecordType("favorite");
        again.setContentId("v1001");
        again.setContentName("星际归途");
        again.setContentType(ContentType.MOVIE);
        // This has the same record type and content id as the first favourite. The store keeps one
        // row for them, moves it ahead of the product, and keeps the score it stored earlier,
        // although no score is set on this item.
        RecordStore.addRecord(app, again);

        List<RecordItem> records = RecordStore.getAllRecords(app);
        assertEquals(2, records.size());
        assertEquals("v1001", records.get(0).getContentId());
        assertEquals("8.6", records.get(0).getScore());
        assertEquals("s8003", records.get(1).getContentId());
    }

    @Test
    public void recordTimesAreShownRelativeToToday() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Skips the test on the first day of a year, when yesterday lies in the previous year; the
        // 昨天 text is only checked within one year.
        Assume.assumeTrue(yesterday.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR));
        Calendar older = Calendar.getInstance();
        // 5 March 2001, a Monday, is in another year, so it is shown in full with its weekday
        // rather than relative to today.
        older.set(2001, Calendar.MARCH, 5, 14, 20);
        RecordStore.addRecord(app, RecordItem.fromAppInfo("history", video("8.6")));
        RecordStore.addRecord(app, RecordItem.fromShop("history", product().getGallery()));
        SQLiteDatabase db = new DlbDatabase(app).getWritableDatabase();
        // Rewrites date_modified directly in the HFRecordContent table, bypassing RecordStore, so
        // rows can carry times other than now; the values are epoch milliseconds.
        db.execSQL("UPDATE HFRecordContent SET date_modified = ? WHERE contentid = ?", new Object[]{yesterday.getTimeInMillis(), "v1001"});
        db.execSQL("UPDATE HFRecordContent SET date_modified = ? WHERE contentid = ?", new Object[]{older.getTimeInMillis(), "s8003"});
        db.close();

        open();
        select(R.id.hf_menu_history);
        String expected = "星际归途 | 电影 | 昨天 " + new SimpleDateFormat("HH:mm").format(yesterday.getTime())
                + " | 空气炸锅 | 购物 | 2001年03月05日 星期一 14:20";
        assertEquals(expected, texts(hf.findViewById(R.id.history_favorite_content)));
    }

    private void open() {
        hf = Robolectric.buildActivity(HistoryAndFavoriteActivity.class, new Intent(app, HistoryAndFavoriteActivity.class)).setup().get();
        // Every test starts on the favourites page, which is the first list asserted.
        select(R.id.hf_menu_favorite);
    }

    /** Focus on a menu entry, as the remote's arrow keys put it there. */
    private void select(int menuId) {
        hf.findViewById(menuId).requestFocus();
        // Gives the focus change 100 ms to switch the list before the views are read.
        Host.settle(100);
    }

    /** A product as GetSaleDetail gives it. */
    private static SaleDetailResult product() throws Exception {
        SaleDetailResult result = new SaleDetailResult();
        // Only a gallery with id, name and price is given, since records are built from
        // getGallery().
        result.readJson(new JSONObject("{\"gallery\": {\"id\": \"s8003\", \"name\": \"空气炸锅\", \"price\": 299}}"));
        return result;
    }

    /** A film as its series data gives it. */
    private static SeriesData.SeriesItem video(String score) throws Exception {
        SeriesData.SeriesItem item = new SeriesData.SeriesItem();
        // contentType "1" is the type shown as 电影; the score passed in is stored with the record
        // and checked after the record is stored again.
        item.readJson(new JSONObject().put("id", "v1001").put("name", "星际归途").put("contentType", "1").put("score", score));
        return item;
    }
}
