/*
 * A stand-in for the app's backend, which cannot be had here. One JDK HTTP server on 127.0.0.1 that reads its
 * own small data files (stubs/backend/data: stations, zones, lines, a timetable of trains, tariffs, texts,
 * the emergency notice, the transfer icon) and computes every answer from them and from the request: the API
 * of constants/RLinks, the buy pages with a billing stand-in (it declines every payment unless a test
 * accepts payments with setPaymentAccepted), purchases, ticket PDFs, subscription tickets and their binding.
 * Run: java lv.welsalix.pasazieruvilciens.backend.BackendStub <port, 0 = any free one> [data dir]
 */
package lv.welsalix.pasazieruvilciens.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class BackendStub {

    private static final ZoneId RIGA = ZoneId.of("Europe/Riga");
    private static final DateTimeFormatter API_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TICKET_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter SELL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final List<String> LANGS = Arrays.asList("lv", "en", "ru");
    /** Shortest change between two trains at a transfer station, and the longest wait offered. */
    private static final int MIN_CHANGE_MINUTES = 5;
    private static final int MAX_WAIT_MINUTES = 180;
    /** How many times a bound subscription ticket may move to another device. */
    private static final int MAX_TICKET_MOVES = 3;

    private final File dataDir;
    private final Map<Integer, Zone> zones = new LinkedHashMap<>();
    private final Map<Integer, Station> stations = new LinkedHashMap<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Train> trains = new ArrayList<>();
    private final Map<String, Object> tariffs;
    private final Map<String, Object> texts;

    private HttpServer server;
    private String emergencyTitle;
    private String emergencyText;
    private boolean paymentAccepted;
    private final Map<String, Map<String, String>> subscriptions = new LinkedHashMap<>();
    private final Map<String, Set<String>> trainSubscriptions = new HashMap<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private long nextPurchaseId = 5001;
    private long nextTicketId = 100001;

    private final List<String> served = new ArrayList<>();

    /** Reads the data files from stubs/backend/data under the working directory (the project root). */
    public BackendStub() {
        this(new File("stubs/backend/data"));
    }

    public BackendStub(File dataDir) {
        this.dataDir = dataDir;
        for (Object o : list(readData("zones.json"))) {
            Map<String, Object> m = map(o);
            Zone z = new Zone();
            z.id = num(m, "id");
            z.name = (String) m.get("name");
            z.color = (String) m.get("color");
            z.noZone = flag(m, "isNoZone");
            zones.put(z.id, z);
        }
        for (Object o : list(readData("stations.json"))) {
            Map<String, Object> m = map(o);
            Station s = new Station();
            s.id = num(m, "id");
            s.name = (String) m.get("name");
            s.zoneId = num(m, "zoneId");
            s.circleId = num(m, "circleId");
            s.size = num(m, "size");
            s.latitude = ((Number) m.get("latitude")).doubleValue();
            s.longitude = ((Number) m.get("longitude")).doubleValue();
            s.deleted = flag(m, "deleted");
            stations.put(s.id, s);
        }
        for (Object o : list(readData("lines.json"))) {
            Map<String, Object> m = map(o);
            Line l = new Line();
            l.id = num(m, "id");
            l.name = (String) m.get("name");
            for (Object id : list(m.get("stations"))) {
                l.stations.add(((Number) id).intValue());
            }
            lines.add(l);
        }
        for (Object o : list(readData("trains.json"))) {
            Map<String, Object> m = map(o);
            Train t = new Train();
            t.id = num(m, "id");
            t.routeId = num(m, "routeId");
            t.number = (String) m.get("number");
            t.days = (String) m.get("days");
            t.roadNumber = m.get("roadNumber") == null ? null : num(m, "roadNumber");
            t.comfort = flag(m, "comfort");
            t.speed = flag(m, "speed");
            t.sell = !Boolean.FALSE.equals(m.get("sell"));
            t.discount = m.containsKey("discount") ? num(m, "discount") : 0;
            t.changes = m.containsKey("changes") ? map(m.get("changes")) : null;
            if (m.containsKey("continuesAs")) {
                for (Object nr : list(m.get("continuesAs"))) {
                    t.continuesAs.add((String) nr);
                }
            }
            for (Object so : list(m.get("stops"))) {
                Map<String, Object> sm = map(so);
                Stop stop = new Stop();
                stop.station = num(sm, "s");
                LocalTime time = LocalTime.parse((String) sm.get("t"));
                stop.minutes = time.getHour() * 60 + time.getMinute();
                stop.busStop = flag(sm, "busStop");
                stop.changeToBus = flag(sm, "changeToBus");
                t.stops.add(stop);
            }
            trains.add(t);
        }
        tariffs = map(readData("tariffs.json"));
        texts = map(readData("texts.json"));
        Map<String, Object> emergency = map(readData("emergency.json"));
        if (emergency.containsKey("title")) {
            setEmergency((String) emergency.get("title"), (String) emergency.get("text"));
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = args.length > 1 ? new BackendStub(new File(args[1])) : new BackendStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.url());
    }

    // ----- Control (the tests and the start command use these) -----

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the notice /api/emergency answers with; the same as /admin/emergency?title=&text=. */
    public synchronized void setEmergency(String title, String text) {
        emergencyTitle = title;
        emergencyText = text;
    }

    /** Removes the notice; the same as /admin/emergency/clear. */
    public synchronized void clearEmergency() {
        emergencyTitle = null;
        emergencyText = null;
    }

    /** The billing stand-in declines every payment until this is set to true. Only tests call it. */
    public synchronized void setPaymentAccepted(boolean accepted) {
        paymentAccepted = accepted;
    }

    /** Device id to its last push subscription (token, lang, user). */
    public synchronized Map<String, Map<String, String>> subscriptions() {
        return new LinkedHashMap<>(subscriptions);
    }

    /** Train numbers the device asked change notifications for. */
    public synchronized Set<String> subscribedTrains(String device) {
        return new TreeSet<>(trainSubscriptions.getOrDefault(device, Collections.emptySet()));
    }

    /** The paths answered with 200 so far, in order. */
    public synchronized List<String> servedPaths() {
        return new ArrayList<>(served);
    }

    /** The guids of the purchases made so far, oldest first. */
    public synchronized List<String> purchaseGuids() {
        return new ArrayList<>(purchases.keySet());
    }

    /**
     * Pays for what a buy page form holds, the path the form post takes. Returns the payment-success URL,
     * or null when the billing stand-in declines the payment, in which case nothing is created.
     */
    public synchronized String pay(Map<String, String> form) {
        String lang = lang(form.get("lang"));
        String client = form.get("client_app_id");
        int count = intParam(form, "count");
        Map<String, Object> type = passengerType(intParam(form, "type"));
        if (count < 1 || count > 9) {
            throw new HttpError(400, "count must be 1 to 9");
        }
        List<Ticket> tickets = new ArrayList<>();
        List<SubscriptionTicket> subscriptionTickets = new ArrayList<>();
        if ("single".equals(form.get("kind"))) {
            List<Leg> legs = legs(form);
            for (Leg leg : legs) {
                if (!leg.train.sell) {
                    throw new HttpError(400, "Tickets for train " + leg.train.number + " are not sold here");
                }
            }
            for (int n = 0; n < count; n++) {
                for (Leg leg : legs) {
                    Ticket t = new Ticket();
                    t.from = leg.from().station;
                    t.to = leg.to().station;
                    t.departure = hhmm(leg.from().minutes);
                    t.arrival = hhmm(leg.to().minutes);
                    t.date = TICKET_DATE.format(leg.date);
                    t.type = localized(map(type.get("name")), lang);
                    t.price = round(leg.fare() * factor(type, "factor"));
                    tickets.add(t);
                }
            }
        } else if ("subscription".equals(form.get("kind"))) {
            int from = intParam(form, "from");
            int to = intParam(form, "to");
            int duration = intParam(form, "duration");
            int code = intParam(form, "code");
            SubscriptionRoute route = subscriptionRoute(from, to);
            if (route == null || (duration != 0 && duration != 1) || (code != 5 && code != 6)) {
                throw new HttpError(400, "No such subscription ticket");
            }
            LocalDate start = dateParam(form, "start");
            String requisiteName = form.getOrDefault("requisite_name", "").trim();
            double price = route.fare() * factor(tariffs, duration == 0 ? "dailyFactor" : "monthlyFactor")
                    * factor(type, "factor");
            for (int n = 0; n < count; n++) {
                SubscriptionTicket s = new SubscriptionTicket();
                s.codeType = code;
                s.durationType = duration;
                s.typeId = intParam(form, "type");
                s.type = localized(map(type.get("name")), lang);
                s.price = money(price);
                s.dateFrom = TICKET_DATE.format(start);
                s.dateTo = TICKET_DATE.format(duration == 0 ? start : start.plusMonths(1).minusDays(1));
                s.from = from;
                s.to = to;
                s.route = route;
                if (!requisiteName.isEmpty()) {
                    s.requisiteName = requisiteName;
                    s.requisiteCode = form.getOrDefault("requisite_code", "");
                    s.requisiteAddress = form.getOrDefault("requisite_address", "");
                }
                s.boundClient = client == null || client.isEmpty() ? null : client;
                subscriptionTickets.add(s);
            }
        } else {
            throw new HttpError(400, "Unknown kind of purchase");
        }

        if (!paymentAccepted) {
            return null;
        }

        Purchase p = new Purchase();
        p.guid = UUID.randomUUID().toString().replace("-", "");
        p.id = nextPurchaseId++;
        p.sellTime = SELL_TIME.format(LocalDateTime.now(RIGA));
        double sum = 0;
        for (Ticket t : tickets) {
            t.id = nextTicketId++;
            sum += t.price;
        }
        List<String> ids = new ArrayList<>();
        for (SubscriptionTicket s : subscriptionTickets) {
            s.id = nextTicketId++;
            s.purchaseGuid = p.guid;
            sum += Double.parseDouble(s.price);
            ids.add(String.valueOf(s.id));
        }
        p.sum = round(sum);
        p.tickets = tickets;
        p.subscriptionTickets = subscriptionTickets;
        purchases.put(p.guid, p);

        String redirect = url() + "/ajax/ticket/payment_succesfull/?_merchantRef=" + p.guid;
        if (!tickets.isEmpty()) {
            redirect += "&contains_single_use_tickets=1";
        }
        if (!ids.isEmpty()) {
            redirect += "&contains_subscription_tickets=" + String.join(";", ids);
        }
        return redirect;
    }

    // ----- HTTP -----

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            synchronized (this) {
                r = route(ex);
                if (r.status == 200) {
                    served.add(ex.getRequestURI().getPath());
                }
            }
        } catch (HttpError e) {
            r = e.status == 404 && ex.getRequestURI().getPath().startsWith("/api/")
                    ? new Response(404, "application/json; charset=utf-8", json(obj("api_code_text", "NOT_FOUND", "error", e.getMessage())))
                    : new Response(e.status, "text/plain; charset=utf-8", e.getMessage());
        } catch (RuntimeException e) {
            r = new Response(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) {
            ex.getResponseHeaders().set("Location", r.location);
        }
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
        ex.close();
    }

    private Response route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST") && path.equals("/buy/pay")) {
            Map<String, String> form = params(new String(readAll(ex), StandardCharsets.UTF_8));
            String redirect = pay(form);
            if (redirect == null) {
                return html(402, "Payment declined", "<p>The payment was declined. Nothing was bought.</p>");
            }
            Response r = new Response(302, "text/plain; charset=utf-8", "");
            r.location = redirect;
            return r;
        }
        if (!ex.getRequestMethod().equals("GET")) {
            throw new HttpError(405, "Method not allowed");
        }
        switch (path) {
            case "/api/stations":
                return ok(stationsData());
            case "/api/zones":
                return ok(zonesData());
            case "/api/emergency":
                return ok(emergencyTitle == null ? obj() : obj("title", emergencyTitle, "text", emergencyText));
            case "/api/subscribe":
                return subscribe(q);
            case "/api/trips":
                return ok(trips(intParam(q, "from"), intParam(q, "to"), dateParam(q, "date"), q.get("device")));
            case "/api/joined-trips":
                return ok(joinedTrips(intParam(q, "from"), intParam(q, "to"), dateParam(q, "date")));
            case "/api/route":
                return ok(route(q));
            case "/api/joined-route":
                return ok(joinedRoute(q));
            case "/api/subscribe-train":
                return subscribeTrain(q, true);
            case "/api/unsubscribe-train":
                return subscribeTrain(q, false);
            case "/api/ticket/bind":
                return bind(q);
            case "/api/purchase":
                return purchase(q);
            case "/api/ticket/pdf":
                return ticketPdf(q);
            case "/api/ticket/subscription":
                return subscriptionTicket(q);
            case "/buy/ticket":
                return buyTicketPage(q);
            case "/buy/subscription":
                return buySubscriptionPage(q);
            case "/ajax/ticket/payment_succesfull":
            case "/ajax/ticket/payment_succesfull/":
                return receiptPage(q);
            case "/admin/emergency":
                if (isEmpty(q.get("title")) || isEmpty(q.get("text"))) {
                    throw new HttpError(400, "title and text are required");
                }
                setEmergency(q.get("title"), q.get("text"));
                return new Response(200, "text/plain; charset=utf-8", "Emergency notice set");
            case "/admin/emergency/clear":
                clearEmergency();
                return new Response(200, "text/plain; charset=utf-8", "Emergency notice cleared");
            default:
                break;
        }
        if (path.startsWith("/static/")) {
            String name = path.substring("/static/".length());
            File file = new File(new File(dataDir, "static"), name);
            if (name.contains("/") || name.contains("..") || !file.isFile()) {
                throw new HttpError(404, "Not found: " + path);
            }
            Response r = new Response(200, name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream", "");
            r.body = Files.readAllBytes(file.toPath());
            return r;
        }
        throw new HttpError(404, "Not found: " + path);
    }

    // ----- API answers -----

    private List<Object> stationsData() {
        List<Object> out = new ArrayList<>();
        for (Station s : stations.values()) {
            Set<Integer> linked = new TreeSet<>();
            for (Train t : trains) {
                if (t.indexOf(s.id) >= 0) {
                    for (Stop stop : t.stops) {
                        linked.add(stop.station);
                    }
                }
            }
            linked.remove(s.id);
            List<Object> linkedList = new ArrayList<>();
            for (int id : linked) {
                linkedList.add(obj("stationId", String.valueOf(id)));
            }
            out.add(obj("id", s.id, "name", s.name, "circleId", s.circleId, "zoneId", String.valueOf(s.zoneId),
                    "zone_name", zones.get(s.zoneId).name, "latitude", s.latitude, "longitude", s.longitude,
                    "deleted", s.deleted, "linkedStations", linkedList));
        }
        return out;
    }

    private List<Object> zonesData() {
        List<Object> out = new ArrayList<>();
        for (Zone z : zones.values()) {
            out.add(obj("id", z.id, "name", z.name, "color", z.color, "deleted", false, "isNoZone", z.noZone));
        }
        return out;
    }

    private Response subscribe(Map<String, String> q) {
        String device = required(q, "device");
        Map<String, String> s = new LinkedHashMap<>();
        s.put("token", q.get("token"));
        s.put("lang", q.get("lang"));
        s.put("user", q.get("user"));
        subscriptions.put(device, s);
        return ok(obj("device", device, "subscribed", true));
    }

    /** Every train that runs on the date and calls at from before to, by departure. */
    private List<Object> trips(int from, int to, LocalDate date, String device) {
        Set<String> subscribed = trainSubscriptions.getOrDefault(device, Collections.emptySet());
        List<Leg> legs = new ArrayList<>();
        for (Train t : trains) {
            int i = t.indexOf(from);
            int j = t.indexOf(to);
            if (t.runsOn(date) && i >= 0 && j > i) {
                legs.add(new Leg(t, i, j, date));
            }
        }
        legs.sort(Comparator.comparingInt(l -> l.from().minutes));
        List<Object> out = new ArrayList<>();
        for (Leg leg : legs) {
            Train t = leg.train;
            Map<String, Object> buy = new LinkedHashMap<>();
            for (String lang : LANGS) {
                buy.put(lang, buyUrl(Collections.singletonList(leg), lang));
            }
            out.add(obj("name", stations.get(t.stops.get(0).station).name + " - " + stations.get(t.stops.get(t.stops.size() - 1).station).name,
                    "sheduleId", t.id, "trainNr", t.number, "price", money(leg.fare()),
                    "departure", leg.departure(), "arrival", leg.arrival(), "comfort", t.comfort, "bus", leg.hasBus(),
                    "changes_in10days", t.changes != null, "speed", t.speed, "getRouteId", t.routeId,
                    "hasDiscount", t.discount, "subscribed", subscribed.contains(t.number),
                    "ticketUrl", subscriptionUrl(from, to, "lv"), "ticketUrlIframe", buy.get("lv"),
                    "roadNumber", t.roadNumber, "ticketUrlIframeLangs", buy, "sell_ticket", t.sell ? 1 : 0));
        }
        return out;
    }

    /**
     * Pairs of trains that run on the date: the first calls at from and at a transfer station, the second leaves
     * the transfer station at least MIN_CHANGE_MINUTES (and at most MAX_WAIT_MINUTES) later and calls at to.
     * For each first train and transfer station only the earliest second train is offered.
     */
    private List<Object> joinedTrips(int from, int to, LocalDate date) {
        List<Leg[]> pairs = new ArrayList<>();
        for (Train a : trains) {
            int i = a.indexOf(from);
            if (!a.runsOn(date) || i < 0 || a.indexOf(to) > i) {
                continue;
            }
            for (int x = i + 1; x < a.stops.size(); x++) {
                Stop change = a.stops.get(x);
                Leg best = null;
                for (Train b : trains) {
                    int k = b.indexOf(change.station);
                    int j = b.indexOf(to);
                    if (b == a || !b.runsOn(date) || k < 0 || j <= k) {
                        continue;
                    }
                    int wait = b.stops.get(k).minutes - change.minutes;
                    if (wait >= MIN_CHANGE_MINUTES && wait <= MAX_WAIT_MINUTES
                            && (best == null || b.stops.get(k).minutes < best.from().minutes)) {
                        best = new Leg(b, k, j, date);
                    }
                }
                if (best != null) {
                    pairs.add(new Leg[]{new Leg(a, i, x, date), best});
                }
            }
        }
        pairs.sort(Comparator.<Leg[]>comparingInt(p -> p[0].from().minutes).thenComparingInt(p -> p[1].to().minutes));
        List<Object> out = new ArrayList<>();
        for (Leg[] p : pairs) {
            Station transfer = stations.get(p[0].to().station);
            int wait = p[1].from().minutes - p[0].to().minutes;
            Map<String, Object> buy = new LinkedHashMap<>();
            Map<String, Object> text = new LinkedHashMap<>();
            for (String lang : LANGS) {
                buy.put(lang, buyUrl(Arrays.asList(p), lang));
                text.put(lang, String.format(localized(map(texts.get("transfer")), lang), transfer.name, wait));
            }
            out.add(obj("transfer", true, "transferPlaceName", transfer.name,
                    "transferArriveTime", hhmm(p[0].to().minutes), "transferPlaceId", transfer.id,
                    "transferLeaveTime", hhmm(p[1].from().minutes), "startStationId", from,
                    "startStationName", stations.get(from).name, "startTrainNumber", p[0].train.number,
                    "startTime", hhmm(p[0].from().minutes), "endStationId", to, "endStationName", stations.get(to).name,
                    "endTrainNumber", p[1].train.number, "endTime", hhmm(p[1].to().minutes),
                    "totalPrice", money(p[0].fare() + p[1].fare()), "departure", p[0].departure(),
                    "arrival", p[1].arrival(), "leg1routeId", p[0].train.routeId, "leg2routeId", p[1].train.routeId,
                    "hasDiscount", Math.max(p[0].train.discount, p[1].train.discount),
                    "ticketUrl", subscriptionUrl(from, to, "lv"), "ticketUrlIframe", buy.get("lv"),
                    "roadNumber", p[0].train.roadNumber,
                    "joinedTripTexts", obj("time", wait + " min", "icon", url() + "/static/transfer.svg", "text", text),
                    "ticketUrlIframeLangs", buy));
        }
        return out;
    }

    private Map<String, Object> route(Map<String, String> q) {
        String lang = lang(q.get("lang"));
        int from = intParam(q, "from");
        int to = intParam(q, "to");
        Leg leg = routeLeg(intParam(q, "route"), from, to);
        Train t = leg.train;
        return obj("discount", t.discount, "url_ticket", subscriptionUrl(from, to, lang), "are_changes", t.changes != null,
                "updates", t.changes == null ? "" : localized(t.changes, lang),
                "updates_url", "", "route", routeRows(leg, lang));
    }

    private Map<String, Object> joinedRoute(Map<String, String> q) {
        String lang = lang(q.get("lang"));
        int from = intParam(q, "from");
        int to = intParam(q, "to");
        int transfer = intParam(q, "transfer");
        Leg leg1 = routeLeg(intParam(q, "leg1"), from, transfer);
        Leg leg2 = routeLeg(intParam(q, "leg2"), transfer, to);
        List<Object> rows = routeRows(leg1, lang);
        rows.addAll(routeRows(leg2, lang));
        List<String> updates = new ArrayList<>();
        for (Leg leg : Arrays.asList(leg1, leg2)) {
            if (leg.train.changes != null) {
                updates.add(leg.train.number + ": " + localized(leg.train.changes, lang));
            }
        }
        return obj("discount", Math.max(leg1.train.discount, leg2.train.discount),
                "url_ticket", subscriptionUrl(from, to, lang), "are_changes", !updates.isEmpty(),
                "updates", String.join("\n", updates), "updates_url", "", "route", rows);
    }

    private Leg routeLeg(int routeId, int from, int to) {
        for (Train t : trains) {
            if (t.routeId == routeId) {
                int i = t.indexOf(from);
                int j = t.indexOf(to);
                if (i < 0 || j <= i) {
                    throw new HttpError(400, "Route " + routeId + " does not go from " + from + " to " + to);
                }
                return new Leg(t, i, j, null);
            }
        }
        throw new HttpError(404, "Unknown route " + routeId);
    }

    /** The train's calls, a "zone" row wherever the zone changes, inRoute between the leg's two stations. */
    private List<Object> routeRows(Leg leg, String lang) {
        List<Object> rows = new ArrayList<>();
        List<Stop> stops = leg.train.stops;
        for (int k = 0; k < stops.size(); k++) {
            Stop stop = stops.get(k);
            Station st = stations.get(stop.station);
            Zone z = zones.get(st.zoneId);
            if (k > 0 && stations.get(stops.get(k - 1).station).zoneId != st.zoneId) {
                rows.add(obj("color", z.color, "inRoute", k > leg.i && k <= leg.j, "size", 1, "title", z.name,
                        "time", "", "type", "zone", "changeToBus", false, "busStop", false, "noZone", z.noZone,
                        "busStopText", ""));
            }
            String busText = stop.busStop ? localized(map(texts.get("busStop")), lang)
                    : stop.changeToBus ? localized(map(texts.get("changeToBus")), lang) : "";
            rows.add(obj("color", z.color, "inRoute", k >= leg.i && k <= leg.j, "size", st.size, "title", st.name,
                    "time", hhmm(stop.minutes), "type", "stop", "changeToBus", stop.changeToBus,
                    "busStop", stop.busStop, "noZone", z.noZone, "busStopText", busText));
        }
        return rows;
    }

    /** The train and the trains the timetable joins to it (continuations, both ways). */
    private Response subscribeTrain(Map<String, String> q, boolean subscribe) {
        String device = required(q, "device");
        String number = required(q, "train");
        if (trainByNumber(number) == null) {
            throw new HttpError(404, "Unknown train " + number);
        }
        Set<String> joined = new LinkedHashSet<>();
        List<String> todo = new ArrayList<>(Collections.singletonList(number));
        while (!todo.isEmpty()) {
            String nr = todo.remove(0);
            if (joined.add(nr)) {
                for (Train t : trains) {
                    if (t.number.equals(nr)) {
                        todo.addAll(t.continuesAs);
                    } else if (t.continuesAs.contains(nr)) {
                        todo.add(t.number);
                    }
                }
            }
        }
        Set<String> set = trainSubscriptions.computeIfAbsent(device, d -> new LinkedHashSet<>());
        if (subscribe) {
            set.addAll(joined);
        } else {
            set.removeAll(joined);
        }
        return ok(obj("joinedTrains", new ArrayList<Object>(joined)));
    }

    private Response bind(Map<String, String> q) {
        SubscriptionTicket s = findSubscriptionTicket(q.get("purchase"), q.get("ticket"));
        String client = required(q, "client_app_id");
        boolean bound = boundable(s, client);
        if (bound) {
            if (s.boundClient != null) {
                s.moves++;
            }
            s.boundClient = client;
        }
        return json(200, obj("ticket_binding_successful", bound));
    }

    private Response purchase(Map<String, String> q) {
        Purchase p = findPurchase(q.get("guid"));
        List<Object> tickets = new ArrayList<>();
        for (Ticket t : p.tickets) {
            tickets.add(obj("id", t.id, "from", t.from, "to", t.to, "from_station", stations.get(t.from).name,
                    "to_station", stations.get(t.to).name, "departure", t.departure, "arrival", t.arrival,
                    "price", t.price, "type", t.type, "date", t.date));
        }
        Map<String, Object> attributes = obj("id", p.id, "url", url() + "/api/ticket/pdf?guid=" + p.guid,
                "sell_time", p.sellTime, "sum", p.sum);
        return json(200, obj("purchase", obj("@attributes", attributes), "tickets", tickets));
    }

    private Response ticketPdf(Map<String, String> q) {
        Purchase p = findPurchase(q.get("guid"));
        List<List<String>> pages = new ArrayList<>();
        for (Ticket t : p.tickets) {
            pages.add(Arrays.asList("Pasazieru vilciens - ticket " + t.id,
                    "Purchase " + p.id + ", " + p.sellTime,
                    stations.get(t.from).name + " - " + stations.get(t.to).name,
                    t.date + ", " + t.departure + " - " + t.arrival,
                    t.type + ", " + money(t.price) + " EUR"));
        }
        Response r = new Response(200, "application/pdf", "");
        r.body = pdf(pages);
        return r;
    }

    private Response subscriptionTicket(Map<String, String> q) {
        SubscriptionTicket s = findSubscriptionTicket(q.get("p"), q.get("t"));
        String client = q.get("client_app_id");
        SubscriptionRoute route = s.route;
        Map<String, Object> d = obj("ticket_id", s.id, "code_type", s.codeType, "ticket_duration_type", s.durationType,
                "ticket_is_boundable_to_current_requester", boundable(s, client),
                "ticket_is_bound_to_current_requester", client != null && client.equals(s.boundClient),
                "ticket_is_not_bound_to_any_client", s.boundClient == null,
                "route_line_id", route.line1.id, "route_line", route.line1.name,
                "route_valid", s.routeValid(route.line1, s.from, route.transfer()),
                "type_id", s.typeId, "type", s.type, "price", s.price, "date_from", s.dateFrom, "date_to", s.dateTo,
                "departure_station_id", s.from, "arrival_station_id", s.to,
                "requisite_name", s.requisiteName == null ? "{}" : s.requisiteName);
        if (s.codeType == 5) {
            d.put("zone_tariff_id", (long) zoneCount(route.path()));
        }
        if (s.requisiteName != null) {
            d.put("requisite_code", s.requisiteCode);
            d.put("requisite_address", s.requisiteAddress);
        }
        if (route.line2 != null) {
            d.put("route_line_id_2", route.line2.id);
            d.put("route_line_2", route.line2.name);
            d.put("route_valid_2", s.routeValid(route.line2, route.transfer, s.to));
            d.put("transfer_station_id", route.transfer);
        }
        return json(200, obj("api_code_text", "OK", "data", d));
    }

    /** Free tickets can be bound; a ticket bound to another device can move while it has moves left. */
    private boolean boundable(SubscriptionTicket s, String client) {
        if (isEmpty(client) || client.equals(s.boundClient)) {
            return false;
        }
        return s.boundClient == null || s.moves < MAX_TICKET_MOVES;
    }

    // ----- Buy pages -----

    private Response buyTicketPage(Map<String, String> q) {
        List<Leg> legs = legs(q);
        String lang = lang(q.get("lang"));
        StringBuilder b = new StringBuilder();
        boolean sold = true;
        for (Leg leg : legs) {
            b.append("<p>Train ").append(leg.train.number).append(": ")
                    .append(esc(stations.get(leg.from().station).name)).append(' ').append(hhmm(leg.from().minutes))
                    .append(" &rarr; ").append(esc(stations.get(leg.to().station).name)).append(' ')
                    .append(hhmm(leg.to().minutes)).append(", ").append(TICKET_DATE.format(leg.date))
                    .append(", ").append(money(leg.fare())).append(" EUR</p>");
            sold &= leg.train.sell;
        }
        if (!sold) {
            return html(200, "Train tickets", b + "<p>Tickets for this trip are not sold here.</p>");
        }
        b.append("<form method=\"post\" action=\"/buy/pay\">").append(hidden("kind", "single"));
        for (String key : Arrays.asList("train", "train2", "transfer", "from", "to", "date", "lang", "client_app_id")) {
            if (q.containsKey(key)) {
                b.append(hidden(key, q.get(key)));
            }
        }
        b.append(typeSelect(lang)).append(countInput()).append("<button type=\"submit\">Pay</button></form>");
        return html(200, "Train tickets", b.toString());
    }

    private Response buySubscriptionPage(Map<String, String> q) {
        int from = intParam(q, "from");
        int to = intParam(q, "to");
        String lang = lang(q.get("lang"));
        SubscriptionRoute route = subscriptionRoute(from, to);
        if (route == null) {
            return html(200, "Subscription tickets", "<p>No subscription tickets are sold for this route.</p>");
        }
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(stations.get(from).name)).append(" &rarr; ").append(esc(stations.get(to).name))
                .append(" (").append(esc(route.line1.name));
        if (route.line2 != null) {
            b.append(", ").append(esc(stations.get(route.transfer).name)).append(", ").append(esc(route.line2.name));
        }
        b.append(")</p><form method=\"post\" action=\"/buy/pay\">").append(hidden("kind", "subscription"));
        for (String key : Arrays.asList("from", "to", "lang", "client_app_id")) {
            if (q.containsKey(key)) {
                b.append(hidden(key, q.get(key)));
            }
        }
        b.append("<label>Period <select name=\"duration\"><option value=\"0\">Day</option>")
                .append("<option value=\"1\">Month</option></select></label><br>")
                .append("<label>Valid <select name=\"code\"><option value=\"5\">Zone to zone</option>")
                .append("<option value=\"6\">Station to station</option></select></label><br>")
                .append("<label>From <input type=\"date\" name=\"start\" value=\"")
                .append(API_DATE.format(LocalDate.now(RIGA))).append("\"></label><br>")
                .append(typeSelect(lang)).append(countInput())
                .append("<label>Company <input name=\"requisite_name\"></label><br>")
                .append("<label>Registration number <input name=\"requisite_code\"></label><br>")
                .append("<label>Address <input name=\"requisite_address\"></label><br>")
                .append("<button type=\"submit\">Pay</button></form>");
        return html(200, "Subscription tickets", b.toString());
    }

    private Response receiptPage(Map<String, String> q) {
        Purchase p = findPurchase(q.get("_merchantRef"));
        StringBuilder b = new StringBuilder();
        b.append("<p>Purchase ").append(p.id).append(", ").append(p.sellTime).append(", ")
                .append(money(p.sum)).append(" EUR</p><ul>");
        for (Ticket t : p.tickets) {
            b.append("<li>").append(esc(stations.get(t.from).name)).append(" &rarr; ")
                    .append(esc(stations.get(t.to).name)).append(", ").append(t.date).append(' ').append(t.departure)
                    .append("</li>");
        }
        for (SubscriptionTicket s : p.subscriptionTickets) {
            String link = ticketLink(s);
            b.append("<li>Subscription ticket ").append(s.id).append(": <a href=\"").append(esc(link)).append("\">")
                    .append(esc(link)).append("</a></li>");
        }
        b.append("</ul><p><a href=\"").append(esc(url() + "/api/ticket/pdf?guid=" + p.guid)).append("\">Tickets (PDF)</a></p>");
        return html(200, "Payment accepted", b.toString());
    }

    private String typeSelect(String lang) {
        StringBuilder b = new StringBuilder("<label>Passenger <select name=\"type\">");
        for (Object o : list(tariffs.get("types"))) {
            Map<String, Object> type = map(o);
            b.append("<option value=\"").append(num(type, "id")).append("\">")
                    .append(esc(localized(map(type.get("name")), lang))).append("</option>");
        }
        return b.append("</select></label><br>").toString();
    }

    private static String countInput() {
        return "<label>Tickets <input type=\"number\" name=\"count\" value=\"1\" min=\"1\" max=\"9\"></label><br>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\">";
    }

    // ----- Lookups and reckoning -----

    private Train trainByNumber(String number) {
        for (Train t : trains) {
            if (t.number.equals(number)) {
                return t;
            }
        }
        return null;
    }

    /** The legs a buy URL or form names: train, from, to, date, and for a change train2 and transfer. */
    private List<Leg> legs(Map<String, String> q) {
        LocalDate date = dateParam(q, "date");
        int from = intParam(q, "from");
        int to = intParam(q, "to");
        if (!q.containsKey("train2")) {
            return Collections.singletonList(leg(required(q, "train"), from, to, date));
        }
        int transfer = intParam(q, "transfer");
        Leg first = leg(required(q, "train"), from, transfer, date);
        Leg second = leg(q.get("train2"), transfer, to, date);
        if (second.from().minutes - first.to().minutes < MIN_CHANGE_MINUTES) {
            throw new HttpError(400, "No time to change trains");
        }
        return Arrays.asList(first, second);
    }

    private Leg leg(String number, int from, int to, LocalDate date) {
        Train t = trainByNumber(number);
        if (t == null) {
            throw new HttpError(404, "Unknown train " + number);
        }
        int i = t.indexOf(from);
        int j = t.indexOf(to);
        if (!t.runsOn(date) || i < 0 || j <= i) {
            throw new HttpError(400, "Train " + number + " does not go from " + from + " to " + to + " on " + date);
        }
        return new Leg(t, i, j, date);
    }

    /** One line holding both stations, else two lines sharing the transfer station nearest to from. */
    private SubscriptionRoute subscriptionRoute(int from, int to) {
        if (from == to) {
            return null;
        }
        for (Line l : lines) {
            if (l.stations.contains(from) && l.stations.contains(to)) {
                return new SubscriptionRoute(l, null, 0, from, to);
            }
        }
        SubscriptionRoute best = null;
        for (Line l1 : lines) {
            int i = l1.stations.indexOf(from);
            if (i < 0) {
                continue;
            }
            for (Line l2 : lines) {
                if (l2 == l1 || !l2.stations.contains(to)) {
                    continue;
                }
                for (int c : l1.stations) {
                    if (c != from && c != to && l2.stations.contains(c) && (best == null
                            || Math.abs(l1.stations.indexOf(c) - i) < Math.abs(l1.stations.indexOf(best.transfer) - i))) {
                        best = new SubscriptionRoute(l1, l2, c, from, to);
                    }
                }
            }
        }
        return best;
    }

    /** The zone fare along a path of stations: the first zone plus each zone change. */
    private double zoneFare(List<Integer> path) {
        return round(factor(tariffs, "firstZone") + factor(tariffs, "perZone") * (zoneCount(path) - 1));
    }

    private int zoneCount(List<Integer> path) {
        int count = 1;
        for (int k = 1; k < path.size(); k++) {
            if (stations.get(path.get(k)).zoneId != stations.get(path.get(k - 1)).zoneId) {
                count++;
            }
        }
        return count;
    }

    private Map<String, Object> passengerType(int id) {
        for (Object o : list(tariffs.get("types"))) {
            if (num(map(o), "id") == id) {
                return map(o);
            }
        }
        throw new HttpError(400, "Unknown passenger type " + id);
    }

    private Purchase findPurchase(String guid) {
        Purchase p = guid == null ? null : purchases.get(guid);
        if (p == null) {
            throw new HttpError(404, "Unknown purchase " + guid);
        }
        return p;
    }

    private SubscriptionTicket findSubscriptionTicket(String guid, String ticketId) {
        Purchase p = findPurchase(guid);
        for (SubscriptionTicket s : p.subscriptionTickets) {
            if (String.valueOf(s.id).equals(ticketId)) {
                return s;
            }
        }
        throw new HttpError(404, "Unknown ticket " + ticketId);
    }

    private String buyUrl(List<Leg> legs, String lang) {
        Leg first = legs.get(0);
        Leg last = legs.get(legs.size() - 1);
        String u = url() + "/buy/ticket?train=" + first.train.number + "&from=" + first.from().station
                + "&to=" + last.to().station + "&date=" + API_DATE.format(first.date) + "&lang=" + lang;
        if (legs.size() > 1) {
            u += "&train2=" + last.train.number + "&transfer=" + first.to().station;
        }
        return u;
    }

    private String subscriptionUrl(int from, int to, String lang) {
        return url() + "/buy/subscription?from=" + from + "&to=" + to + "&lang=" + lang;
    }

    private String ticketLink(SubscriptionTicket s) {
        return url() + "/ticket?p=" + s.purchaseGuid + "&t=" + s.id;
    }

    // ----- Data types -----

    private static class Zone {
        int id;
        String name;
        String color;
        boolean noZone;
    }

    private static class Station {
        int id;
        String name;
        int zoneId;
        int circleId;
        int size;
        double latitude;
        double longitude;
        boolean deleted;
    }

    private static class Line {
        int id;
        String name;
        final List<Integer> stations = new ArrayList<>();
    }

    private static class Stop {
        int station;
        int minutes;
        boolean busStop;
        boolean changeToBus;
    }

    private static class Train {
        int id;
        int routeId;
        String number;
        String days;
        Integer roadNumber;
        boolean comfort;
        boolean speed;
        boolean sell;
        int discount;
        Map<String, Object> changes;
        final List<String> continuesAs = new ArrayList<>();
        final List<Stop> stops = new ArrayList<>();

        int indexOf(int station) {
            for (int k = 0; k < stops.size(); k++) {
                if (stops.get(k).station == station) {
                    return k;
                }
            }
            return -1;
        }

        /** days holds the ISO weekday digits the train runs on, 1 = Monday. */
        boolean runsOn(LocalDate date) {
            return days.indexOf((char) ('0' + date.getDayOfWeek().getValue())) >= 0;
        }
    }

    /** A train ridden from its call i to its call j on a date. */
    private class Leg {
        final Train train;
        final int i;
        final int j;
        final LocalDate date;

        Leg(Train train, int i, int j, LocalDate date) {
            this.train = train;
            this.i = i;
            this.j = j;
            this.date = date;
        }

        Stop from() {
            return train.stops.get(i);
        }

        Stop to() {
            return train.stops.get(j);
        }

        long departure() {
            return epoch(date, from().minutes);
        }

        long arrival() {
            return epoch(date, to().minutes);
        }

        /** Whether part of the leg is ridden by bus. */
        boolean hasBus() {
            for (int k = i; k <= j; k++) {
                if (train.stops.get(k).busStop || (train.stops.get(k).changeToBus && k < j)) {
                    return true;
                }
            }
            return false;
        }

        /** Zones are counted along the line, so a train that skips stations costs the same. */
        double fare() {
            List<Integer> path = new ArrayList<>();
            for (int k = i; k <= j; k++) {
                path.add(train.stops.get(k).station);
            }
            for (Line line : lines) {
                if (line.stations.contains(from().station) && line.stations.contains(to().station)) {
                    path = segment(line, from().station, to().station);
                }
            }
            return round(zoneFare(path) * (100 - train.discount) / 100.0);
        }
    }

    /** The line (or two lines and their transfer station) a subscription ticket is valid on. */
    private class SubscriptionRoute {
        final Line line1;
        final Line line2;
        final int transfer;
        final int from;
        final int to;

        SubscriptionRoute(Line line1, Line line2, int transfer, int from, int to) {
            this.line1 = line1;
            this.line2 = line2;
            this.transfer = transfer;
            this.from = from;
            this.to = to;
        }

        int transfer() {
            return line2 == null ? to : transfer;
        }

        List<Integer> path() {
            if (line2 == null) {
                return segment(line1, from, to);
            }
            List<Integer> path = new ArrayList<>(segment(line1, from, transfer));
            path.addAll(segment(line2, transfer, to).subList(1, segment(line2, transfer, to).size()));
            return path;
        }

        double fare() {
            return zoneFare(path());
        }
    }

    /** The stations of a line from a to b inclusive, in riding order. */
    private static List<Integer> segment(Line line, int a, int b) {
        int i = line.stations.indexOf(a);
        int j = line.stations.indexOf(b);
        List<Integer> out = new ArrayList<>(line.stations.subList(Math.min(i, j), Math.max(i, j) + 1));
        if (i > j) {
            Collections.reverse(out);
        }
        return out;
    }

    private static class Ticket {
        long id;
        int from;
        int to;
        String departure;
        String arrival;
        String date;
        String type;
        double price;
    }

    private class SubscriptionTicket {
        long id;
        String purchaseGuid;
        int codeType;
        int durationType;
        int typeId;
        String type;
        String price;
        String dateFrom;
        String dateTo;
        int from;
        int to;
        SubscriptionRoute route;
        String requisiteName;
        String requisiteCode;
        String requisiteAddress;
        String boundClient;
        int moves;

        /** Zone to zone: the zone letters of the ride's ends on the line; station to station: their names. */
        String routeValid(Line line, int a, int b) {
            if (codeType == 6) {
                return stations.get(a).name + " - " + stations.get(b).name;
            }
            List<Integer> path = segment(line, a, b);
            String first = zones.get(stations.get(path.get(0)).zoneId).name;
            String last = zones.get(stations.get(path.get(path.size() - 1)).zoneId).name;
            return first.equals(last) ? first : first + "-" + last;
        }
    }

    private static class Purchase {
        String guid;
        long id;
        String sellTime;
        double sum;
        List<Ticket> tickets;
        List<SubscriptionTicket> subscriptionTickets;
    }

    private static class Response {
        final int status;
        final String type;
        byte[] body;
        String location;

        Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ----- Small helpers -----

    private Object readData(String name) {
        try {
            return new JsonReader(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)).value();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = ex.getRequestBody().read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new HttpError(400, "Bad parameter " + pair);
            }
        }
        return out;
    }

    private static String required(Map<String, String> q, String key) {
        String v = q.get(key);
        if (isEmpty(v)) {
            throw new HttpError(400, "Missing parameter " + key);
        }
        return v;
    }

    private static int intParam(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(required(q, key));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Parameter " + key + " is not a number");
        }
    }

    private static LocalDate dateParam(Map<String, String> q, String key) {
        try {
            return LocalDate.parse(required(q, key), API_DATE);
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "Parameter " + key + " is not a yyyy-MM-dd date");
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String lang(String lang) {
        return LANGS.contains(lang) ? lang : "lv";
    }

    private static String localized(Map<String, Object> text, String lang) {
        Object v = text.get(lang);
        return (String) (v != null ? v : text.get("lv"));
    }

    private static long epoch(LocalDate date, int minutes) {
        return LocalDateTime.of(date, LocalTime.of(minutes / 60, minutes % 60)).atZone(RIGA).toEpochSecond();
    }

    private static String hhmm(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static double factor(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    private static int num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).intValue();
    }

    private static boolean flag(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    /** A map of alternating keys and values, in order. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    private static Response ok(Object data) {
        return json(200, obj("api_code_text", "OK", "data", data));
    }

    private static Response json(int status, Object value) {
        return new Response(status, "application/json; charset=utf-8", json(value));
    }

    private static Response html(int status, String title, String body) {
        return new Response(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(b, v);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c == '\n') {
                    b.append("\\n");
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : map(v).entrySet()) {
                b.append(sep);
                writeJson(b, e.getKey());
                b.append(':');
                writeJson(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : list(v)) {
                b.append(sep);
                writeJson(b, o);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append(v);
        }
    }

    /** Reads the data files: objects, arrays, strings, numbers (as Double), true, false, null. */
    private static class JsonReader {
        private final String s;
        private int p;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(p);
            if (c == '{') {
                p++;
                Map<String, Object> m = new LinkedHashMap<>();
                skip();
                if (s.charAt(p) == '}') {
                    p++;
                    return m;
                }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                    if (s.charAt(p++) == '}') {
                        return m;
                    }
                    checkComma();
                }
            }
            if (c == '[') {
                p++;
                List<Object> l = new ArrayList<>();
                skip();
                if (s.charAt(p) == ']') {
                    p++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(p++) == ']') {
                        return l;
                    }
                    checkComma();
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, p)) {
                    p += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = p;
            while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) {
                p++;
            }
            if (start == p) {
                throw new IllegalArgumentException("Bad JSON at " + p);
            }
            return Double.valueOf(s.substring(start, p));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(p++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(p++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        private void checkComma() {
            if (s.charAt(p - 1) != ',') {
                throw new IllegalArgumentException("Bad JSON at " + (p - 1));
            }
        }

        private void expect(char c) {
            if (s.charAt(p++) != c) {
                throw new IllegalArgumentException("Expected " + c + " at " + (p - 1));
            }
        }

        private void skip() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
                p++;
            }
        }
    }

    /** A PDF with one A6 landscape page of Helvetica text lines per entry, with a correct xref table. */
    private static byte[] pdf(List<List<String>> pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int n = 0; n < pages.size(); n++) {
            kids.append(4 + 2 * n).append(" 0 R ");
        }
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int n = 0; n < pages.size(); n++) {
            StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 24 260 Td");
            for (String line : pages.get(n)) {
                String ascii = Normalizer.normalize(line, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                        .replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
                text.append(" (").append(ascii).append(") Tj T*");
            }
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 298] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * n) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        write(out, "%PDF-1.4\n");
        for (int n = 0; n < objects.size(); n++) {
            offsets.add(out.size());
            write(out, (n + 1) + " 0 obj\n" + objects.get(n) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder b = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            b.append(String.format("%010d 00000 n \n", offset));
        }
        b.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, b.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
