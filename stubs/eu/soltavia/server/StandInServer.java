// Stand-in for the app's backend (service, licence gateway, reports, partners, asthma AI, report page, video calls) and for the weather and air-quality services, answering on this machine from in-memory state.
package eu.soltavia.server;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.PuffsDO;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StandInServer {

    /** Doctors known by their code: id, title, name, surname. */
    public static final Map<String, String[]> DOCTORS = new HashMap<>(Map.of(
            "D1001", new String[]{"doctor-1001", "dr", "Anna", "Nowak"},
            "D1002", new String[]{"doctor-1002", "dr hab.", "Jan", "Kowalski"}));
    /** Research programmes known by their partner code: research name, researcher name, terms. */
    public static final Map<String, String[]> PARTNERS = new HashMap<>(Map.of(
            "R2001", new String[]{"Air and asthma study", "Lung Health Institute",
                    "For twelve months the study reads your inhaler usages and the weather and air quality at each of them. You may leave at any time."}));
    /** Date of the terms in force, in epoch milliseconds. */
    public static long termsDate = 1577836800000L;

    /**
     * Every location or coordinate resolves to the nearest of these three fixed stations, whose
     * readings never change, unlike a live weather or air-quality service.
     */
    private static final String[] STATION_NAMES = {"Warsaw", "Berlin", "London"};
    /** latitude, longitude, temperature C, humidity %, pressure hPa, wind km/h, wind degrees, UV index, weather icon,
     *  pollen levels tree, grass, ragweed, mold (1-5), AQI, pm25, pm10, o3, no2, so2 (ug/m3). */
    private static final double[][] STATIONS = {
            {52.23, 21.01, 12, 71, 1016, 14, 250, 2, 7, 3, 2, 1, 2, 61, 18, 34, 41, 27, 6},
            {52.52, 13.40, 14, 65, 1012, 18, 230, 3, 4, 2, 3, 1, 2, 42, 10, 22, 58, 31, 4},
            {51.51, -0.13, 11, 80, 1009, 22, 200, 1, 12, 1, 2, 1, 3, 35, 8, 17, 49, 38, 3}};

    private static final Gson GSON = new Gson();
    private static final Map<String, String> userOfToken = new HashMap<>();
    private static final Map<String, List<String>> doctorsOf = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> reportsOf = new HashMap<>();
    private static final Map<String, Set<String>> partnersOf = new HashMap<>();
    private static final Map<String, String> nameOf = new HashMap<>();
    private static HttpServer server;
    private static String base;

    private StandInServer() {
    }

    /** Starts the server once and points the app's URL settings at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty("eu.soltavia.url.service", base + "service/");
        System.setProperty("eu.soltavia.url.gateway", base + "gateway/");
        System.setProperty("eu.soltavia.url.reports", base + "reports/");
        System.setProperty("eu.soltavia.url.partners", base + "partners/getUsersPartners");
        System.setProperty("eu.soltavia.url.ai", base + "ai/predict_for_mac");
        System.setProperty("eu.soltavia.url.report", base + "platform/UsagesReport?");
        System.setProperty("eu.soltavia.url.calls", base + "calls/join/");
        System.setProperty("eu.soltavia.url.weather", base + "weather/");
        System.setProperty("eu.soltavia.url.airquality", base);
        return base;
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String title, String body) {
            return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                    + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1).split("/"), query, exchange.getRequestHeaders(), body);
        } catch (RuntimeException e) {
            reply = Reply.json(400, map("status", "error", "message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static synchronized Reply answer(String method, String[] p, Map<String, String> q, Headers h, String body) {
        String section = p[0] + "/" + (p.length > 1 ? p[1] : "");
        // The calls that carry both a user id and a token tell whose token it is; partner calls carry the token alone.
        String user = first(h, "userid", "usr");
        String token = first(h, "auth");
        if (user != null && token != null) {
            userOfToken.put(token, user);
        }
        if ((p[0].equals("gateway") || p[0].equals("reports") || section.equals("partners/getUsersPartners")) && token == null) {
            return Reply.json(401, map("Status", "error", "Message", "Not signed in"));
        }
        if (user == null && token != null) {
            user = userOfToken.getOrDefault(token, token);
        }
        switch (section) {
            case "service/terms":
                return Reply.json(200, map("status", "ok", "date", termsDate));
            case "gateway/premium":
                // This licence server holds no licence and grants none: the list is empty and every activation is refused.
                if (method.equals("GET")) {
                    return Reply.json(200, map("Status", "ok", "Licenses", new Object[0]));
                }
                return Reply.json(200, map("Status", "error", "Code", 1, "Message", h.containsKey("code")
                        ? "No licence is held for device " + h.getFirst("code") : "No sample licence is available"));
            case "gateway/sendsms":
                return Reply.json(200, map("Status", "error", "Code", 403, "Message", "Guardian messages need a premium licence"));
            case "gateway/addusertopartner":
            case "gateway/gettermsforpartners":
                return partner(p[1], h.getFirst("partnersuserid"), user);
            case "partners/getUsersPartners":
                List<Object> joined = new ArrayList<>();
                for (String code : partnersOf.getOrDefault(user, Set.of())) {
                    joined.add(map("partnersUserId", code, "longTerms", base + "partners/terms/" + code,
                            "researchName", PARTNERS.get(code)[0], "researcherName", PARTNERS.get(code)[1]));
                }
                return Reply.json(200, map("partners", joined));
            case "partners/terms":
                String[] partner = PARTNERS.get(p[2]);
                return partner == null ? Reply.html(404, "Unknown programme", "")
                        : Reply.html(200, partner[0], "<p>" + esc(partner[1]) + "</p><p>" + esc(partner[2]) + "</p>");
            case "reports/reports":
                return Reply.json(200, map("reports", reportsOf.getOrDefault(user, List.of())));
            case "reports/notes":
                return note(user, h.getFirst("reportid"), body);
            case "reports/adddoctor":
                return addDoctor(user, h.getFirst("code"));
            case "reports/changenamefordoctor":
                nameOf.put(user, h.getFirst("name") + " " + h.getFirst("surname"));
                return Reply.json(200, map("status", "ok"));
            case "reports/getdoctors":
                List<Object> doctors = new ArrayList<>();
                for (String code : doctorsOf.getOrDefault(user, List.of())) {
                    String[] d = DOCTORS.get(code);
                    doctors.add(map("id", d[0], "Code", code, "title", d[1], "Name", d[2], "surname", d[3], "notes", List.of()));
                }
                return Reply.json(200, map("Doctors", doctors));
            case "ai/predict_for_mac":
                return predict(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data"));
            case "platform/UsagesReport":
                return usagesReport(q);
            case "platform/getReport":
                return reportFile(p[2].replace(".pdf", ""));
            case "calls/join":
                StringBuilder doctorList = new StringBuilder();
                for (String code : doctorsOf.getOrDefault(p.length > 2 ? p[2] : "", List.of())) {
                    doctorList.append("<li>").append(esc(String.join(" ", DOCTORS.get(code)[1], DOCTORS.get(code)[2], DOCTORS.get(code)[3]))).append("</li>");
                }
                return Reply.html(200, "Video consultation", "<p>Room " + esc(p.length > 2 ? p[2] : "-") + ", waiting for your doctor.</p><ul>"
                        + doctorList + "</ul><button onclick=\"closebtn.performClick()\">End call</button>");
            case "weather/locations":
            case "weather/currentconditions":
            case "weather/forecasts":
            case "weather/indices":
                return weather(p, q);
            default:
                if (p[0].equals("feed") && p.length > 1) {
                    return airQuality(p[1], q.get("token"));
                }
                return Reply.json(404, map("status", "error", "message", "No such path"));
        }
    }

    private static Reply partner(String call, String code, String user) {
        String[] partner = code == null ? null : PARTNERS.get(code);
        if (partner == null) {
            return Reply.json(404, map("Status", "error", "Message", "Unknown partner code"));
        }
        Set<String> joined = partnersOf.computeIfAbsent(user, u -> new LinkedHashSet<>());
        if (call.equals("addusertopartner")) {
            joined.add(code);
            return Reply.json(200, map("status", "ok"));
        }
        // An empty short text tells the app that this user has already used the code.
        return Reply.json(200, map("Status", "ok", "LongTerms", base + "partners/terms/" + code,
                "ShortTerms", joined.contains(code) ? "" : "I agree to take part in " + partner[0] + " run by " + partner[1]));
    }

    private static Reply addDoctor(String user, String code) {
        String[] d = code == null ? null : DOCTORS.get(code);
        if (d == null) {
            return Reply.json(404, map("Status", "error", "Message", "Unknown doctor code"));
        }
        List<String> mine = doctorsOf.computeIfAbsent(user, u -> new ArrayList<>());
        if (mine.contains(code)) {
            return Reply.json(200, map("Status", "error", "Message", "This doctor is already added"));
        }
        mine.add(code);
        return Reply.json(200, map("Status", "ok", "Message", "Doctor added", "doctorTitle", d[1], "doctorName", d[2], "doctorSurname", d[3]));
    }

    @SuppressWarnings("unchecked")
    private static Reply note(String author, String reportId, String text) {
        for (List<Map<String, Object>> reports : reportsOf.values()) {
            for (Map<String, Object> report : reports) {
                if (report.get("reportId").equals(reportId)) {
                    List<Object> notes = (List<Object>) report.get("notes");
                    // A note by the report's owner waits for the doctor's answer.
                    notes.add(map("date", System.currentTimeMillis(), "note", text,
                            "toAnswer", author.equals(report.get("userId")) ? 1L : 0L, "doctorId", author));
                    return Reply.json(200, map("notes", notes));
                }
            }
        }
        return Reply.json(404, map("status", "error", "message", "Unknown report"));
    }

    /** Renders the usages of the user in the range and keeps the report, shared with the doctor whose code is given. */
    private static Reply usagesReport(Map<String, String> q) {
        String user = q.get("userid");
        if (user == null || q.get("token") == null) {
            return Reply.html(401, "Usage report", "<p>Sign in to see your report.</p>");
        }
        userOfToken.put(q.get("token"), user);
        long to = q.containsKey("endDate") ? Long.parseLong(q.get("endDate")) : System.currentTimeMillis();
        long from = q.containsKey("startDate") ? Long.parseLong(q.get("startDate")) : 0;
        String[] doctor = q.get("code") == null ? null : DOCTORS.get(q.get("code"));
        List<String> lines = new ArrayList<>();
        lines.add("Patient: " + nameOf.getOrDefault(user, user));
        if (doctor != null) {
            lines.add("For: " + String.join(" ", doctor[1], doctor[2], doctor[3]));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        PuffsDO key = new PuffsDO();
        key.setUserId(user);
        int count = 0;
        long first = to;
        for (PuffsDO puff : new DynamoDBMapper().query(PuffsDO.class, new DynamoDBQueryExpression<PuffsDO>().withHashKeyValues(key))) {
            if (puff.getDate() != null && puff.getDate() >= from && puff.getDate() <= to) {
                count++;
                first = Math.min(first, puff.getDate().longValue());
                lines.add(format.format(new Date(puff.getDate().longValue())) + "  " + (puff.getMacAddress() == null ? "manual" : puff.getMacAddress())
                        + (puff.getTemp() == null ? "" : "  " + puff.getTemp() + " C") + (puff.getAirQuality() == null ? "" : "  AQI " + puff.getAirQuality()));
            }
        }
        from = from == 0 ? first : from;
        long days = Math.max(1, (to - from + 86399999L) / 86400000L);
        lines.add(1, format.format(new Date(from)) + " - " + format.format(new Date(to)) + ": " + count + " usages, "
                + String.format(Locale.US, "%.1f", count / (double) days) + " a day");
        String id = UUID.randomUUID().toString();
        Map<String, Object> report = map("reportId", id, "dateCreated", System.currentTimeMillis(), "userId", user, "from", from, "to", to,
                "private", doctor == null ? 1 : 0, "url", base + "platform/getReport/" + id + ".pdf", "notes", new ArrayList<>(), "text", lines);
        reportsOf.computeIfAbsent(user, u -> new ArrayList<>()).add(report);
        StringBuilder html = new StringBuilder();
        for (String line : lines) {
            html.append("<p>").append(esc(line)).append("</p>");
        }
        return Reply.html(200, "Usage report", html + "<a href=\"" + report.get("url") + "\">Save the report</a>");
    }

    /** The kept report as a one-page PDF. */
    @SuppressWarnings("unchecked")
    private static Reply reportFile(String reportId) {
        for (List<Map<String, Object>> reports : reportsOf.values()) {
            for (Map<String, Object> report : reports) {
                if (report.get("reportId").equals(reportId)) {
                    StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 16 TL (Usage report) '");
                    for (String line : (List<String>) report.get("text")) {
                        text.append(" (").append(line.replaceAll("[^ -~]", "?").replaceAll("([\\\\()])", "\\\\$1")).append(") '");
                    }
                    text.append(" ET");
                    String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                            "<</Length " + text.length() + ">>stream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
                    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
                    StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
                    for (int i = 0; i < objects.length; i++) {
                        xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
                        pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
                    }
                    pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(pdf.indexOf("xref\n")).append("\n%%EOF\n");
                    return new Reply(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.US_ASCII));
                }
            }
        }
        return Reply.json(404, map("status", "error", "message", "Unknown report"));
    }

    /** Risk from the posted weather and air: each factor's distance past a comfortable level, summed through a logistic curve. */
    private static Reply predict(JsonObject data) {
        Map<String, Double> terms = new LinkedHashMap<>();
        terms.put("pm25", number(data, "pm25") / 25);
        terms.put("pm10", number(data, "pm10") / 50);
        terms.put("o3", number(data, "o3") / 100);
        terms.put("no2", number(data, "no2") / 200);
        terms.put("so2", number(data, "so2") / 350);
        terms.put("airQuality", number(data, "airQuality") / 100);
        terms.put("temp", Math.max(0, 10 - number(data, "temp")) / 10);
        terms.put("humidity", Math.abs(number(data, "humidity") - 45) / 45);
        terms.put("pressure", Math.abs(number(data, "pressure") - 1013) / 20);
        terms.put("windSpeed", number(data, "windSpeed") / 30);
        double sum = terms.values().stream().mapToDouble(Double::doubleValue).sum();
        double risk = 1 / (1 + Math.exp(5 - sum));
        terms.replaceAll((name, value) -> sum == 0 ? 0 : value / sum);
        return Reply.json(200, map("predicted_probability", List.of(1 - risk, risk), "permutation_importances", terms));
    }

    private static Reply weather(String[] p, Map<String, String> q) {
        if (q.get("apikey") == null) {
            return Reply.json(401, map("Code", "Unauthorized", "Message", "Api key missing"));
        }
        if (p[1].equals("locations")) {
            String[] latLon = q.getOrDefault("q", "").split(",");
            int i = nearest(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            return Reply.json(200, map("Key", String.valueOf(i + 1), "LocalizedName", STATION_NAMES[i], "SupplementalAdminAreas", List.of()));
        }
        int key = Integer.parseInt(p[p[1].equals("indices") ? p.length - 2 : p.length - 1]);
        if (key < 1 || key > STATIONS.length) {
            return Reply.json(404, map("Code", "ServiceUnavailable", "Message", "Unknown location key"));
        }
        double[] s = STATIONS[key - 1];
        switch (p[1]) {
            case "currentconditions":
                return Reply.json(200, List.of(map("WeatherIcon", (int) s[8], "Temperature", map("Metric", map("Value", s[2], "Unit", "C")),
                        "RelativeHumidity", (int) s[3], "UVIndex", (int) s[7], "Pressure", map("Metric", map("Value", s[4], "Unit", "mb")),
                        "Wind", map("Direction", map("Degrees", (int) s[6]), "Speed", map("Metric", map("Value", s[5], "Unit", "km/h"))))));
            case "forecasts":
                if (p[3].equals("hourly")) {
                    return Reply.json(200, List.of(map("Temperature", map("Value", s[2], "Unit", "C"), "RelativeHumidity", (int) s[3])));
                }
                List<Object> airAndPollen = new ArrayList<>();
                airAndPollen.add(map("Name", "AirQuality", "Value", (int) s[13], "CategoryValue", (int) Math.min(6, 1 + s[13] / 50)));
                String[] pollen = {"Tree", "Grass", "Ragweed", "Mold"};
                for (int i = 0; i < pollen.length; i++) {
                    airAndPollen.add(map("Name", pollen[i], "Value", (int) s[9 + i], "CategoryValue", (int) s[9 + i]));
                }
                airAndPollen.add(map("Name", "UVIndex", "Value", (int) s[7], "CategoryValue", (int) Math.min(5, 1 + s[7] / 3)));
                return Reply.json(200, map("DailyForecasts", List.of(map("AirAndPollen", airAndPollen, "Sources", List.of(STATION_NAMES[key - 1] + " station")))));
            default:
                double level = Math.min(5, Math.max(Math.max(s[9], s[10]), Math.max(s[11], Math.max(s[12], 1 + s[13] / 50))));
                return Reply.json(200, List.of(map("Name", "Asthma Forecast", "Value", level, "CategoryValue", (int) level)));
        }
    }

    private static Reply airQuality(String geo, String token) {
        if (token == null || token.isEmpty()) {
            return Reply.json(200, map("status", "error", "data", "Invalid key"));
        }
        String[] latLon = geo.replace("geo:", "").split(";");
        int i = nearest(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        double[] s = STATIONS[i];
        return Reply.json(200, map("status", "ok", "data", map("aqi", (int) s[13], "idx", i + 1,
                "city", map("geo", List.of(s[0], s[1]), "name", STATION_NAMES[i]),
                "iaqi", map("pm25", map("v", s[14]), "pm10", map("v", s[15]), "o3", map("v", s[16]), "no2", map("v", s[17]), "so2", map("v", s[18])))));
    }

    private static int nearest(double lat, double lon) {
        int best = 0;
        for (int i = 1; i < STATIONS.length; i++) {
            if (distance(STATIONS[i], lat, lon) < distance(STATIONS[best], lat, lon)) {
                best = i;
            }
        }
        return best;
    }

    private static double distance(double[] station, double lat, double lon) {
        double x = (station[1] - lon) * Math.cos(Math.toRadians((station[0] + lat) / 2));
        return x * x + (station[0] - lat) * (station[0] - lat);
    }

    private static double number(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static String first(Headers headers, String... names) {
        for (String name : names) {
            if (headers.getFirst(name) != null) {
                return headers.getFirst(name);
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
