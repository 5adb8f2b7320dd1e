/*
 * Drives FollowActivity from the More screen's third list item, then checks the profile it shows
 * and the follow toggle. start clicks item 2 and builds the activity from the intent that More
 * started. open also waits until followSwitcher is enabled, which the tests treat as the point
 * after which the fields are filled. press clicks the switcher and waits the same way. button
 * reads which drawable resource the switcher's icon was created from, so the follow state is read
 * from the icon.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FollowActivityTest extends AppTest {

    /**
     * getNextStartedActivity takes the next queued intent off the More shadow, so every call needs
     * a fresh click on item 2 before it.
     */
    private static FollowActivity start(MoreActivity more) {
        SinaBindingTest.click(more, 2);
        return Robolectric.buildActivity(FollowActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
    }

    private static FollowActivity open(MoreActivity more) throws Exception {
        FollowActivity follow = start(more);
        waitFor(() -> follow.findViewById(R.id.followSwitcher).isEnabled());
        return follow;
    }

    private static String text(FollowActivity follow, int id) {
        return ((TextView) follow.findViewById(id)).getText().toString();
    }

    private static int button(FollowActivity follow) {
        // getCreatedFromResId gives the icon's source resource id, so assertions can compare it
        // with R.drawable.addfollow or R.drawable.unfollow.
        return shadowOf(((ImageButton) follow.findViewById(R.id.followSwitcher)).getDrawable()).getCreatedFromResId();
    }

    private static void press(FollowActivity follow) throws Exception {
        follow.findViewById(R.id.followSwitcher).performClick();
        waitFor(() -> follow.findViewById(R.id.followSwitcher).isEnabled());
    }

    @Test
    public void showsTheOfficialAccountAndFollowsThenUnfollows() throws Exception {
        // bind leaves a stored token. The second test shows that without one nothing is loaded.
        MoreActivity more = SinaBindingTest.bind();
        FollowActivity follow = open(more);
        assertEquals("码上控", text(follow, R.id.follow_name));
        assertEquals("本周扫码抽奖开始啦，扫海报上的二维码就能参加！", text(follow, R.id.follow_status));
        assertEquals("四川 成都", text(follow, R.id.follow_location));
        assertEquals("码上控官方微博：扫一扫海报上的二维码，看图文视频，抽奖品。", text(follow, R.id.follow_introduce));
        assertEquals("1520", text(follow, R.id.follow_count));
        assertEquals("86", text(follow, R.id.follow_carecount));
        assertEquals("342", text(follow, R.id.follow_statuscount));
        assertNotNull(((ImageView) follow.findViewById(R.id.follow_pic)).getDrawable());
        assertEquals(R.drawable.addfollow, button(follow));

        // Following raises the follower count by one, from 1520 to 1521, and swaps the icon to
        // unfollow.
        press(follow);
        assertEquals("1521", text(follow, R.id.follow_count));
        assertEquals(R.drawable.unfollow, button(follow));

        // A second FollowActivity opened from the same More screen still shows 1521 and the
        // unfollow icon, so the follow state outlives one activity instance. Unfollowing then
        // brings the count back to 1520, and a third opening shows 1520.
        FollowActivity again = open(more);
        assertEquals("1521", text(again, R.id.follow_count));
        assertEquals(R.drawable.unfollow, button(again));
        press(again);
        assertEquals("1520", text(again, R.id.follow_count));
        assertEquals(R.drawable.addfollow, button(again));
        assertEquals("1520", text(open(more), R.id.follow_count));
    }

    @Test
    public void unboundOrRefusedTokenShowsNothing() throws Exception {
        // Built without bind, so the token preferences hold no key. The activity shows its toast
        // at once and leaves follow_name empty, with no waiting.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        FollowActivity follow = start(more);
        assertEquals("你必须先绑定你的微博账号才可以获取官方微博信息", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(follow, R.id.follow_name));

        // A stored but invalid key and value pass the local presence check, so the failure toast
        // appears only after the request returns. That is why this case waits for the toast
        // instead of asserting at once.
        SinaBindingTest.token().edit().putString("key", "bogus").putString("value", "bogus").commit();
        start(more);
        waitFor(() -> "获取官方微博信息失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    }
}
