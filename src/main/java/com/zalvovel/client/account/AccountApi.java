/*
 * Wraps the account, tag, Discord and meta endpoints in typed asynchronous calls. Each public
 * method builds an optional JSON body and hands it to send, which adds headers, the bearer key
 * when auth is requested, and the language read from the shared static supplier at call time;
 * parse then yields a JSON object or fails the future with a CompletionException around an
 * ApiError. Results are mapped with Gson directly or through the session and account helpers.
 * Callers recover the ApiError from a failed future with unwrap.
 */
package com.zalvovel.client.account;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * Типизированный клиент {@code /v2/auth/*}, {@code /v2/me} и смежных эндпоинтов.
 *
 * <p>Без новых зависимостей: {@code HttpClient} из JDK и Gson.
 *
 * <p>Класс не трогает ни настройки, ни файлы: ключ он получает через
 * {@link Supplier}, а результат отдаёт вызывающему.
 */
public final class AccountApi {

    /** Сервер по умолчанию. */
    public static final String DEFAULT_BASE = "https://feed-dev.example";

    /**
     * One timeout is applied to every request through the builder, and a single Gson instance
     * serves all parsing.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final Gson GSON = new Gson();

    /**
     * The HttpClient comes from the caller, so this class neither creates nor closes it.
     */
    private final HttpClient http;
    private final String base;
    private final String userAgent;
    /**
     * Read on every authenticated call rather than stored, so a key change takes effect on the
     * next request without rebuilding this object.
     */
    private final Supplier<String> keySupplier;

    // --- типы ответов ---------------------------------------------------------------

    /** Аккаунт целиком. */
    public record Account(String id, String tag, String nick, long createdAt, boolean tagProtected,
            boolean discordLinked, Long canChangeTagAt, String discordUsername, String lostTag, String claimableTag,
            String avatarChoice, String avatar, String skin, boolean hasDiscordAvatar, boolean showNsfw) {}

    /** Ответ {@code register} и {@code recover}. */
    public record Session(Account account, String key, String recoveryCode) {}

    /**
     * {@code GET /v2/tags/check}. Поле {@code protected} — ключевое слово Java,
     * поэтому компонент переименован.
     */
    public record TagCheck(String tag, boolean available, String reason, boolean claim,
            @SerializedName("protected") boolean isProtected) {}

    /** Старт Discord-флоу. */
    public record DiscordFlow(String state, String pollSecret, String url, long expiresAt) {}

    /** Результат опроса Discord-флоу. */
    public record DiscordPoll(String status, String kind, String code, String error, Account account, String key) {}

    /**
     * Parsed from the top level of the meta response, unlike Account, which is read from an
     * "account" field.
     */
    public record Meta(int api, String minClient, String latestClient, String downloadUrl, String discordUrl) {}

    public AccountApi(HttpClient http, String base, String clientVersion, Supplier<String> keySupplier) {
        this.http = http;
        // Trailing slashes are stripped so that paths, which all start with "/", join with exactly
        // one slash; a base ending in "//" loses both.
        this.base = base.replaceAll("/+$", "");
        // Sent as User-Agent on every request built by send.
        this.userAgent = "MineFeed/" + clientVersion;
        this.keySupplier = keySupplier;
    }

    /**
     * Базовый адрес API.
     *
     * <p>{@code -Dminefeed.api=https://…} перебивает {@link #DEFAULT_BASE} без пересборки;
     * принимается только {@code https://}.
     */
    public static String baseFromEnvironment() {
        // An absent property or one without the https scheme falls back to the default; trailing
        // slashes are left for the constructor to remove.
        String override = System.getProperty("minefeed.api");
        return override != null && override.startsWith("https://") ? override : DEFAULT_BASE;
    }

    // --- без auth -------------------------------------------------------------------

    public CompletableFuture<Meta> meta() {
        // Sent without auth, so it works before any account exists.
        return send("GET", "/v2/meta", null, false).thenApply(j -> GSON.fromJson(j, Meta.class));
    }

    /** {@code GET /v2/tags/check}. Ключ шлём, когда он есть. */
    public CompletableFuture<TagCheck> checkTag(String tag) {
        // The tag is URL-encoded for the query string; hasKey picks auth, so with no key the
        // request goes out anonymously instead of failing locally with no_auth as send would.
        return send("GET", "/v2/tags/check?tag=" + URLEncoder.encode(tag, StandardCharsets.UTF_8),
                null, hasKey())
            .thenApply(j -> GSON.fromJson(j, TagCheck.class));
    }

    /**
     * Язык интерфейса для сервера. Читается лениво, в момент запроса;
     * {@code null} — язык не передаётся.
     */
    public static volatile Supplier<String> language = () -> null;

    /** Старт входа или привязки через Discord. Привязка идёт под auth, вход — без. */
    public CompletableFuture<DiscordFlow> discordStart(boolean login) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("kind", login ? "login" : "link");
        // Язык необязателен.
        String lang = language.get();
        if (lang != null) b.addProperty("lang", lang);
        // Linking passes auth=true, so without a key it fails at once with the local 401 no_auth
        // error; login never needs a key.
        return send("POST", "/v2/discord/start", b, !login)
            .thenApply(j -> GSON.fromJson(j, DiscordFlow.class));
    }

    /**
     * Uses the state and pollSecret returned by discordStart and sends no key, since a login flow
     * runs before one exists.
     */
    public CompletableFuture<DiscordPoll> discordPoll(DiscordFlow flow) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("state", flow.state());
        b.addProperty("pollSecret", flow.pollSecret());
        return send("POST", "/v2/discord/poll", b, false)
            .thenApply(j -> GSON.fromJson(j, DiscordPoll.class));
    }

    // --- с auth ---------------------------------------------------------------------

    public CompletableFuture<Account> discordUnlink() {
        // Like the other account-returning calls, the updated account is read from the response's
        // "account" field.
        return send("DELETE", "/v2/me/discord", null, true).thenApply(AccountApi::account);
    }

    public CompletableFuture<Account> ackLostTag() {
        return send("DELETE", "/v2/me/lost-tag", null, true).thenApply(AccountApi::account);
    }

    /**
     * Treats an empty key the same as null, matching the check in send.
     */
    private boolean hasKey() {
        String k = keySupplier.get();
        return k != null && !k.isEmpty();
    }

    public CompletableFuture<Session> register(String tag, String nick) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("tag", tag);
        b.addProperty("nick", nick);
        // No auth; the returned Session carries the new key and recovery code, and this class
        // stores neither, so the caller must keep them.
        return send("POST", "/v2/auth/register", b, false).thenApply(AccountApi::session);
    }

    public CompletableFuture<Session> recover(String recoveryCode) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("recoveryCode", recoveryCode);
        return send("POST", "/v2/auth/recover", b, false).thenApply(AccountApi::session);
    }

    public CompletableFuture<Account> me() {
        // Fails locally with no_auth when no key is available.
        return send("GET", "/v2/me", null, true).thenApply(AccountApi::account);
    }

    /**
     * Each setter below sends a body containing only its own property.
     */
    public CompletableFuture<Account> setNick(String nick) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("nick", nick);
        return send("PATCH", "/v2/me", b, true).thenApply(AccountApi::account);
    }

    /** @param uuid skin UUID */
    public CompletableFuture<Account> setSkin(String uuid) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("skin", uuid);
        return send("PATCH", "/v2/me", b, true).thenApply(AccountApi::account);
    }

    public CompletableFuture<Account> setShowNsfw(boolean on) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("showNsfw", on);
        return send("PATCH", "/v2/me", b, true).thenApply(AccountApi::account);
    }

    public CompletableFuture<Account> setAvatar(String choice) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("avatar", choice);
        return send("PATCH", "/v2/me", b, true).thenApply(AccountApi::account);
    }

    public CompletableFuture<Account> setTag(String tag) {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("tag", tag);
        // Unlike the other setters this uses POST to its own path rather than PATCH /v2/me.
        return send("POST", "/v2/me/tag", b, true).thenApply(AccountApi::account);
    }

    /** Выпустить новый код восстановления. */
    public CompletableFuture<String> newRecoveryCode() {
        // An empty object is sent so the request has a JSON body; a response lacking recoveryCode
        // makes get return null and getAsString throw, failing the future.
        return send("POST", "/v2/me/recovery", new com.google.gson.JsonObject(), true)
            .thenApply(j -> j.getAsJsonObject().get("recoveryCode").getAsString());
    }

    /** Выход из аккаунта. */
    public CompletableFuture<Void> logout() {
        // The response body is discarded; any 2xx object response counts as success.
        return send("POST", "/v2/auth/logout", new com.google.gson.JsonObject(), true)
            .thenApply(j -> null);
    }

    /** Сырой вызов под auth для вызывающего, чья форма ответа не принадлежит этому классу. */
    public CompletableFuture<JsonObject> call(String method, String path,
                                              com.google.gson.JsonObject body) {
        // getAsJsonObject cannot fail here because parse returns only objects on success.
        return send(method, path, body, true).thenApply(el -> el.getAsJsonObject());
    }

    // --- разбор ---------------------------------------------------------------------

    private static Session session(JsonElement j) {
        // Expects "account", "key" and "recoveryCode"; a missing key or code throws inside
        // thenApply and fails the future.
        JsonObject o = j.getAsJsonObject();
        return new Session(GSON.fromJson(o.get("account"), Account.class),
            o.get("key").getAsString(),
            o.get("recoveryCode").getAsString());
    }

    private static Account account(JsonElement j) {
        return GSON.fromJson(j.getAsJsonObject().get("account"), Account.class);
    }

    private CompletableFuture<JsonElement> send(String method, String path,
                                                com.google.gson.JsonObject body, boolean auth) {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .timeout(TIMEOUT)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json");
        // Язык интерфейса — заголовком Accept-Language, из того же Supplier, что и discordStart.
        String lang = language.get();
        // A value such as "en_us" is sent as "en-us"; null or blank sends no header.
        if (lang != null && !lang.isBlank())
            req.header("Accept-Language", lang.replace('_', '-'));

        if (auth) {
            String key = keySupplier.get();
            // The failure happens before any network call, with status 401 and code no_auth, so
            // callers can handle it like a server-side 401.
            if (key == null || key.isEmpty()) {
                // Локальный код, а не HTTP-ответ: ключа нет вовсе.
                return CompletableFuture.failedFuture(
                    new ApiError(401, "no_auth", "no key", null));
            }
            req.header("Authorization", "Bearer " + key);
        }
        // Only requests with a body get a Content-Type; others are sent with an empty body,
        // whatever the method.
        if (body != null) {
            req.header("Content-Type", "application/json")
               .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        } else {
            req.method(method, HttpRequest.BodyPublishers.noBody());
        }

        // handle is used so that transport failures are wrapped into ApiError; exceptions thrown
        // by parse inside handle also fail the returned future.
        return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString())
            .handle((resp, ex) -> {
                if (ex != null) {
                    throw new CompletionException(new ApiError(ex));
                }
                return parse(resp);
            });
    }

    private static JsonElement parse(HttpResponse<String> resp) {
        int code = resp.statusCode();
        JsonElement json = null;
        try {
            // A body that does not parse leaves json null, and the status code alone decides the
            // error below.
            json = JsonParser.parseString(resp.body() == null ? "" : resp.body());
        } catch (Exception ignored) {
            // тело не JSON
        }

        // Success needs both a 2xx status and an object body: a 204 with an empty body, or a 200
        // with an array, falls through to the generic error, giving code "http_204" or "http_200".
        if (code >= 200 && code < 300 && json != null && json.isJsonObject()) {
            return json;
        }
        if (json != null && json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            // error and code are read only when primitive, otherwise empty; the whole object is
            // kept in ApiError for callers needing more fields.
            String error = o.has("error") && o.get("error").isJsonPrimitive()
                ? o.get("error").getAsString() : "";
            String c = o.has("code") && o.get("code").isJsonPrimitive()
                ? o.get("code").getAsString() : "";
            throw new CompletionException(new ApiError(code, c, error, o));
        }
        // Non-object bodies produce a synthetic code of the form "http_" plus the status, with
        // empty text.
        throw new CompletionException(
            new ApiError(code, "http_" + code, "", null));
    }

    /** Достаёт {@link ApiError} из цепочки причин, иначе оборачивает исключение. */
    public static ApiError unwrap(Throwable ex) {
        Throwable t = ex;
        // Walks the cause chain until an ApiError is found, stopping at a self-referencing cause;
        // for CompletionException(ApiError) it returns the inner ApiError.
        while (t != null && !(t instanceof ApiError) && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        if (t instanceof ApiError) return (ApiError) t;
        // When no ApiError is in the chain, the original exception, not its deepest cause, is
        // wrapped.
        return new ApiError(ex);
    }
}
