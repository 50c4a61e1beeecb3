/*
 * Stub (part of the stand-in server, see StubServer): the back office API v3 under /am/api3/ as
 * Grip calls it: sessions, templates, the session's waybill, notes, estimated weights, work
 * periods and their events, and the loader's freights. Envelope {"status":"OK","result":{..}} or
 * {"status":"ERROR","error":{"code","msg"}}; 202 ends the session. vehicle/check stands in for a
 * licence server and always refuses.
 */
package com.lanribex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.ArrayList;

final class AmV3Api {

    private AmV3Api() {
    }

    static String handle(Store st, StubServer.Req r) throws JSONException {
        try {
            JSONObject result = dispatch(st, r);
            return new JSONObject().put("status", "OK").put("result", result).toString();
        } catch (ApiError e) {
            return new JSONObject().put("status", "ERROR")
                    .put("error", new JSONObject().put("code", e.code).put("msg", e.getMessage())).toString();
        }
    }

    private static JSONObject dispatch(Store st, StubServer.Req r) throws JSONException {
        if (r.action.equals("session/register_code")) return registerCode(st, r.q("code"));
        Store.Session s = st.session(r.header("X-AccessToken"), 202);
        JSONObject b = r.json();
        JSONObject res = new JSONObject();
        switch (r.action) {
            case "session/unregister":
                st.sessions.remove(s.token);
                return res;
            case "session/register_user": {
                if (!s.vehicleDevice) throw new ApiError(400, "This device is not registered for a vehicle");
                for (JSONObject u : st.users.values()) {
                    if (u.optInt("relation_id") == s.relationId && u.optString("pin").equals(r.q("pin"))) {
                        s.userId = u.getInt("id");
                        return res.put("user", user(u));
                    }
                }
                throw new ApiError(204, "Unknown PIN code");
            }
            case "session/unregister_user":
                s.userId = 0;
                return res;
            case "session/update":
                s.pushToken = b.optString("push_token", s.pushToken);
                if (b.has("meta")) s.meta = b.getJSONObject("meta");
                return res;
            case "session/register_vehicle": {
                JSONObject v = st.truck(parseInt(r.q("vehicle_id")), s.relationId);
                if (v == null) throw new ApiError(400, "Unknown vehicle");
                s.vehicleId = v.getInt("id");
                return res;
            }
            case "session/unregister_vehicle":
                if (!s.vehicleDevice) s.vehicleId = 0;
                return res;
            case "vehicle/check":
                // Licence server stand-in: no vehicle holds a tracking licence here.
                throw new ApiError(603, "No tracking licence for this vehicle");
            case "template/all":
                return templates(st, s, parseInt(r.q("limit")), parseInt(r.q("offset")));
            case "template/details": {
                JSONObject t = st.template(r.q("serial"), s);
                if (t == null) throw new ApiError(400, "Unknown template");
                JSONObject d = new JSONObject().put("key", t.getString("key")).put("relation_id", t.getInt("relation_id"))
                        .put("repetitive", t.getInt("repetitive")).put("unit_type", t.getInt("unit_type"))
                        .put("planned", t.getInt("planned"))
                        .put("orig", templateLocations(st, t.getJSONArray("orig")))
                        .put("dest", templateLocations(st, t.getJSONArray("dest")));
                return res.put("template", d);
            }
            case "waybill/get": {
                JSONObject w = st.activeWaybill(s.vehicleId);
                return res.put("serial", w == null ? JSONObject.NULL : w.getString("serial"));
            }
            case "waybill/get_current": {
                JSONObject w = st.activeWaybill(s.vehicleId);
                if (w == null) throw new ApiError(400, "No active waybill for this vehicle");
                return current(st, w);
            }
            case "waybill/save_estimated_weight": {
                JSONObject w = waybill(st, s, b.optString("waybill_serial"));
                JSONObject t = st.templates.get(w.getString("template"));
                double density = t.optDouble("density", 1);
                JSONObject e = new JSONObject().put("id", st.newId()).put("density", density)
                        .put("weight", Store.kilograms(b.optDouble("weight", 0), b.optInt("unity_type"), density))
                        .put("date", Store.now()).put("location_id", b.optInt("location_id", -1));
                w.getJSONArray("estimated_weights").put(e);
                return e;
            }
            case "waybill/add_note": {
                JSONObject w = waybill(st, s, b.optString("waybill_serial"));
                JSONObject n = new JSONObject().put("id", st.newId()).put("message", b.optString("message"))
                        .put("date", Store.now()).put("user_id", s.userId)
                        .put("latitude", b.optDouble("latitude", -1000)).put("longitude", b.optDouble("longitude", -1000));
                w.getJSONArray("notes").put(n);
                return res.put("id", n.getInt("id"));
            }
            case "workperiod/start": {
                int id = st.newId();
                st.workPeriods.put(id, new JSONObject().put("id", id).put("token", s.token).put("user_id", s.userId)
                        .put("vehicle_id", s.vehicleId).put("start", b.optString("start")).put("end", ""));
                return res.put("workperiodId", id);
            }
            case "workperiod/update":
                workPeriod(st, s, b.optInt("workperiodId", -1)).put("end", b.optString("end"));
                return res;
            case "workperiod/logevents":
                return logEvents(st, s, b);
            case "freight/all":
                return freights(st, s, r.q("serial"), true);
            case "freight/all_locations":
                return freights(st, s, r.q("serial"), false);
            case "freight/finish": {
                JSONObject w = st.waybills.get(b.optString("serial"));
                if (w == null || w.optInt("relation_id") != s.relationId) throw new ApiError(400, "Unknown freight");
                if (w.optInt("status") != Store.STATUS_ACTIVE) throw new ApiError(400, "This freight has already ended");
                w.put("status", Store.STATUS_FINISHED).put("finished_by", s.userId).put("ended", Store.now());
                return res;
            }
            case "freight/list_vehicles": {
                JSONArray list = new JSONArray();
                for (JSONObject m : st.material.values()) {
                    if (m.optInt("type") != 1 || m.optInt("relation_id") != s.relationId) continue;
                    int id = m.getInt("id");
                    list.put(new JSONObject().put("id", id).put("relation_id", s.relationId).put("kenteken", m.getString("license"))
                            .put("reference", m.getString("reference")).put("merk", m.getString("brand")).put("type", m.getString("model"))
                            .put("shortcode", m.getString("countrycode")).put("active_session", st.activeSession(id) ? 1 : 0)
                            .put("active_waybill", st.activeWaybill(id) != null ? 1 : 0).put("driver", st.driverName(id)));
                }
                return res.put("vehicles", list);
            }
            default:
                throw new ApiError(400, "Unknown action " + r.action);
        }
    }

