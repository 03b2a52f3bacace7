/*
 * Stand-in for the invoice service (HTTP/JSON) on 127.0.0.1:18080, with its own small registry of
 * issued invoices. POST /invoice/auth verifies the posted invoice against the registry; POST
 * /invoice/update posts, reverses or rolls out each invoice of an invoiceList. Each reply is one
 * line: {"code":..,"message":..} (verification adds invoiceInfo, a JSON text).
 */
package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InvoiceServiceStub {

    public static final int PORT = 18080;
    private static final Gson GSON = new Gson();
    /** Issued invoices by "code/number". */
    private static final Map<String, Map<String, String>> REGISTRY = new ConcurrentHashMap<>();
    private static HttpServer server;

    static {
        issue("044031900111", "10000001", "2026-11-28", "113.00", "100.00", "13.00");
        issue("044031900111", "10000002", "2026-11-29", "106.00", "100.00", "6.00");
        issue("044031900222", "20000001", "2026-11-30", "226.00", "200.00", "26.00");
        issue("044031900222", "20000002", "2026-11-30", "103.00", "100.00", "3.00");
    }

    private static void issue(String code, String number, String date, String total, String net, String tax) {
        Map<String, String> invoice = new ConcurrentHashMap<>();
        invoice.put("billingDate", date);
        invoice.put("totalAmount", total);
        invoice.put("taxCode", net);
        invoice.put("totalTax", tax);
        invoice.put("state", "0");
        REGISTRY.put(code + "/" + number, invoice);
    }

    /** The registry entry of an issued invoice, or null. */
    public static Map<String, String> invoice(String code, String number) {
        return REGISTRY.get(code + "/" + number);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/invoice/auth", exchange -> handle(exchange, InvoiceServiceStub::verify));
        server.createContext("/invoice/update", exchange -> handle(exchange, InvoiceServiceStub::update));
        server.start();
    }

    private static void handle(HttpExchange exchange, Function<Map<String, Object>, Map<String, Object>> action)
            throws IOException {
        Map<String, Object> reply;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            reply = action.apply(GSON.fromJson(in, Map.class));
        } catch (RuntimeException e) {
            reply = answer("400", "Malformed request: " + e.getMessage());
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, Object> verify(Map<String, Object> request) {
        for (String field : new String[] {"invoiceCode", "invoiceNumber", "billingDate", "totalAmount"}) {
            if (request.get(field) == null || request.get(field).toString().isEmpty()) {
                return answer("400", "Missing field: " + field);
            }
        }
        Map<String, String> invoice = invoice((String) request.get("invoiceCode"), (String) request.get("invoiceNumber"));
        if (invoice == null) {
            return answer("404", "Invoice not found");
        }
        if (!invoice.get("billingDate").equals(request.get("billingDate"))
                || new BigDecimal(invoice.get("totalAmount")).compareTo(new BigDecimal((String) request.get("totalAmount"))) != 0) {
            return answer("409", "Invoice data do not match");
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("InvoiceCode", (String) request.get("invoiceCode"));
        info.put("InvoiceNumber", (String) request.get("invoiceNumber"));
        info.put("State", invoice.get("state"));
        info.put("TotalAmount", invoice.get("totalAmount"));
        info.put("TotalTax", invoice.get("totalTax"));
        Map<String, Object> reply = answer("200", "Success");
        reply.put("invoiceInfo", GSON.toJson(info));
        return reply;
    }

    /** Checks every listed invoice first, so an unknown one changes nothing. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> update(Map<String, Object> request) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) request.get("invoiceList");
        if (list == null || list.isEmpty()) {
            return answer("400", "Missing field: invoiceList");
        }
        for (Map<String, Object> item : list) {
            if (invoice((String) item.get("invoiceCode"), (String) item.get("invoiceNumber")) == null) {
                return answer("404", "Invoice not found: " + item.get("invoiceCode") + "/" + item.get("invoiceNumber"));
            }
        }
        for (Map<String, Object> item : list) {
            Map<String, String> invoice = invoice((String) item.get("invoiceCode"), (String) item.get("invoiceNumber"));
            if (item.containsKey("acctIptout")) {
                invoice.put("acctIptout", (String) item.get("acctIptout"));
            } else if ("1".equals(item.get("postStatus"))) {
                invoice.put("postStatus", "1");
                invoice.put("postDate", (String) item.get("postDate"));
            } else {
                invoice.put("postStatus", (String) item.get("postStatus"));
                invoice.remove("postDate");
            }
        }
        return answer("200", "Success");
    }

    private static Map<String, Object> answer(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Invoice service stand-in listening on http://127.0.0.1:" + PORT + "/invoice/");
    }
}
