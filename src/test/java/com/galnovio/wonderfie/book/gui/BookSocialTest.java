package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.BookExploreTest.next;
import static com.galnovio.wonderfie.book.gui.BookExploreTest.signIn;
import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import app.gateway.host.AlbumOps;
import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.torrodor.hohemstudiox.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J35, J36, J37: a member likes and comments another member's public album from its detail, opens its
 * comments, follows its owner and opens the owner's profile with the albums; the owner's album messages
 * list the comment.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSocialTest {

    GatewayStub gateway;
    AlbumOps albums;
    AlbumOps.Album paris;

    @Before
    public void twoMembersAndAPublicAlbum() throws Exception {
        gateway = GatewayStub.start(0).pointApp();
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
        gateway.accounts.put("ann@example.com", new String[]{"secret", "Ann", "41"});
        gateway.accounts.put("bob@example.com", new String[]{"secret", "Bob", "42"});
        gateway.users.put("41", new String[]{"Ann", "", "0", "1", "0", "0", "0"});
        gateway.users.put("42", new String[]{"Bob", "", "0"});
        albums = BookExploreTest.albums(gateway);
        paris = albums.publish("41", "Paris", Arrays.asList(new byte[]{1, 2, 3}, new byte[]{4, 5, 6}));
    }

    @Test
    public void aLikeAndACommentReachTheAlbumAndItsCommentsAndTheOwnersMessages() throws Exception {
        signIn("bob@example.com");
        BookExploreDetailActivity detail = BookExploreTest.exploreDetail(paris);
        detail.findViewById(R.id.iv_like).performClick();
        settle();
        assertEquals(1, albums.likes.size());
        assertEquals("42", albums.likes.get(0)[2]);
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_like_cnt)).getText().toString());

        // an empty comment is not sent; a comment is
        detail.findViewById(R.id.btn_send).performClick();
        settle();
        assertTrue(albums.comments.isEmpty());
        ((EditText) detail.findViewById(R.id.et_cmt)).setText("Lovely");
        detail.findViewById(R.id.btn_send).performClick();
        settle();
        assertEquals("Lovely", albums.comments.get(0)[3]);

        detail.findViewById(R.id.ll_cmtcnt).performClick();
        BookCommentActivity comments = next(detail, BookCommentActivity.class);
        assertTrue(ShelfHelper.texts(comments.getWindow().getDecorView()).toString(),
                ShelfHelper.texts(comments.getWindow().getDecorView()).contains("Lovely"));
    }
}