    private static JSONObject registerCode(Store st, String code) throws JSONException {
        JSONObject c = code == null ? null : st.codes.get(code);
        if (c == null) throw new ApiError(203, "Unknown registration code");
        JSONObject res = new JSONObject();
        Store.Session s;
        if (c.has("user_id")) {
            JSONObject u = st.users.get(c.getInt("user_id"));
            s = st.openSession(u.getInt("relation_id"));
            s.userId = u.getInt("id");
            res.put("user", user(u));
        } else {
            JSONObject v = st.material.get(c.getInt("vehicle_id"));
            s = st.openSession(v.getInt("relation_id"));
            s.vehicleId = v.getInt("id");
            s.vehicleDevice = true;
            res.put("vehicle", new JSONObject().put("id", s.vehicleId).put("license", v.getString("license"))
                    .put("country_code", v.getString("countrycode")).put("reference", v.getString("reference"))
                    .put("tarra", v.getInt("tarra")).put("volume", v.get("volume")).put("max_tonnage", v.get("max_tonnage")));
        }
        JSONObject rel = st.relations.get(s.relationId);
        res.put("access_token", s.token).put("relation", new JSONObject().put("id", s.relationId).put("name", rel.getString("name"))
                .put("address", rel.getString("address")).put("postalcode", rel.getString("postalcode")).put("city", rel.getString("city")));
        return res;
    }

