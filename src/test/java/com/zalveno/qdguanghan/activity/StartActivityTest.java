/*
 * Drives StartActivity through Robolectric with a JSON "data" extra and checks what it starts and
 * the order of the requests the StubServer logged. setUp records how many requests were already
 * logged so that indexOf only looks at this test's requests. It also clears MemoryStore so that
 * ads cached by an earlier test cannot satisfy a wait. One test follows a good extra through to
 * ContentActivity. The other shows that a malformed extra stops before any request, and that an
 * unknown id fails only after its content request.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.find;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.data.MemoryStore;
import base.app.api.protocol.common.model.AdProvider;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private StubServer server;
    private int seen;

    @Before
    public void setUp() {
        server = Host.server();
        // Requests logged before this point belong to earlier tests, and indexOf stops its scan at
        // this index so it never matches them.
        seen = server.requests().size();
        MemoryStore.getInstance().clear();
    }

    /**
     * A null data leaves the extra out rather than putting a null string, and setup() runs create,
     * start and resume before the activity is returned.
     */
    private static StartActivity start(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        if (data != null) {
            intent.putExtra("data", data);
        }
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    private int indexOf(String api) {
        List<String> requests = server.requests();
        // The scan runs newest first, so with repeated calls the last matching request wins, and
        // -1 means no match since setUp. The trailing "&" keeps a name from also matching a longer
        // api name that starts with it.
        for (int i = requests.size() - 1; i >= seen; i--) {
            if (requests.get(i).contains("api=" + api + "&")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theDeepEntryOpensTheContentOfItsExtraAndFinishes() {
        StartActivity entry = start("{\"contentid\": \"v2001\"}");
        Host.waitUntil("the content's page", entry::isFinishing);

        Intent page = shadowOf(entry).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("v2001", page.getStringExtra("contentid"));
        assertTrue(page.getBooleanExtra("startByRecommend", false));
        // Registration must come before the user query, which must come before the content lookup
        // for the id taken from the extra.
        assertTrue(indexOf("TVRegistration") < indexOf("GetUserInfo"));
        assertTrue(indexOf("GetUserInfo") < indexOf("GetContentList"));
        assertTrue(server.requests().get(indexOf("GetContentList")).contains("contentid=v2001"));
        // The ads request can come after the activity has finished, so the test waits for the
        // AdProvider entry in MemoryStore before checking its order.
        Host.waitUntil("the ads", () -> MemoryStore.getInstance().get(AdProvider.class.getName()) != null);
        assertTrue(indexOf("GetUserInfo") < indexOf("GetADs"));
    }

    @Test
    public void aMalformedExtraOrAnUnknownContentEndsInTheErrorDialog() {
        // The unquoted key and the missing closing brace make the extra fail to parse, and the
        // dialog is already showing when setup() returns.
        StartActivity entry = start("{contentid: v2001");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(find(dialog.getWindow().getDecorView(), "数据异常，请检查数据") != null);
        // Letting 500 ms pass gives any request time to be sent, so the -1 below shows that a
        // parse failure stops before registration.
        Host.settle(500);
        assertEquals(-1, indexOf("TVRegistration"));
        assertNull(shadowOf(entry).getNextStartedActivity());
        ((Button) find(dialog.getWindow().getDecorView(), "关闭")).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(entry.isFinishing());

        // A well-formed extra with an id the server does not know still reaches GetContentList. It
        // then ends in the network dialog, with nothing started and the activity left open.
        StartActivity unknown = start("{\"contentid\": \"v9999\"}");
        // The first dialog stays the latest until the failure shows, so the wait ends on any
        // dialog other than that one.
        Host.waitUntil("the failure", () -> ShadowDialog.getLatestDialog() != dialog);
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "网络不通，请检查网络") != null);
        assertTrue(server.requests().get(indexOf("GetContentList")).contains("contentid=v9999"));
        assertNull(shadowOf(unknown).getNextStartedActivity());
        assertFalse(unknown.isFinishing());
    }
}
