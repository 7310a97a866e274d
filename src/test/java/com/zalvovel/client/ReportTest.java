package com.zalvovel.client;

import static com.zalvovel.client.ModerationTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalvovel.GameTest;

import feedstub.server.Store;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reports by a player (M1, M2), moderation by a community moderator (M3, M8), a ban as the banned player sees it (M6). */
class ReportTest extends GameTest {
    static String me, erin, frank, community;

    /** The player joins the owner's community and is promoted to moderator there. */
    @BeforeAll
    static void communityModerator() throws Exception {
        JsonObject session = register("ray", "Ray");
        me = session.get("key").getAsString();
        Files.writeString(gameDir.resolve("config/feed-account.json"), session.toString());
        String olga = key("olga");
        erin = key("erin");
        frank = key("frank");
        // Applying needs a linked Discord account: the flow's page approves it as Discord user olga.
        JsonObject flow = api(olga, "POST", "/v2/discord/start", "{\"kind\":\"link\"}");
        api(null, "GET", "/discord/authorize?flow=" + flow.get("state").getAsString() + "&user=olga", "");
        api(null, "POST", "/v2/discord/poll", flow.toString());
        api(olga, "POST", "/v2/communities/applications", "{\"name\":\"Miners\",\"description\":\"Deep mining\",\"about\":\"\",\"links\":\"\"}");
        community = server.console("approve a1").replaceAll("(?s).*community (\\S+) .*", "$1");
        api(olga, "POST", "/v2/communities/" + community + "/codes", "{\"note\":\"\",\"approval\":false,\"maxUses\":0,\"expiresInDays\":0,\"code\":\"MINERS\"}");
        for (String k : new String[] {me, erin, frank}) api(k, "POST", "/v2/join", "{\"code\":\"MINERS\"}");
        api(olga, "PATCH", "/v2/communities/" + community + "/members/" + account("ray").id, "{\"role\":\"mod\"}");
        game.run("/join");
    }

    static Store.Target target(String postId, String commentId) {
        return locked(() -> server.store().reports().get(postId + "/" + (commentId == null ? "" : commentId)));
    }

    @Test
    void m1ReportPostOnceWithAReason() throws Exception {
        String id = post(key("bob"), "global", "free diamonds");
        openPost("free diamonds");
        tap("Report");
        tap("Send");
        game.waitTicks(10);
        assertFalse(game.screen().contains("Report sent"));
        tap("Spam");
        tap("Optional");
        game.type("a fake giveaway");
        tap("Send");
        until("Report sent. Thank you!");
        Store.Report r = target(id, null).open.get(0);
        assertEquals("spam", r.reason());
        assertEquals("a fake giveaway", r.details());
        game.key("ENTER");
        tap("Report");
        tap("Scam");
        game.key("ENTER");
        until("You already reported this.");
        assertEquals(1, target(id, null).open.size());
    }

    @Test
    void m2ReportComment() throws Exception {
        String id = post(me, "global", "my question"), c = comment(key("carl"), id, "bad reply");
        openPost("my question");
        tap("bad reply");
        tap("Report");
        tap("Abuse");
        tap("Send");
        until("Report sent. Thank you!");
        assertEquals("abuse", target(id, c).open.get(0).reason());
    }

    @Test
    void m3CommunityModeratorSeesOnlyItsCommunitysReports() throws Exception {
        String here = post(erin, community, "miners spam"), global = post(erin, "global", "global spam");
        report(frank, here, null, "spam");
        report(frank, global, null, "spam");
        feed();
        until(() -> "1".equals(badge()), "badge 1");
        tap("Moderation");
        until("«miners spam»");
        assertFalse(game.screen().contains("global spam"));
        assertFalse(drawn("Ban"));
        tap("Dismiss");
        until("Report dismissed.");
        assertEquals(0, open(here, null));
        assertEquals(1, open(global, null));
        until(() -> badge() == null, "a badge left");
    }

    @Test
    void m8PinDeleteAndKickInTheCommunityOnly() throws Exception {
        String id = post(erin, community, "mine tour"), c = comment(erin, id, "erin's comment"), kim = key("kim");
        api(kim, "POST", "/v2/join", "{\"code\":\"MINERS\"}");
        post(erin, "global", "erin abroad");
        // Outside the community the player may only report.
        openPost("erin abroad");
        assertTrue(drawn("Report") && !drawn("Delete"));
        feed();
        tap("Miners");
        tap("mine tour");
        assertTrue(pin(id, "Post pinned."));
        deleteComment("erin's comment");
        assertTrue(deletedComment(c));
        tap("Delete");
        tap("Delete");
        until("Manage");
        assertTrue(deletedPost(id));
        tap("Manage");
        tap("Members");
        until("@kim");
        tapLast("Kick");
        tapLast("Kick");
        until(() -> !game.screen().contains("@kim"), "kim still listed");
        assertFalse(locked(() -> server.store().communities().get(community).members.containsKey(account("kim").id)));
    }

    @Test
    void m6BannedPlayerGetsTheBanOnPosting() throws Exception {
        String max = key("max");
        server.console("mod max");
        api(max, "POST", "/v2/users/" + account("ray").id + "/ban", "{\"days\":1,\"reason\":\"spam\"}");
        feed();
        tap("What's new, Ray?");
        game.type("still here");
        tap("Post");
        until("Reason: spam");
        assertTrue(game.screen().contains("You are banned until "));
        api(max, "DELETE", "/v2/users/" + account("ray").id + "/ban", "");
    }
}