    private static JSONObject user(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                .put("telephone", u.getString("telephone")).put("type", u.getInt("type"));
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject templates(Store st, Store.Session s, int limit, int offset) throws JSONException {
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject t : st.templates.values()) if (st.template(t.getString("serial"), s) != null) visible.add(t);
        JSONArray page = new JSONArray();
        int end = limit > 0 ? Math.min(visible.size(), offset + limit) : visible.size();
        for (int i = Math.max(0, offset); i < end; i++) {
            JSONObject t = visible.get(i);
            JSONObject item = new JSONObject().put("ref", t.getString("reference")).put("sn", t.getString("serial"))
                    .put("prod", t.getString("product")).put("asn", t.getString("asn"));
            item.put("orig", endpoint(st, t.getJSONArray("orig")));
            item.put("dest", endpoint(st, t.getJSONArray("dest")));
            page.put(item);
        }
        return new JSONObject().put("count", visible.size()).put("templates", page);
    }

    /** The list form of a template's first origin or destination: name and gps. */
    private static Object endpoint(Store st, JSONArray ids) throws JSONException {
        if (ids.length() == 0) return JSONObject.NULL;
        JSONObject l = st.locations.get(ids.getInt(0));
        return new JSONObject().put("name", l.getString("name"))
                .put("gps", new JSONObject().put("lat", l.get("latitude")).put("lng", l.get("longitude")));
    }

