/*
 * Stand-in online server (part of stubs/standin): the portal account service (the program's
 * User-Account-Server-URL): establishAccount, getLocationLabels, getLocation, updateLocation,
 * deleteLocation. Accounts live in memory only. A name asked for without a password is created
 * with a temporary password (25 when the name is taken); until the user signs in with name and
 * password the account answers 20 with that password; a wrong password gives 15.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

    private static final class Account {
        String name;
        String password;
        String pid;
        boolean activated;
        final Map<String, Map<String, Object>> locations = new LinkedHashMap<>();
    }

    private final Map<String, Account> byName = new LinkedHashMap<>();
    private final Map<String, Account> byPid = new LinkedHashMap<>();
    private int nextPid = 1001;
    private int nextLid = 1;

    /** Returns {status, records...} where status is the activityStatus. */
    synchronized List<Map<String, Object>> handle(String activity, Map<String, Object> req) {
        List<Map<String, Object>> out = new ArrayList<>();
        String status = "0";
        switch (activity) {
            case "establishAccount": {
                String name = str(req, "authName");
                String pass = str(req, "authPass");
                Account a = name == null ? null : byName.get(name.toLowerCase());
                if (name == null || name.trim().isEmpty()) {
                    status = "15";
                } else if (pass == null) {
                    if (a != null) {
                        status = "25";
                    } else {
                        a = new Account();
                        a.name = name;
                        a.password = "pw" + (1000 + (int) (Math.random() * 9000));
                        a.pid = String.valueOf(nextPid++);
                        byName.put(name.toLowerCase(), a);
                        byPid.put(a.pid, a);
                        out.add(rec("pid", a.pid, "authPass", a.password));
                    }
                } else if (a == null || !a.password.equals(pass)) {
                    status = "15";
                } else {
                    a.activated = true;
                    out.add(rec("pid", a.pid, "authPass", a.password));
                }
                break;
            }
            case "getLocationLabels": {
                Account a = byPid.get(str(req, "pid"));
                if (a == null) {
                    status = "15";
                } else if (!a.activated) {
                    status = "20";
                    out.add(rec("authPass", a.password));
                } else {
                    List<String> labels = new ArrayList<>();
                    for (Map<String, Object> loc : a.locations.values()) {
                        for (Object l : labelsOf(loc)) {
                            if (!labels.contains(l)) {
                                labels.add((String) l);
                            }
                        }
                    }
                    for (String l : labels) {
                        out.add(rec("labelName", l));
                    }
                }
                break;
            }
            case "getLocation": {
                Account a = byPid.get(str(req, "pid"));
                if (a == null) {
                    status = "15";
                } else if (!a.activated) {
                    status = "20";
                    out.add(rec("authPass", a.password));
                } else {
                    String label = str(req, "labelName");
                    List<Map<String, Object>> found = new ArrayList<>();
                    for (Map<String, Object> loc : a.locations.values()) {
                        if (label == null || label.isEmpty() || labelsOf(loc).contains(label)) {
                            found.add(loc);
                        }
                    }
                    int start = Math.max(1, intOr(str(req, "startRecordNum"), 1));
                    int max = intOr(str(req, "maxRecordNum"), 25);
                    for (int i = start - 1; i < found.size() && i < start - 1 + max; i++) {
                        out.add(new LinkedHashMap<>(found.get(i)));
                    }
                }
                break;
            }
            case "updateLocation": {
                Account a = byPid.get(str(req, "pid"));
                if (a == null) {
                    status = "15";
                } else {
                    String lid = str(req, "lid");
                    if (lid == null || lid.equals("-1") || !a.locations.containsKey(lid)) {
                        lid = String.valueOf(nextLid++);
                    }
                    Map<String, Object> loc = new LinkedHashMap<>();
                    for (String k : new String[] { "name", "address", "city", "state", "zip", "phone", "phoneDisplay", "dlat", "dlon" }) {
                        String v = str(req, k);
                        if (v != null) {
                            loc.put(k, v);
                        }
                    }
                    loc.put("lid", lid);
                    Object labels = req.get("labelName");
                    if (labels instanceof List && !((List<?>) labels).isEmpty()) {
                        loc.put("labelName", new ArrayList<>((List<?>) labels));
                    } else if (labels instanceof String) {
                        List<Object> one = new ArrayList<>();
                        one.add(labels);
                        loc.put("labelName", one);
                    } else if (a.locations.containsKey(lid)) {
                        loc.put("labelName", a.locations.get(lid).get("labelName"));
                    }
                    a.locations.put(lid, loc);
                    out.add(rec("lid", lid));
                }
                break;
            }
            case "deleteLocation": {
                Account a = byPid.get(str(req, "pid"));
                if (a == null) {
                    status = "15";
                } else if (a.locations.remove(str(req, "lid")) == null) {
                    status = "10";
                }
                break;
            }
            default:
                status = "10";
        }
        out.add(0, rec("activityStatus", status));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> labelsOf(Map<String, Object> loc) {
        Object l = loc.get("labelName");
        return l instanceof List ? (List<Object>) l : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o instanceof String ? (String) o : null;
    }

    static int intOr(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, Object> rec(String... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
