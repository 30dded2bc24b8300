/*
 * Stand-in for KuCoin's REST API, used by the tests and by the README start command.
 * It serves only the routes the app calls (spot symbols, active contracts, server time, positions,
 * futures orders, auto-deposit status), for both hosts (api.kucoin.com and api-futures.kucoin.com)
 * on one local port. Contracts, positions and auto-deposit flags come from the data file it is
 * started with and live in memory; answers are computed from them. Signed routes check the
 * KC-API-* headers and the HMAC signature and answer KuCoin's error shape when they are wrong.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KucoinStandIn {

    /** An error answer: HTTP status plus KuCoin's {"code","msg"} body. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final String apiKey;
    private final String apiSecret;
    private final String passphrase;
    private final JsonArray symbols;
    private final JsonArray contracts;
    private final Map<String, JsonObject> contractsBySymbol = new LinkedHashMap<>();
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();
    private int failOrders;
    private int failPositions;
    private long nextId = 1;

    private KucoinStandIn(JsonObject data) throws IOException {
        apiKey = data.get("apiKey").getAsString();
        apiSecret = data.get("apiSecret").getAsString();
        passphrase = data.get("passphrase").getAsString();
        symbols = data.getAsJsonArray("symbols");
        contracts = data.getAsJsonArray("contracts");
        for (JsonElement e : contracts) {
            JsonObject c = e.getAsJsonObject();
            contractsBySymbol.put(c.get("symbol").getAsString(), c);
        }
        for (JsonElement e : data.getAsJsonArray("positions")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            fillDefaults(p);
            positions.put(p.get("symbol").getAsString(), p);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Loads the data file and starts listening on 127.0.0.1 on a free port. */
    public static KucoinStandIn start(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        KucoinStandIn standIn = new KucoinStandIn(JsonParser.parseString(text).getAsJsonObject());
        standIn.server.start();
        return standIn;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next {@code count} POST /api/v1/orders answer HTTP 429. */
    public synchronized void failNextOrders(int count) {
        failOrders = count;
    }

    /** The next {@code count} GET /api/v1/positions answer HTTP 429. */
    public synchronized void failNextPositions(int count) {
        failPositions = count;
    }

    /** A copy of the server's position state for the symbol, or null. */
    public synchronized JsonObject position(String symbol) {
        JsonObject p = positions.get(symbol);
        return p == null ? null : p.deepCopy();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getPassphrase() {
        return passphrase;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            int status = 200;
            try {
                JsonObject ok = new JsonObject();
                ok.addProperty("code", "200000");
                synchronized (this) {
                    ok.add("data", route(exchange, body));
                }
                answer = ok.toString();
            } catch (Fail f) {
                status = f.status;
                answer = error(f.code, f.getMessage());
            } catch (RuntimeException e) {
                status = 400;
                answer = error("400100", "Invalid request: " + e);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static String error(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o.toString();
    }

    private JsonElement route(HttpExchange exchange, String body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String pathWithQuery = query == null ? path : path + "?" + query;
        Headers headers = exchange.getRequestHeaders();
        switch (method + " " + path) {
            case "GET /api/v1/symbols":
                return symbols;
            case "GET /api/v1/contracts/active":
                return contracts;
            case "GET /api/v1/timestamp":
                return new JsonPrimitive(System.currentTimeMillis());
            case "GET /api/v1/positions":
                if (failPositions > 0) {
                    failPositions--;
                    throw new Fail(429, "429000", "Too Many Requests");
                }
                checkSigned(headers, method, pathWithQuery, body);
                return listPositions();
            case "POST /api/v1/orders":
                if (failOrders > 0) {
                    failOrders--;
                    throw new Fail(429, "429000", "Too Many Requests");
                }
                checkSigned(headers, method, pathWithQuery, body);
                return placeOrder(JsonParser.parseString(body).getAsJsonObject());
            case "POST /api/v1/position/margin/auto-deposit-status":
                checkSigned(headers, method, pathWithQuery, body);
                return setAutoDeposit(JsonParser.parseString(body).getAsJsonObject());
            default:
                throw new Fail(404, "404000", "Not Found");
        }
    }

    /** Each message names only the header at fault; the app picks its message by that name. */
    private void checkSigned(Headers headers, String method, String pathWithQuery, String body) {
        if (!apiKey.equals(headers.getFirst("KC-API-KEY"))) {
            throw new Fail(401, "400003", "KC-API-KEY not exists");
        }
        // The passphrase header must equal the stored passphrase as plain text, and
        // KC-API-KEY-VERSION is never read. KuCoin's version-2 keys expect the passphrase itself
        // to be HMAC-signed with the secret and base64-encoded.
        if (!passphrase.equals(headers.getFirst("KC-API-PASSPHRASE"))) {
            throw new Fail(401, "400004", "Invalid KC-API-PASSPHRASE");
        }
        String timestamp = headers.getFirst("KC-API-TIMESTAMP");
        if (timestamp == null || !timestamp.matches("\\d{1,18}")
                || Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 5000) {
            throw new Fail(401, "400002", "Invalid KC-API-TIMESTAMP");
        }
        String expected = sign(timestamp + method + pathWithQuery + body);
        String given = headers.getFirst("KC-API-SIGN");
        if (given == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(401, "400005", "Invalid KC-API-SIGN");
        }
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- positions ----

    private void fillDefaults(JsonObject p) {
        if (!p.has("id")) p.addProperty("id", String.valueOf(nextId++));
        if (!p.has("currentQty")) p.addProperty("currentQty", 0);
        if (!p.has("avgEntryPrice")) p.addProperty("avgEntryPrice", 0);
        if (!p.has("leverage")) p.addProperty("leverage", 1);
        if (!p.has("marginMode")) p.addProperty("marginMode", "ISOLATED");
        if (!p.has("autoDeposit")) p.addProperty("autoDeposit", false);
        if (!p.has("realisedPnl")) p.addProperty("realisedPnl", 0);
    }

    private JsonArray listPositions() {
        JsonArray list = new JsonArray();
        for (JsonObject p : positions.values()) {
            list.add(positionView(p));
        }
        return list;
    }

    /** The position as /api/v1/positions reports it, computed from the state and its contract. */
    private JsonObject positionView(JsonObject p) {
        String symbol = p.get("symbol").getAsString();
        JsonObject contract = contractsBySymbol.get(symbol);
        double qty = number(p, "currentQty");
        double entry = number(p, "avgEntryPrice");
        double leverage = number(p, "leverage");
        double multiplier = contract == null ? 1 : number(contract, "multiplier");
        double mark = contract == null ? entry : number(contract, "markPrice");
        // Cost and value are quantity times multiplier times price for every contract, so an
        // inverse contract is priced like a linear one here, while KuCoin values inverse contracts
        // as quantity times multiplier divided by price. With qty 10, multiplier 0.001 and mark
        // 30000, value comes to 300.
        double cost = qty * multiplier * entry;
        double value = qty * multiplier * mark;
        double margin = leverage > 0 ? Math.abs(cost) / leverage : 0;
        double pnl = value - cost;
        // Liquidation sits exactly one leverage-fraction from entry: entry 100 at leverage 10
        // gives 90 for a long and 110 for a short. It ignores maintenance margin, fees and added
        // margin, which KuCoin's own liquidation price takes into account.
        double liquidation = qty == 0 || leverage <= 0 ? 0
                : qty > 0 ? entry * (1 - 1 / leverage) : entry * (1 + 1 / leverage);
        String marginMode = p.get("marginMode").getAsString();

        JsonObject o = new JsonObject();
        o.addProperty("id", p.get("id").getAsString());
        o.addProperty("symbol", symbol);
        o.addProperty("currentQty", plain(qty));
        o.addProperty("avgEntryPrice", plain(entry));
        o.addProperty("markPrice", plain(mark));
        o.addProperty("realLeverage", plain(leverage));
        o.addProperty("leverage", plain(leverage).toPlainString());
        o.addProperty("marginMode", marginMode);
        o.addProperty("crossMode", "CROSS".equals(marginMode));
        o.addProperty("autoDeposit", p.get("autoDeposit").getAsBoolean());
        o.addProperty("isOpen", qty != 0);
        o.addProperty("isInverse", contract != null && contract.get("isInverse").getAsBoolean());
        o.addProperty("currentCost", plain(cost));
        o.addProperty("markValue", plain(value));
        o.addProperty("posMargin", plain(margin));
        o.addProperty("unrealisedPnl", plain(pnl));
        o.addProperty("unrealisedRoePcnt", plain(margin == 0 ? 0 : pnl / margin));
        o.addProperty("realisedPnl", plain(number(p, "realisedPnl")));
        o.addProperty("liquidationPrice", plain(liquidation));
        o.addProperty("settleCurrency", contract == null ? "USDT" : contract.get("settleCurrency").getAsString());
        return o;
    }

    private JsonObject placeOrder(JsonObject order) {
        String symbol = text(order, "symbol");
        JsonObject contract = contractsBySymbol.get(symbol);
        if (contract == null) {
            throw new Fail(400, "400100", "Contract does not exist: " + symbol);
        }
        String side = text(order, "side");
        if (!"buy".equals(side) && !"sell".equals(side)) {
            throw new Fail(400, "400100", "Order side must be buy or sell");
        }
        boolean buy = "buy".equals(side);
        double size;
        try {
            size = number(order, order.has("size") ? "size" : "qty");
        } catch (RuntimeException e) {
            size = 0;
        }
        if (!(size > 0)) {
            throw new Fail(400, "400100", "Invalid order size");
        }
        JsonObject p = positions.get(symbol);
        double qty = p == null ? 0 : number(p, "currentQty");
        if (order.has("reduceOnly") && order.get("reduceOnly").getAsBoolean()) {
            if (qty == 0) {
                throw new Fail(400, "400100", "No open position to reduce");
            }
            if (buy == qty > 0) {
                throw new Fail(400, "400100", "Reduce-only order would increase the position");
            }
            if (size > Math.abs(qty)) {
                throw new Fail(400, "400100", "Order size exceeds the position size");
            }
        }
        // Only market orders change state, filled whole and at once at the contract's mark price.
        // Any other type gets an order id but is neither kept nor ever filled, whereas KuCoin
        // fills market orders against the order book and leaves limit orders resting.
        if ("market".equals(text(order, "type"))) {
            fill(order, symbol, contract, buy, size);
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderId", "order-" + nextId++);
        data.addProperty("clientOid", text(order, "clientOid"));
        return data;
    }

    /** Fills a market order at the mark price: reduces first (realising PnL), then opens/increases. */
    private void fill(JsonObject order, String symbol, JsonObject contract, boolean buy, double size) {
        JsonObject p = positions.get(symbol);
        if (p == null) {
            p = new JsonObject();
            p.addProperty("symbol", symbol);
            fillDefaults(p);
            positions.put(symbol, p);
        }
        double qty = number(p, "currentQty");
        double entry = number(p, "avgEntryPrice");
        double mark = number(contract, "markPrice");
        double multiplier = number(contract, "multiplier");
        double direction = buy ? 1 : -1;
        if (qty == 0) {
            if (order.has("leverage")) p.addProperty("leverage", plain(number(order, "leverage")));
            if (order.has("marginMode")) p.addProperty("marginMode", text(order, "marginMode"));
        }
        if (qty * direction < 0) {
            double closed = Math.min(size, Math.abs(qty));
            // Realised PnL is only the price move on the closed part, with no trading or funding
            // fees, which KuCoin's realisedPnl includes. Closing 5 of a long 10 entered at 100,
            // with multiplier 1 and mark 110, adds (110 - 100) * 5 * 1 * 1 = 50.
            double realised = number(p, "realisedPnl") + (mark - entry) * closed * multiplier * Math.signum(qty);
            p.addProperty("realisedPnl", plain(realised));
            qty += direction * closed;
            size -= closed;
        }
        if (size > 0) {
            entry = (Math.abs(qty) * entry + size * mark) / (Math.abs(qty) + size);
            qty += direction * size;
        }
        p.addProperty("currentQty", plain(qty));
        p.addProperty("avgEntryPrice", plain(entry));
    }

    private JsonPrimitive setAutoDeposit(JsonObject request) {
        String symbol = text(request, "symbol");
        JsonObject p = positions.get(symbol);
        if (p == null || number(p, "currentQty") == 0) {
            throw new Fail(400, "400100", "No open position for " + symbol);
        }
        JsonElement status = request.get("status");
        if (status == null || !status.isJsonPrimitive() || !status.getAsJsonPrimitive().isBoolean()) {
            throw new Fail(400, "400100", "status must be true or false");
        }
        p.addProperty("autoDeposit", status.getAsBoolean());
        return new JsonPrimitive(true);
    }

    // ---- JSON helpers ----

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A number that may arrive as a JSON number or a string; missing counts as 0. */
    private static double number(JsonObject o, String name) {
        String s = text(o, name);
        return s == null ? 0 : new BigDecimal(s).doubleValue();
    }

    /** Rounds away floating-point noise and writes integers without ".0". */
    private static BigDecimal plain(double value) {
        BigDecimal b = BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0) : b;
    }
}
