/*
 * Stands in for the app's API server: the endpoints that data/api/ApiClient reaches through
 * crypto/ApiClient at the AppConfig.URL_* addresses. Query parameters as buildUrl writes them
 * (key, token = AppConfig.encodeToken(token), decoded here with AppConfig.decryptBytesToString,
 * userId, ...); HostServer decrypts the POST bodies and encrypts the replies with AppConfig's
 * decryptBytesToString/encryptToBytes. Every reply is a JSON object with an integer "code"
 * (1000 success, 4006 login expired) and "msg", plus the fields the app's parsers read. All
 * state is in memory: users by phone, issued SMS codes, tokens, passwords, nicknames and
 * avatars, privacy flags, each user's resources, each user's uploaded phone book (the relation
 * graph: A reaches B when B's number is in A's book).
 */
package com.lorsalix.uslink.stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.uslink.AppConfig;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class ApiHost {

    public static class User {
        public int id;
        public String phone;
        public String nickname = "";
        /** Avatar: a file name or a URL under AppConfig.ossBaseUrl, as uploadAvatar sent it. */
        public String header = "";
        public String password;
        public int maxDegree = 2;
        public boolean showResource = true;
        public boolean showContactResource = true;
        /** Numbers this user's phone book holds, in upload order. */
        public final LinkedHashSet<String> book = new LinkedHashSet<>();
        public final TreeMap<Integer, Resource> resources = new TreeMap<>();
    }

    public static class Resource {
        public int resId;
        public int typeId;
        public int addrId;
        public String addrDetail;
        public String description;
    }

    /** A refusal: the reply carries this code and message instead of the endpoint's fields. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Endpoint {
        JSONObject run(Map<String, String> q, JSONObject body);
    }

    /** Longest relation chain searchContacts looks for, in hops from the caller. */
    private static final int MAX_CHAIN_HOPS = 3;

    private final Catalog catalog;
    private final Random random = new SecureRandom();
    private final Map<String, Endpoint> routes = new HashMap<>();

    private final TreeMap<Integer, User> usersById = new TreeMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    /** Token (as issued, before AppConfig.encodeToken) to user id. */
    private final Map<String, Integer> tokens = new HashMap<>();
    private int nextUserId = 1001;
    private int nextResId = 1;

    public ApiHost(Catalog catalog) {
        this.catalog = catalog;
    }

    /** Maps the path of each AppConfig.URL_* that the app calls to its endpoint. */
    synchronized void route() {
        routes.clear();
        on(AppConfig.URL_SEND_SMS_CODE, this::sendSmsCode);
        on(AppConfig.URL_SET_USER_ATTRIBUTE, this::login);
        on(AppConfig.URL_REGISTER, this::register);
        on(AppConfig.URL_UPLOAD_AVATAR, this::uploadAvatar);
        on(AppConfig.URL_UPDATE_NICKNAME, this::updateNickname);
        on(AppConfig.URL_FETCH_USER_INFO, this::fetchUserInfo);
        on(AppConfig.URL_UPDATE_PRIVACY_SETTINGS, this::updatePrivacySettings);
        on(AppConfig.URL_FETCH_SETTINGS, this::fetchSettings);
        on(AppConfig.URL_SYNC_PHONE_BOOK, this::syncPhoneBook);
        on(AppConfig.URL_MATCH_PHONE_BOOK, this::matchPhoneBook);
        on(AppConfig.URL_MATCH_PHONE_BOOK_BATCH, this::matchPhoneBookBatch);
        on(AppConfig.URL_ADD_RESOURCE, this::addResource);
        on(AppConfig.URL_UPDATE_RESOURCE, this::updateResource);
        on(AppConfig.URL_DELETE_RESOURCE, this::deleteResource);
        on(AppConfig.URL_SEARCH_USERS, this::searchUsers);
        on(AppConfig.URL_SEARCH_CONTACTS, this::searchContacts);
    }

    private void on(String url, Endpoint endpoint) {
        routes.put(URI.create(url).getPath(), endpoint);
    }

    synchronized boolean serves(String path) {
        return routes.containsKey(path);
    }

    /** The reply's JSON text for one request to a path that serves() accepts. */
    synchronized String answer(String path, Map<String, String> q, String body) {
        JSONObject reply;
        try {
            if (!AppConfig.getApiKey().equals(q.get("key")))
                throw new Fail(4001, "bad api key");
            JSONObject json = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            reply = routes.get(path).run(q, json);
            reply.put("code", 1000);
            reply.put("msg", "ok");
        } catch (Fail f) {
            reply = new JSONObject();
            reply.put("code", f.code);
            reply.put("msg", f.getMessage());
        } catch (JSONException | ClassCastException | NumberFormatException e) {
            reply = new JSONObject();
            reply.put("code", 4000);
            reply.put("msg", "bad request: " + e.getMessage());
        }
        return reply.toJSONString();
    }

    // ---- endpoints -------------------------------------------------------------------------

    private JSONObject sendSmsCode(Map<String, String> q, JSONObject b) {
        String phone = phone(b.getString("username"));
        smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
        return new JSONObject();
    }

    /** type "1": value is the SMS code last issued to the phone; type "2": value is the password. */
    private JSONObject login(Map<String, String> q, JSONObject b) {
        String phone = phone(b.getString("username"));
        String type = b.getString("type");
        String value = b.getString("value");
        User user = usersByPhone.get(phone);
        if ("1".equals(type)) {
            if (value == null || !value.equals(smsCodes.get(phone)))
                throw new Fail(40026, "wrong verification code");
            smsCodes.remove(phone);
            if (user == null)
                user = newUser(phone);
        } else if ("2".equals(type)) {
            if (user == null)
                throw new Fail(4011, "no account for this phone");
            if (user.password == null || !user.password.equals(value))
                throw new Fail(40026, "wrong password");
        } else {
            throw new Fail(4000, "unknown login type " + type);
        }
        return session(user);
    }

    /**
     * Sets the password of the phone's account ("password"), creating the account when the phone
     * has none, and signs it in; "type" "1" makes "value" the SMS code last issued to the phone,
     * as in login (AccSetPwdAct sends it so).
     */
    private JSONObject register(Map<String, String> q, JSONObject b) {
        String phone = phone(b.getString("username"));
        String password = b.getString("password");
        if (password == null || password.isEmpty())
            throw new Fail(4000, "password missing");
        if (!"1".equals(b.getString("type")))
            throw new Fail(4000, "unknown code type " + b.getString("type"));
        String value = b.getString("value");
        if (value == null || !value.equals(smsCodes.get(phone)))
            throw new Fail(40026, "wrong verification code");
        smsCodes.remove(phone);
        User user = usersByPhone.containsKey(phone) ? usersByPhone.get(phone) : newUser(phone);
        user.password = password;
        return session(user);
    }

    private JSONObject uploadAvatar(Map<String, String> q, JSONObject b) {
        User user = signedIn(q);
        user.header = text(b, "url");
        return new JSONObject();
    }

    private JSONObject updateNickname(Map<String, String> q, JSONObject b) {
        User user = signedIn(q);
        user.nickname = text(b, "nickname");
        return new JSONObject();
    }

    private JSONObject fetchUserInfo(Map<String, String> q, JSONObject b) {
        JSONObject reply = new JSONObject();
        reply.put("userInfo", userJson(signedIn(q)));
        return reply;
    }

    private JSONObject updatePrivacySettings(Map<String, String> q, JSONObject b) {
        User user = signedIn(q);
        user.showResource = Boolean.parseBoolean(text(b, "showResource"));
        user.showContactResource = Boolean.parseBoolean(text(b, "showContactResource"));
        return new JSONObject();
    }

    private JSONObject fetchSettings(Map<String, String> q, JSONObject b) {
        User user = signedIn(q);
        JSONObject data = new JSONObject();
        data.put("showResource", user.showResource);
        data.put("showContactResource", user.showContactResource);
        JSONObject reply = new JSONObject();
        reply.put("data", data);
        return reply;
    }

    /**
     * Adds the numbers to the caller's phone book (when signed in) and answers, for each number
     * that belongs to a user: the user, the count of their own visible resources and of those of
     * the other users in their phone book (not counting the caller's).
     */
    private JSONObject syncPhoneBook(Map<String, String> q, JSONObject b) {
        User viewer = viewer(q);
        List<String> phones = phones(b);
        if (viewer != null)
            viewer.book.addAll(phones);
        JSONArray data = new JSONArray();
        for (User owner : owners(phones)) {
            int reachable = 0;
            if (owner.showContactResource || owner == viewer) {
                for (User other : bookUsers(owner)) {
                    if (other != viewer)
                        reachable += visible(other, viewer).size();
                }
            }
            JSONObject entry = new JSONObject();
            entry.put("phone", owner.phone);
            entry.put("id", owner.id);
            entry.put("header", owner.header);
            entry.put("resCount", visible(owner, viewer).size());
            entry.put("contactResCount", reachable);
            data.add(entry);
        }
        JSONObject reply = new JSONObject();
        reply.put("data", data);
        return reply;
    }

    /** The visible resources of the users whose numbers are given, matching "query" if sent. */
    private JSONObject matchPhoneBook(Map<String, String> q, JSONObject b) {
        User viewer = viewer(q);
        List<JSONObject> items = new ArrayList<>();
        for (User owner : owners(phones(b))) {
            for (Resource r : visible(owner, viewer)) {
                if (matches(r, q.get("query")))
                    items.add(resJson(r));
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("data", page(items, q));
        return reply;
    }

    /**
     * The users in the phone books of the users whose numbers are given (one step further out,
     * without the caller), each with their visible resources under "resinfo"; with "query", only
     * users whose name, number or resources match it.
     */
    private JSONObject matchPhoneBookBatch(Map<String, String> q, JSONObject b) {
        User viewer = viewer(q);
        String query = q.get("query");
        Map<Integer, JSONObject> entries = new LinkedHashMap<>();
        for (User owner : owners(phones(b))) {
            if (!owner.showContactResource && owner != viewer)
                continue;
            for (User other : bookUsers(owner)) {
                if (other == viewer)
                    continue;
                JSONArray resinfo = new JSONArray();
                for (Resource r : visible(other, viewer)) {
                    if (matches(r, query))
                        resinfo.add(resJson(r));
                }
                if (empty(query) || !resinfo.isEmpty() || matches(other, query)) {
                    JSONObject entry = userJson(other);
                    entry.put("resinfo", resinfo);
                    entries.put(other.id, entry);
                }
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("data", page(new ArrayList<>(entries.values()), q));
        return reply;
    }

    private JSONObject addResource(Map<String, String> q, JSONObject b) {
        User user = signedIn(q);
        Resource r = new Resource();
        fill(r, b);
        r.resId = nextResId++;
        user.resources.put(r.resId, r);
        return new JSONObject();
    }

    private JSONObject updateResource(Map<String, String> q, JSONObject b) {
        Resource r = own(signedIn(q), b.getInteger("resId"));
        fill(r, b);
        return new JSONObject();
    }

    private JSONObject deleteResource(Map<String, String> q, JSONObject b) {
        User user = signedIn(q);
        Resource r = own(user, Integer.valueOf(text(b, "resId")));
        user.resources.remove(r.resId);
        return new JSONObject();
    }

    /**
     * People within "maxDegree" steps of the caller's phone book (everyone who shows resources
     * when signed out) whose resources, name or number match "query", and whose resources lie in
     * "addrId" when given; numbers of the caller's book that belong to no user match by number
     * (rUserId -1). "sortby" 1 orders by degree, 2 by resource count; "truncate" is the offset.
     */
    private JSONObject searchUsers(Map<String, String> q, JSONObject b) {
        User viewer = viewer(q);
        String query = q.get("query");
        Integer addrId = empty(q.get("addrId")) ? null : Integer.valueOf(q.get("addrId"));
        Map<User, Integer> degrees = new LinkedHashMap<>();
        if (viewer != null) {
            degrees.put(viewer, 0);
            List<User> frontier = Collections.singletonList(viewer);
            for (int d = 1; d <= intParam(q.get("maxDegree"), viewer.maxDegree); d++) {
                List<User> next = new ArrayList<>();
                for (User u : frontier) {
                    for (User other : bookUsers(u)) {
                        if (!degrees.containsKey(other)) {
                            degrees.put(other, d);
                            next.add(other);
                        }
                    }
                }
                frontier = next;
            }
        } else {
            for (User u : usersById.values()) {
                if (u.showResource)
                    degrees.put(u, -1);
            }
        }

        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<User, Integer> candidate : degrees.entrySet()) {
            User u = candidate.getKey();
            boolean person = !empty(query) && matches(u, query);
            JSONArray resInfo = new JSONArray();
            for (Resource r : visible(u, viewer)) {
                if ((person || matches(r, query)) && (addrId == null || inPlace(r, addrId)))
                    resInfo.add(resInfoJson(r));
            }
            if (resInfo.isEmpty() && !(person && addrId == null))
                continue;
            found.add(friendJson(u.id, u.phone, u.nickname, u.header, candidate.getValue(), resInfo));
        }
        if (viewer != null && !empty(query) && addrId == null) {
            for (String phone : viewer.book) {
                if (!usersByPhone.containsKey(phone) && phone.contains(query))
                    found.add(friendJson(-1, phone, "", "", 1, new JSONArray()));
            }
        }

        int sortBy = intParam(q.get("sortby"), 1);
        Comparator<JSONObject> order = Comparator.comparingInt(o -> sortBy == 1 ? o.getIntValue("degree")
                : sortBy == 2 ? -o.getJSONArray("resInfo").size() : 0);
        found.sort(order.thenComparingInt(o -> o.getIntValue("rUserId")));

        int offset = intParam(q.get("truncate"), 0);
        JSONArray data = page(found, q);
        JSONObject reply = new JSONObject();
        reply.put("data", data);
        reply.put("truncate", offset + data.size() < found.size() ? String.valueOf(offset + data.size()) : "");
        return reply;
    }

    /**
     * The relation chains from the caller to user "dstUserId": each chain lists the people after
     * the caller, nested through "contact", the last one being the target. A person's number is
     * given only when it is in the caller's own phone book.
     */
    private JSONObject searchContacts(Map<String, String> q, JSONObject b) {
        User viewer = signedIn(q);
        User dst = usersById.get(intParam(q.get("dstUserId"), -1));
        List<List<User>> chains = new ArrayList<>();
        if (dst != null && dst != viewer)
            chains(viewer, viewer, dst, new ArrayList<>(), chains);
        chains.sort(Comparator.comparingInt(List::size));

        List<JSONObject> items = new ArrayList<>();
        for (List<User> chain : chains) {
            JSONObject next = null;
            for (int i = chain.size() - 1; i >= 0; i--) {
                User u = chain.get(i);
                JSONObject hop = new JSONObject();
                hop.put("id", u.id);
                hop.put("header", u.header);
                hop.put("nickname", u.nickname);
                hop.put("contactName", empty(u.nickname) ? masked(u.phone) : u.nickname);
                if (viewer.book.contains(u.phone))
                    hop.put("phone", u.phone);
                if (next != null)
                    hop.put("contact", next);
                next = hop;
            }
            items.add(next);
        }
        JSONObject reply = new JSONObject();
        reply.put("data", page(items, q));
        return reply;
    }

    // ---- state helpers ---------------------------------------------------------------------

    private User newUser(String phone) {
        User user = new User();
        user.id = nextUserId++;
        user.phone = phone;
        usersById.put(user.id, user);
        usersByPhone.put(phone, user);
        return user;
    }

    private JSONObject session(User user) {
        String token = newToken(user);
        JSONObject reply = new JSONObject();
        reply.put("token", token);
        reply.put("userInfo", userJson(user));
        return reply;
    }

    private String newToken(User user) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++)
            token.append(String.format("%02x", random.nextInt(256)));
        tokens.put(token.toString(), user.id);
        return token.toString();
    }

    /** The caller named by the token; 4001 when none is sent, 4006 when it is not (or no longer) valid. */
    private User signedIn(Map<String, String> q) {
        User user = viewer(q);
        if (user == null)
            throw new Fail(4001, "not signed in");
        return user;
    }

    /** The caller named by the token, or null when none is sent; 4006 for a token not issued or expired. */
    private User viewer(Map<String, String> q) {
        String encoded = q.get("token");
        if (empty(encoded))
            return null;
        Integer id;
        try {
            // AppConfig.encodeToken encrypts the token like a body; this is its inverse.
            id = tokens.get(AppConfig.decryptBytesToString(encoded.getBytes(StandardCharsets.US_ASCII)));
        } catch (IllegalArgumentException e) {
            id = null;
        }
        if (id == null)
            throw new Fail(4006, "login expired");
        return usersById.get(id);
    }

    /** Registered users owning these numbers, each once, in the given order. */
    private List<User> owners(List<String> phones) {
        LinkedHashSet<User> owners = new LinkedHashSet<>();
        for (String phone : phones) {
            if (usersByPhone.containsKey(phone))
                owners.add(usersByPhone.get(phone));
        }
        return new ArrayList<>(owners);
    }

    /** Registered users (other than u) whose numbers are in u's phone book. */
    private List<User> bookUsers(User u) {
        List<String> phones = new ArrayList<>(u.book);
        List<User> users = owners(phones);
        users.remove(u);
        return users;
    }

    private static List<Resource> visible(User owner, User viewer) {
        if (owner.showResource || owner == viewer)
            return new ArrayList<>(owner.resources.values());
        return new ArrayList<>();
    }

    private Resource own(User user, Integer resId) {
        Resource r = resId == null ? null : user.resources.get(resId);
        if (r == null)
            throw new Fail(4002, "no such resource " + resId);
        return r;
    }

    private void fill(Resource r, JSONObject b) {
        Integer typeId = b.getInteger("typeId");
        Integer addrId = b.getInteger("addrId");
        if (typeId == null || addrId == null)
            throw new Fail(4000, "typeId and addrId are required");
        try {
            if (catalog.type(typeId) == null)
                throw new Fail(4000, "unknown typeId " + typeId);
            if (catalog.address(addrId).isEmpty())
                throw new Fail(4000, "unknown addrId " + addrId);
        } catch (IllegalStateException e) {
            throw new Fail(4000, e.getMessage());
        }
        r.typeId = typeId;
        r.addrId = addrId;
        r.addrDetail = b.getString("addrDetail");
        r.description = b.getString("description");
    }

    private void chains(User origin, User at, User dst, List<User> path, List<List<User>> out) {
        for (User next : bookUsers(at)) {
            if (next == origin || path.contains(next))
                continue;
            path.add(next);
            if (next == dst)
                out.add(new ArrayList<>(path));
            else if (path.size() < MAX_CHAIN_HOPS)
                chains(origin, next, dst, path, out);
            path.remove(path.size() - 1);
        }
    }

    private boolean matches(Resource r, String query) {
        if (empty(query))
            return true;
        List<String> words = new ArrayList<>();
        Catalog.Node type = catalog.type(r.typeId);
        if (type != null) {
            words.add(type.name);
            if (catalog.type(type.pId) != null)
                words.add(catalog.type(type.pId).name);
        }
        for (Catalog.Node node : catalog.address(r.addrId))
            words.add(node.name);
        words.add(r.addrDetail);
        words.add(r.description);
        for (String word : words) {
            if (word != null && word.toLowerCase().contains(query.toLowerCase()))
                return true;
        }
        return false;
    }

    private static boolean matches(User u, String query) {
        return u.phone.contains(query) || u.nickname != null && u.nickname.toLowerCase().contains(query.toLowerCase());
    }

    private boolean inPlace(Resource r, int addrId) {
        for (Catalog.Node node : catalog.address(r.addrId)) {
            if (node.id == addrId)
                return true;
        }
        return false;
    }

    // ---- reply shapes ----------------------------------------------------------------------

    private static JSONObject userJson(User u) {
        JSONObject obj = new JSONObject();
        obj.put("id", u.id);
        obj.put("phone", u.phone);
        obj.put("nickname", u.nickname);
        obj.put("header", u.header);
        return obj;
    }

    /** A resource as matchPhoneBook and "resinfo" carry it; addrInfo runs province, city, district. */
    private JSONObject resJson(Resource r) {
        Catalog.Node type = catalog.type(r.typeId);
        JSONObject typeInfo = new JSONObject();
        typeInfo.put("id", r.typeId);
        typeInfo.put("name", type.name);
        JSONArray addrInfo = new JSONArray();
        for (Catalog.Node node : catalog.address(r.addrId)) {
            JSONObject addr = new JSONObject();
            addr.put("id", node.id);
            addr.put("pId", node.pId);
            addr.put("name", node.name);
            addrInfo.add(addr);
        }
        JSONObject obj = new JSONObject();
        obj.put("resId", r.resId);
        obj.put("addrDetail", r.addrDetail);
        obj.put("description", r.description);
        obj.put("resIcon", type.icon);
        obj.put("typeInfo", typeInfo);
        obj.put("addrInfo", addrInfo);
        return obj;
    }

    /** A resource as searchUsers' "resInfo" carries it. */
    private JSONObject resInfoJson(Resource r) {
        Catalog.Node type = catalog.type(r.typeId);
        JSONObject resType = new JSONObject();
        resType.put("id", type.id);
        resType.put("pId", type.pId);
        resType.put("name", type.name);
        resType.put("icon", type.icon);
        JSONObject obj = new JSONObject();
        obj.put("id", r.resId);
        obj.put("description", r.description);
        obj.put("addrDetail", r.addrDetail);
        obj.put("resType", resType);
        return obj;
    }

    private static JSONObject friendJson(int userId, String phone, String nickname, String header, int degree, JSONArray resInfo) {
        JSONObject obj = new JSONObject();
        obj.put("lUserId", userId);
        obj.put("rUserId", userId);
        JSONArray phones = new JSONArray();
        phones.add(phone);
        obj.put("phones", phones);
        obj.put("nickname", nickname);
        obj.put("header", header);
        obj.put("degree", degree);
        obj.put("resInfo", resInfo);
        return obj;
    }

    // ---- request helpers -------------------------------------------------------------------

    private static String phone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}"))
            throw new Fail(4000, "bad phone number " + phone);
        return phone;
    }

    private static List<String> phones(JSONObject b) {
        JSONArray array = b.getJSONArray("phones");
        if (array == null)
            throw new Fail(4000, "phones missing");
        return array.toJavaList(String.class);
    }

    private static String text(JSONObject b, String key) {
        String value = b.getString(key);
        if (value == null || value.isEmpty())
            throw new Fail(4000, key + " missing");
        return value;
    }

    /** The slice from "truncate" (an offset) of at most "limit" (default 20) items. */
    private static JSONArray page(List<JSONObject> items, Map<String, String> q) {
        int from = Math.min(Math.max(0, intParam(q.get("truncate"), 0)), items.size());
        int to = Math.min(items.size(), from + Math.max(0, intParam(q.get("limit"), 20)));
        return new JSONArray(new ArrayList<Object>(items.subList(from, to)));
    }

    private static int intParam(String value, int def) {
        return empty(value) ? def : Integer.parseInt(value.trim());
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String masked(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    // ---- for tests and the start command ---------------------------------------------------

    /** The SMS code last issued to this phone and not yet used, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Adds a user (or updates the one with this phone); password may be null. Returns the id. */
    public synchronized int addUser(String phone, String nickname, String password) {
        User user = usersByPhone.containsKey(phone(phone)) ? usersByPhone.get(phone) : newUser(phone);
        user.nickname = nickname;
        user.password = password;
        return user.id;
    }

    /** Adds a resource to the phone's user, checked against the catalog like addResource. */
    public synchronized int addResource(String phone, int typeId, int addrId, String addrDetail, String description) {
        JSONObject b = new JSONObject();
        b.put("typeId", typeId);
        b.put("addrId", addrId);
        b.put("addrDetail", addrDetail);
        b.put("description", description);
        Resource r = new Resource();
        try {
            fill(r, b);
        } catch (Fail f) {
            throw new IllegalArgumentException(f.getMessage());
        }
        r.resId = nextResId++;
        user(phone).resources.put(r.resId, r);
        return r.resId;
    }

    /** Puts numbers into the phone's user's phone book, as syncPhoneBook does. */
    public synchronized void addToBook(String phone, String... phones) {
        Collections.addAll(user(phone).book, phones);
    }

    public synchronized void setPrivacy(String phone, boolean showResource, boolean showContactResource) {
        User user = user(phone);
        user.showResource = showResource;
        user.showContactResource = showContactResource;
    }

    /** Signs the phone's user in as a login would; returns the plain token. */
    public synchronized String signIn(String phone) {
        return newToken(user(phone));
    }

    /** Ends every session of the phone's user: its tokens then get code 4006. */
    public synchronized void expireLogin(String phone) {
        int userId = user(phone).id;
        tokens.values().removeIf(id -> id == userId);
    }

    /** The stored user with this phone; throws when there is none. */
    public synchronized User user(String phone) {
        User user = usersByPhone.get(phone);
        if (user == null)
            throw new IllegalArgumentException("no user with phone " + phone);
        return user;
    }

    /** Forgets every user, code and token. */
    public synchronized void reset() {
        usersById.clear();
        usersByPhone.clear();
        smsCodes.clear();
        tokens.clear();
        nextUserId = 1001;
        nextResId = 1;
    }
}