    private static JSONArray templateLocations(Store st, JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject l = st.locations.get(ids.getInt(i));
            out.put(new JSONObject().put("id", l.getInt("id")).put("name", l.getString("name")).put("street", l.getString("street"))
                    .put("housenr", l.getString("housenr")).put("postalcode", l.getString("zipcode")).put("city", l.getString("city"))
                    .put("email", l.getString("email")).put("relation_id", l.getInt("relation_id"))
                    .put("gps", new JSONObject().put("lat", l.get("latitude")).put("lng", l.get("longitude"))));
        }
        return out;
    }

    static JSONObject waybill(Store st, Store.Session s, String serial) {
        JSONObject w = serial == null ? null : st.waybills.get(serial);
        if (w == null || w.optInt("relation_id") != s.relationId) throw new ApiError(400, "Unknown waybill");
        return w;
    }

    /** A waybill as waybill/get_current gives it, with its template. */
    private static JSONObject current(Store st, JSONObject w) throws JSONException {
        JSONObject t = st.templates.get(w.getString("template"));
        JSONObject template = new JSONObject().put("serial", t.getString("serial")).put("key", t.getString("key"))
                .put("reference", t.getString("reference")).put("wastecode", t.getString("wastecode"))
                .put("product", t.getString("product")).put("relation_id", t.getInt("relation_id"))
                .put("repetitive", t.getInt("repetitive") == 1).put("unit_type", t.getInt("unit_type"));
        JSONObject wb = new JSONObject().put("settings", Store.booleanSettings(t.getJSONObject("settings")))
                .put("serial", w.getString("serial")).put("UUID", w.getString("uuid"))
                .put("referencenumber", w.getString("referencenumber")).put("dispensation", t.getString("dispensation"))
                .put("processing_method", t.getString("processing_method")).put("euralcode", t.getString("euralcode"))
                .put("key", w.getString("key")).put("amount", t.getString("amount"))
                .put("goods_item_designation", t.getString("goods_item_designation"))
                .put("end_date", w.getString("end_date")).put("estimated_weight", w.getString("estimated_weight"))
                .put("check_load", t.getInt("checkload") == 1).put("freetrack", t.getInt("freetrack") == 1)
                .put("signatures", w.getJSONObject("signatures"))
                .put("origin", fullLocation(st, w.getInt("origin_id")))
                .put("destination", fullLocation(st, w.getInt("destination_id")));
        JSONArray estimates = new JSONArray();
        JSONArray src = w.getJSONArray("estimated_weights");
        for (int i = 0; i < src.length(); i++) {
            JSONObject e = src.getJSONObject(i);
            estimates.put(new JSONObject().put("density", e.get("density")).put("weight", e.get("weight"))
                    .put("date", e.getString("date")).put("location_id", e.getInt("location_id")));
        }
        wb.put("estimated_weights", estimates);
        return new JSONObject().put("template", template).put("waybill", wb);
    }

    private static Object fullLocation(Store st, int id) throws JSONException {
        JSONObject l = st.locations.get(id);
        if (l == null) return JSONObject.NULL;
        return new JSONObject().put("id", id).put("name", l.getString("name")).put("street", l.getString("street"))
                .put("housenr", l.getString("housenr")).put("zipcode", l.getString("zipcode")).put("city", l.getString("city"))
                .put("descr", l.getString("descr")).put("email", l.getString("email")).put("country_code", l.getString("countrycode"))
                .put("country", Store.country(l.getString("countrycode"))).put("latitude", l.getDouble("latitude"))
                .put("longitude", l.getDouble("longitude")).put("relation_id", l.getInt("relation_id"));
    }

    private static JSONObject workPeriod(Store st, Store.Session s, int id) {
        JSONObject p = st.workPeriods.get(id);
        if (p == null || !p.optString("token").equals(s.token)) throw new ApiError(400, "Unknown work period");
        return p;
    }

    /** Stores or updates the events of a work period; answers {refid, id} for each. */
    private static JSONObject logEvents(Store st, Store.Session s, JSONObject b) throws JSONException {
        int periodId = b.optInt("workperiodId", -1);
        workPeriod(st, s, periodId);
        JSONArray in = b.optJSONArray("events");
        JSONArray data = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            int refId = e.getInt("refId");
            JSONObject known = st.events.get(e.optInt("id", -1));
            if (known == null) {
                for (JSONObject o : st.events.values()) {
                    if (o.optInt("workperiodId") == periodId && o.optInt("refId") == refId) known = o;
                }
            }
            int id = known != null ? known.getInt("id") : st.newId();
            e.put("id", id).put("workperiodId", periodId);
            st.events.put(id, e);
            data.put(new JSONObject().put("refid", refId).put("id", id));
        }
        return new JSONObject().put("data", data);
    }

    /** The relation's active waybills (of one template when serial is given) as freights. */
    private static JSONObject freights(Store st, Store.Session s, String serial, boolean full) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject w : st.waybills.values()) {
            if (w.optInt("status") != Store.STATUS_ACTIVE || w.optInt("relation_id") != s.relationId) continue;
            if (serial != null && !serial.isEmpty() && !serial.equals(w.getString("template"))) continue;
            JSONObject v = st.material.get(w.getInt("vehicle_id"));
            double[] pos = st.positions.get(w.getInt("vehicle_id"));
            String lat = pos == null ? "" : String.valueOf(pos[0]), lng = pos == null ? "" : String.valueOf(pos[1]);
            if (!full) {
                list.put(new JSONObject().put("license", v.getString("license")).put("country_code", v.getString("countrycode"))
                        .put("latitude", lat).put("longitude", lng));
                continue;
            }
            JSONObject t = st.templates.get(w.getString("template"));
            JSONObject driver = st.users.get(w.getInt("user_id"));
            double total = 0;
            for (JSONObject g : st.weighings) {
                if (g.optString("waybill").equals(w.getString("serial")) && g.optBoolean("complete")) {
                    total += g.getDouble("netto"); // kilograms, for weighings and mutations alike
                }
            }
            list.put(new JSONObject().put("serial", w.getString("serial")).put("waste_code", t.getString("euralcode"))
                    .put("reference", w.getString("referencenumber"))
                    .put("vehicle", new JSONObject().put("license", v.getString("license"))
                            .put("country_code", v.getString("countrycode")).put("reference", v.getString("reference")))
                    .put("product", new JSONObject().put("name", t.getString("product")))
                    .put("origin", new JSONObject().put("name", name(st, w.getInt("origin_id"))))
                    .put("destination", new JSONObject().put("name", name(st, w.getInt("destination_id"))))
                    .put("latitude", lat).put("longitude", lng)
                    .put("drivername", driver == null ? "" : driver.getString("name")).put("total_weight", Math.round(total)));
        }
        return new JSONObject().put("freights", list);
    }

    private static String name(Store st, int locationId) {
        JSONObject l = st.locations.get(locationId);
        return l == null ? "" : l.optString("name");
    }
}
