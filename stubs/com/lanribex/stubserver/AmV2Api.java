/*
 * Stub (part of the stand-in server, see StubServer): the back office API v2 under /am/api2/ as
 * Grip calls it: settings, version, trucks/trailers and locations (delta sync), deploying a
 * template into a waybill and finishing, aborting, signing and updating it, and the weighings of
 * a waybill. Named path parameters "key:value/"; envelope {"reply":{"success":{..}}} or
 * {"reply":{"error":{"code","msg"}}}; 3 and 18 end the session.
 */
package com.lanribex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

final class AmV2Api {

    private AmV2Api() {
    }

    static String handle(Store st, StubServer.Req r) throws JSONException {
        JSONObject reply = new JSONObject();
        try {
            reply.put("success", dispatch(st, r));
        } catch (ApiError e) {
            reply.put("error", new JSONObject().put("code", e.code).put("msg", e.getMessage()));
        }
        return new JSONObject().put("reply", reply).toString();
    }

    private static JSONObject dispatch(Store st, StubServer.Req r) throws JSONException {
        Store.Session s = st.session(r.header("X-AccessToken"), 3);
        JSONObject res = new JSONObject();
        switch (r.action) {
            case "settings/":
                return res.put("settings", st.relations.get(s.relationId).getJSONObject("settings"));
            case "current_version/":
                return res.put("version", st.version.getString("version")).put("min_version", st.version.optString("min_version"));
            case "list_material/": {
                int type = AmV3Api.parseInt(r.p("type")), since = AmV3Api.parseInt(r.p("syncdate"));
                JSONArray list = new JSONArray();
                for (JSONObject m : st.material.values()) {
                    if (m.optInt("type") != type || m.optInt("relation_id") != s.relationId || m.optInt("rev") <= since) continue;
                    list.put(new JSONObject().put("id", m.getInt("id")).put("deleted", 0).put("license", m.getString("license"))
                            .put("brand", m.getString("brand")).put("model", m.getString("model")).put("reference", m.getString("reference"))
                            .put("tarra", m.getInt("tarra")).put("volume", m.get("volume")).put("max_tonnage", m.get("max_tonnage"))
                            .put("countrycode", m.getString("countrycode")));
                }
                return res.put("material", list).put("syncdate", String.valueOf(st.rev));
            }
            case "list_locations/": {
                int relationId = r.p("relation_id") != null ? AmV3Api.parseInt(r.p("relation_id")) : s.relationId;
                if (!st.visibleRelation(s.relationId, relationId)) throw new ApiError(15, "Not a partner relation");
                int since = AmV3Api.parseInt(r.p("syncdate"));
                JSONArray list = new JSONArray();
                for (JSONObject l : st.locations.values()) {
                    if (l.optInt("relation_id") != relationId || l.optInt("rev") <= since || l.optBoolean("single_use")) continue;
                    list.put(new JSONObject().put("location", location(l)));
                }
                return res.put("locations", list).put("syncdate", String.valueOf(st.rev));
            }
            case "add_location/": {
                int relationId = r.p("relation_id") != null ? AmV3Api.parseInt(r.p("relation_id")) : s.relationId;
                if (!st.visibleRelation(s.relationId, relationId)) throw new ApiError(15, "Not a partner relation");
                JSONObject l = new JSONObject().put("id", st.newId()).put("relation_id", relationId)
                        .put("name", r.needP("name")).put("street", opt(r, "address")).put("housenr", opt(r, "housenr"))
                        .put("zipcode", opt(r, "zipcode")).put("city", opt(r, "city")).put("descr", opt(r, "descr"))
                        .put("countrycode", r.p("countrycode") == null ? "NL" : r.p("countrycode")).put("email", "")
                        .put("latitude", r.p("latitude") == null ? -1000 : r.needD("latitude"))
                        .put("longitude", r.p("longitude") == null ? -1000 : r.needD("longitude"))
                        .put("nabijheid", "1".equals(r.p("nabijheid")) ? "1" : "0")
                        .put("single_use", "1".equals(r.p("deleted"))).put("deleted", 0).put("rev", ++st.rev);
                st.locations.put(l.getInt("id"), l);
                return res.put("location", location(l));
            }
            case "update_location/": {
                JSONObject l = st.location(AmV3Api.parseInt(r.p("id")), s);
                if (l == null) throw new ApiError(31, "Unknown location");
                l.put("name", r.needP("name"));
                String[][] fields = {{"address", "street"}, {"housenr", "housenr"}, {"city", "city"}, {"countrycode", "countrycode"},
                        {"zipcode", "zipcode"}, {"descr", "descr"}, {"email", "email"}, {"latitude", null}, {"longitude", null}};
                for (String[] f : fields) {
                    if (r.p(f[0]) == null) continue;
                    if (f[1] == null) l.put(f[0], r.needD(f[0]));
                    else l.put(f[1], r.p(f[0]));
                }
                l.put("rev", ++st.rev);
                return res.put("location", location(l));
            }
            case "deploy_template/":
                return deploy(st, s, r);
            case "finish_begeleidingsbrief/":
            case "abort_begeleidingsbrief/": {
                JSONObject w = waybill(st, s, r);
                if (w.getInt("status") != Store.STATUS_ACTIVE) throw new ApiError(55, "The waybill has already been finished or aborted");
                w.put("status", r.action.startsWith("finish") ? Store.STATUS_FINISHED : Store.STATUS_ABORTED).put("ended", Store.now());
                return res;
            }
            case "search_begeleidingsbrief/": {
                JSONObject w = st.waybills.get(r.needP("search"));
                if (w == null || w.getInt("relation_id") != s.relationId) throw new ApiError(51, "Unknown waybill");
                return res.put("serial", w.getString("serial")).put("status", w.getInt("status"));
            }
            case "get_begeleidingsbrief/": {
                JSONObject w = waybill(st, s, r);
                String[] roles = {"afzender", "ontdoener", "transporteur", "ontvanger"};
                JSONObject sigs = new JSONObject();
                for (int i = 0; i < 4; i++) {
                    JSONObject placed = w.getJSONObject("signed").optJSONObject(String.valueOf(i + 1));
                    sigs.put(roles[i], placed != null ? placed : new JSONObject().put("usercode", ""));
                }
                return res.put("begeleidingsbrief", new JSONObject().put("serial", w.getString("serial"))
                        .put("status", w.getInt("status")).put("signatures", sigs));
            }
            case "sign_begeleidingsbrief/":
                return sign(st, s, r, waybill(st, s, r));
            case "update_delivery_date/":
                activeWaybill(st, s, r, 55).put("end_date", r.needP("end_date"));
                return res;
            case "update_origin_location/":
            case "update_destination_location/": {
                JSONObject w = activeWaybill(st, s, r, 56);
                JSONObject l = st.location(AmV3Api.parseInt(r.p("location_id")), s);
                if (l == null) throw new ApiError(31, "Unknown location");
                w.put(r.action.startsWith("update_origin") ? "origin_id" : "destination_id", l.getInt("id"));
                return res;
            }
            case "update_estimated_weight/":
                activeWaybill(st, s, r, 55).put("estimated_weight", String.valueOf(r.needD("value")));
                return res;
            case "list_weighings/":
                return res.put("weighings", WnApi.waybillWeighings(st, waybill(st, s, r).getString("serial")));
            default:
                throw new ApiError(1, "Unknown action " + r.action);
        }
    }

