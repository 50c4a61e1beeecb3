/*
 * Stub (part of the stand-in server, see StubServer): the Freetrack GPS tracking API under /ft/
 * (tracking config, tracks started and stopped, GPS points, alive messages; the session is the
 * AM access token in X-SessionID) and a Nominatim-style reverse geocoder under /nominatim/
 * (the seeded address nearest to the given position). Freetrack envelope: "status" plus the
 * payload at top level, or {"status":"ERROR","code","messages":{"en"}}; 601 = unknown session.
 * The user calls under app/user/ stand in for Freetrack's own accounts: register and sign in make a
 * Freetrack user with a new session (taken by the other calls like an AM access token) and a
 * validation code, which is printed to the server's log in place of the message a real server
 * would send the user; validate compares the posted code with it. changelicense and checklicense
 * stand in for a licence server and always refuse.
 */
package com.lanribex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FtApi {

    private FtApi() {
    }

    static String handle(Store st, StubServer.Req r) throws JSONException {
        try {
            return dispatch(st, r).put("status", "OK").toString();
        } catch (ApiError e) {
            return new JSONObject().put("status", "ERROR").put("code", e.code)
                    .put("messages", new JSONObject().put("en", e.getMessage())).toString();
        }
    }

    private static JSONObject dispatch(Store st, StubServer.Req r) throws JSONException {
        if (r.action.equals("app/user/register/") || r.action.equals("app/user/signin/")) return register(st, r.json());
        String token = r.header("X-SessionID");
        Store.Session s = token == null ? null : st.sessions.get(token);
        JSONObject user = token == null ? null : st.ftUsers.get(token);
        if (user != null) { // a Freetrack user's session: one without a vehicle
            s = new Store.Session();
            s.token = token;
        }
        if (s == null) throw new ApiError(601, "Unknown session");
        JSONObject b = r.json();
        switch (r.action) {
            case "app/user/validate/":
                if (user == null || user.getInt("code") != b.optInt("code", -1)) throw new ApiError(11001, "Wrong validation code");
                user.put("validated", true);
                return new JSONObject();
            case "app/user/changelicense/":
            case "app/user/checklicense/":
                // Licence server stand-in: no licence is valid here.
                throw new ApiError(15001, "Licence " + b.optString("license") + " is not valid");
            case "app/config/":
                return new JSONObject().put("config", st.ftConfig);
            case "app/track/start/": {
                String id = b.optString("track");
                if (id.isEmpty()) throw new ApiError(12003, "Track id missing");
                if (!st.tracks.containsKey(id)) {
                    st.tracks.put(id, new JSONObject().put("track", id).put("token", s.token).put("vehicle_id", s.vehicleId)
                            .put("start", Store.now()).put("points", new JSONArray()).put("stopped", false));
                }
                return new JSONObject();
            }
            case "app/gps/save/": {
                JSONObject track = b.has("track") ? track(st, s, b.getString("track")) : null;
                JSONArray points = b.optJSONArray("positions");
                for (int i = 0; points != null && i < points.length(); i++) {
                    JSONObject p = points.getJSONObject(i);
                    if (track != null) track.getJSONArray("points").put(p);
                    st.position(s, number(p.optString("lat")), number(p.optString("lng")));
                }
                return new JSONObject();
            }
            case "app/track/stop/": {
                JSONObject track = track(st, s, b.optString("track"));
                track.put("stopped", true).put("stop", b.optString("stopdate", Store.now()));
                return new JSONObject();
            }
            case "app/unit/alive/":
                st.alive.put(s.token, b.put("received", Store.now()));
                st.position(s, number(b.optString("lat")), number(b.optString("lng")));
                return new JSONObject();
            default:
                throw new ApiError(100, "Unknown action " + r.action);
        }
    }

    /** A new Freetrack user with its own session and a four-digit validation code. */
    private static JSONObject register(Store st, JSONObject b) throws JSONException {
        String name = b.optString("name").trim();
        if (name.isEmpty()) throw new ApiError(10001, "Name missing");
        String session = st.newToken();
        int code = 1000 + Integer.parseInt(session.substring(0, 4), 16) % 9000;
        st.ftUsers.put(session, new JSONObject().put("name", name).put("license", b.optString("license"))
                .put("license_country", b.optString("license_country")).put("telephone", b.optString("telephone"))
                .put("code", code).put("validated", false));
        System.out.println("StubServer: validation code for Freetrack user " + name + ": " + code);
        return new JSONObject().put("sessionid", session);
    }

    private static JSONObject track(Store st, Store.Session s, String id) {
        JSONObject t = st.tracks.get(id);
        if (t == null || !t.optString("token").equals(s.token)) throw new ApiError(12004, "Unknown track");
        return t;
    }

    /** The app formats coordinates with the device locale, so a decimal comma may come in. */
    private static double number(String v) {
        try {
            return Double.parseDouble(v.replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** GET reverse?format=json&lat=..&lon=..: the nearest seeded address within 25 km. */
    static String reverse(Store st, StubServer.Req r) throws JSONException {
        double lat, lon;
        try {
            lat = Double.parseDouble(r.q("lat"));
            lon = Double.parseDouble(r.q("lon"));
        } catch (RuntimeException e) {
            return new JSONObject().put("error", "Parameters lat and lon are required").toString();
        }
        JSONObject best = null;
        double bestDistance = 25000;
        for (JSONObject a : st.addresses) {
            double d = Store.distance(lat, lon, a.getDouble("lat"), a.getDouble("lon"));
            if (d <= bestDistance) {
                best = a;
                bestDistance = d;
            }
        }
        if (best == null) return new JSONObject().put("error", "Unable to geocode").toString();
        JSONObject address = new JSONObject(best.toString());
        address.remove("lat");
        address.remove("lon");
        address.put("country", "Nederland");
        String place = best.optString("city", best.optString("town", best.optString("village")));
        return new JSONObject().put("lat", String.valueOf(best.getDouble("lat"))).put("lon", String.valueOf(best.getDouble("lon")))
                .put("display_name", best.getString("road") + " " + best.getString("house_number") + ", " + place)
                .put("address", address).toString();
    }
}
