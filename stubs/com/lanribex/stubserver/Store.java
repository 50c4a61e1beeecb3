/*
 * Stub (part of the stand-in server, see StubServer): the in-memory state of the replacement for
 * Grip's back office (AM), weighing network (WN) and Freetrack servers. It is seeded from
 * seed.json at start and changed only by the requests; every reply is computed from it.
 */
package com.lanribex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    /** A device session opened by a registration code. */
    static final class Session {
        String token;
        int relationId, userId, vehicleId;
        boolean vehicleDevice;
        String pushToken = "";
        JSONObject meta = new JSONObject();
    }

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter XML_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final int STATUS_ACTIVE = 1, STATUS_FINISHED = 2, STATUS_ABORTED = 6;

    /** Version the app compares itself with (current_version/); tests may change it. */
    public final JSONObject version;
    final JSONObject ftConfig;
    final Map<Integer, JSONObject> relations = new LinkedHashMap<>();
    final Map<String, JSONObject> codes = new HashMap<>();
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> material = new LinkedHashMap<>();
    final Map<Integer, JSONObject> locations = new LinkedHashMap<>();
    final Map<String, JSONObject> templates = new LinkedHashMap<>();
    final List<JSONObject> bridges = new ArrayList<>();
    final List<JSONObject> addresses = new ArrayList<>();

    final Map<String, Session> sessions = new HashMap<>();
    /** Waybills (begeleidingsbrieven) by serial. */
    public final Map<String, JSONObject> waybills = new LinkedHashMap<>();
    /** Weighings and mutations, in the order they were made. */
    public final List<JSONObject> weighings = new ArrayList<>();
    public final Map<Integer, JSONObject> workPeriods = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> events = new LinkedHashMap<>();
    /** Freetrack tracks by the client's track UUID. */
    public final Map<String, JSONObject> tracks = new HashMap<>();
    /** Freetrack users by session id: name, license, license_country, telephone, code, validated. */
    public final Map<String, JSONObject> ftUsers = new HashMap<>();
    /** Last alive message per session token. */
    public final Map<String, JSONObject> alive = new HashMap<>();
    /** Last known position per vehicle id: {latitude, longitude}. */
    final Map<Integer, double[]> positions = new HashMap<>();

    /** Modification counter behind the delta-sync "syncdate" of material and locations. */
    int rev = 1;
    private int nextId = 5000;
    private int nextSerial = 24000001;
    private final SecureRandom random = new SecureRandom();

    Store(JSONObject seed) throws JSONException {
        version = seed.getJSONObject("version");
        ftConfig = seed.getJSONObject("ft_config");
        for (JSONObject o : list(seed, "relations")) relations.put(o.getInt("id"), o);
        for (JSONObject o : list(seed, "codes")) codes.put(o.getString("code"), o);
        for (JSONObject o : list(seed, "users")) users.put(o.getInt("id"), o);
        for (JSONObject o : list(seed, "material")) {
            o.put("rev", rev);
            material.put(o.getInt("id"), o);
            if (o.has("latitude")) positions.put(o.getInt("id"), new double[]{o.getDouble("latitude"), o.getDouble("longitude")});
        }
        for (JSONObject o : list(seed, "locations")) {
            o.put("rev", rev).put("deleted", 0);
            locations.put(o.getInt("id"), o);
        }
        for (JSONObject o : list(seed, "templates")) templates.put(o.getString("serial"), o);
        bridges.addAll(list(seed, "bridges"));
        addresses.addAll(list(seed, "addresses"));
        for (JSONObject f : list(seed, "freights")) {
            JSONObject t = templates.get(f.getString("template"));
            createWaybill(t, f.getInt("vehicle_id"), f.getInt("user_id"), f.optInt("origin_id", -1), f.optInt("destination_id", -1),
                    LocalDateTime.now().toLocalDate().toString(), LocalDateTime.now().toLocalDate().toString());
        }
    }

    static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    int newId() { return nextId++; }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String now() { return LocalDateTime.now().withNano(0).format(DATE_TIME); }

    /** "yyyy-MM-dd HH:mm:ss" to the app's XML form "yyyy-MM-dd'T'HH:mm:ss" ("" stays ""). */
    static String xml(String dateTime) { return dateTime.isEmpty() ? "" : dateTime.replace(' ', 'T'); }

    // ---- sessions and master data --------------------------------------------------------------

    Session session(String token, int errorCode) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new ApiError(errorCode, "Invalid or expired access token");
        return s;
    }

    Session openSession(int relationId) {
        Session s = new Session();
        s.token = newToken();
        s.relationId = relationId;
        sessions.put(s.token, s);
        return s;
    }

    boolean visibleRelation(int own, int other) {
        if (own == other) return true;
        JSONArray partners = relations.get(own).optJSONArray("partners");
        for (int i = 0; partners != null && i < partners.length(); i++) if (partners.optInt(i) == other) return true;
        return false;
    }

    JSONObject template(String serial, Session s) {
        JSONObject t = serial == null ? null : templates.get(serial);
        return t != null && visibleRelation(s.relationId, t.optInt("relation_id")) ? t : null;
    }

    JSONObject truck(int id, int relationId) {
        JSONObject m = material.get(id);
        return m != null && m.optInt("type") == 1 && m.optInt("relation_id") == relationId ? m : null;
    }

    JSONObject location(int id, Session s) {
        JSONObject l = locations.get(id);
        return l != null && l.optInt("deleted") == 0 && visibleRelation(s.relationId, l.optInt("relation_id")) ? l : null;
    }

    static String country(String code) {
        switch (code.toUpperCase()) {
            case "NL": return "Nederland";
            case "BE": return "België";
            case "DE": return "Duitsland";
            default: return code;
        }
    }

    /** The name of the driver on a vehicle: the user of a session that holds it. */
    String driverName(int vehicleId) {
        for (Session s : sessions.values()) {
            if (s.vehicleId == vehicleId && s.userId > 0) return users.get(s.userId).optString("name");
        }
        return "";
    }

    boolean activeSession(int vehicleId) {
        for (Session s : sessions.values()) if (s.vehicleId == vehicleId) return true;
        return false;
    }

    // ---- waybills -----------------------------------------------------------------------------

    JSONObject activeWaybill(int vehicleId) {
        for (JSONObject w : waybills.values()) {
            if (w.optInt("vehicle_id") == vehicleId && w.optInt("status") == STATUS_ACTIVE) return w;
        }
        return null;
    }

    /** Makes a waybill from a template for a vehicle: serial, key, UUID and signing tokens. */
    JSONObject createWaybill(JSONObject t, int vehicleId, int userId, int originId, int destinationId,
                             String startDate, String endDate) throws JSONException {
        String serial = String.valueOf(nextSerial++);
        JSONObject signatures = new JSONObject();
        for (int i = 1; i <= 4; i++) signatures.put("signature" + i, newToken().substring(0, 12));
        JSONObject w = new JSONObject()
                .put("serial", serial).put("key", "K" + newToken().substring(0, 15).toUpperCase())
                .put("uuid", UUID.randomUUID().toString().toUpperCase())
                .put("referencenumber", "BGB-" + serial).put("template", t.getString("serial"))
                .put("relation_id", material.get(vehicleId).optInt("relation_id"))
                .put("vehicle_id", vehicleId).put("user_id", userId)
                .put("origin_id", originId).put("destination_id", destinationId)
                .put("start_date", startDate).put("end_date", t.getJSONObject("settings").optInt("no_end_date") == 1 ? "" : endDate)
                .put("estimated_weight", "").put("estimated_weights", new JSONArray())
                .put("notes", new JSONArray()).put("signatures", signatures).put("signed", new JSONObject())
                .put("status", STATUS_ACTIVE).put("created", now());
        waybills.put(serial, w);
        return w;
    }

    /** The template's settings with the 0/1 flags as JSON booleans (the AM v3 form). */
    static JSONObject booleanSettings(JSONObject settings) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = settings.get(k);
            if (v instanceof JSONObject) out.put(k, booleanSettings((JSONObject) v));
            else if (k.equals("weighingtype") || k.equals("originweighing") || k.equals("autofinishgpsdistance")) out.put(k, v);
            else out.put(k, settings.getInt(k) == 1);
        }
        return out;
    }

    /** Kilograms of an amount in a unit type (1 kg, 2 m3, 3 tonne; 0 counts as kg). */
    static double kilograms(double amount, int unitType, double density) {
        if (unitType == 2) return amount * density * 1000;
        if (unitType == 3) return amount * 1000;
        return amount;
    }

    /**
     * What a weighbridge reads for the loaded vehicle of a waybill: the vehicle's empty weight plus
     * the load, which is the waybill's estimated amount when one is set and otherwise 60% of the
     * vehicle's maximum load.
     */
    int grossWeight(JSONObject waybill) {
        JSONObject v = material.get(waybill.optInt("vehicle_id"));
        JSONObject t = templates.get(waybill.optString("template"));
        String estimate = waybill.optString("estimated_weight");
        double load = estimate.isEmpty()
                ? v.optDouble("max_tonnage", 0) * 600
                : kilograms(Double.parseDouble(estimate), t.optInt("unit_type"), t.optDouble("density", 1));
        return (int) Math.round(v.optInt("tarra") + load);
    }

    JSONObject waybillByKey(String key) {
        for (JSONObject w : waybills.values()) if (w.optString("key").equals(key)) return w;
        return null;
    }

    JSONObject weighing(String serial) {
        for (JSONObject w : weighings) if (w.optString("serial").equals(serial)) return w;
        return null;
    }

    // ---- geography ----------------------------------------------------------------------------

    /** Distance in metres between two WGS84 points. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Records a reported position for the session's vehicle (shown on the loader's map). */
    void position(Session s, double lat, double lng) {
        if (s.vehicleId > 0 && !Double.isNaN(lat) && !Double.isNaN(lng)) positions.put(s.vehicleId, new double[]{lat, lng});
    }
}
