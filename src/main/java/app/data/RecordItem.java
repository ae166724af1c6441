/*
 * Extends ContentItem with record fields (record type, three extras, position, duration) that are
 * persisted as TEXT columns beside the base ones. Static factories build records from series
 * items, shop gallery data, locally installed apps or another ContentItem, each tagging the record
 * type; RecordStore saves them and folds a new record into a stored one through mergeFrom.
 * appendColumns, putValues and readCursor each call the superclass first and then handle the same
 * six columns.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalveno.qdguanghan.activity.ShopDetailActivity;

import app.data.request.shop.model.SaleDetailResult;
import lib.core.net.request.content.data.SeriesData.SeriesItem;
import app.core.data.net.api.model.content.ContentItem;
import app.storage.ResultContent;

import java.util.ArrayList;

public class RecordItem extends ContentItem {
    /**
     * Names the list a record belongs to; RecordStore matches rows on it and treats "favorite"
     * specially.
     */
    private String recordType = null;
    private String extra1 = null;
    private String extra2 = null;
    private String extra3 = null;
    private String position = null;
    private String duration = null;
    /**
     * title is not in appendColumns, putValues, readCursor or mergeFrom, so it is lost once the
     * record is saved and read back.
     */
    private String title = null;

    public RecordItem() {
        super();
    }

    public RecordItem(ContentItem base) {
        super(base);
    }

    public static RecordItem fromAppInfo(String recordType,
                                         SeriesItem app) {

        // Without a content type no record is built and the caller gets null.
        ContentType type = app.getContentType();
        if (type == null)
            return null;
        RecordItem record = create(recordType, type);

        record.setContentId(app.getId());
        record.setName(app.getName());
        record.setScore(app.getScore());
        record.setActors(app.getActor());

        return record;
    }

    public static RecordItem create(String recordType, ContentType type) {
        RecordItem record = new RecordItem();
        record.setRecordType(recordType);
        record.setContentType(type);
        return record;
    }

    public static RecordItem fromBase(String recordType, ContentItem base) {
        RecordItem record = new RecordItem(base);
        record.setRecordType(recordType);
        return record;
    }

    public static RecordItem fromShop(String recordType,
                                      SaleDetailResult.GalleryInfo gallery) {
        // Shop records always get ContentType.SHOP; the image is the first item image of the
        // gallery.
        RecordItem record = create(recordType, ContentType.SHOP);

        record.setContentId(gallery.getId());
        record.setName(gallery.getName());
        record.setPrice(gallery.getPrice());
        record.setSalesCount(gallery.getSalesCount());
        record.setStockCount(gallery.getStockCount());
        record.setImage(ShopDetailActivity.getFirstItemImage(gallery));

        return record;
    }

    public static RecordItem fromLocalApp(String recordType,
                                          ResultContent content) {
        // Any type code other than "333" goes through ContentType.fromCode, and a code it cannot
        // map makes the method return null.
        ContentType type = null;
		// "333" is the type code of locally installed apps
		if ("333".equals(content.getType()))
			type = ContentType.APP;
		else
			type = ContentType.fromCode(content.getType());
        if (type == null)
            return null;
        RecordItem record = RecordItem.create(recordType, type);

        record.setContentId(content.getContentId());
        record.setName(content.getName().toString());
        record.setPackageName(content.getPackName());
        // The image field holds the content's sort order as a string, not an image address.
        record.setImage(String.valueOf(content.getSortOrder()));

        return record;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public void setRecordType(String type) {
        recordType = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * These column names must match the keys in putValues and readCursor, and the table must be
     * created from this list.
     */
    @Override
    public void appendColumns(ArrayList<String> cols) {
        super.appendColumns(cols);
        cols.add("record_type"
                + " TEXT");
        cols.add("extra1" + " TEXT");
        cols.add("extra2" + " TEXT");
        cols.add("extra3" + " TEXT");
        cols.add("position" + " TEXT");

        cols.add("duration" + " TEXT");

    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("record_type",
                recordType);
        values.put("extra1", extra1);
        values.put("extra2", extra2);
        values.put("extra3", extra3);
        values.put("position", position);

        values.put("duration", duration);

    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        // Columns are looked up by name, so their order in the table does not matter.
        recordType = cursor
                .getString(cursor
                        .getColumnIndex("record_type"));
        extra1 = cursor.getString(cursor
                .getColumnIndex("extra1"));
        extra2 = cursor.getString(cursor
                .getColumnIndex("extra2"));
        extra3 = cursor.getString(cursor
                .getColumnIndex("extra3"));
        position = cursor.getString(cursor
                .getColumnIndex("position"));

        duration = cursor
                .getString(cursor
                        .getColumnIndex("duration"));

    }

    /**
     * Folds an incoming record into this stored one, field by field. The content ID is only filled
     * in when this one is empty or "-1", taking the incoming ID or "-1" if that is empty; e.g.
     * stored "-1" and incoming "42" gives "42", while stored "7" stays "7". Text fields, content
     * type and extra data are taken only when the incoming value is non-empty or non-null, so
     * blanks never erase stored data.
     */
    public void mergeFrom(RecordItem record) {
        if ((TextUtils.isEmpty(getContentId()))
                || "-1".equals(getContentId())) {
            setContentId(TextUtils.isEmpty(record.getContentId()) ? "-1" : record.getContentId());
        }
        if (!TextUtils.isEmpty(record.getName()))
            setName(record.getName());

        if (!TextUtils.isEmpty(record.getDescription()))
            setDescription(record.getDescription());

        if (record.getContentType() != null)
            setContentType(record.getContentType());

        if (!TextUtils.isEmpty(record.getDirector()))
            setDirector(record.getDirector());

        if (!TextUtils.isEmpty(record.getActors()))
            setActors(record.getActors());

        if (!TextUtils.isEmpty(record.getScore()))
            setScore(record.getScore());

        if (!TextUtils.isEmpty(record.getCategory()))
            setCategory(record.getCategory());

        // Play count, episode count, current episode and rating are copied unconditionally, so the
        // incoming values replace stored ones even when zero.
        setPlayCount(record.getPlayCount());

        setEpisodeCount(record.getEpisodeCount());

        setCurrentEpisode(record.getCurrentEpisode());

        setRating(record.getRating());

        if (!TextUtils.isEmpty(record.getPackageName()))
            setPackageName(record.getPackageName());

        if (!TextUtils.isEmpty(record.getPosterUrl()))
            setPosterUrl(record.getPosterUrl());

        if (!TextUtils.isEmpty(record.getPlayUrl()))
            setPlayUrl(record.getPlayUrl());

        if (!TextUtils.isEmpty(record.getDetailUrl()))
            setDetailUrl(record.getDetailUrl());

        if (record.getExtraData() != null)
            setExtraData(record.getExtraData());

        // Price, sales count and stock count end up equal to the incoming values either way; the
        // inequality test only skips a redundant set.
        if (getPrice() != record.getPrice())
            setPrice(record.getPrice());

        if (getSalesCount() != record.getSalesCount())
            setSalesCount(record.getSalesCount());

        if (getStockCount() != record.getStockCount())
            setStockCount(record.getStockCount());

        if (!TextUtils.isEmpty(record.getImage()))
            setImage(record.getImage());

        // Record-specific fields follow the same non-empty rule as the base fields.
        if (!TextUtils.isEmpty(record.getRecordType()))
            recordType = record.getRecordType();

        if (!TextUtils.isEmpty(record.getExtra1()))
            extra1 = record.getExtra1();

        if (!TextUtils.isEmpty(record.getExtra2()))
            extra2 = record.getExtra2();

        if (!TextUtils.isEmpty(record.getExtra3()))
            extra3 = record.getExtra3();

        if (!TextUtils.isEmpty(record.getPosition()))
            position = record.getPosition();

        if (!TextUtils.isEmpty(record.getDuration()))
            duration = record.getDuration();

    }

    public String getDuration() {
        return this.duration;
    }

    public String getPosition() {
        return this.position;
    }

    public String getExtra1() {
        return extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Delegates to LocalAppManager.isAppInstalled with this record's package name.
     */
    public boolean isInstalled() {
        return LocalAppManager.isAppInstalled(getPackageName());
    }

    /**
     * A null record type never matches, even when type is null.
     */
    public boolean isRecordType(String type) {
        return recordType != null && recordType.equals(type);
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setPosition(String pos) {
        position = pos;
    }

    public void setExtra1(String extra) {
        extra1 = extra;
    }

    public void setExtra2(String extra) {
        extra2 = extra;
    }
}