    private static String opt(StubServer.Req r, String k) {
        return r.p(k) == null ? "" : r.p(k);
    }

    /** A location as the v2 calls give it. */
    private static JSONObject location(JSONObject l) throws JSONException {
        return new JSONObject().put("id", l.getInt("id")).put("deleted", 0).put("name", l.getString("name"))
                .put("street", l.getString("street")).put("housenr", l.getString("housenr")).put("zipcode", l.getString("zipcode"))
                .put("city", l.getString("city")).put("country", Store.country(l.getString("countrycode")))
                .put("descr", l.getString("descr")).put("email", l.getString("email")).put("countrycode", l.getString("countrycode"))
                .put("latitude", l.get("latitude")).put("longitude", l.get("longitude")).put("nabijheid", l.getString("nabijheid"))
                .put("relation_id", l.getInt("relation_id"));
    }

    private static JSONObject waybill(Store st, Store.Session s, StubServer.Req r) {
        JSONObject w = st.waybills.get(r.needP("serial"));
        if (w == null || w.optInt("relation_id") != s.relationId) throw new ApiError(51, "Unknown waybill");
        return w;
    }

    private static JSONObject activeWaybill(Store st, Store.Session s, StubServer.Req r, int endedCode) {
        JSONObject w = waybill(st, s, r);
        if (w.optInt("status") != Store.STATUS_ACTIVE) throw new ApiError(endedCode, "The waybill has already ended");
        return w;
    }

