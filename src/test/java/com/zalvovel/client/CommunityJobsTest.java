/*
 * Drives the client through community jobs K1 to K8 against the stub backend, one test per job,
 * run in method-name order because each test starts from the state the one before it left. The
 * @BeforeAll setup signs the player in, builds Bob's Night Club with two invite codes, marks Bob
 * and the club as 18+ and joins a world. The tests then tap through the screens and check both
 * what is drawn and what the server's store holds, reading the store through locked(...).
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import feedstub.server.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Communities K1-K8, in order: the player joins Bob's 18+ club, then applies for, runs and deletes a community of its own. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CommunityJobsTest extends GameTest {
    /**
     * Set once before any test: tester and bob are passed as the acting account to the API
     * helpers, and night is the club's id.
     */
    static String tester, bob, night;

    @BeforeAll
    static void accounts() throws Exception {
        tester = signIn("tester", "Tester");
        bob = key("bob");
        night = club(bob, "Night Club");
        // NIGHT-IN's 0 leaves it open to any number of joins, as K5's LAB-OPEN shows; ONCE-1's 1
        // is spent by Carol's join below, so K1 meets it as a dead code.
        code(bob, night, "NIGHT-IN", false, 0);
        code(bob, night, "ONCE-1", false, 1);
        api(key("carol"), "POST", "/v2/join", "{\"code\":\"ONCE-1\"}");
        api(bob, "PATCH", "/v2/me", "{\"showNsfw\":true}");
        // With the club 18+, the tester's join in K1 has to pass the age prompt.
        api(bob, "PATCH", "/v2/communities/" + night, "{\"nsfw\":true}");
        // Every test below starts from inside this world.
        game.run("/join");
    }

    /**
     * Looks the account up again on each call, for role checks against the store.
     */
    static String me() {
        return account("tester").id;
    }

    /** Replaces the focused field's text. */
    static void retype(String text) {
        // Selects all of the focused field, so the typed text replaces what was there instead of
        // being added to it.
        game.key("ctrl+A");
        game.type(text);
    }

    @Test
    void k1JoinByCodeWithTheAgeCheckAfterADeadCode() {
        feed();
        tap("Join");
        until("Enter an invite code:");
        // Two characters, under the 4 the dialog needs, so ENTER sends nothing and the dialog
        // stays open.
        game.type("ab");
        game.key("ENTER");
        game.waitTicks(5);
        assertTrue(drawn("Esc: cancel"), "under 4 characters nothing is sent");
        // Typed in lower case, it still reaches ONCE-1: the used-up error shows the code was
        // found.
        retype("once-1");
        game.key("ENTER");
        until("This code has expired or is used up.");
        retype("night-in");
        game.key("ENTER");
        tap("I am 18+");
        until("Night Club");
        // Three members: Bob, Carol through ONCE-1, and now the tester.
        until(" · 3 members · private · 18+");
        assertTrue(account("tester").showNsfw);
        assertEquals("member", locked(() -> server.store().communities().get(night).role(me())));
    }

    @Test
    void k2ApplyLinkingDiscordRejectedThenApproved() throws Exception {
        feed();
        tap("Apply");
        tap("Link Discord");
        until(() -> game.printed().stream().anyMatch(l -> l.contains("/discord/authorize")), "no consent page opened");
        // Keeps the last printed consent URL, in case more than one was opened.
        String url = game.printed().stream().filter(l -> l.contains("/discord/authorize")).reduce((a, b) -> b).orElseThrow();
        // Acts as the consent callback: the URL from /discord/ on, sent with no key and with
        // user=tester added.
        api(null, "GET", url.substring(url.indexOf("/discord/")) + "&user=tester", "");
        until("Ask to start your own community.");
        game.type("ab");
        tap("Send");
        until("The name must be at least 3 characters.");
        // Added to "ab", the name becomes "abc Lab", which passes the 3-character rule.
        game.type("c Lab");
        tap("Send");
        until("Application sent.");
        // Rejects application a2 with a reason the player then sees; the resubmission below
        // becomes a3.
        server.console("reject a2 Too vague");
        tap("Close");
        // Up to 20 tries, 10 ticks apart, reopening the feed each time until the Apply row comes
        // back.
        for (int i = 0; i < 20 && !drawn("Apply"); i++) {
            game.waitTicks(10);
            feed();
        }
        tap("Apply");
        until("was rejected: Too vague");
        game.type("Deep Lab");
        // The rejection line takes its room from the About box: the links field stays clear of Send.
        tap("Send");
        until("Application sent.");
        // On failure the message lists the applications, to show what a3 really was.
        assertTrue(server.console("approve a3").contains("\"Deep Lab\" owned by @tester"), server.console("applications"));
        tap("Close");
        // Same wait as above, this time for the new community's row.
        for (int i = 0; i < 20 && !drawn("Deep Lab"); i++) {
            game.waitTicks(10);
            feed();
        }
        assertFalse(drawn("Apply"), "an owner gets no Apply row");
        assertEquals("owner", community("Deep Lab").role(me()));
    }

    @Test
    void k3CommunityPageAsOwnerAndAsMember() {
        feed();
        tap("Deep Lab");
        tap("Manage");
        until("No invite codes yet. Make one to invite players.");
        // Only the owner's Manage page has Requests and Settings; Members 1 is the tester alone.
        assertTrue(drawn("Members 1") && drawn("Requests") && drawn("Settings"), game.screen());
        tap("Back");
        until("screen com.zalvovel.client.screen.FeedScreen");
        until("Manage");
        tap("Night Club");
        tap("Info");
        until("Owner");
        // As a plain member of Night Club the page has About but no Codes or Requests tab.
        assertTrue(drawn("Members 3") && drawn("About") && !drawn("Codes") && !drawn("Requests"), game.screen());
    }

    @Test
    void k4CodesCreateCopyEditRevoke() {
        feed();
        tap("Deep Lab");
        tap("Manage");
        tap("New code");
        // Ends with a dash, so Create is refused.
        game.type("ab-");
        tap("Create");
        until("A code needs 4 or more characters and no dash at either end.");
        // Added to "ab-", this makes "ab-crew1", shown upper case as AB-CREW1.
        game.type("crew1");
        // Taps the note field by its placeholder text.
        tap("Who is it for? (only mods see it)");
        game.type("for friends");
        tap("5");
        tap("7 days");
        tap("Approval");
        until("Summary: 5 uses, for 7 days, needs approval");
        tap("Create");
        until("AB-CREW1");
        tap("Copy code");
        until(() -> game.printed().contains("[clipboard] AB-CREW1"), "not copied");
        tap("Done");
        // A second code made with every default: the server picks an MF-XXXX-XXXX name for it.
        tap("New code");
        tap("Create");
        tap("Done");
        until("0/∞ uses · no expiry · Instant");
        // Finds the generated name among the drawn texts, index 5 of each entry being its text.
        String generated = texts().stream().map(p -> p[5]).filter(t -> t.matches("MF-[A-Z0-9]{4}-[A-Z0-9]{4}")).findFirst().orElseThrow();
        // tapLast targets the later row, which is the generated code's.
        tapLast("Copy");
        until(() -> game.printed().contains("[clipboard] " + generated), "not copied");
        tapLast("Edit");
        game.type("public");
        tap("10");
        tap("Save");
        until("0/10 uses · no expiry · Instant");
        until("public");
        tapLast("Edit");
        // The first Revoke opens the confirm, the last one on screen confirms.
        tap("Revoke");
        tapLast("Revoke");
        until(() -> !drawn(generated), "still listed");
        locked(() -> {
            assertNull(server.store().codes().get(generated));
            Store.Code c = server.store().codes().get("AB-CREW1");
            // AB-CREW1 kept every choice made in the form: approval, 5 uses, the note and an
            // expiry.
            assertTrue(c.approval && c.maxUses == 5 && "for friends".equals(c.note) && c.expiresAt != null);
            return null;
        });
    }

    @Test
    void k5MembersProfilePromoteDemoteKick() throws Exception {
        String lab = community("Deep Lab").id;
        code(tester, lab, "LAB-OPEN", false, 0);
        String kim = key("kim"), lee = key("lee");
        api(kim, "POST", "/v2/join", "{\"code\":\"LAB-OPEN\"}");
        api(lee, "POST", "/v2/join", "{\"code\":\"LAB-OPEN\"}");
        String kimId = account("kim").id, leeId = account("lee").id;
        feed();
        tap("Deep Lab");
        tap("Manage");
        until("Edit");
        // Clicks whatever the Members tab shows, now 3 with kim and lee.
        game.click(texts().stream().filter(p -> p[5].startsWith("Members ")).findFirst().orElseThrow()[5]);
        until("@lee");
        // The first Make mod button is kim's, as the role check on kimId shows.
        tap("Make mod");
        until(() -> "mod".equals(community("Deep Lab").role(kimId)), "not promoted");
        tap("Make member");
        until(() -> "member".equals(community("Deep Lab").role(kimId)), "not demoted");
        // The first Kick is cancelled; the next opens the confirm naming LEE, and the last Kick on
        // screen confirms it.
        tapLast("Kick");
        tap("Cancel");
        until("@lee");
        tapLast("Kick");
        until("Remove LEE (@lee) from the community?");
        tapLast("Kick");
        until(() -> community("Deep Lab").role(leeId) == null && !drawn("@lee"), "not kicked");
        // Tapping KIM's name opens that profile on the feed screen.
        tap("KIM");
        until("screen com.zalvovel.client.screen.FeedScreen");
        until("@kim");
    }

    @Test
    void k6JoinRequestsAcceptAndDeny() throws Exception {
        String nan = key("nan"), oli = key("oli");
        // AB-CREW1 needs approval, so both joins wait as requests, hence "Requests 2".
        api(nan, "POST", "/v2/join", "{\"code\":\"AB-CREW1\"}");
        api(oli, "POST", "/v2/join", "{\"code\":\"AB-CREW1\"}");
        feed();
        tap("Deep Lab");
        tap("Manage");
        tap("Requests 2");
        until("@oli");
        // This Accept takes nan, who leaves the list; the Deny after it takes oli.
        tap("Accept");
        until("Accepted");
        until(() -> !drawn("@nan"), "nan still listed");
        tap("Deny");
        until("No join requests.");
        until("Declined");
        Store.Community c = community("Deep Lab");
        assertEquals("member", c.role(account("nan").id));
        assertNull(c.role(account("oli").id));
        assertTrue(c.requests.isEmpty());
    }

    /** Clicks into the settings field beside {@code label}. */
    static void field(String label) {
        String[] p = texts().stream().filter(t -> t[5].equals(label)).findFirst().orElseThrow();
        // Clicks 150 px right of and 4 px below the label's drawn x and y (entries 1 and 2), where
        // its input sits.
        game.click(Integer.parseInt(p[1]) + 150, Integer.parseInt(p[2]) + 4);
    }

    @Test
    void k7SettingsEditEighteenPlusDelete() {
        feed();
        tap("Deep Lab");
        tap("Manage");
        tap("Settings");
        until("Links");
        field("Name");
        // Two characters, under the 3-character minimum, so Save is refused.
        retype("DM");
        tap("Save");
        until("The name must be at least 3 characters.");
        field("Name");
        // Renamed, so the store lookups below use "Deep Lab 2".
        retype("Deep Lab 2");
        field("Links");
        game.type("discord.gg/lab");
        tap("Save");
        until("Settings saved.");
        assertEquals("discord.gg/lab", community("Deep Lab 2").links);
        tap("Turn on");
        // The last "Turn on 18+" is the confirm dialog's button.
        tapLast("Turn on 18+");
        until("The community is now 18+.");
        assertTrue(community("Deep Lab 2").nsfw);
        tap("Delete");
        until("for good?");
        // Confirms the delete; the player lands back on the feed's Global view.
        tapLast("Delete");
        until("screen com.zalvovel.client.screen.FeedScreen");
        until("Global");
        assertNull(community("Deep Lab 2"));
    }

    @Test
    void k8AboutForumLinkAndLeave() {
        // Gives Night Club a forum link at the backend console.
        server.console("forum " + night + " https://discord.com/channels/1/2");
        feed();
        tap("Night Club");
        tap("Info");
        tap("About");
        until("Community forum");
        assertTrue(drawn("After dark") && drawn("Member"), game.screen());
        tap("Open");
        // Refusing leaves the player on the About page and opens nothing.
        tap("No");
        until("Community forum");
        tap("Open");
        tap("Yes");
        // Accepted, the link is handed to the system, which the harness prints as a [uri] line.
        until(() -> game.printed().contains("[uri] https://discord.com/channels/1/2"), "forum not opened");
        tap("Leave");
        tap("Cancel");
        until("Community forum");
        tap("Leave");
        until("Leave Night Club?");
        // The last Leave is the confirm dialog's; afterwards the store has no role left for the
        // tester.
        tapLast("Leave");
        until("Global");
        assertNull(locked(() -> server.store().communities().get(night).role(me())));
    }
}
