/*
 * Stub (part of the stand-in server, see StubServer): the weighing network API under /wn/api2/ as
 * Grip calls it: weighings at a weighbridge and manual mutations, recorded against the waybill's
 * key, the bridges nearest to a position, and the weighings per key. Envelope {"success":{..}} or
 * {"error":{"code","msg"}} (no "reply" wrapper); 5 ends the session. A bridge weighs the
 * vehicle as Store.grossWeight says (loaded) or at its empty weight (second weighing). A mutation
 * keeps the amount as sent and its netto in kilograms; its reply's "weight" is that netto, in whole
 * kilograms, which Grip keeps as the mutation's netto. The weighing or mutation that completes a
 * plain waybill ends it (see endIfPlain).
 */
package com.lanribex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Each request becomes one JSON reply: dispatch picks the handler by action, handle turns any
 * ApiError thrown below into the error envelope with its code, and an unknown action gives 101.
 * Weighings and mutations are appended to the shared st.weighings list. list_weighings filters
 * that list by key and keeps incomplete first weighings, whose finishdate falls back to t1;
 * waybillWeighings filters it by waybill serial and keeps only complete records. A type 4 weighing
 * stamps its type 3 first with a "second" serial, so each first can be completed once. gps_bridge
 * returns at most five bridges with a distance of 50000 or less, reported in metres, nearest
 * first, and gives 303 when none is that near.
 */
final class WnApi {

    private WnApi() {
    }

    static String handle(Store st, StubServer.Req r) throws JSONException {
        try {
            return new JSONObject().put("success", dispatch(st, r)).toString();
        } catch (ApiError e) {
            return new JSONObject().put("error", new JSONObject().put("code", e.code).put("msg", e.getMessage())).toString();
        }
    }

    private static JSONObject dispatch(Store st, StubServer.Req r) throws JSONException {
        Store.Session s = st.session(r.header("X-AccessToken"), 5);
        switch (r.action) {
            case "request_weighing/":
                return weigh(st, r);
            case "request_mutation/":
                return mutate(st, r);
            case "gps_bridge/":
                return bridges(st, r.needD("latitude"), r.needD("longitude"));
            case "list_weighings/": {
                String key = r.needP("key");
                JSONArray list = new JSONArray();
                for (JSONObject g : st.weighings) {
                    if (!g.getString("key").equals(key)) continue;
                    String t2 = g.getString("t2");
                    list.put(new JSONObject().put("weighing", new JSONObject().put("serial", g.getString("serial"))
                            .put("description", g.getString("description")).put("type", g.getInt("type"))
                            .put("bruto", g.getInt("bruto")).put("tarra", g.getInt("tarra")).put("netto", g.getInt("netto"))
                            .put("finishdate", t2.isEmpty() ? g.getString("t1") : t2).put("url", url(g))));
                }
                return new JSONObject().put("weighings", list);
            }
            default:
                throw new ApiError(101, "Unknown action " + r.action);
        }
    }

    private static String url(JSONObject g) throws JSONException {
        return "weighings/view/" + g.getString("serial");
    }

    private static JSONObject activeByKey(Store st, String key) {
        JSONObject w = st.waybillByKey(key);
        if (w == null) throw new ApiError(122, "Unknown waybill key");
        if (w.optInt("status") != Store.STATUS_ACTIVE) throw new ApiError(124, "The waybill has already ended");
        return w;
    }

    private static JSONObject record(Store st, StubServer.Req r, int type, String key) throws JSONException {
        return new JSONObject().put("serial", "W" + st.newId()).put("key", key).put("type", type)
                .put("description", r.p("description") == null ? "" : r.p("description"))
                .put("bridge", "").put("t1", "").put("t2", "").put("w1", JSONObject.NULL)
                .put("bruto", 0).put("tarra", 0).put("netto", 0).put("density", 1).put("unit_type", 1).put("complete", false);
    }

    /** Types 1 combination and 2 tarra weigh once; 3 first weighs loaded; 4 second completes a 3. */
    private static JSONObject weigh(Store st, StubServer.Req r) throws JSONException {
        String code = r.needP("locationcode");
        JSONObject bridge = null;
        for (JSONObject b : st.bridges) if (b.getString("locationcode").equalsIgnoreCase(code)) bridge = b;
        if (bridge == null) throw new ApiError(120, "Unknown weighbridge " + code);
        int type = AmV3Api.parseInt(r.p("weighingtype"));
        String key = r.needP("key");
        JSONObject g = record(st, r, type, key).put("bridge", bridge.getString("locationcode"));
        String now = Store.now();
        JSONObject w;
        if (type == 1 || type == 2 || type == 3) {
            w = activeByKey(st, key);
            int bruto = st.grossWeight(w);
            int tarra = st.material.get(w.getInt("vehicle_id")).getInt("tarra");
            if (type == 2) {
                tarra = AmV3Api.parseInt(r.p("tarraweight"));
                if (tarra <= 0) throw new ApiError(125, "Tarra weight missing");
            }
            if (type == 3) {
                g.put("w1", bruto).put("t1", now).put("bruto", bruto);
            } else {
                g.put("w1", tarra).put("w2", bruto).put("t2", now).put("bruto", bruto).put("tarra", tarra)
                        .put("netto", Math.max(0, bruto - tarra)).put("complete", true);
            }
        } else if (type == 4) {
            JSONObject first = st.weighing(key);
            if (first == null || first.getInt("type") != 3) throw new ApiError(122, "Unknown first weighing");
            if (first.has("second")) throw new ApiError(133, "The second weighing has already been made");
            w = st.waybills.get(first.getString("waybill"));
            int bruto = first.getInt("bruto");
            int tarra = st.material.get(w.getInt("vehicle_id")).getInt("tarra");
            g.put("w1", bruto).put("t1", first.getString("t1")).put("w2", tarra).put("t2", now).put("bruto", bruto)
                    .put("tarra", tarra).put("netto", Math.max(0, bruto - tarra)).put("complete", true);
            first.put("second", g.getString("serial"));
        } else {
            throw new ApiError(101, "Unsupported weighing type " + type);
        }
        g.put("waybill", w.getString("serial"));
        st.weighings.add(g);
        if (g.getBoolean("complete")) endIfPlain(st, w, now);
        // bruto of the reply: the reading this weighing took (a second weighing reads the empty vehicle)
        JSONObject out = new JSONObject().put("serial", g.getString("serial")).put("finishdate", now).put("url", url(g))
                .put("type", type).put("bruto", type == 4 ? g.getInt("w2") : g.getInt("bruto")).put("delay", 0);
        if (g.getBoolean("complete")) out.put("tarra", g.getInt("tarra")).put("netto", g.getInt("netto"));
        return new JSONObject().put("weighing", out);
    }

