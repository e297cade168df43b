/*
 * Part of the stand-in for the portal server (see PortalServer): every path RestClient builds,
 * answered from the in-memory state. Each handler runs under the state lock.
 */
package portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Api {
    static final int NONE = 0, USER = 1, LENIENT = 2, READER = 3;
    static final long DAY = 24L * 3600 * 1000;
    static final String[] VISITOR_TYPES = {"delivery", "pickup", "parking", "overnight", "contractor"};
    static final String[] RECURSIVE_TYPES = {"one_time", "monthly", "annually"};

    static class Req {
        String path, contentType, bearer, fileHeader, email;
        Map<String, String> query;
        byte[] raw;
        JSONObject body = new JSONObject();
        int status = 200;

        String q(String k) {
            String v = query.get(k);
            return v == null ? "" : v;
        }
    }

    static class Bytes {
        final byte[] data;
        final String type;

        Bytes(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    /** Thrown by handlers to answer at once with the given reply (HTTP 200). */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final JSONObject reply;

        Fail(JSONObject reply) {
            super(reply.optString("message"));
            this.reply = reply;
        }
    }

    interface H {
        Object run(Req r) throws Exception;
    }

    static class Route {
        final int auth;
        final H h;

        Route(int auth, H h) {
            this.auth = auth;
            this.h = h;
        }
    }

    private final PortalServer portal;
    private final JSONObject st;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final SecureRandom random = new SecureRandom();

    Api(PortalServer portal) {
        this.portal = portal;
        this.st = portal.state;
        userRoutes();
        propertyRoutes();
        visitorRoutes();
        bookingRoutes();
        billRoutes();
        readerRoutes();
    }

    private void on(String path, int auth, H h) {
        routes.put(path, new Route(auth, h));
    }

    Object dispatch(Req r) throws Exception {
        Route rt = routes.get(r.path);
        if (rt == null) {
            r.status = 404;
            return msg("Not found: " + r.path);
        }
        if (r.raw.length > 0 && (r.contentType == null || !r.contentType.startsWith("multipart/"))) {
            String text = new String(r.raw, "UTF-8").trim();
            try {
                if (text.startsWith("{")) r.body = new JSONObject(text);
            } catch (org.json.JSONException e) {
                r.status = 400;
                return msg("Malformed JSON body.");
            }
        }
        try {
            if (rt.auth != NONE) {
                JSONObject tok = token(r.bearer, rt.auth == READER ? "reader" : "user");
                if (tok == null) {
                    if (rt.auth == LENIENT) return msg("Unauthorized.");
                    r.status = 401;
                    return msg("Unauthorized.");
                }
                if (rt.auth != LENIENT && expired(tok)) {
                    return msg("Token expired.").put("is_expired", true);
                }
                r.email = tok.getString("email");
            }
            return rt.h.run(r);
        } catch (Fail f) {
            return f.reply;
        }
    }

    // ================================================================ users

    private void userRoutes() {
        on("/api/user/login", NONE, r -> {
            JSONObject u = user(str(r.body, "email"));
            if (u == null || !str(u, "password").equals(str(r.body, "password"))) {
                return msg("Email or password is incorrect.");
            }
            u.put("public_key", str(r.body, "public_key"));
            JSONObject t = issue(u.getString("email"), "user", newId("session"));
            return ok().put("email", u.getString("email")).put("name", str(u, "name")).put("contact", str(u, "contact"))
                    .put("profile", str(u, "profile")).put("token", t.getString("token"))
                    .put("refresh_token", t.getString("refresh_token"));
        });
        on("/api/user/register", NONE, r -> {
            Form f = new Form(r.body);
            String email = f.email("email");
            String password = f.password("password");
            if (!email.isEmpty() && (user(email) != null || reader(email) != null)) f.add("email", " has already been taken.");
            f.check();
            st.getJSONArray("users").put(new JSONObject().put("email", email).put("password", password).put("name", "")
                    .put("contact", "").put("profile", "").put("public_key", "").put("secure_token", "").put("fcm_token", ""));
            return ok().put("message", "Registered.");
        });
        on("/api/user/refresh_token", NONE, r -> refresh(r, "user"));
        on("/api/user/logout", NONE, r -> {
            JSONObject t = r.bearer == null ? null : first("tokens", "token", r.bearer);
            if (t == null || !t.optBoolean("active")) return msg("Not signed in.");
            for (JSONObject other : where("tokens", "session", str(t, "session"))) other.put("active", false);
            return ok();
        });
        on("/api/user/password", USER, r -> {
            JSONObject u = user(r.email);
            Form f = new Form(r.body);
            String old = f.required("old_password");
            String neu = f.password("new_password");
            if (!old.isEmpty() && !old.equals(str(u, "password"))) f.add("old_password", " is incorrect.");
            f.check();
            u.put("password", neu);
            return ok();
        });
        on("/api/user/secure_token", USER, r -> {
            JSONObject u = user(r.email);
            if (str(u, "secure_token").isEmpty()) u.put("secure_token", randomHex(24));
            return ok().put("secure_token", u.getString("secure_token"));
        });
        on("/api/user/fcm_token", LENIENT, r -> {
            user(r.email).put("fcm_token", str(r.body, "token"));
            return ok();
        });
        on("/api/user/update", USER, r -> {
            JSONObject u = user(r.email);
            u.put("name", str(r.body, "name")).put("contact", str(r.body, "contact")).put("profile", str(r.body, "profile"));
            return ok().put("name", str(u, "name")).put("contact", str(u, "contact")).put("profile", str(u, "profile"));
        });
        on("/api/upload", USER, r -> {
            Object[] part = PortalServer.multipartFile(r.raw, r.contentType);
            if (part == null) throw new Fail(errors("file", " is required."));
            String original = ((String) part[0]).isEmpty() && r.fileHeader != null ? r.fileHeader : (String) part[0];
            String clean = original.replaceAll("[^A-Za-z0-9._-]", "_");
            String name = newId("f") + "_" + (clean.isEmpty() ? "upload" : clean);
            byte[] data = (byte[]) part[1];
            portal.files.put(name, data);
            st.getJSONArray("files").put(new JSONObject().put("filename", name).put("size", data.length)
                    .put("content_type", PortalServer.imageType(data)).put("uploaded_by", r.email));
            return ok().put("filename", name);
        });
        on("/api/file", USER, r -> {
            byte[] data = portal.files.get(r.q("f"));
            if (data == null) return msg("File not found.");
            return new Bytes(data, PortalServer.imageType(data));
        });
        on("/api/general/categories", NONE, r -> {
            JSONObject out = new JSONObject();
            String type = r.q("type");
            if (!type.isEmpty()) out.put(type, new JSONArray());
            for (JSONObject c : all("categories")) {
                String t = str(c, "type");
                if (!type.isEmpty() && !type.equals(t)) continue;
                if (!out.has(t)) out.put(t, new JSONArray());
                out.getJSONArray(t).put(new JSONObject().put("id", c.getString("id")).put("title", str(c, "title")));
            }
            return ok().put("categories", out);
        });
    }

    private Object refresh(Req r, String kind) throws org.json.JSONException {
        String rt = str(r.body, "refresh_token");
        for (JSONObject t : all("tokens")) {
            if (!rt.isEmpty() && rt.equals(str(t, "refresh_token")) && kind.equals(str(t, "kind")) && t.optBoolean("active")) {
                JSONObject n = issue(t.getString("email"), kind, str(t, "session"));
                return ok().put("token", n.getString("token")).put("refresh_token", n.getString("refresh_token"));
            }
        }
        return msg("Invalid refresh token.");
    }

    // ================================================================ properties, units, roles

    private void propertyRoutes() {
        on("/api/properties", USER, r -> {
            JSONObject out = new JSONObject();
            for (JSONObject role : all("roles")) {
                if (!same(str(role, "email"), r.email)) continue;
                JSONObject p = find("properties", str(role, "property_id"));
                if (p == null) continue;
                JSONObject item = propertyJson(p);
                String kind = str(role, "role");
                if (kind.equals("residence")) {
                    JSONObject u = find("units", str(role, "unit_id"));
                    if (u == null) continue;
                    item.put("unit_id", u.getString("id")).put("area_block", str(u, "area_block")).put("floor", str(u, "floor"))
                            .put("unit_no", str(u, "unit_no")).put("residence_type", str(role, "residence_type"));
                }
                add(out, kind, item);
            }
            for (JSONObject p : all("properties")) {
                if (same(str(p, "guard"), r.email)) add(out, "guard", propertyJson(p));
            }
            return ok().put("properties", out);
        });
        on("/api/property/users", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONArray users = new JSONArray();
            for (JSONObject role : all("roles")) {
                if (!str(role, "property_id").equals(p.getString("id"))) continue;
                JSONObject u = userJson(str(role, "email")).put("role", str(role, "role"));
                JSONObject unit = find("units", str(role, "unit_id"));
                u.put("unit_id", str(role, "unit_id")).put("unit_no", unit == null ? "" : str(unit, "unit_no"))
                        .put("residence_type", str(role, "residence_type"));
                users.put(u);
            }
            if (!str(p, "guard").isEmpty()) users.put(userJson(str(p, "guard")).put("role", "guard"));
            return ok().put("users", users);
        });
        on("/api/property/units", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONArray units = new JSONArray();
            for (JSONObject u : where("units", "property_id", p.getString("id"))) units.put(unitJson(u));
            return ok().put("units", units);
        });
        on("/api/unit/residences", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            JSONArray out = new JSONArray();
            for (JSONObject role : where("roles", "unit_id", unit.getString("id"))) {
                if (!str(role, "role").equals("residence")) continue;
                out.put(userJson(str(role, "email")).put("id", role.getString("id")).put("type", str(role, "residence_type"))
                        .put("status", user(str(role, "email")) == null ? "pending" : "active"));
            }
            return ok().put("residences", out);
        });
        on("/api/residence/create", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            needMasterOrManagement(r.email, unit);
            Form f = new Form(r.body);
            String email = f.email("email");
            String type = f.oneOf("type", new String[]{"master", "sub"});
            for (JSONObject role : where("roles", "unit_id", unit.getString("id"))) {
                if (same(str(role, "email"), email)) f.add("email", " is already a member of this unit.");
            }
            f.check();
            JSONObject role = new JSONObject().put("id", newId("r")).put("email", email).put("property_id", str(unit, "property_id"))
                    .put("role", "residence").put("unit_id", unit.getString("id")).put("residence_type", type);
            st.getJSONArray("roles").put(role);
            return ok().put("residence", role.getString("id"));
        });
        on("/api/residence/remove", USER, r -> {
            JSONObject role = need("roles", r.q("rid"), "Residence");
            JSONObject unit = need("units", str(role, "unit_id"), "Unit");
            if (!same(str(role, "email"), r.email)) needMasterOrManagement(r.email, unit);
            remove("roles", role.getString("id"));
            return ok();
        });
        on("/api/property/guard", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            if (str(p, "guard").isEmpty()) return msg("No guard is assigned to this property.");
            return ok().put("guard", userJson(str(p, "guard")));
        });
        on("/api/property/guard/update", USER, r -> {
            JSONObject p = management(r.q("pid"), r.email);
            Form f = new Form(r.body);
            String email = f.email("email");
            f.check();
            p.put("guard", email);
            return ok().put("guard", userJson(email));
        });
        on("/api/property/call", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONObject callee = user(r.q("email"));
            if (callee == null) return msg("User not found.");
            JSONObject caller = user(r.email);
            JSONObject call = new JSONObject().put("id", newId("call")).put("property_id", p.getString("id")).put("from", r.email)
                    .put("email", callee.getString("email")).put("type", r.q("type")).put("sinch_payload", str(r.body, "sinch_payload"))
                    .put("sinch_userdisplayname", str(r.body, "sinch_userdisplayname")).put("datetime", fmt(now()));
            st.getJSONArray("calls").put(call);
            push(callee.getString("email"), new JSONObject().put("type", "call").put("sinch", str(r.body, "sinch_payload"))
                    .put("display_name", str(r.body, "sinch_userdisplayname")).put("profile", str(caller, "profile")));
            return ok().put("call", call.getString("id"));
        });
        // emergencies
        on("/api/emergency/request", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            JSONObject e = new JSONObject().put("id", newId("e")).put("unit_id", unit.getString("id"))
                    .put("property_id", str(unit, "property_id")).put("requestor", r.email).put("status", "requesting")
                    .put("created_at", fmt(now())).put("responded_by", "").put("responded_at", "");
            st.getJSONArray("emergencies").put(e);
            pushStaff(str(unit, "property_id"), alert(e, "request"));
            return ok().put("emergency", e.getString("id"));
        });
        on("/api/emergency/cancel", USER, r -> {
            JSONObject e = emergency(r.q("eid"), r.email);
            if (!str(e, "status").equals("requesting")) return msg("The emergency is already " + str(e, "status") + ".");
            e.put("status", "cancelled");
            pushStaff(str(e, "property_id"), alert(e, "cancel"));
            return ok();
        });
        on("/api/emergency/response", USER, r -> {
            JSONObject e = emergency(r.q("eid"), r.email);
            if (!staff(r.email, str(e, "property_id"))) return msg("Permission denied.");
            if (!str(e, "status").equals("requesting")) return msg("The emergency is already " + str(e, "status") + ".");
            e.put("status", "responded").put("responded_by", r.email).put("responded_at", fmt(now()));
            pushUnit(str(e, "unit_id"), alert(e, "response"));
            return ok();
        });
        on("/api/emergency/view", USER, r -> {
            JSONObject e = emergency(r.q("eid"), r.email);
            JSONObject unit = find("units", str(e, "unit_id"));
            JSONObject out = copy(e).put("unit_no", unit == null ? "" : str(unit, "unit_no"))
                    .put("requestor", displayName(str(e, "requestor"))).put("requestor_email", str(e, "requestor"))
                    .put("is_guard", isGuard(r.email, str(e, "property_id")) ? 1 : 0);
            return ok().put("emergency", out);
        });
        // services
        on("/api/property/services", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONArray out = new JSONArray();
            for (JSONObject s : where("services", "property_id", p.getString("id"))) {
                if (r.q("cid").isEmpty() || r.q("cid").equals(str(s, "category_id"))) out.put(copy(s));
            }
            return ok().put("services", out);
        });
        on("/api/service/create", USER, r -> {
            JSONObject p = management(r.q("pid"), r.email);
            JSONObject c = category(r.q("cid"), "service");
            JSONObject s = serviceFields(new JSONObject(), r.body);
            s.put("id", newId("s")).put("property_id", p.getString("id")).put("category_id", c.getString("id"));
            st.getJSONArray("services").put(s);
            return ok().put("service", s.getString("id"));
        });
        on("/api/service/update", USER, r -> {
            JSONObject s = need("services", r.q("sid"), "Service");
            management(str(s, "property_id"), r.email);
            serviceFields(s, r.body);
            return ok();
        });
        on("/api/service/remove", USER, r -> {
            JSONObject s = need("services", r.q("sid"), "Service");
            management(str(s, "property_id"), r.email);
            remove("services", s.getString("id"));
            return ok();
        });
        // facilities
        on("/api/property/facilities", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONArray out = new JSONArray();
            for (JSONObject f : where("facilities", "property_id", p.getString("id"))) out.put(facilityJson(f));
            return ok().put("facilities", out);
        });
        on("/api/facility/create", USER, r -> {
            JSONObject p = management(r.q("pid"), r.email);
            Form f = new Form(r.body);
            String name = f.required("name");
            JSONObject c = find("categories", r.q("cid"));
            if (c == null || !str(c, "type").equals("facility")) f.add("category", " is required.");
            f.check();
            JSONObject fac = new JSONObject().put("id", newId("fa")).put("property_id", p.getString("id"))
                    .put("category_id", c.getString("id")).put("name", name);
            st.getJSONArray("facilities").put(fac);
            return ok().put("facility", fac.getString("id"));
        });
        on("/api/facility/update", USER, r -> {
            JSONObject fac = need("facilities", r.q("fid"), "Facility");
            management(str(fac, "property_id"), r.email);
            Form f = new Form(r.body);
            String name = f.required("name");
            f.check();
            fac.put("name", name);
            return ok();
        });
        on("/api/facility/remove", USER, r -> {
            JSONObject fac = need("facilities", r.q("fid"), "Facility");
            management(str(fac, "property_id"), r.email);
            remove("facilities", fac.getString("id"));
            return ok();
        });
        // ip cameras
        on("/api/property/ip_cameras", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONArray out = new JSONArray();
            for (JSONObject c : where("ip_cameras", "property_id", p.getString("id"))) out.put(copy(c));
            return ok().put("ip_cameras", out);
        });
        on("/api/ip_camera/create", USER, r -> {
            JSONObject p = management(r.q("pid"), r.email);
            JSONObject c = cameraFields(new JSONObject().put("thumbnail", ""), r.body);
            c.put("id", newId("c")).put("property_id", p.getString("id"));
            st.getJSONArray("ip_cameras").put(c);
            return ok().put("ip_camera", c.getString("id"));
        });
        on("/api/ip_camera/update", USER, r -> {
            JSONObject c = need("ip_cameras", r.q("icid"), "Camera");
            management(str(c, "property_id"), r.email);
            cameraFields(c, r.body);
            return ok();
        });
        on("/api/ip_camera/remove", USER, r -> {
            JSONObject c = need("ip_cameras", r.q("icid"), "Camera");
            management(str(c, "property_id"), r.email);
            remove("ip_cameras", c.getString("id"));
            return ok();
        });
        // announcements
        on("/api/property/announcements", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            boolean manager = isManagement(r.email, p.getString("id"));
            String uid = r.q("uid");
            JSONArray out = new JSONArray();
            for (JSONObject a : where("announcements", "property_id", p.getString("id"))) {
                boolean sent = str(a, "status").equals("sent");
                if (!sent && !manager) continue;
                if (!uid.isEmpty() && (!sent || !(str(a, "type").equals("all") || contains(a.optJSONArray("audience"), uid)))) continue;
                out.put(announcementJson(a, r.email));
            }
            return ok().put("announcements", out);
        });
        on("/api/announcement/view", USER, r -> ok().put("announcement", announcementJson(announcement(r.q("aid"), r.email), r.email)));
        on("/api/announcement/read", USER, r -> {
            JSONObject a = announcement(r.q("aid"), r.email);
            if (!contains(a.getJSONArray("read_by"), r.email)) a.getJSONArray("read_by").put(r.email);
            return ok();
        });
        on("/api/announcement/create", USER, r -> {
            JSONObject p = management(r.q("pid"), r.email);
            JSONObject a = new JSONObject().put("id", newId("a")).put("property_id", p.getString("id")).put("created_by", r.email);
            announcementFields(a, r.body);
            st.getJSONArray("announcements").put(a);
            if (str(a, "status").equals("sent")) pushAnnouncement(a);
            return ok().put("announcement", a.getString("id"));
        });
        on("/api/announcement/update", USER, r -> {
            JSONObject a = need("announcements", r.q("aid"), "Announcement");
            management(str(a, "property_id"), r.email);
            if (!str(a, "status").equals("draft")) return msg("Only a draft can be edited.");
            announcementFields(a, r.body);
            if (str(a, "status").equals("sent")) pushAnnouncement(a);
            return ok().put("announcement", a.getString("id"));
        });
    }

    private JSONObject serviceFields(JSONObject s, JSONObject b) throws Fail, org.json.JSONException {
        Form f = new Form(b);
        String title = f.required("title");
        f.check();
        return s.put("title", title).put("contact", str(b, "contact")).put("in_charge_person", str(b, "in_charge_person"))
                .put("website", str(b, "website")).put("email", str(b, "email"));
    }

    private JSONObject cameraFields(JSONObject c, JSONObject b) throws Fail, org.json.JSONException {
        Form f = new Form(b);
        String name = f.required("name");
        String link = f.required("link");
        f.check();
        return c.put("name", name).put("link", link).put("username", str(b, "username")).put("password", str(b, "password"));
    }

    private void announcementFields(JSONObject a, JSONObject b) throws Fail, org.json.JSONException {
        Form f = new Form(b);
        String status = f.oneOf("status", new String[]{"sent", "draft"});
        String type = f.oneOf("type", new String[]{"all", "specific"});
        String title = status.equals("sent") ? f.required("title") : str(b, "title");
        String message = status.equals("sent") ? f.required("message") : str(b, "message");
        JSONArray audience = strings(b.optJSONArray("audience"));
        for (int i = 0; i < audience.length(); i++) {
            JSONObject u = find("units", audience.getString(i));
            if (u == null || !str(u, "property_id").equals(str(a, "property_id"))) f.add("audience", " has an unknown unit.");
        }
        if (status.equals("sent") && type.equals("specific") && audience.length() == 0) f.add("audience", " is required.");
        f.check();
        a.put("title", title).put("message", message).put("type", type).put("status", status)
                .put("media", strings(b.optJSONArray("media"))).put("audience", type.equals("all") ? new JSONArray() : audience)
                .put("last_action_date", fmt(now())).put("read_by", new JSONArray());
    }

    private JSONObject announcementJson(JSONObject a, String email) throws org.json.JSONException {
        JSONObject p = find("properties", str(a, "property_id"));
        return new JSONObject().put("id", a.getString("id")).put("title", str(a, "title")).put("message", str(a, "message"))
                .put("type", str(a, "type")).put("status", str(a, "status")).put("media", strings(a.optJSONArray("media")))
                .put("units", strings(a.optJSONArray("audience"))).put("property", p == null ? "" : str(p, "name"))
                .put("property_id", str(a, "property_id")).put("last_action_date", str(a, "last_action_date"))
                .put("is_read", contains(a.optJSONArray("read_by"), email) ? 1 : 0);
    }

    private void pushAnnouncement(JSONObject a) throws org.json.JSONException {
        JSONObject data = new JSONObject().put("type", "announcement").put("announcement", a.getString("id")).put("action", "sent");
        for (JSONObject u : where("units", "property_id", str(a, "property_id"))) {
            if (str(a, "type").equals("all") || contains(a.optJSONArray("audience"), u.getString("id"))) pushUnit(u.getString("id"), data);
        }
    }

    private JSONObject alert(JSONObject e, String action) throws org.json.JSONException {
        return new JSONObject().put("type", "alert").put("emergency", e.getString("id")).put("action", action);
    }

    // ================================================================ visitors

    private void visitorRoutes() {
        on("/api/unit/visitors", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            long start = parseQueryDate(r.q("datetime"), "datetime"); // the client's local midnight
            JSONArray out = new JSONArray();
            for (JSONObject v : where("visitors", "unit_id", unit.getString("id"))) {
                long t = time(str(v, "datetime"));
                if (t >= start && t < start + DAY) out.put(visitorJson(v));
            }
            return ok().put("visitors", out);
        });
        on("/api/unit/histories", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
            for (JSONObject v : where("visitors", "unit_id", unit.getString("id"))) {
                if (str(v, "status").equals("waiting")) continue;
                String key = fmt(dayStart(time(str(v, "datetime"))));
                if (!groups.containsKey(key)) groups.put(key, new JSONArray());
                groups.get(key).put(visitorJson(v));
            }
            JSONObject out = new JSONObject();
            for (Map.Entry<String, JSONArray> e : groups.entrySet()) out.put(e.getKey(), e.getValue());
            return ok().put("histories", out);
        });
        on("/api/visitor/view", USER, r -> ok().put("visitor", visitorJson(visitor(r.q("vid"), r.email))));
        on("/api/unit/visitor", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            JSONObject v = find("visitors", r.q("vid"));
            if (v == null || !str(v, "unit_id").equals(unit.getString("id"))) return msg("Visitor not found.");
            return ok().put("visitor", visitorJson(v));
        });
        on("/api/property/visitor", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            JSONObject v = find("visitors", r.q("vid"));
            JSONObject u = v == null ? null : find("units", str(v, "unit_id"));
            if (u == null || !str(u, "property_id").equals(p.getString("id"))) return msg("Visitor not found.");
            return ok().put("visitor", visitorJson(v));
        });
        on("/api/visitor/create", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            Form f = new Form(r.body);
            String name = f.required("name");
            String type = f.oneOf("type", VISITOR_TYPES);
            String datetime = f.datetime("datetime");
            f.check();
            JSONObject v = new JSONObject().put("id", newId("v")).put("unit_id", unit.getString("id")).put("name", name)
                    .put("car_plate", type.equals("delivery") ? "" : str(r.body, "car_plate")).put("type", type)
                    .put("datetime", datetime).put("status", "waiting").put("checkin_datetime", "").put("checkout_datetime", "")
                    .put("document", "").put("created_by", r.email).put("created_at", fmt(now()));
            st.getJSONArray("visitors").put(v);
            JSONObject p = find("properties", str(unit, "property_id"));
            if (p != null && !str(p, "guard").isEmpty()) {
                push(str(p, "guard"), new JSONObject().put("type", "visitor").put("visitor", v.getString("id")).put("action", "create"));
            }
            return ok().put("visitor", v.getString("id"));
        });
        on("/api/visitor/verify", USER, r -> {
            JSONObject v = visitor(r.q("vid"), r.email);
            JSONObject unit = need("units", str(v, "unit_id"), "Unit");
            if (!staff(r.email, str(unit, "property_id"))) return msg("Permission denied.");
            if (!str(v, "status").equals("waiting")) return msg("Visitor is already verified.");
            Form f = new Form(r.body);
            String document = f.required("document");
            f.check();
            v.put("status", "arrived").put("checkin_datetime", fmt(now())).put("document", document).put("verified_by", r.email);
            pushUnit(unit.getString("id"), new JSONObject().put("type", "visitor").put("visitor", v.getString("id")).put("action", "arrived"));
            return ok().put("visitor", visitorJson(v));
        });
        on("/api/visitor/remove", USER, r -> {
            JSONObject v = visitor(r.q("vid"), r.email);
            remove("visitors", v.getString("id"));
            return ok();
        });
    }

    private JSONObject visitorJson(JSONObject v) throws org.json.JSONException {
        JSONObject out = copy(v);
        JSONObject u = find("units", str(v, "unit_id"));
        long t = time(str(v, "datetime"));
        long today = dayStart(now());
        String d = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new java.util.Date(t));
        return out.put("is_same_day", dayStart(t) == today).put("is_expired", dayStart(t) < today)
                .put("unit_area_block", u == null ? "" : str(u, "area_block")).put("unit_no", u == null ? "" : str(u, "unit_no"))
                .put("unit_floor", u == null ? "" : str(u, "floor")).put("start_date", d).put("end_date", d);
    }

    // ================================================================ bookings

    private void bookingRoutes() {
        on("/api/property/bookings", USER, r -> {
            JSONObject p = property(r.q("pid"), r.email);
            long start = parseQueryDate(r.q("date"), "date");
            String uid = r.q("uid");
            JSONArray out = new JSONArray();
            for (JSONObject b : all("bookings")) {
                JSONObject fac = find("facilities", str(b, "facility_id"));
                if (fac == null || !str(fac, "property_id").equals(p.getString("id"))) continue;
                if (!uid.isEmpty() && !uid.equals(str(b, "unit_id"))) continue;
                long t = time(str(b, "start_datetime"));
                if (t >= start && t < start + DAY) out.put(bookingJson(b));
            }
            return ok().put("bookings", out);
        });
        on("/api/booking/view", USER, r -> ok().put("booking", bookingJson(booking(r.q("bid"), r.email))));
        on("/api/booking/create", USER, r -> {
            JSONObject fac = need("facilities", r.q("fid"), "Facility");
            JSONObject unit = unit(r.q("uid"), r.email);
            if (!str(unit, "property_id").equals(str(fac, "property_id"))) return msg("Facility not found.");
            Form f = new Form(r.body);
            String from = f.datetime("start_datetime");
            String to = f.datetime("end_datetime");
            if (!from.isEmpty() && !to.isEmpty() && time(to) <= time(from)) f.add("end_datetime", " must be after the start.");
            f.check();
            JSONObject b = new JSONObject().put("id", newId("b")).put("facility_id", fac.getString("id")).put("unit_id", unit.getString("id"))
                    .put("requestor", r.email).put("start_datetime", from).put("end_datetime", to).put("status", "pending")
                    .put("created_at", fmt(now())).put("reject_title", "").put("reject_message", "").put("reject_datetime", "")
                    .put("reject_media", new JSONArray());
            st.getJSONArray("bookings").put(b);
            pushRole(str(fac, "property_id"), "management", bookingPush(b, "create"));
            return ok().put("booking", b.getString("id"));
        });
        on("/api/booking/remove", USER, r -> {
            JSONObject b = booking(r.q("bid"), r.email);
            remove("bookings", b.getString("id"));
            return ok();
        });
        on("/api/booking/approve", USER, r -> {
            JSONObject b = managedBooking(r.q("bid"), r.email);
            b.put("status", "approved");
            push(str(b, "requestor"), bookingPush(b, "approved"));
            return ok();
        });
        on("/api/booking/reject", USER, r -> {
            JSONObject b = managedBooking(r.q("bid"), r.email);
            b.put("status", "rejected").put("reject_title", str(r.body, "title")).put("reject_message", str(r.body, "message"))
                    .put("reject_media", strings(r.body.optJSONArray("media"))).put("reject_datetime", fmt(now()));
            push(str(b, "requestor"), bookingPush(b, "rejected"));
            return ok();
        });
    }

    private JSONObject managedBooking(String bid, String email) throws Fail, org.json.JSONException {
        JSONObject b = booking(bid, email);
        JSONObject fac = need("facilities", str(b, "facility_id"), "Facility");
        management(str(fac, "property_id"), email);
        if (!str(b, "status").equals("pending")) throw new Fail(msg("The booking is already " + str(b, "status") + "."));
        return b;
    }

    private JSONObject bookingPush(JSONObject b, String action) throws org.json.JSONException {
        return new JSONObject().put("type", "booking").put("booking", b.getString("id")).put("action", action);
    }

    private JSONObject bookingJson(JSONObject b) throws org.json.JSONException {
        JSONObject out = copy(b);
        JSONObject fac = find("facilities", str(b, "facility_id"));
        JSONObject unit = find("units", str(b, "unit_id"));
        JSONObject fj = fac == null ? new JSONObject() : facilityJson(fac);
        return out.put("requestor", displayName(str(b, "requestor"))).put("requestor_email", str(b, "requestor"))
                .put("facility", str(fj, "name")).put("category", str(fj, "category"))
                .put("unit_no", unit == null ? "" : str(unit, "unit_no"));
    }

    private JSONObject facilityJson(JSONObject f) throws org.json.JSONException {
        JSONObject c = find("categories", str(f, "category_id"));
        return new JSONObject().put("id", f.getString("id")).put("name", str(f, "name"))
                .put("category", c == null ? "" : str(c, "title").toUpperCase(Locale.ENGLISH)).put("category_id", str(f, "category_id"));
    }

    // ================================================================ bills

    private void billRoutes() {
        on("/api/bill/units", USER, r -> {
            JSONObject p = management(r.q("pid"), r.email);
            JSONArray out = new JSONArray();
            for (JSONObject u : where("units", "property_id", p.getString("id"))) {
                double[] sums = sums(u.getString("id"));
                out.put(unitJson(u).put("currency", str(p, "currency")).put("pending_amount", sums[0]).put("overdue_amount", sums[1]));
            }
            return ok().put("units", out);
        });
        on("/api/bill/unit", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            JSONObject p = find("properties", str(unit, "property_id"));
            double[] sums = sums(unit.getString("id"));
            long first = now();
            for (JSONObject b : where("bills", "unit_id", unit.getString("id"))) first = Math.min(first, time(str(b, "datetime")));
            return ok().put("summary", new JSONObject().put("unit_id", unit.getString("id")).put("currency", p == null ? "" : str(p, "currency"))
                    .put("pending_amount", sums[0]).put("overdue_amount", sums[1]).put("start_datetime", fmt(first)));
        });
        on("/api/bill", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            long from = parseQueryDate(r.q("from"), "from");
            long to = parseQueryDate(r.q("to"), "to");
            JSONArray out = new JSONArray();
            for (JSONObject b : where("bills", "unit_id", unit.getString("id"))) {
                long t = time(str(b, "datetime"));
                if (t >= from && t <= to) out.put(billJson(b));
            }
            return ok().put("bills", out);
        });
        on("/api/bill/view", USER, r -> ok().put("bill", billJson(bill(r.q("bid"), r.email))));
        on("/api/bill/upload", USER, r -> pay(r, "paid"));
        on("/api/bill/pay", USER, r -> pay(r, "verified"));
        on("/api/bill/verify", USER, r -> {
            JSONObject b = managedBill(r.q("bid"), r.email);
            if (!str(b, "status").equals("paid")) return msg("Only a paid bill can be verified.");
            b.put("status", "verified");
            return ok();
        });
        on("/api/bill/remove", USER, r -> {
            JSONObject b = managedBill(r.q("bid"), r.email);
            remove("bills", b.getString("id"));
            return ok();
        });
        on("/api/bill/recursive", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            JSONArray out = new JSONArray();
            for (JSONObject b : where("recurring_bills", "unit_id", unit.getString("id"))) out.put(copy(b));
            return ok().put("recursive", out);
        });
        on("/api/bill/recursive/view", USER, r -> {
            JSONObject b = need("recurring_bills", r.q("brid"), "Recurring bill");
            unit(str(b, "unit_id"), r.email);
            return ok().put("recursive", copy(b));
        });
        on("/api/bill/recursive/create", USER, r -> {
            JSONObject unit = unit(r.q("uid"), r.email);
            management(str(unit, "property_id"), r.email);
            Form f = new Form(r.body);
            String title = f.required("title");
            String type = f.oneOf("type", RECURSIVE_TYPES);
            String currency = f.required("currency");
            double amount = f.amount("amount");
            String renew = f.datetime("renew_datetime");
            String due = f.datetime("due_datetime");
            f.check();
            JSONObject b = new JSONObject().put("id", newId("rb")).put("unit_id", unit.getString("id")).put("title", title).put("type", type)
                    .put("currency", currency).put("amount", amount).put("renew_datetime", renew).put("due_datetime", due);
            st.getJSONArray("recurring_bills").put(b);
            return ok().put("recursive", b.getString("id"));
        });
        on("/api/bill/recursive/remove", USER, r -> {
            JSONObject b = need("recurring_bills", r.q("brid"), "Recurring bill");
            JSONObject unit = need("units", str(b, "unit_id"), "Unit");
            management(str(unit, "property_id"), r.email);
            remove("recurring_bills", b.getString("id"));
            return ok();
        });
    }

    private Object pay(Req r, String newStatus) throws Fail, org.json.JSONException {
        JSONObject b = newStatus.equals("verified") ? managedBill(r.q("bid"), r.email) : bill(r.q("bid"), r.email);
        if (!str(b, "status").equals("pending")) return msg("The bill is already " + str(b, "status") + ".");
        Form f = new Form(r.body);
        String type = f.required("type");
        String datetime = f.datetime("datetime");
        f.check();
        b.put("status", newStatus).put("payment_type", type).put("payment_refer", str(r.body, "refer"))
                .put("payment_datetime", datetime).put("attachments", strings(r.body.optJSONArray("media"))).put("paid_by", r.email);
        return ok();
    }

    private JSONObject managedBill(String bid, String email) throws Fail, org.json.JSONException {
        JSONObject b = need("bills", bid, "Bill");
        JSONObject unit = need("units", str(b, "unit_id"), "Unit");
        management(str(unit, "property_id"), email);
        return b;
    }

    private JSONObject billJson(JSONObject b) throws org.json.JSONException {
        boolean overdue = str(b, "status").equals("pending") && time(str(b, "due_datetime")) < now();
        return copy(b).put("overdue", overdue ? 1 : 0).put("amount", b.optDouble("amount", 0));
    }

    /** {pending amount (all unpaid bills), overdue amount (unpaid bills past due)} of a unit. */
    private double[] sums(String unitId) throws org.json.JSONException {
        double[] s = new double[2];
        for (JSONObject b : where("bills", "unit_id", unitId)) {
            if (!str(b, "status").equals("pending")) continue;
            s[0] += b.optDouble("amount", 0);
            if (time(str(b, "due_datetime")) < now()) s[1] += b.optDouble("amount", 0);
        }
        return s;
    }

    // ================================================================ reader

    private void readerRoutes() {
        on("/api/reader/login", NONE, r -> {
            JSONObject rd = reader(str(r.body, "email"));
            if (rd == null || !str(rd, "password").equals(str(r.body, "password"))) return msg("Email or password is incorrect.");
            JSONObject t = issue(rd.getString("email"), "reader", newId("session"));
            return ok().put("token", t.getString("token")).put("refresh_token", t.getString("refresh_token"));
        });
        on("/api/reader/refresh_token", NONE, r -> refresh(r, "reader"));
        on("/api/reader/properties", READER, r -> {
            JSONArray out = new JSONArray();
            JSONArray ids = reader(r.email).optJSONArray("properties");
            for (JSONObject p : all("properties")) {
                if (contains(ids, p.getString("id"))) out.put(propertyJson(p));
            }
            return ok().put("properties", out);
        });
        on("/api/reader/access_user", READER, r -> {
            JSONObject p = find("properties", r.q("pid"));
            if (p == null || !contains(reader(r.email).optJSONArray("properties"), p.getString("id"))) return msg("Property not found.");
            Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
            for (JSONObject role : where("roles", "property_id", p.getString("id"))) {
                accessUser(users, str(role, "email"), str(role, "role"), str(role, "unit_id"));
            }
            accessUser(users, str(p, "guard"), "guard", "");
            JSONArray out = new JSONArray();
            for (JSONObject u : users.values()) out.put(u);
            return ok().put("users", out);
        });
    }

    private void accessUser(Map<String, JSONObject> users, String email, String role, String unitId) throws org.json.JSONException {
        JSONObject u = user(email);
        if (u == null) return;
        String key = u.getString("email").toLowerCase(Locale.ENGLISH);
        if (!users.containsKey(key)) {
            users.put(key, new JSONObject().put("email", u.getString("email")).put("name", str(u, "name"))
                    .put("public_key", str(u, "public_key")).put("secure_token", str(u, "secure_token"))
                    .put("roles", new JSONArray()).put("unit_ids", new JSONArray()));
        }
        JSONObject out = users.get(key);
        if (!contains(out.getJSONArray("roles"), role)) out.getJSONArray("roles").put(role);
        if (!unitId.isEmpty()) out.getJSONArray("unit_ids").put(unitId);
    }

    // ================================================================ access rules

    private boolean isManagement(String email, String pid) throws org.json.JSONException {
        for (JSONObject r : where("roles", "property_id", pid)) {
            if (same(str(r, "email"), email) && str(r, "role").equals("management")) return true;
        }
        return false;
    }

    private boolean isGuard(String email, String pid) throws org.json.JSONException {
        JSONObject p = find("properties", pid);
        return p != null && same(str(p, "guard"), email);
    }

    /** Management or guard of the property. */
    private boolean staff(String email, String pid) throws org.json.JSONException {
        return isManagement(email, pid) || isGuard(email, pid);
    }

    private JSONObject residentRole(String email, String unitId) throws org.json.JSONException {
        for (JSONObject r : where("roles", "unit_id", unitId)) {
            if (same(str(r, "email"), email) && str(r, "role").equals("residence")) return r;
        }
        return null;
    }

    /** The property, if the caller has any role in it. */
    private JSONObject property(String pid, String email) throws Fail, org.json.JSONException {
        JSONObject p = need("properties", pid, "Property");
        if (staff(email, pid)) return p;
        for (JSONObject r : where("roles", "property_id", pid)) {
            if (same(str(r, "email"), email)) return p;
        }
        throw new Fail(msg("Permission denied."));
    }

    private JSONObject management(String pid, String email) throws Fail, org.json.JSONException {
        JSONObject p = need("properties", pid, "Property");
        if (!isManagement(email, pid)) throw new Fail(msg("Permission denied."));
        return p;
    }

    /** The unit, if the caller lives there or is management/guard of its property. */
    private JSONObject unit(String uid, String email) throws Fail, org.json.JSONException {
        JSONObject u = need("units", uid, "Unit");
        if (residentRole(email, uid) == null && !staff(email, str(u, "property_id"))) throw new Fail(msg("Permission denied."));
        return u;
    }

    private void needMasterOrManagement(String email, JSONObject unit) throws Fail, org.json.JSONException {
        JSONObject role = residentRole(email, unit.getString("id"));
        if (isManagement(email, str(unit, "property_id")) || (role != null && str(role, "residence_type").equals("master"))) return;
        throw new Fail(msg("Permission denied."));
    }

    private JSONObject visitor(String vid, String email) throws Fail, org.json.JSONException {
        JSONObject v = need("visitors", vid, "Visitor");
        unit(str(v, "unit_id"), email);
        return v;
    }

    private JSONObject booking(String bid, String email) throws Fail, org.json.JSONException {
        JSONObject b = need("bookings", bid, "Booking");
        JSONObject fac = need("facilities", str(b, "facility_id"), "Facility");
        property(str(fac, "property_id"), email);
        return b;
    }

    private JSONObject bill(String bid, String email) throws Fail, org.json.JSONException {
        JSONObject b = need("bills", bid, "Bill");
        unit(str(b, "unit_id"), email);
        return b;
    }

    private JSONObject emergency(String eid, String email) throws Fail, org.json.JSONException {
        JSONObject e = need("emergencies", eid, "Emergency");
        unit(str(e, "unit_id"), email);
        return e;
    }

    private JSONObject announcement(String aid, String email) throws Fail, org.json.JSONException {
        JSONObject a = need("announcements", aid, "Announcement");
        property(str(a, "property_id"), email);
        if (!str(a, "status").equals("sent") && !isManagement(email, str(a, "property_id"))) throw new Fail(msg("Announcement not found."));
        return a;
    }

    private JSONObject category(String cid, String type) throws Fail, org.json.JSONException {
        JSONObject c = find("categories", cid);
        if (c == null || !str(c, "type").equals(type)) throw new Fail(errors("category", " is required."));
        return c;
    }

    // ================================================================ pushes (what would go out over FCM)

    private void push(String email, JSONObject data) throws org.json.JSONException {
        JSONObject u = user(email);
        if (u == null) return;
        st.getJSONArray("pushes").put(new JSONObject().put("to", u.getString("email")).put("fcm_token", str(u, "fcm_token"))
                .put("data", data).put("datetime", fmt(now())));
    }

    private void pushUnit(String unitId, JSONObject data) throws org.json.JSONException {
        for (JSONObject r : where("roles", "unit_id", unitId)) {
            if (str(r, "role").equals("residence")) push(str(r, "email"), data);
        }
    }

    private void pushRole(String pid, String role, JSONObject data) throws org.json.JSONException {
        for (JSONObject r : where("roles", "property_id", pid)) {
            if (str(r, "role").equals(role)) push(str(r, "email"), data);
        }
    }

    private void pushStaff(String pid, JSONObject data) throws org.json.JSONException {
        JSONObject p = find("properties", pid);
        if (p != null && !str(p, "guard").isEmpty()) push(str(p, "guard"), data);
        pushRole(pid, "management", data);
    }

    // ================================================================ tokens

    /** A token pair; refresh keeps the session, logout ends every pair of the session. */
    private JSONObject issue(String email, String kind, String session) throws org.json.JSONException {
        JSONObject t = new JSONObject().put("token", randomHex(20)).put("refresh_token", randomHex(20)).put("email", email)
                .put("kind", kind).put("session", session).put("issued_at", now()).put("active", true);
        st.getJSONArray("tokens").put(t);
        return t;
    }

    private JSONObject token(String bearer, String kind) throws org.json.JSONException {
        if (bearer == null || bearer.isEmpty()) return null;
        JSONObject t = first("tokens", "token", bearer);
        if (t == null || !t.optBoolean("active") || !kind.equals(str(t, "kind"))) return null;
        if (kind.equals("user") ? user(str(t, "email")) == null : reader(str(t, "email")) == null) return null;
        return t;
    }

    private boolean expired(JSONObject t) throws org.json.JSONException {
        return now() - t.getLong("issued_at") >= portal.tokenLifetimeMs;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ================================================================ state helpers

    private List<JSONObject> all(String list) throws org.json.JSONException {
        JSONArray a = st.getJSONArray(list);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private List<JSONObject> where(String list, String key, String value) throws org.json.JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : all(list)) {
            if (str(o, key).equals(value)) out.add(o);
        }
        return out;
    }

    private JSONObject first(String list, String key, String value) throws org.json.JSONException {
        List<JSONObject> l = where(list, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject find(String list, String id) throws org.json.JSONException {
        return id == null || id.isEmpty() ? null : first(list, "id", id);
    }

    private JSONObject need(String list, String id, String what) throws Fail, org.json.JSONException {
        JSONObject o = find(list, id);
        if (o == null) throw new Fail(msg(what + " not found."));
        return o;
    }

    private void remove(String list, String id) throws org.json.JSONException {
        JSONArray a = st.getJSONArray(list);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (str(a.getJSONObject(i), "id").equals(id)) a.remove(i);
        }
    }

    private String newId(String prefix) throws org.json.JSONException {
        int n = st.getInt("next_id");
        st.put("next_id", n + 1);
        return prefix + n;
    }

    private JSONObject user(String email) throws org.json.JSONException {
        for (JSONObject u : all("users")) {
            if (same(str(u, "email"), email)) return u;
        }
        return null;
    }

    private JSONObject reader(String email) throws org.json.JSONException {
        for (JSONObject u : all("readers")) {
            if (same(str(u, "email"), email)) return u;
        }
        return null;
    }

    private String displayName(String email) throws org.json.JSONException {
        JSONObject u = user(email);
        return u == null || str(u, "name").isEmpty() ? email : str(u, "name");
    }

    private JSONObject userJson(String email) throws org.json.JSONException {
        JSONObject u = user(email);
        return new JSONObject().put("email", u == null ? email : u.getString("email")).put("name", str(u, "name"))
                .put("contact", str(u, "contact")).put("profile", str(u, "profile"));
    }

    private static JSONObject propertyJson(JSONObject p) throws org.json.JSONException {
        return new JSONObject().put("id", p.getString("id")).put("name", str(p, "name")).put("type", str(p, "type"))
                .put("address", str(p, "address"));
    }

    private static JSONObject unitJson(JSONObject u) throws org.json.JSONException {
        return new JSONObject().put("id", u.getString("id")).put("area_block", str(u, "area_block")).put("floor", str(u, "floor"))
                .put("unit_no", str(u, "unit_no"));
    }

    private static void add(JSONObject o, String key, JSONObject item) throws org.json.JSONException {
        if (!o.has(key)) o.put(key, new JSONArray());
        o.getJSONArray(key).put(item);
    }

    static JSONObject copy(JSONObject o) throws org.json.JSONException {
        return new JSONObject(o.toString());
    }

    /** A string field, "" when missing or null. */
    static String str(JSONObject o, String key) {
        if (o == null) return "";
        Object v = o.opt(key);
        return v == null || JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    private static JSONArray strings(JSONArray a) {
        JSONArray out = new JSONArray();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            Object v = a.opt(i);
            if (v != null && !JSONObject.NULL.equals(v) && !v.toString().isEmpty()) out.put(v.toString());
        }
        return out;
    }

    private static boolean contains(JSONArray a, String value) {
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++) {
            if (same(a.optString(i), value)) return true;
        }
        return false;
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && !a.isEmpty() && a.trim().equalsIgnoreCase(b.trim());
    }

    static JSONObject ok() throws org.json.JSONException {
        return new JSONObject().put("success", true);
    }

    static JSONObject msg(String message) throws org.json.JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    static JSONObject errors(String field, String message) throws org.json.JSONException {
        return msg("The given data was invalid.").put("error", new JSONObject().put(field, new JSONArray().put(message)));
    }

    // ================================================================ dates

    static long now() {
        return System.currentTimeMillis();
    }

    /** The portal's datetime format, e.g. 2025-03-04T14:30:00+0800 (server's time zone). */
    static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(new java.util.Date(ms));
    }

    /** Parses yyyy-MM-dd'T'HH:mm:ss with +0800, +08:00 or Z (an undecoded '+' read as a space is put back), or yyyy-MM-dd. */
    static Long parseDate(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.length() > 19 && s.charAt(19) == ' ') s = s.substring(0, 19) + "+" + s.substring(20);
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            java.util.Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d.getTime();
        }
        return null;
    }

    private static long time(String s) {
        Long t = parseDate(s);
        return t == null ? 0 : t;
    }

    private static long parseQueryDate(String s, String name) throws Fail, org.json.JSONException {
        Long t = parseDate(s);
        if (t == null) throw new Fail(errors(name, " is not a valid datetime."));
        return t;
    }

    static long dayStart(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ================================================================ form checks

    /** Collects {field: [messages]}; messages start with a space, as the app prefixes the field name. */
    static class Form {
        final JSONObject body;
        final JSONObject err = new JSONObject();

        Form(JSONObject body) {
            this.body = body;
        }

        void add(String field, String message) throws org.json.JSONException {
            if (!err.has(field)) err.put(field, new JSONArray());
            err.getJSONArray(field).put(message);
        }

        String required(String field) throws org.json.JSONException {
            String v = str(body, field).trim();
            if (v.isEmpty()) add(field, " is required.");
            return v;
        }

        String email(String field) throws org.json.JSONException {
            String v = required(field);
            if (!v.isEmpty() && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) add(field, " must be a valid email address.");
            return v;
        }

        String password(String field) throws org.json.JSONException {
            String v = str(body, field);
            if (v.isEmpty()) add(field, " is required.");
            else if (v.length() < 6) add(field, " must be at least 6 characters.");
            return v;
        }

        String oneOf(String field, String[] values) throws org.json.JSONException {
            String v = required(field);
            if (!v.isEmpty() && !java.util.Arrays.asList(values).contains(v)) add(field, " is invalid.");
            return v;
        }

        String datetime(String field) throws org.json.JSONException {
            String v = required(field);
            if (v.isEmpty()) return v;
            Long t = parseDate(v);
            if (t == null) {
                add(field, " is not a valid datetime.");
                return "";
            }
            return fmt(t);
        }

        double amount(String field) throws org.json.JSONException {
            String v = required(field);
            try {
                double d = Double.parseDouble(v);
                if (d > 0) return d;
            } catch (NumberFormatException ignored) {
                // reported below
            }
            if (!v.isEmpty()) add(field, " must be a positive number.");
            return 0;
        }

        void check() throws Fail, org.json.JSONException {
            if (err.length() > 0) throw new Fail(msg("The given data was invalid.").put("error", err));
        }
    }
}
