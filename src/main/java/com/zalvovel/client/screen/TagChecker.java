/*
 * Normalizes the tag field's text on every edit and rejects empty, own or rule-breaking values
 * locally; any other value goes to WAITING. Once input has been still for the debounce delay,
 * tick() sends one availability request for that value. A generation counter, bumped on every
 * edit, lets the main-thread callback drop answers for values the user has since changed. The
 * screen reads state, message, color and submittable() to show status and gate submission, and
 * markTaken() lets a rejection at submit time override the local verdict.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.TagRules;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Проверка тега (debounce + запрос к API): заранее показывает «свободен / занят /
 * защищён», а не только после ответа сервера при отправке.
 */
public final class TagChecker {
    /**
     * Example: a WAITING edit at t=1000 ms is ignored by ticks at 1300 ms and sent by the first
     * tick at or after 1450 ms.
     */
    private static final long DEBOUNCE_MS = 450;

    public enum State {EMPTY, INVALID, WAITING, CHECKING, FREE, TAKEN, OWN, ERROR}

    private final String ownTag;
    private String value = "";
    private State state = State.EMPTY;
    private Component message = Component.empty();
    private long typedAt;
    /**
     * Only compared for equality against the value captured in tick(), so any edit made after a
     * request was sent makes its answer stale.
     */
    private int generation;
    /**
     * True only while the last accepted answer had both available and claim set; every edit clears
     * it.
     */
    private boolean claim;

    public TagChecker(String ownTag) {
        this.ownTag = ownTag;
    }

    /** Вызывать из {@code EditBox.setResponder}. */
    public void onChanged(String raw) {
        // Later checks and the request all use the normalized form, not the raw field text.
        value = TagRules.normalize(raw);
        generation++;
        claim = false;

        if (value.isEmpty()) {
            set(State.EMPTY, Component.empty());
            return;
        }
        // With a null ownTag, as WelcomeScreen passes, equals is always false, so OWN is never
        // reached.
        if (value.equals(ownTag)) {
            set(State.OWN, Component.translatable("feed.account.tag.own"));
            return;
        }

        TagRules.Problem p = TagRules.check(value);
        if (p != TagRules.Problem.NONE) {
            set(State.INVALID, AccountUi.problem(p));
            return;
        }

        // Set only on the WAITING path; tick() measures the debounce from this moment.
        typedAt = System.currentTimeMillis();
        set(State.WAITING, Component.translatable("feed.account.tag.checking"));
    }

    /** Вызывать каждый тик — по таймеру дёргает сервер. */
    public void tick() {
        // Acting only in WAITING and then switching to CHECKING means each debounced value sends
        // one request, not one per tick.
        if (state != State.WAITING || System.currentTimeMillis() - typedAt < DEBOUNCE_MS) return;

        // Captured before the async call so the callback can tell whether the field changed while
        // the request was in flight.
        final int gen = generation;
        final String tag = value;
        set(State.CHECKING, Component.translatable("feed.account.tag.checking"));

        // whenComplete may run off the client thread; execute() hands the state update to the main
        // thread, where onChanged also runs.
        AccountManager.INSTANCE.api().checkTag(tag).whenComplete((r, ex) ->
                Minecraft.getInstance().execute(() -> {
                    // Ответ на устаревшее значение поля — игнорируем
                    if (gen != generation) return;

                    // The branch order matters: failure first, then available-with-claim before
                    // plain available, then protected, then a custom server reason.
                    if (ex != null) {
                        // Ошибка сети/сервиса
                        set(State.ERROR, AccountUi.describe(AccountApi.unwrap(ex)));
                    } else if (r.available() && r.claim()) {
                        claim = true;
                        set(State.FREE, Component.translatable("feed.account.tag.claim", "@" + r.tag()));
                    } else if (r.available()) {
                        set(State.FREE, Component.translatable("feed.account.tag.free", "@" + r.tag()));
                    } else if (r.isProtected()) {
                        set(State.TAKEN, Component.translatable("feed.account.tag.protected"));
                    } else if (r.reason() != null && !r.reason().isBlank()
                            && !r.reason().contains("занят") && !r.reason().equals("Tag is already taken")) {
                        set(State.TAKEN, Component.literal(r.reason()));
                    } else {
                        set(State.TAKEN, Component.translatable("feed.account.tag.taken"));
                    }
                })
        );
    }

    /**
     * Сервер отверг тег при отправке — значит, он занят: ответ сервера важнее
     * локальной оценки.
     */
    public void markTaken() {
        set(State.TAKEN, Component.translatable("feed.account.tag.taken"));
    }

    /**
     * State and message always change together, so color() and message() never disagree.
     */
    private void set(State s, Component m) {
        state = s;
        message = m;
    }

    public State state() {
        return state;
    }

    /** true — свободный тег можно забрать (ответ сервера с признаком claim). */
    public boolean isClaim() {
        return claim;
    }

    public String value() {
        return value;
    }

    public Component message() {
        return message;
    }

    /** Можно ли отправлять форму: тег свободен или ещё не проверен (окончательно решит сервер). */
    public boolean submittable() {
        // EMPTY, INVALID, TAKEN and OWN block submission; unchecked or failed checks pass through.
        return state == State.FREE || state == State.WAITING
                || state == State.CHECKING || state == State.ERROR;
    }

    public int color() {
        // WAITING, CHECKING and EMPTY fall to the default gray.
        return switch (state) {
            case FREE -> AccountUi.GREEN;
            case INVALID, TAKEN -> RetroUi.ERROR;
            case ERROR -> RetroUi.GRAY;
            case OWN -> RetroUi.GRAY;
            default -> RetroUi.GRAY;
        };
    }
}
