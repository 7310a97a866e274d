/*
 * Exercises reporting and community moderation through the client's screens, while the other
 * accounts act over the API. The setup makes Olga the owner of Miners, has Ray, Erin and Frank
 * join it with a code, and promotes Ray to moderator. This way the signed-in player is an ordinary
 * reporter outside Miners and a moderator inside it. Tests check what the screens sent by reading
 * the server's report store under its lock. The methods have no fixed order, so each one makes its
 * own posts.
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import feedstub.server.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reports by a player (M1, M2), moderation by a community moderator (M3, M8), a ban as the banned player sees it (M6). */
class ReportTest extends GameTest {
    /**
     * Account keys and the Miners community id, made once in the setup and shared by every test.
     */
    static String me, erin, frank, community;

    /** The player joins the owner's community and is promoted to moderator there. */
    @BeforeAll
    static void communityModerator() throws Exception {
        me = signIn("ray", "Ray");
        String olga = key("olga");
        erin = key("erin");
        frank = key("frank");
        community = club(olga, "Miners");
        // Joins with the MINERS code take effect at once, which the promotion right after needs,
        // since it targets a member.
        code(olga, community, "MINERS", false, 0);
        for (String k : new String[] {me, erin, frank}) api(k, "POST", "/v2/join", "{\"code\":\"MINERS\"}");
        // Olga, as owner, raises Ray to mod through the members endpoint.
        api(olga, "PATCH", "/v2/communities/" + community + "/members/" + account("ray").id, "{\"role\":\"mod\"}");
        game.run("/join");
    }

    static Store.Target target(String postId, String commentId) {
        // Reports are grouped by the post id, a slash, and the comment id, or nothing after the
        // slash for the post itself; for example, post 12's own reports are under "12/".
        return locked(() -> server.store().reports().get(postId + "/" + (commentId == null ? "" : commentId)));
    }

    @Test
    void m1ReportPostOnceWithAReason() throws Exception {
        String id = post(key("bob"), "global", "talk", "free diamonds", "");
        openPost("free diamonds");
        tap("Report");
        // Send with no reason chosen sends nothing: after ten ticks there is still no
        // confirmation.
        tap("Send");
        game.waitTicks(10);
        assertFalse(game.screen().contains("Report sent"));
        tap("Spam");
        // Tapping Optional puts the typed text into the report's details, as the assertion on
        // details() shows.
        tap("Optional");
        game.type("a fake giveaway");
        tap("Send");
        until("Report sent. Thank you!");
        Store.Report r = target(id, null).open.get(0);
        assertEquals("spam", r.reason());
        assertEquals("a fake giveaway", r.details());
        game.key("ENTER");
        // A second report on the same post, this time with Scam, is refused, and the post keeps a
        // single open report.
        tap("Report");
        tap("Scam");
        game.key("ENTER");
        until("You already reported this.");
        assertEquals(1, target(id, null).open.size());
    }

    @Test
    void m2ReportComment() throws Exception {
        String id = post(me, "global", "talk", "my question", ""), c = comment(key("carl"), id, "bad reply");
        openPost("my question");
        // Tapping the comment opens its own actions, so the report is filed against the comment
        // and not the post.
        tap("bad reply");
        tap("Report");
        tap("Abuse");
        tap("Send");
        until("Report sent. Thank you!");
        // The lookup key carries the comment id, so the reason is read from the comment's own
        // reports.
        assertEquals("abuse", target(id, c).open.get(0).reason());
    }

    @Test
    void m3CommunityModeratorSeesOnlyItsCommunitysReports() throws Exception {
        String here = post(erin, community, "talk", "miners spam", ""), global = post(erin, "global", "talk", "global spam", "");
        // Frank reports one post in Miners and one in Global; as moderator of Miners only, the
        // player's badge must read 1.
        report(frank, here, null, "spam");
        report(frank, global, null, "spam");
        feed();
        until(() -> "1".equals(badge()), "badge 1");
        tap("Moderation");
        until("«miners spam»");
        assertFalse(game.screen().contains("global spam"));
        // A community moderator is given no Ban action.
        assertFalse(drawn("Ban"));
        tap("Dismiss");
        until("Report dismissed.");
        // Dismissing clears only the Miners report; the Global one stays open, and the badge goes
        // away.
        assertEquals(0, openReports(here, null));
        assertEquals(1, openReports(global, null));
        until(() -> badge() == null, "a badge left");
    }

    @Test
    void m8DeleteAndKickInTheCommunityOnly() throws Exception {
        String id = post(erin, community, "talk", "mine tour", ""), kim = key("kim");
        api(kim, "POST", "/v2/join", "{\"code\":\"MINERS\"}");
        post(erin, "global", "talk", "erin abroad", "");
        // Outside the community the player may only report.
        openPost("erin abroad");
        // Outside Miners the player sees Report and no Delete, even as a moderator there.
        assertTrue(drawn("Report") && !drawn("Delete"));
        feed();
        tap("Miners");
        tap("mine tour");
        // The second Delete confirms the deletion, after which the community view with Manage is
        // back.
        tap("Delete");
        tap("Delete");
        until("Manage");
        assertTrue(deletedPost(id));
        tap("Manage");
        tap("Members");
        until("@kim");
        // Two taps on the last Kick drawn take Kim off the screen and out of the store's member
        // map.
        tapLast("Kick");
        tapLast("Kick");
        until(() -> !game.screen().contains("@kim"), "kim still listed");
        assertFalse(locked(() -> server.store().communities().get(community).members.containsKey(account("kim").id)));
    }

    @Test
    void m6BannedPlayerGetsTheBanOnPosting() throws Exception {
        String max = key("max");
        // The console command makes Max a moderator, so Max may ban.
        server.console("mod max");
        // Ray is banned for one day with the reason spam.
        api(max, "POST", "/v2/users/" + account("ray").id + "/ban", "{\"days\":1,\"reason\":\"spam\"}");
        feed();
        tap("What's new, Ray?");
        game.type("still here");
        tap("Post");
        // The ban shows only when Ray tries to post: the reason and an end time are drawn.
        until("Reason: spam");
        assertTrue(game.screen().contains("You are banned until "));
        // The ban is lifted so that it does not follow Ray into the other tests, which run in no
        // fixed order.
        api(max, "DELETE", "/v2/users/" + account("ray").id + "/ban", "");
    }
}
