/*
 * Robolectric tests of the shop product detail screen on a TV configuration, with Playback shadows
 * that give video views surfaces and players. Each test opens the detail for a content id served
 * by the stub server and waits until the content view shows, then moves the focus with D-pad
 * presses sent to the decor view. It checks texts, the preview player, the pay panel, the number
 * keyboard, the favourites record and toasts. The first test walks one product through the whole
 * screen; the others cover timed sales, a product with only a detail page, a failed load, a
 * missing id and an invalid phone number.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.ShopPageItem;
import com.zalveno.qdguanghan.player.PlayViewV2;
import com.zalveno.qdguanghan.player.ZalvenoPlayerActivityV2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.core.data.net.api.model.content.ContentItem;
import app.data.RecordStore;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class ShopDetailActivityV2Test {

    // Returns only once shop_detail_content is visible; the failed-load test builds the activity
    // itself, since this wait would not end.
    private static ShopDetailActivityV2 open(Intent intent) {
        ShopDetailActivityV2 detail = Robolectric.buildActivity(ShopDetailActivityV2.class, intent).setup().get();
        ShopTv.waitUntil("the sale detail", () -> detail.findViewById(R.id.shop_detail_content).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the keys of the on-screen keyboard that carry these characters. */
    private static void type(ViewGroup keys, String chars) {
        for (char c : chars.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                // Each child of the keyboard grid holds its label in item_number_keyboard_tv.
                TextView key = keys.getChildAt(i).findViewById(R.id.item_number_keyboard_tv);
                // A character that matches no key clicks nothing, and one that matches several
                // keys clicks each of them.
                if (key.getText().toString().equals(String.valueOf(c))) {
                    key.performClick();
                }
            }
        }
        // A single settle after all clicks lets the keyboard handle the whole input.
        ShopTv.settle(600);
    }

    @Test
    public void aShopTileOpensTheProductToSeePlayPayAndKeep() throws Exception {
        StubServer server = Host.server();
        Playback.serveMedia(server);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created during the test is collected, so the last one in the list is
        // the preview's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Host.noTouch();
        // A plain activity stands in as the screen that opens the tile; the detail is built from
        // the intent it starts.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContentItem tile = new ContentItem();
        tile.readJson(new JSONObject("{\"contentId\": \"s8001\", \"title\": \"不锈钢电热水壶\", \"type\": \"8\", \"price\": 99}"));
        new ShopPageItem(tile, home).open();
        ShopDetailActivityV2 detail = open(shadowOf(home).getNextStartedActivity());
        View root = detail.getWindow().getDecorView();

        // Left: the product, its sale and struck-through list price, provider, ship-to city, fare.
        assertEquals("不锈钢电热水壶", text(detail, R.id.title));
        assertEquals("99.00", text(detail, R.id.price_no));
        TextView listPrice = detail.findViewById(R.id.reference_price);
        assertEquals("159.00元", listPrice.getText().toString());
        // The list price must be drawn with the strike-through paint flag.
        assertTrue((listPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.change_price).getVisibility());
        assertEquals("优选商城", text(detail, R.id.provider_name));
        assertEquals("运费：10.00元", text(detail, R.id.provider_fare));
        assertEquals("七天无理由退货，全国联保一年", text(detail, R.id.other_layout));
        String city = server.object("places").getJSONObject("clients").getString("127.0.0.1");
        ShopTv.waitUntil("the city the server finds", () -> city.equals(text(detail, R.id.provider_to)));

        // Right: the video page with its chapters and pictures, then the pictures page.
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.preview_seg_list)).getChildCount());
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.image_index_content)).getChildCount());
        PlayViewV2 preview = detail.findViewById(R.id.play_view);
        ShopTv.waitUntil("the preview of the product", () -> preview.getPlayController().getCurrentItem() != null
                && "s8001".equals(preview.getPlayController().getCurrentItem().getId()));
        // It plays the clip of the product's group at the stored rate (流畅 for a new user).
        ShopTv.waitUntil("the product's clip playing", () -> preview.getPlayController().isPlaying());
        // The preview's data source must be the product's clip at media/s8001-1-0.mp4 on the stub
        // server.
        assertEquals(DataSource.toDataSource(server.base() + "media/s8001-1-0.mp4"),
                shadowOf(players.get(players.size() - 1)).getDataSource());
        ShopTv.waitUntil("the preview focused", () -> detail.findViewById(R.id.play_window_layout).hasFocus());
        // OK on the focused preview starts the full-screen player.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ZalvenoPlayerActivityV2.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // 扫码购买 slides down the pay panel with the server's QR code; BACK closes it first.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_LEFT);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        ImageView qr = detail.findViewById(R.id.shop_detail_qrCode_img);
        ShopTv.waitUntil("the QR code", () -> qr.getDrawable() != null && qr.hasFocus());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shop_detail_qrCode_hint_tv).getVisibility());
        // BACK first closes the pay panel and must not finish the activity.
        ShopTv.press(root, KeyEvent.KEYCODE_BACK);
        ShopTv.waitUntil("the panel closed", () -> detail.findViewById(R.id.shop_detail_pay_wrapper).getVisibility() == View.INVISIBLE);
        assertFalse(detail.isFinishing());

        // 电话购买: the phone number on the on-screen keyboard, then its verification code.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup keys = detail.findViewById(R.id.number_keyboard_gv);
        ShopTv.waitUntil("the keyboard", keys::hasFocus);
        type(keys, "13800138000");
        // Eleven digits bring the verification step; the four-digit code then gives the success
        // text with the number.
        ShopTv.waitUntil("the verification step", () -> Host.texts(root).contains("验证码已发送到您手机上，请注意查收"));
        assertEquals("13800138000", text(detail, R.id.number_keyboard_phone_number_tv));
        type(keys, "1111");
        assertEquals("13800138000\n订购成功，客服将尽快与您联系确认订单", text(detail, R.id.number_keyboard_success_info_tv));
        ShopTv.press(root, KeyEvent.KEYCODE_BACK);
        ShopTv.waitUntil("the panel closed", () -> detail.findViewById(R.id.shop_detail_pay_wrapper).getVisibility() == View.INVISIBLE);
        // Opened again, the keyboard takes a new number, here an eight-digit one.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        ShopTv.waitUntil("the keyboard again", keys::hasFocus);
        type(keys, "51234567");
        ShopTv.waitUntil("the verification step again", () -> "51234567".equals(text(detail, R.id.number_keyboard_phone_number_tv)));
        ShopTv.press(root, KeyEvent.KEYCODE_BACK);
        ShopTv.waitUntil("the panel closed again", () -> detail.findViewById(R.id.shop_detail_pay_wrapper).getVisibility() == View.INVISIBLE);

        // 收藏 adds the product to the favourites, a second click takes it out.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        // The button text and the favourite record must change together.
        assertTrue(Host.texts(detail.findViewById(R.id.button_favorite)).contains("已收藏"));
        assertTrue(RecordStore.hasRecord(detail, "favorite", "s8001"));
        Activity favourites = Robolectric.buildActivity(HistoryAndFavoriteActivity.class,
                new Intent(detail, HistoryAndFavoriteActivity.class)).setup().get();
        // A new favourites screen must list the product under 购物.
        assertTrue(Host.texts(favourites.getWindow().getDecorView()).contains("我的收藏 | 历史记录 | 清除记录 | 全部 | 购物 | 不锈钢电热水壶"));
        // A second OK on the same button removes the record.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(RecordStore.hasRecord(detail, "favorite", "s8001"));
    }

    @Test
    public void theBuyButtonsOfATimedSaleTakeClicksOnlyWhileItRuns() {
        Host.server();
        Host.noTouch();
        // s8101 sells in a session that has ended, s8112 in one that starts in three hours, s8103
        // in the one running now.
        String[][] cases = {
                {"s8101", "已结束请期待下一场", "本场抢购已结束，敬请关注下一场"},
                {"s8112", "距开始：2时59分", "还未开场，敬请耐心等待"},
                {"s8103", "距结束：1时29分", null}};
        // Each case opens a new detail, moves LEFT to the buy button and checks its time text and
        // the click result.
        for (String[] c : cases) {
            ShopDetailActivityV2 detail = open(new Intent().putExtra("contentid", c[0]));
            View root = detail.getWindow().getDecorView();
            ShopTv.press(root, KeyEvent.KEYCODE_DPAD_LEFT);
            // startsWith is used because the time text can run on after the expected start.
            assertTrue(c[0], text(detail, R.id.detail_button_time).startsWith(c[1]));
            ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
            ShopTv.settle(600);
            // A visible QR hint means the click worked and gives null, which only the running
            // session expects; for s8101 and s8112 the latest toast must carry the case's message.
            assertEquals(c[0], c[2], Host.texts(root).contains("请用手机扫描二维码购买") ? null : ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aProductWithOnlyADetailPageShowsAndLoadsThatPage() {
        StubServer server = Host.server();
        // s8130 has neither a video nor pictures.
        ShopDetailActivityV2 detail = open(new Intent().putExtra("contentid", "s8130"));
        ViewGroup pager = detail.findViewById(R.id.preview_viewpager);
        ShopTv.waitUntil("the page", () -> pager.getChildCount() == 1);
        WebView web = webViewIn(pager.getChildAt(0));
        // That page's web view must load shop/flash.html from the stub server.
        assertEquals(server.base() + "shop/flash.html", shadowOf(web).getLastLoadedUrl());
    }

    private static WebView webViewIn(View view) {
        // Depth-first search returning the first WebView found under the view, or null when there
        // is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof test comes first in the condition, so a plain view ends the loop before
        // any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webViewIn(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    @Test
    public void withoutAnAnswerTheProgressStaysAndWithoutAnIdTheScreenCloses() {
        StubServer server = Host.server();
        ShopDetailActivityV2 detail = Robolectric.buildActivity(ShopDetailActivityV2.class,
                new Intent().putExtra("contentid", "s9999")).setup().get();
        // The detail for s9999 fails on the server, so the test waits for the request instead of
        // using open.
        Host.waitUntil("the failed request", () -> server.requests().stream().anyMatch(r -> r.contains("GetSaleDetail") && r.contains("s9999")));
        Host.settle(500);
        // After a failed load the progress stays and the content stays hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shop_detail_progress).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.shop_detail_content).getVisibility());

        // finish() in onCreate: a device then skips onResume, so the activity is only created.
        assertTrue(Robolectric.buildActivity(ShopDetailActivityV2.class, new Intent()).create().get().isFinishing());
    }

    @Test
    public void aNumberThatIsNoPhoneNumberGetsNoVerificationCode() {
        Host.server();
        Host.noTouch();
        ShopDetailActivityV2 detail = open(new Intent().putExtra("contentid", "s8002"));
        View root = detail.getWindow().getDecorView();
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_LEFT);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup keys = detail.findViewById(R.id.number_keyboard_gv);
        ShopTv.waitUntil("the keyboard", keys::hasFocus);
        // Eleven digits starting with 12 must show the error hint and send no code.
        type(keys, "12345678901");
        TextView hint = detail.findViewById(R.id.number_keyboard_hint_tv);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("您输入的手机号码有误请重新输入", hint.getText().toString());
        assertFalse(Host.texts(root).contains("验证码已发送"));
        // The key labelled x takes off the last digit, leaving ten, and hides the hint.
        type(keys, "x");
        assertEquals("1234567890", text(detail, R.id.number_keyboard_tv));
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }
}
