package com.zalvovel.client;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.screen.CommunityScreen;
import com.zalvovel.client.screen.FeedScreen;
import com.zalvovel.client.screen.ModerationScreen;
import com.zalvovel.client.screen.ReportScreen;
import com.zalvovel.client.screen.ShellScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Dev-only scene preview, gated by the {@code minefeed.preview} JVM flag. It swaps the vanilla
 * title for the in-game {@link FeedScreen} and renders sample Community / Report / Moderation
 * screens from offline sample data. Hotkeys: F8 = community (owner), F7 = community (member),
 * F6 = report, F9 = moderation, F10 = pin preview, F4 = real title screen.
 */
@EventBusSubscriber(modid = "feed", value = Dist.CLIENT)
public final class DevPreview {
    /**
     * Nothing here clears this, so after one F4 the title screen stays vanilla until the JVM
     * restarts.
     */
    private static boolean realTitle; // set when F4 forces the genuine title screen

    private DevPreview() {
    }

    /**
     * Only the flag's presence matters; its value is ignored.
     */
    private static boolean on() {
        return System.getProperty("minefeed.preview") != null;
    }

    /** Replace the vanilla title screen with the live shell (dev only). */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Without the realTitle check, the TitleScreen opened by F4 would immediately be swapped
        // back to the feed.
        if (!on() || realTitle) return;
        if (event.getScreen() instanceof TitleScreen) {
            // Deferred so setScreen isn't called from inside screen init.
            event.getScreen().getMinecraft().tell(() -> event.getScreen().getMinecraft().setScreen(new FeedScreen()));
        }
    }

    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        if (!on()) return;
        // Hotkeys apply only on ShellScreen subclasses; every other screen gets its keys
        // untouched.
        if (!(event.getScreen() instanceof ShellScreen)) return;
        int k = event.getKeyCode();

        // F4 outside a world opens the genuine vanilla title screen.
        if (k == GLFW.GLFW_KEY_F4 && Minecraft.getInstance().level == null) {
            realTitle = true;
            Minecraft.getInstance().setScreen(new TitleScreen());
            event.setCanceled(true);
            return;
        }

        // F9 and F6 work from any shell screen, but F10, F8 and F7 only from the feed. Other keys
        // fall through uncancelled.
        if (k != GLFW.GLFW_KEY_F9 && k != GLFW.GLFW_KEY_F6) {
            // From the feed: F10 shows the pin preview, F8 / F7 open the sample CommunityScreen
            // with the feed as its parent (F8 as owner, F7 as member).
            if (event.getScreen() instanceof FeedScreen feed) {
                if (k == GLFW.GLFW_KEY_F10) { feed.previewPin(); event.setCanceled(true); return; }
                if (k == GLFW.GLFW_KEY_F8 || k == GLFW.GLFW_KEY_F7) {
                    Minecraft.getInstance().setScreen(sample(feed, k == GLFW.GLFW_KEY_F8));
                    event.setCanceled(true);
                }
            }
            return;
        }
        // F9 = Moderation, F6 = Report — each parented to a FeedScreen and filled with offline
        // sample data instead of fetching.
        FeedScreen home = event.getScreen() instanceof FeedScreen f ? f : new FeedScreen();
        if (k == GLFW.GLFW_KEY_F9) {
            // This static flag is never cleared here, so later screens keep seeing moderator mode
            // after one F9 preview.
            CommunityApi.previewMod = true; // show the preview as a moderator
            Minecraft.getInstance().setScreen(new ModerationScreen(home).preview(reports()));
        } else {
            ReportScreen r = new ReportScreen(home, "0", null).offline();
            r.from(event.getScreen()); // back returns to the screen the report was opened from
            Minecraft.getInstance().setScreen(r);
        }
        // Cancelling keeps the current screen from also handling the hotkey.
        event.setCanceled(true);
    }

    /** Community preview. owner=true -> you own the community; false -> you are a member. */
    private static CommunityScreen sample(FeedScreen feed, boolean owner) {
        AccountApi.Account me = AccountManager.INSTANCE.account();
        // Without an account, "me" stands in. The same id is reused below, so the owner or member
        // row still matches the viewer.
        String myId = me == null ? "me" : me.id();
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so now + 7 * day is one week ahead.
        long day = 86_400_000L;
        CommunityApi.Community c = new CommunityApi.Community("sample", "Проект Шахта", "Копаем глубже всех",
                12, owner ? myId : "kuznec", owner ? "owner" : "member", 0, 1,
                "Ванильное выживание с друзьями: строим шахту до бедрока и общий склад.",
                "discord.gg/example", "https://discord.com/channels/1/2", false);
        // The expiry timestamps cover three cases: one week ahead, none, and three days in the
        // past.
        List<CommunityApi.Code> codes = List.of(
                new CommunityApi.Code("MF-8Q2K-7XPL", "для Discord-канала", 3, 10, now + 7 * day, true, false),
                new CommunityApi.Code("KUZNEC", "лично Кузнецу", 0, 1, null, false, false),
                new CommunityApi.Code("MF-T7QW-4KDB", "весенний ивент", 25, 25, now - 3 * day, false, true));

        // Player skins used as avatars for some of the sample members.
        String notch = "skin:069a79f444e94726a5befca90e38aaf5";
        String jeb = "skin:853c80ef3c3749fdaa49938b674adae6";
        List<CommunityApi.Member> members;
        // Roles must agree with the community built above: the viewer owns it here, and "kuznec"
        // owns it in the member branch.
        if (owner) {
            members = List.of(
                    new CommunityApi.Member(myId, me == null ? "aboba" : me.tag(),
                            me == null ? "Абоба" : me.nick(), "owner", null, null, now - 30 * day),
                    new CommunityApi.Member("kuznec", "forge_master", "Кузнец", "mod", "лично Кузнецу", notch, now - 20 * day),
                    new CommunityApi.Member("alex", "alex", "Алекс", "member", "для Discord-канала", jeb, now - 6 * day),
                    new CommunityApi.Member("miner", "deep_miner", "Шахтёр", "member", "для Discord-канала", null, now - 2 * day));
        } else {
            members = List.of(
                    new CommunityApi.Member("kuznec", "forge_master", "Кузнец", "owner", null, notch, now - 30 * day),
                    new CommunityApi.Member(myId, me == null ? "aboba" : me.tag(),
                            me == null ? "Абоба" : me.nick(), "member", null, null, now - day));
        }
        // 20 * 60,000 ms puts the request 20 minutes in the past.
        List<CommunityApi.JoinRequest> requests = List.of(
                new CommunityApi.JoinRequest("kot", "kot_boss", "Котик", "для Discord-канала", now - 20 * 60_000L, null));
        return new CommunityScreen(feed, c).preview(codes, members, requests);
    }

    /** Sample reports for the F9 moderation-queue preview. */
    private static List<ModerationApi.Report> reports() {
        long now = System.currentTimeMillis();
        String notch = "skin:069a79f444e94726a5befca90e38aaf5";
        String jeb = "skin:853c80ef3c3749fdaa49938b674adae6";
        // Report ages are 12 minutes, 2 hours (7,200,000 ms) and 26 hours (93,600,000 ms), so one
        // sample is older than a day.
        return List.of(
                new ModerationApi.Report("1", null, "global", null, 3, now - 12 * 60_000L,
                        List.of("spam", "scam"),
                        List.of("alex", "deep_miner", "kot_boss"),
                        List.of("Кидает ссылку на сторонний сайт", "Уже третий раз за день"),
                        "Всем привет, кто хочет на ферму?",
                        "РАЗДАЮ АЛМАЗЫ БЕСПЛАТНО!!! Заходи на free-diamonds.example и вводи пароль от аккаунта",
                        false, new ModerationApi.Author("spam1", "diamond_giver", "АлмазныйКороль", null), "chat", true, false),
                new ModerationApi.Report("2", "21", "sample", "Проект Шахта", 1, now - 120 * 60_000L,
                        List.of("abuse"), List.of("forge_master"), List.of(),
                        "ты вообще играть не умеешь, удали игру", null, false,
                        new ModerationApi.Author("rude", "griefer228", "Грифер", jeb), null, true, true),
                new ModerationApi.Report("3", null, "global", null, 1, now - 26 * 60 * 60_000L,
                        List.of("nsfw"), List.of("alex"), List.of(), "", null, true,
                        new ModerationApi.Author("art", "pixel_art", "Художник", notch), "build", true, false));
    }
}