    private static JSONObject mutate(Store st, StubServer.Req r) throws JSONException {
        String key = r.needP("key");
        JSONObject w = activeByKey(st, key);
        String unit = r.needP("unittype");
        int unitType = unit.equals("kg") ? 1 : unit.equals("m3") ? 2 : unit.equals("t") ? 3 : 0;
        if (unitType == 0) throw new ApiError(111, "Unknown unit " + unit);
        double weight;
        try {
            weight = new BigDecimal(r.needP("weight")).doubleValue();
        } catch (NumberFormatException e) {
            throw new ApiError(113, "Invalid weight");
        }
        double density = st.templates.get(w.getString("template")).optDouble("density", 1);
        String now = Store.now();
        JSONObject g = record(st, r, 5, key).put("waybill", w.getString("serial")).put("w2", weight).put("t2", now)
                .put("netto", Math.round(Store.kilograms(weight, unitType, density))).put("density", density)
                .put("unit_type", unitType).put("complete", true)
                .put("origin_id", AmV3Api.parseInt(r.p("origin_id"))).put("destination_id", AmV3Api.parseInt(r.p("destination_id")));
        st.weighings.add(g);
        endIfPlain(st, w, now);
        return new JSONObject().put("mutation", new JSONObject().put("serial", g.getString("serial")).put("weight", g.getLong("netto"))
                .put("datetime", now).put("url", url(g)).put("density", density));
    }

    /**
     * Grip finishes a plain waybill (origin and destination not overridable, not repeating, no
     * origin weighing 1 or 2) on the device only: the weighing or mutation that completes it ends it here.
     */
    private static void endIfPlain(Store st, JSONObject w, String now) throws JSONException {
        JSONObject t = st.templates.get(w.getString("template"));
        JSONObject overridable = t.getJSONObject("settings").getJSONObject("overridablelocation");
        int moment = t.getJSONObject("settings").optInt("originweighing");
        if (overridable.optInt("overridable_herkomst") == 0 && overridable.optInt("overridable_bestemming") == 0
                && t.optInt("repetitive") == 0 && moment != 1 && moment != 2) {
            w.put("status", Store.STATUS_FINISHED).put("ended", now);
        }
    }

    private static JSONObject bridges(Store st, double lat, double lng) throws JSONException {
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject b : st.bridges) {
            double d = Store.distance(lat, lng, b.getDouble("latitude"), b.getDouble("longitude"));
            if (d <= 50000) near.add(new JSONObject().put("locationcode", b.getString("locationcode")).put("distance", Math.round(d))
                    .put("distance_type", "m").put("owner", b.getString("owner")).put("address", b.getString("address"))
                    .put("postalcode", b.getString("postalcode")).put("city", b.getString("city")));
        }
        if (near.isEmpty()) throw new ApiError(303, "No weighbridge within 50 km");
        near.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(5, near.size()); i++) list.put(near.get(i));
        return new JSONObject().put("bridges", new JSONObject().put("bridge", list));
    }

    /** The completed weighings and mutations of a waybill, in the AM v2 list_weighings form. */
    static JSONArray waybillWeighings(Store st, String waybillSerial) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject g : st.weighings) {
            if (!g.optString("waybill").equals(waybillSerial) || !g.getBoolean("complete")) continue;
            list.put(new JSONObject().put("weighing", new JSONObject().put("serial", g.getString("serial")).put("url", url(g))
                    .put("density", g.getDouble("density")).put("weighbridge", g.getString("bridge")).put("netto", g.getInt("netto"))
                    .put("weighing1", new JSONObject().put("weight", g.isNull("w1") ? "" : String.valueOf(g.getInt("w1")))
                            .put("datetime", Store.xml(g.getString("t1"))))
                    .put("weighing2", new JSONObject().put("weight", g.get("w2")).put("datetime", Store.xml(g.getString("t2"))))));
        }
        return list;
    }
}
