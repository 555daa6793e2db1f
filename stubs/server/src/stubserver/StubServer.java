/*
 * A stand-in for the app's backend, which can't be had here. It answers every call of the app's
 * Retrofit interfaces Calls (under /api/) and GDPRCalls (under /gdpr/) with the JSON shapes of
 * the app's model classes, and serves the files the app downloads from the same origin
 * (/Allegato/..., /foto/..., /allegato/zip?id=...). Lookup lists and lots come from a seed file
 * (system property stubserver.seed, default stubs/server/seed.json); accounts, favourites, saved
 * searches, devices and consents live in memory for the server's life.
 *
 * Run it alone on port 8089 (stubs/server/README.md lists the routes):
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test
 * For another port, compile first and pass the port in a second command, since exec.args would
 * also replace the arguments of the build's own exec step:
 *   mvn -q test-compile
 *   mvn -q exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test -Dexec.args=PORT
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final Gson GSON = new Gson();

    /** The /api/ routes that need "Authorization: Bearer <token>". */
    private static final Set<String> AUTHENTICATED = Set.of(
            "POST user/confirmation-email", "GET user", "PUT user", "DELETE user", "POST user/change-password",
            "POST user/logout", "PUT user/profile", "PUT user/ordinamento-preferiti", "POST user/devices",
            "PUT user/devices", "GET aste-preferite/utente/{id}", "POST aste-preferite", "PUT aste-preferite",
            "DELETE aste-preferite/{id}", "GET ricerche-salvate/utente/{id}", "POST ricerche-salvate",
            "PUT ricerche-salvate", "DELETE ricerche-salvate/{id}");

    /** One account, as the server keeps it. */
    private static final class Account {
        long idUser;
        String globalID, username, password, email;
        boolean emailConfirmed, passwordExpired;
        boolean notificheMail;
        JsonObject userInfo = new JsonObject();
        final List<JsonObject> devices = new ArrayList<>();
        final List<JsonObject> favourites = new ArrayList<>();
        final List<JsonObject> searches = new ArrayList<>();
    }

    /** An answer: status, body bytes (null for none), content type and extra headers. */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonObject seed;
    private final Lots lots;
    private final LocalDateTime started = LocalDateTime.now().withNano(0);
    private final JsonArray province = new JsonArray();
    private final JsonArray categorie = new JsonArray();
    private final Map<String, Lots.Lot> attachmentOwners = new HashMap<>();
    private final Set<Long> consentTypeIds = new LinkedHashSet<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> consents = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private long nextUser = 1, nextFavourite = 1, nextSearch = 1, nextDevice = 1;

    private StubServer(int port) throws IOException {
        String seedPath = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        try (Reader r = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        lots = new Lots(seed, started);
        for (Lots.Lot l : lots.all) {
            for (JsonElement a : l.allegati) attachmentOwners.put(a.getAsJsonObject().get("nomeFile").getAsString(), l);
        }
        buildLookups();
        for (JsonElement a : seed.getAsJsonArray("accounts")) seedAccount(a.getAsJsonObject());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub server listening on " + server.url());
        Thread.currentThread().join();
    }

    // -------------------------------------------------------------------------------------------
    // What the server stored, for tests. Usernames match without regard to case; the lists are
    // copies, empty for an unknown user.

    public synchronized Set<String> usernames() {
        Set<String> names = new LinkedHashSet<>();
        for (Account a : accounts.values()) names.add(a.username);
        return names;
    }

    /** The stored account (password and flags included), or null. */
    public synchronized JsonObject account(String username) {
        Account a = accounts.get(key(username));
        if (a == null) return null;
        JsonObject o = userJson(a, false);
        o.addProperty("password", a.password);
        o.addProperty("passwordExpired", a.passwordExpired);
        return o;
    }

    public synchronized List<JsonObject> favourites(String username) {
        return copies(accounts.containsKey(key(username)) ? accounts.get(key(username)).favourites : null);
    }

    public synchronized List<JsonObject> savedSearches(String username) {
        return copies(accounts.containsKey(key(username)) ? accounts.get(key(username)).searches : null);
    }

    public synchronized List<JsonObject> devices(String username) {
        return copies(accounts.containsKey(key(username)) ? accounts.get(key(username)).devices : null);
    }

    /** Every consent the user gave, oldest first. */
    public synchronized List<JsonObject> consents(String username) {
        Account a = accounts.get(key(username));
        return copies(a == null ? null : consents.get(a.globalID));
    }

    /** The e-mail (or username) of each password-reset request for a known account. */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResets);
    }

    /** Does what the confirmation link does; false for an unknown user. */
    public synchronized boolean confirmEmail(String username) {
        Account a = accounts.get(key(username));
        if (a == null) return false;
        a.emailConfirmed = true;
        return true;
    }

    /** Makes the next logins answer 403 {"emailConfirmed": true} until the password changes. */
    public synchronized boolean expirePassword(String username) {
        Account a = accounts.get(key(username));
        if (a == null) return false;
        a.passwordExpired = true;
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = readBody(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Failure f) {
            reply = error(f.status, f.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | NumberFormatException | ClassCastException e) {
            reply = error(400, "Richiesta non valida: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Errore interno: " + e);
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean noBody = reply.body == null || reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String body) {
        String method = ex.getRequestMethod();
        if ("HEAD".equals(method)) method = "GET";
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");

        if (path.startsWith("/api/")) return api(method, path.substring(5).split("/"), query, auth, body);
        if (path.startsWith("/gdpr/")) return gdpr(method, path.substring(6).split("/"), body);
        if (!method.equals("GET")) throw new Failure(405, "Metodo non permesso");

        String[] seg = path.substring(1).split("/");
        if (seg[0].equals("Allegato") && (seg.length == 2 || seg.length == 3)) {
            Lots.Lot owner = attachmentOwners.get(seg[1]);
            if (owner == null || (seg.length == 3 && !seg[2].equals(String.valueOf(owner.idLotto)))) {
                throw new Failure(404, "Allegato non trovato");
            }
            return fileReply(seg[1], Media.file(seg[1]));
        }
        if (seg[0].equals("foto") && seg.length == 2 && seg[1].endsWith(".jpg")) {
            Lots.Lot l = lots.byLotto(parseId(seg[1].substring(0, seg[1].length() - 4)));
            if (l == null || !l.hasFoto) throw new Failure(404, "Foto non trovata");
            return fileReply(seg[1], Media.file("foto_" + l.idLotto + "_1.jpg"));
        }
        if (path.equals("/allegato/zip")) {
            Lots.Lot l = lots.byLotto(parseId(query.get("id")));
            if (l == null) throw new Failure(404, "Lotto non trovato");
            List<String> names = new ArrayList<>();
            for (JsonElement a : l.allegati) names.add(a.getAsJsonObject().get("nomeFile").getAsString());
            return fileReply("lotto_" + l.idLotto + ".zip", Media.zip(names))
                    .header("Content-Disposition", "attachment; filename=\"lotto_" + l.idLotto + ".zip\"");
        }
        if (path.equals(seed.getAsJsonObject("privacy").get("urlInformativa").getAsString())) {
            return fileReply(seg[seg.length - 1], Media.file(seg[seg.length - 1]));
        }
        if (path.equals("/confirm")) {
            String username = query.get("u");
            if (username == null || !confirmEmail(username)) throw new Failure(404, "Utente non trovato");
            return new Reply(200, ("<!DOCTYPE html><html><body><p>Indirizzo e-mail di " + username
                    + " confermato.</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        throw new Failure(404, "Risorsa non trovata: " + path);
    }

    // -------------------------------------------------------------------------------------------
    // Calls (base URL <server>/api/)

    private Reply api(String method, String[] seg, Map<String, String> query, String auth, String body) {
        String p = String.join("/", seg);
        // A trailing number is the one path parameter: "aste-preferite/7" -> "aste-preferite/{id}".
        String route = method + " " + (seg.length > 1 && isNumber(seg[seg.length - 1])
                ? p.substring(0, p.lastIndexOf('/')) + "/{id}" : p);
        switch (route) {
            // Lookup lists
            case "GET nazioni": return json(seed.get("nazioni"));
            case "GET province": return json(province);
            case "GET categorie-bene/{id}": {
                String tipologia = seg[1];
                JsonArray out = new JsonArray();
                for (JsonElement c : categorie) {
                    if (c.getAsJsonObject().get("idTipologiaBene").getAsString().equals(tipologia)) out.add(c);
                }
                return json(out);
            }
            case "GET categorie-utente": return json(seed.get("categorieUtente"));
            case "GET tipologie-utente": return json(seed.get("tipologieUtente"));
            case "GET modalita-vendita": return json(seed.get("modalitaVendita"));
            case "GET tipi-vendita": return json(seed.get("tipiVendita"));
            case "GET tipi-asta": return json(seed.get("tipiAsta"));
            case "GET numeri-pubblicazione": return json(seed.get("numeriPubblicazione"));
            case "GET tribunali": return json(seed.get("tribunali"));
            case "GET tipologie-consegna": return json(seed.get("tipologieConsegna"));
            case "GET tipologie-segnalazione-errori": return json(seed.get("tipologieSegnalazioneErrori"));
            case "GET tipologie-bene/immobili": return json(tipologie(1));
            case "GET tipologie-bene/mobili": return json(tipologie(2));
            case "GET tipologie-bene/immateriali": return json(tipologie(3));
            case "GET tipologie-bene/aziende": return json(tipologie(4));
            case "GET stati-civili": return json(seed.get("statiCivili"));
            case "GET news": return json(news(query.get("fromDate")));
            case "GET price-slider-values": return json(seed.get("priceSliderValues"));

            // Search and lots
            case "POST search": {
                JsonArray out = new JsonArray();
                for (Lots.Lot l : lots.search(object(body))) out.add(lots.mapSearchResult(l));
                return json(out);
            }
            case "POST search/count": return json(new JsonPrimitive(lots.search(object(body)).size()));
            case "POST mini-preview": {
                JsonArray out = new JsonArray();
                for (JsonElement id : array(body)) {
                    Lots.Lot l = lots.byLotto(id.getAsLong());
                    if (l != null) out.add(lots.miniPreview(l));
                }
                return json(out);
            }
            case "POST lotti/id-da-aste": {
                JsonArray out = new JsonArray();
                for (JsonElement id : array(body)) {
                    Lots.Lot l = lots.byAsta(id.getAsLong());
                    if (l != null) out.add(l.idLotto);
                }
                if (out.size() == 0) throw new Failure(404, "Asta non trovata");
                return json(out);
            }
            case "GET scheda-dettaglio/{id}": {
                Lots.Lot l = lots.byLotto(parseId(seg[1]));
                if (l == null) throw new Failure(404, "Lotto non trovato");
                return json(lots.scheda(l));
            }

            // Accounts without a token
            case "POST user/signup": return signup(object(body));
            case "POST user/login": return login(object(body));
            case "POST user/password-reset": return passwordReset(object(body));
            default: break;
        }

        if (!AUTHENTICATED.contains(route)) throw new Failure(404, "Risorsa non trovata: " + method + " /api/" + p);
        Account a = authenticated(auth);
        switch (route) {
            case "POST user/confirmation-email":
                if (!a.emailConfirmed) printConfirmationLink(a);
                return empty();
            case "GET user": return json(userJson(a, true));
            case "PUT user": {
                JsonObject b = object(body);
                if (b.has("idUser") && !b.get("idUser").isJsonNull() && b.get("idUser").getAsLong() != a.idUser) {
                    throw new Failure(403, "Utente diverso da quello autenticato");
                }
                if (b.has("notificheMail") && !b.get("notificheMail").isJsonNull()) {
                    a.notificheMail = b.get("notificheMail").getAsBoolean();
                }
                return empty();
            }
            case "DELETE user":
                accounts.remove(key(a.username));
                tokens.values().removeIf(x -> x == a);
                consents.remove(a.globalID);
                return empty();
            case "POST user/change-password": {
                JsonObject b = object(body);
                if (!a.password.equals(Lots.str(b, "oldPassword"))) throw new Failure(400, "La password attuale non è corretta");
                String nuova = Lots.str(b, "newPassword");
                if (nuova == null) throw new Failure(400, "La nuova password è vuota");
                a.password = nuova;
                a.passwordExpired = false;
                return empty();
            }
            case "POST user/logout":
                tokens.remove(bearer(auth));
                return empty();
            case "PUT user/profile":
                a.userInfo = object(body);
                normaliseDate(a.userInfo, "dataNascita");
                return empty();
            case "PUT user/ordinamento-preferiti": {
                // The request has one number, the id of the chosen ordering, whatever its name.
                for (Map.Entry<String, JsonElement> e : object(body).entrySet()) {
                    if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) {
                        a.userInfo.addProperty("idOrdinamentoPreferiti", e.getValue().getAsInt());
                        return empty();
                    }
                }
                throw new Failure(400, "Ordinamento mancante");
            }
            case "POST user/devices": {
                JsonObject d = object(body);
                d.addProperty("idUserDevice", nextDevice++);
                d.addProperty("dataUltimoAccesso", Lots.ts(LocalDateTime.now().withNano(0)));
                a.devices.add(d);
                return json(d);
            }
            case "PUT user/devices": {
                JsonObject d = object(body);
                JsonObject stored = findDevice(a, d);
                if (stored == null) throw new Failure(404, "Dispositivo non registrato");
                for (Map.Entry<String, JsonElement> e : d.entrySet()) {
                    if (!e.getKey().equals("idUserDevice")) stored.add(e.getKey(), e.getValue());
                }
                return empty();
            }

            // Favourite auctions
            case "GET aste-preferite/utente/{id}":
                sameUser(a, seg[2]);
                return json(favouritesJson(a));
            case "POST aste-preferite": {
                JsonObject b = object(body);
                if (!b.has("idAsta") || b.get("idAsta").isJsonNull()) throw new Failure(400, "idAsta mancante");
                Lots.Lot l = lots.byAsta(b.get("idAsta").getAsLong());
                if (l == null) throw new Failure(404, "Asta non trovata");
                for (JsonObject f : a.favourites) {
                    if (f.get("idAsta").getAsLong() == l.idAsta) throw new Failure(409, "Asta già tra le preferite");
                }
                JsonObject f = favourite(a, l.idAsta, Lots.str(b, "nota"),
                        !b.has("notifichePush") || b.get("notifichePush").getAsBoolean());
                JsonObject out = f.deepCopy();
                out.add("miniPreview", lots.miniPreview(l));
                return json(out);
            }
            case "PUT aste-preferite": {
                JsonObject b = object(body);
                JsonObject f = findById(a.favourites, "idAstaPreferita", b);
                if (f == null) throw new Failure(404, "Asta preferita non trovata");
                if (b.has("nota")) f.add("nota", b.get("nota").isJsonNull() ? new JsonPrimitive("") : b.get("nota"));
                copyIfPresent(b, f, "notifichePush");
                copyIfPresent(b, f, "dataUltimaVisualizzazione");
                return empty();
            }
            case "DELETE aste-preferite/{id}":
                if (!a.favourites.removeIf(f -> f.get("idAstaPreferita").getAsLong() == parseId(seg[1]))) {
                    throw new Failure(404, "Asta preferita non trovata");
                }
                return empty();

            // Saved searches
            case "GET ricerche-salvate/utente/{id}":
                sameUser(a, seg[2]);
                return json(GSON.toJsonTree(a.searches));
            case "POST ricerche-salvate": {
                JsonObject b = object(body);
                String parameters = Lots.str(b, "jsonParameters");
                if (parameters == null || !JsonParser.parseString(parameters).isJsonObject()) {
                    throw new Failure(400, "jsonParameters mancante");
                }
                String now = Lots.ts(LocalDateTime.now().withNano(0));
                JsonObject r = search(a, Lots.str(b, "descrizione"), parameters,
                        !b.has("notificheMail") || b.get("notificheMail").getAsBoolean());
                r.addProperty("dataInserimento", Lots.str(b, "dataInserimento") != null ? Lots.str(b, "dataInserimento") : now);
                r.addProperty("dataUltimaVisualizzazione", Lots.str(b, "dataUltimaVisualizzazione") != null
                        ? Lots.str(b, "dataUltimaVisualizzazione") : now);
                return json(r);
            }
            case "PUT ricerche-salvate": {
                JsonObject b = object(body);
                JsonObject r = findById(a.searches, "idRicercaSalvata", b);
                if (r == null) throw new Failure(404, "Ricerca salvata non trovata");
                copyIfPresent(b, r, "descrizione");
                copyIfPresent(b, r, "jsonParameters");
                copyIfPresent(b, r, "notificheMail");
                copyIfPresent(b, r, "dataUltimaVisualizzazione");
                return empty();
            }
            case "DELETE ricerche-salvate/{id}":
                if (!a.searches.removeIf(r -> r.get("idRicercaSalvata").getAsLong() == parseId(seg[1]))) {
                    throw new Failure(404, "Ricerca salvata non trovata");
                }
                return empty();
            default:
                throw new Failure(500, "Percorso senza gestore: " + route);
        }
    }

    private Reply signup(JsonObject body) {
        JsonObject u = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : null;
        if (u == null) throw new Failure(400, "Utente mancante");
        String username = Lots.str(u, "username"), password = Lots.str(u, "password"), email = Lots.str(u, "email");
        if (username == null || password == null) throw new Failure(400, "Username e password sono obbligatori");
        if (findAccount(username) != null || (email != null && findAccount(email) != null)) {
            throw new Failure(409, "Username già esistente");
        }
        Account a = newAccount(username, password, email);
        if (u.has("userInfo") && u.get("userInfo").isJsonObject()) a.userInfo = u.getAsJsonObject("userInfo");
        printConfirmationLink(a);
        return json(userJson(a, true)).header("Authorization", "Bearer " + newToken(a));
    }

    /**
     * 200 with the user and the token; 401 for an unknown user or a wrong password; 403 with
     * {"emailConfirmed": false} and a token while the e-mail is unconfirmed; 403 with
     * {"emailConfirmed": true} when the password has expired.
     */
    private Reply login(JsonObject body) {
        String username = Lots.str(body, "username");
        Account a = username == null ? null : findAccount(username);
        if (a == null || !a.password.equals(Lots.str(body, "password"))) {
            throw new Failure(401, "Username o password errati");
        }
        if (!a.emailConfirmed) {
            return json(403, confirmed(false)).header("Error-Message", "Indirizzo e-mail da confermare")
                    .header("Authorization", "Bearer " + newToken(a));
        }
        if (a.passwordExpired) {
            return json(403, confirmed(true)).header("Error-Message", "Password scaduta");
        }
        return json(userJson(a, true)).header("Authorization", "Bearer " + newToken(a));
    }

    /** 200 {"registered": true} for a known e-mail or username, 401 {"registered": false} if not. */
    private Reply passwordReset(JsonObject body) {
        String email = Lots.str(body, "email");
        if (email == null) throw new Failure(400, "Indirizzo e-mail mancante");
        JsonObject out = new JsonObject();
        if (findAccount(email.trim()) == null) {
            out.addProperty("registered", false);
            out.addProperty("Message", "Account non trovato");
            return json(401, out).header("Error-Message", "Account non trovato");
        }
        passwordResets.add(email.trim());
        out.addProperty("registered", true);
        return json(out);
    }

    // -------------------------------------------------------------------------------------------
    // GDPRCalls (base URL <server>)

    private Reply gdpr(String method, String[] seg, String body) {
        String p = String.join("/", seg);
        if (method.equals("GET") && p.equals("consent-types")) return json(seed.get("consentTypes"));
        if (method.equals("GET") && p.equals("privacy")) {
            JsonObject privacy = seed.getAsJsonObject("privacy").deepCopy();
            privacy.addProperty("urlInformativa", url() + privacy.get("urlInformativa").getAsString());
            return json(privacy);
        }
        if (method.equals("GET") && seg.length == 3 && seg[0].equals("users") && seg[2].equals("consents")) {
            if (accountByGlobalId(seg[1]) == null) throw new Failure(404, "Utente non trovato");
            // The latest consent of each type.
            Map<Long, JsonObject> latest = new LinkedHashMap<>();
            for (JsonObject c : consents.getOrDefault(seg[1], List.of())) latest.put(c.get("idTipoConsenso").getAsLong(), c);
            return json(GSON.toJsonTree(new ArrayList<>(latest.values())));
        }
        if (method.equals("POST") && p.equals("consents")) {
            JsonObject b = object(body);
            String globalId = Lots.str(b, "idAnagrafica");
            if (globalId == null) throw new Failure(400, "idAnagrafica mancante");
            if (accountByGlobalId(globalId) == null) throw new Failure(404, "Utente non trovato");
            if (!b.has("idTipoConsenso") || !consentTypeIds.contains(b.get("idTipoConsenso").getAsLong())) {
                throw new Failure(400, "Tipo di consenso sconosciuto");
            }
            return json(addConsent(globalId, b.get("idTipoConsenso").getAsLong(),
                    !b.has("attivo") || b.get("attivo").getAsBoolean()));
        }
        throw new Failure(404, "Risorsa non trovata: " + method + " /gdpr/" + p);
    }

    // -------------------------------------------------------------------------------------------
    // Data

    private void buildLookups() {
        Map<Long, JsonObject> regioni = Lots.index(seed.getAsJsonArray("regioni"), "IdRegione");
        for (JsonElement e : seed.getAsJsonArray("province")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.remove("idTribunale");
            p.add("Regione", regioni.get(p.get("idRegione").getAsLong()));
            for (JsonElement c : p.getAsJsonArray("Comuni")) {
                c.getAsJsonObject().add("idProvincia", p.get("idProvincia"));
                c.getAsJsonObject().add("provincia", p.get("Descrizione"));
                c.getAsJsonObject().add("sigla", p.get("Sigla"));
            }
            province.add(p);
        }
        for (JsonElement e : seed.getAsJsonArray("categorieBene")) {
            JsonArray c = e.getAsJsonArray();
            JsonObject o = new JsonObject();
            o.addProperty("idCategoriaBene", c.get(0).getAsLong());
            o.addProperty("descrizione", c.get(2).getAsString());
            o.addProperty("codice", "C" + c.get(0).getAsLong());
            o.addProperty("idTipologiaBene", c.get(1).getAsString());
            categorie.add(o);
        }
        for (JsonElement e : seed.getAsJsonArray("consentTypes")) consentTypeIds.add(e.getAsJsonObject().get("id").getAsLong());
    }

    private void seedAccount(JsonObject s) {
        Account a = newAccount(s.get("username").getAsString(), s.get("password").getAsString(), Lots.str(s, "email"));
        a.emailConfirmed = s.get("emailConfirmed").getAsBoolean();
        a.notificheMail = s.get("notificheMail").getAsBoolean();
        a.userInfo = s.getAsJsonObject("userInfo").deepCopy();
        for (JsonElement c : s.getAsJsonArray("consensi")) addConsent(a.globalID, c.getAsLong(), true);
        for (JsonElement f : s.getAsJsonArray("astePreferite")) {
            favourite(a, f.getAsJsonObject().get("idAsta").getAsLong(), Lots.str(f.getAsJsonObject(), "nota"), true);
        }
        int n = 0;
        for (JsonElement e : s.getAsJsonArray("ricercheSalvate")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject stored = search(a, r.get("descrizione").getAsString(), r.get("jsonParameters").getAsString(),
                    r.get("notificheMail").getAsBoolean());
            n++;
            stored.addProperty("dataInserimento", Lots.ts(started.minusDays(20L * n)));
            stored.addProperty("dataUltimaVisualizzazione", Lots.ts(started.minusDays(5L * n)));
        }
    }

    private Account newAccount(String username, String password, String email) {
        Account a = new Account();
        a.idUser = nextUser++;
        a.globalID = UUID.randomUUID().toString();
        a.username = username;
        a.password = password;
        a.email = email;
        accounts.put(key(username), a);
        return a;
    }

    private JsonObject favourite(Account a, long idAsta, String nota, boolean push) {
        String now = Lots.ts(LocalDateTime.now().withNano(0));
        JsonObject f = new JsonObject();
        f.addProperty("idAstaPreferita", nextFavourite++);
        f.addProperty("idUser", a.idUser);
        f.addProperty("idAsta", idAsta);
        f.addProperty("dataInserimento", now);
        f.addProperty("dataUltimaVisualizzazione", now);
        f.addProperty("nota", nota == null ? "" : nota);
        f.addProperty("notifichePush", push);
        a.favourites.add(f);
        return f;
    }

    private JsonObject search(Account a, String descrizione, String jsonParameters, boolean mail) {
        JsonObject r = new JsonObject();
        r.addProperty("idRicercaSalvata", nextSearch++);
        r.addProperty("idUser", a.idUser);
        r.addProperty("descrizione", descrizione == null ? "" : descrizione);
        r.addProperty("jsonParameters", jsonParameters);
        r.addProperty("notificheMail", mail);
        a.searches.add(r);
        return r;
    }

    private JsonObject addConsent(String globalId, long type, boolean attivo) {
        JsonObject c = new JsonObject();
        c.addProperty("idAnagrafica", globalId);
        c.addProperty("idTipoConsenso", type);
        c.addProperty("attivo", attivo);
        for (JsonElement t : seed.getAsJsonArray("consentTypes")) {
            if (t.getAsJsonObject().get("id").getAsLong() == type) c.add("idVersione", t.getAsJsonObject().get("idVersione"));
        }
        c.addProperty("dataConsenso", Lots.ts(LocalDateTime.now().withNano(0)));
        consents.computeIfAbsent(globalId, k -> new ArrayList<>()).add(c);
        return c;
    }

    /** The User JSON; with details, also devices, saved searches and favourites. */
    private JsonObject userJson(Account a, boolean details) {
        JsonObject o = new JsonObject();
        o.addProperty("idUser", a.idUser);
        o.addProperty("globalID", a.globalID);
        o.addProperty("username", a.username);
        o.addProperty("email", a.email);
        o.addProperty("emailConfirmed", a.emailConfirmed);
        o.addProperty("notificheMail", a.notificheMail);
        o.add("userInfo", a.userInfo.deepCopy());
        if (details) {
            o.add("devices", GSON.toJsonTree(a.devices));
            o.add("ricercheSalvate", GSON.toJsonTree(a.searches));
            o.add("astePreferite", favouritesJson(a));
        }
        return o;
    }

    /**
     * The favourites, each with its miniPreview, in the user's favourites ordering (the same
     * orderBy values as search), or newest first when none is set.
     */
    private JsonArray favouritesJson(Account a) {
        List<JsonObject> list = new ArrayList<>(a.favourites);
        JsonElement order = a.userInfo.get("idOrdinamentoPreferiti");
        if (order == null || order.isJsonNull()) {
            list.sort((x, y) -> Long.compare(y.get("idAstaPreferita").getAsLong(), x.get("idAstaPreferita").getAsLong()));
        } else {
            java.util.Comparator<Lots.Lot> c = Lots.order(order.getAsInt());
            list.sort((x, y) -> c.compare(lots.byAsta(x.get("idAsta").getAsLong()), lots.byAsta(y.get("idAsta").getAsLong())));
        }
        JsonArray out = new JsonArray();
        for (JsonObject f : list) {
            JsonObject o = f.deepCopy();
            o.add("miniPreview", lots.miniPreview(lots.byAsta(f.get("idAsta").getAsLong())));
            out.add(o);
        }
        return out;
    }

    private JsonArray tipologie(int genere) {
        JsonArray out = new JsonArray();
        for (JsonElement t : seed.getAsJsonArray("tipologieBene")) {
            if (t.getAsJsonObject().get("genere").getAsInt() == genere) out.add(t);
        }
        return out;
    }

    /** Visible or not, the news inserted on or after fromDate, newest first. */
    private JsonArray news(String fromDate) {
        LocalDateTime from = Lots.parseDate(fromDate);
        if (from == null) throw new Failure(400, "fromDate mancante o non valida");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            LocalDate day = started.toLocalDate().minusDays(n.remove("giorniFa").getAsLong());
            if (day.isBefore(from.toLocalDate())) continue;
            n.addProperty("dataInserimento", Lots.ts(day.atTime(8, n.get("idNews").getAsInt())));
            list.add(n);
        }
        list.sort((x, y) -> y.get("dataInserimento").getAsString().compareTo(x.get("dataInserimento").getAsString()));
        return GSON.toJsonTree(list).getAsJsonArray();
    }

    /**
     * A date the app sends in Gson's default form ("May 17, 1980, 12:00:00 AM") is read as the
     * backend reads it and kept, as every date this server answers, in yyyy-MM-dd'T'HH:mm:ss.
     */
    private static void normaliseDate(JsonObject o, String name) {
        if (!o.has(name) || o.get(name).isJsonNull()) return;
        java.util.Date d = GSON.fromJson(o.get(name), java.util.Date.class);
        o.addProperty(name, Lots.ts(LocalDateTime.ofInstant(d.toInstant(), java.time.ZoneId.systemDefault())));
    }

    private void printConfirmationLink(Account a) {
        System.out.println("[stubserver] e-mail confirmation link for " + a.username + ": " + url() + "/confirm?u="
                + URLEncoder.encode(a.username, StandardCharsets.UTF_8));
        System.out.flush();
    }

    // -------------------------------------------------------------------------------------------
    // Helpers

    private Account authenticated(String header) {
        Account a = tokens.get(bearer(header));
        if (a == null) throw new Failure(401, "Token mancante o non valido");
        return a;
    }

    private static String bearer(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return header.substring(7).trim();
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    private Account findAccount(String usernameOrEmail) {
        Account a = accounts.get(key(usernameOrEmail));
        if (a != null) return a;
        for (Account x : accounts.values()) {
            if (x.email != null && x.email.equalsIgnoreCase(usernameOrEmail)) return x;
        }
        return null;
    }

    private Account accountByGlobalId(String globalId) {
        for (Account a : accounts.values()) if (a.globalID.equals(globalId)) return a;
        return null;
    }

    private static void sameUser(Account a, String idUser) {
        if (parseId(idUser) != a.idUser) throw new Failure(403, "Utente diverso da quello autenticato");
    }

    private static JsonObject findDevice(Account a, JsonObject d) {
        for (String k : new String[]{"idUserDevice", "identifierForVendor", "androidPushToken"}) {
            if (!d.has(k) || d.get(k).isJsonNull()) continue;
            for (JsonObject stored : a.devices) {
                if (d.get(k).equals(stored.get(k))) return stored;
            }
        }
        return null;
    }

    private static JsonObject findById(List<JsonObject> list, String key, JsonObject body) {
        if (!body.has(key) || body.get(key).isJsonNull()) return null;
        for (JsonObject o : list) if (o.get(key).getAsLong() == body.get(key).getAsLong()) return o;
        return null;
    }

    private static void copyIfPresent(JsonObject from, JsonObject to, String key) {
        if (from.has(key) && !from.get(key).isJsonNull()) to.add(key, from.get(key));
    }

    private static JsonObject confirmed(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("emailConfirmed", value);
        return o;
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        if (list != null) for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }

    private static boolean isNumber(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private static long parseId(String s) {
        if (s == null || !isNumber(s)) throw new Failure(400, "Id non valido: " + s);
        return Long.parseLong(s);
    }

    private static JsonObject object(String body) {
        JsonElement e = JsonParser.parseString(body);
        if (!e.isJsonObject()) throw new Failure(400, "Atteso un oggetto JSON");
        return e.getAsJsonObject();
    }

    private static JsonArray array(String body) {
        JsonElement e = JsonParser.parseString(body);
        if (!e.isJsonArray()) throw new Failure(400, "Atteso un array JSON");
        return e.getAsJsonArray();
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply json(JsonElement body) {
        return json(200, body);
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, GSON.toJson(body == null ? JsonNull.INSTANCE : body).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    private static Reply empty() {
        return new Reply(200, null, null);
    }

    /** Errors carry a ResponseMessage body {"Message": ...} and the same text in Error-Message. */
    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return json(status, o).header("Error-Message", message.replaceAll("[^\\x20-\\x7e]", "?"));
    }

    private static Reply fileReply(String name, byte[] bytes) {
        return new Reply(200, bytes, Media.contentType(name));
    }
}