    private static JSONObject deploy(Store st, Store.Session s, StubServer.Req r) throws JSONException {
        JSONObject t = st.template(r.p("serial"), s);
        if (t == null) throw new ApiError(104, "The template does not exist (any more)");
        JSONObject v = st.truck(AmV3Api.parseInt(r.p("vehicle_id")), s.relationId);
        if (v == null) throw new ApiError(105, "Unknown vehicle");
        int vehicleId = v.getInt("id");
        if (st.activeWaybill(vehicleId) != null) throw new ApiError(107, "This vehicle already has an active waybill");
        int origin = pick(t.getJSONArray("orig"), r.p("origin_id"), t.getInt("planned") == 1);
        int destination = pick(t.getJSONArray("dest"), r.p("destination_id"), t.getInt("planned") == 1);
        int driver = vehicleId == s.vehicleId ? s.userId : 0;
        for (Store.Session o : st.sessions.values()) if (driver == 0 && o.vehicleId == vehicleId) driver = o.userId;
        JSONObject w = st.createWaybill(t, vehicleId, driver, origin, destination, r.needP("start_date"), r.needP("end_date"));
        w.put("deployed_by", s.userId);
        if (r.p("note") != null) {
            w.getJSONArray("notes").put(new JSONObject().put("id", st.newId()).put("message", r.p("note"))
                    .put("date", Store.now()).put("user_id", s.userId));
        }
        return new JSONObject().put("dispensation", t.getString("dispensation")).put("serial", w.getString("serial"))
                .put("UUID", w.getString("uuid")).put("referencenumber", w.getString("referencenumber"))
                .put("verwerkingsmethode", t.getString("processing_method")).put("euralcode", t.getString("euralcode"))
                .put("key", w.getString("key")).put("amount", t.getString("amount"))
                .put("goods_item_designation", t.getString("goods_item_designation"))
                .put("freetrack", t.getInt("freetrack")).put("checkload", t.getInt("checkload"))
                .put("signatures", w.getJSONObject("signatures")).put("settings", t.getJSONObject("settings"));
    }

    /** A planned template takes the chosen location of its list; another takes its first one. */
    private static int pick(JSONArray ids, String chosen, boolean planned) throws JSONException {
        if (!planned) return ids.length() > 0 ? ids.getInt(0) : -1;
        for (int i = 0; chosen != null && i < ids.length(); i++) if (ids.getInt(i) == AmV3Api.parseInt(chosen)) return ids.getInt(i);
        return -1;
    }

    /** Places signature 1-4 whose token is given, with the signer's name, e-mail and image (Base64 PNG). */
    private static JSONObject sign(Store st, Store.Session s, StubServer.Req r, JSONObject w) throws JSONException {
        JSONObject tokens = w.getJSONObject("signatures");
        int role = 0;
        for (int i = 1; i <= 4; i++) if (tokens.getString("signature" + i).equals(r.p("token"))) role = i;
        if (role == 0) throw new ApiError(341, "Invalid signing token");
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(r.body.trim());
        } catch (IllegalArgumentException e) {
            png = new byte[0];
        }
        if (png.length == 0) throw new ApiError(341, "No signature image received");
        JSONObject placed = new JSONObject().put("usercode", "U" + s.userId + "-" + st.newId()).put("name", opt(r, "name"))
                .put("email", opt(r, "email")).put("date", Store.now()).put("png_bytes", png.length);
        w.getJSONObject("signed").put(String.valueOf(role), placed);
        return new JSONObject().put("signature", role);
    }
}
