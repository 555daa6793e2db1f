/*
 * Part of the stub server (see StubServer.java), a stand-in for the app's backend, which can't be
 * had here. This file holds the lots: it builds them from the seed's lot templates, answers
 * search and count by filtering and sorting them, and writes their JSON (MapSearchResult,
 * MiniPreview, SchedaDettaglio) in the shapes of the app's model classes.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Lots {

    /** The date-time form the app parses ("yyyy-MM-dd'T'H:m:s" also reads this). */
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The day as the detail sheet's texts give it. */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static final String[] GENERI = {"IMMOBILI", "MOBILI", "IMMATERIALI", "AZIENDE"};

    /** One lot; each lot is also one auction (idAsta) of its own procedure. */
    static final class Lot {
        long idLotto, idAsta, idProcedura, idComune;
        int index, genere, tipoUfficio, annoProcedura;
        long idTipologia, idCategoria, idTribunale, idDistretto, idTipoVendita, idModalitaVendita,
                idTipologiaProcedura;
        String tipologia, categoria, descrizione, indirizzo, comune, provincia, siglaProvincia,
                regione, cap, tribunale, tipoVendita, modalitaVendita, tipologiaProcedura,
                numeroProcedura, idPubblicazione, numeroLotto, giudice, professionista, custode,
                urlPhoto, urlScheda;
        Double lat, lon, prezzoAggiudicazione;
        double prezzoBase, offertaMinima, rilancioMinimo, valoreStima;
        boolean telematica, hasFoto, hasPlanimetrie, hasVideo, hasTour;
        LocalDateTime dataVendita, dataPubblicazione, dataAggiornamento;
        JsonObject esito, template;
        final JsonArray allegati = new JsonArray();
    }

    final List<Lot> all = new ArrayList<>();
    private final Map<Long, Lot> byLotto = new HashMap<>();
    private final Map<Long, Lot> byAsta = new HashMap<>();
    private final Set<String> comuni = new HashSet<>();
    private final LocalDateTime now;

    /**
     * Every lot is computed from a seed template, its position i and the variant v = i / t through
     * fixed modular formulas, with no randomness and no stored records. The real backend returns
     * published auction records instead, so counts, places, prices and dates here follow those
     * formulas rather than any real sale.
     */
    Lots(JsonObject seed, LocalDateTime now) {
        this.now = now;
        Map<Long, JsonObject> tipologie = index(seed.getAsJsonArray("tipologieBene"), "idTipologiaBene");
        Map<Long, String> categorie = new HashMap<>();
        for (JsonElement c : seed.getAsJsonArray("categorieBene")) {
            categorie.put(c.getAsJsonArray().get(0).getAsLong(), c.getAsJsonArray().get(2).getAsString());
        }
        Map<Long, JsonObject> tribunali = index(seed.getAsJsonArray("tribunali"), "idTribunale");
        List<JsonObject> authorities = new ArrayList<>();
        for (JsonObject t : tribunali.values()) {
            if (t.get("tipoUfficio").getAsInt() == 2) authorities.add(t);
        }
        authorities.sort(Comparator.comparing(t -> t.get("idTribunale").getAsLong()));
        Map<Long, JsonObject> regioni = index(seed.getAsJsonArray("regioni"), "IdRegione");
        Map<Long, JsonObject> tipiVendita = index(seed.getAsJsonArray("tipiVendita"), "ID");
        Map<Long, JsonObject> modalita = index(seed.getAsJsonArray("modalitaVendita"), "ID");
        Map<Long, JsonObject> tipiAsta = index(seed.getAsJsonArray("tipiAsta"), "ID");
        Map<Long, JsonObject> esiti = index(seed.getAsJsonArray("esiti"), "ID");
        JsonArray numeri = seed.getAsJsonArray("numeriPubblicazione");
        JsonArray strade = seed.getAsJsonArray("strade");
        JsonArray giudici = seed.getAsJsonArray("giudici");
        JsonArray professionisti = seed.getAsJsonArray("professionisti");

        // Every comune with its province, flattened so that lots spread over all of them.
        List<JsonObject[]> places = new ArrayList<>();
        for (JsonElement p : seed.getAsJsonArray("province")) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("Comuni")) {
                places.add(new JsonObject[]{c.getAsJsonObject(), p.getAsJsonObject()});
                comuni.add(c.getAsJsonObject().get("descrizione").getAsString().toLowerCase(Locale.ITALY));
            }
        }

        JsonArray templates = seed.getAsJsonArray("lotTemplates");
        int t = templates.size();
        int count = t * seed.get("lotVariants").getAsInt();
        LocalDate today = now.toLocalDate();
        for (int i = 0; i < count; i++) {
            JsonObject tpl = templates.get(i % t).getAsJsonObject();
            int v = i / t;
            Lot l = new Lot();
            l.index = i;
            l.template = tpl;
            l.idLotto = 1001 + i;
            l.idAsta = 5001 + i;
            l.idProcedura = 301 + i;
            l.idTipologia = tpl.get("idTipologia").getAsLong();
            JsonObject tipologia = tipologie.get(l.idTipologia);
            l.tipologia = tipologia.get("descrizione").getAsString();
            l.genere = tipologia.get("genere").getAsInt();
            l.idCategoria = tpl.get("idCategoria").getAsLong();
            l.categoria = categorie.get(l.idCategoria);
            l.descrizione = tpl.get("descrizione").getAsString();

            JsonObject[] place = places.get((i * 5 + v * 3) % places.size());
            JsonObject comune = place[0], provincia = place[1];
            l.idComune = comune.get("idComune").getAsLong();
            l.comune = comune.get("descrizione").getAsString();
            l.cap = comune.get("cap").getAsString();
            l.provincia = provincia.get("Descrizione").getAsString();
            l.siglaProvincia = provincia.get("Sigla").getAsString();
            l.regione = regioni.get(provincia.get("idRegione").getAsLong()).get("Descrizione").getAsString();
            l.indirizzo = strade.get(i % strade.size()).getAsString() + " " + (1 + (i * 7) % 120);
            if (i % 10 != 9) {
                l.lat = round6(comune.get("latitudine").getAsDouble() + ((i % 5) - 2) * 0.004);
                l.lon = round6(comune.get("longitudine").getAsDouble() + ((i % 3) - 1) * 0.006);
            }

            JsonObject tribunale = i % 7 == 6
                    ? authorities.get((i / 7) % authorities.size())
                    : tribunali.get(provincia.get("idTribunale").getAsLong());
            l.idTribunale = tribunale.get("idTribunale").getAsLong();
            l.tribunale = tribunale.get("descrizione").getAsString();
            l.tipoUfficio = tribunale.get("tipoUfficio").getAsInt();
            l.idDistretto = tribunale.get("idDistretto").getAsLong();

            if (l.tipoUfficio == 2) l.idTipologiaProcedura = 6;
            else if (l.genere == 1) l.idTipologiaProcedura = new long[]{1, 1, 3, 4}[i % 4];
            else if (l.genere == 2) l.idTipologiaProcedura = new long[]{2, 3}[i % 2];
            else l.idTipologiaProcedura = new long[]{3, 4, 5}[i % 3];
            l.tipologiaProcedura = tipiAsta.get(l.idTipologiaProcedura).get("Descrizione").getAsString();
            l.numeroProcedura = String.valueOf(100 + (i * 37) % 900);
            l.annoProcedura = 2017 + i % 7;

            l.idTipoVendita = l.genere == 1 ? 1 + i % 2 : 3 + i % 3;
            l.tipoVendita = tipiVendita.get(l.idTipoVendita).get("Descrizione").getAsString();
            l.telematica = i % 3 != 1;
            l.idModalitaVendita = l.telematica ? 2 + i % 3 : 1;
            l.modalitaVendita = modalita.get(l.idModalitaVendita).get("Descrizione").getAsString();
            l.idPubblicazione = numeri.get(i % numeri.size()).getAsJsonObject().get("id").getAsString();

            double price = tpl.get("prezzo").getAsDouble() * new double[]{1.0, 0.8, 1.3}[v];
            l.prezzoBase = Math.max(100, Math.round(price / 100) * 100);
            l.offertaMinima = Math.round(l.prezzoBase * 0.75);
            l.rilancioMinimo = l.genere == 1 ? (l.prezzoBase >= 100000 ? 2000 : 1000) : 100;
            l.valoreStima = Math.round(l.prezzoBase * 1.25);

            l.dataVendita = today.plusDays((i * 11) % 75 - 20).atTime(10 + i % 6, (i % 2) * 30);
            // Published at least 20 days before the sale.
            l.dataPubblicazione = today.minusDays((i * 7) % 60).atTime(9 + i % 8, (i * 13) % 60);
            if (l.dataPubblicazione.isAfter(l.dataVendita.minusDays(20))) {
                l.dataPubblicazione = l.dataVendita.minusDays(20 + i % 15).withHour(9 + i % 8);
            }
            l.dataAggiornamento = l.dataPubblicazione.plusDays(i % 3).isAfter(now)
                    ? l.dataPubblicazione : l.dataPubblicazione.plusDays(i % 3);
            long esito;
            if (i % 17 == 5) esito = 4;
            else if (i % 19 == 7) esito = 5;
            else if (l.dataVendita.isBefore(now)) esito = new long[]{1, 2, 8, 3}[i % 4];
            else esito = 0;
            l.esito = esiti.get(esito);
            if (esito == 1) l.prezzoAggiudicazione = (double) Math.round(l.prezzoBase * 1.12);

            l.giudice = giudici.get(i % giudici.size()).getAsString();
            l.professionista = professionisti.get(i % professionisti.size()).getAsString();
            l.custode = "Istituto Vendite Giudiziarie di " + l.provincia;
            l.numeroLotto = "Lotto " + (1 + i % 3);

            int foto = v == 2 && i % 2 == 0 ? 0 : intOf(tpl, "foto");
            l.hasFoto = foto > 0;
            l.hasPlanimetrie = boolOf(tpl, "planimetrie");
            l.hasVideo = boolOf(tpl, "video") && v != 2;
            l.hasTour = boolOf(tpl, "tour") && v != 1;
            for (int k = 1; k <= foto; k++) addAllegato(l, "FO", "foto_" + l.idLotto + "_" + k + ".jpg", null);
            if (l.hasPlanimetrie) addAllegato(l, "PL", "planimetria_" + l.idLotto + ".png", "Planimetria");
            if (l.hasVideo) addAllegato(l, "MV", "video_" + l.idLotto + ".mp4", null);
            if (l.hasTour) addAllegato(l, "VT", "tour_" + l.idLotto + ".html", null);
            addAllegato(l, "AV", "avviso_" + l.idLotto + ".pdf", "Avviso di vendita");
            addAllegato(l, "OR", "ordinanza_" + l.idLotto + ".pdf", "Ordinanza di vendita");
            if (l.genere == 1) addAllegato(l, "PE", "perizia_" + l.idLotto + ".pdf", "Perizia di stima");
            if (i % 4 == 0) addAllegato(l, "AA", "allegato_" + l.idLotto + ".pdf", null);
            l.urlPhoto = l.hasFoto ? "/foto/" + l.idLotto + ".jpg" : null;
            // A lot published on another portal links to its page there.
            l.urlScheda = (tpl.has("schedaEsterna") ? tpl.get("schedaEsterna").getAsString() : "/scheda/") + l.idLotto;

            all.add(l);
            byLotto.put(l.idLotto, l);
            byAsta.put(l.idAsta, l);
        }
    }

    Lot byLotto(long id) {
        return byLotto.get(id);
    }

    Lot byAsta(long id) {
        return byAsta.get(id);
    }

    // ---------------------------------------------------------------------------------------
    // Search

    /** The lots that pass every filter set in the SearchParameters body, sorted by orderBy. */
    List<Lot> search(JsonObject sp) {
        List<Lot> out = new ArrayList<>();
        for (Lot l : all) {
            if (matches(l, sp)) out.add(l);
        }
        out.sort(order(intOr(sp, "orderBy", 6)));
        return out;
    }

    private boolean matches(Lot l, JsonObject sp) {
        String genere = str(sp, "genere");
        if (genere != null && !genere.equalsIgnoreCase(GENERI[l.genere - 1])) return false;
        Set<Long> tipologie = ids(sp, "idTipologie");
        if (!tipologie.isEmpty() && !tipologie.contains(l.idTipologia)) return false;
        Set<Long> categorie = ids(sp, "idCategorie");
        if (!categorie.isEmpty() && !categorie.contains(l.idCategoria)) return false;

        Double latNW = dbl(sp, "latitudineNW"), lonNW = dbl(sp, "longitudineNW");
        Double latSE = dbl(sp, "latitudineSE"), lonSE = dbl(sp, "longitudineSE");
        if (latNW != null && lonNW != null && latSE != null && lonSE != null) {
            if (l.lat == null || l.lon == null) return false;
            if (l.lat < Math.min(latNW, latSE) || l.lat > Math.max(latNW, latSE)) return false;
            if (l.lon < Math.min(lonNW, lonSE) || l.lon > Math.max(lonNW, lonSE)) return false;
        }
        // The app may put a street here (an address's thoroughfare): a value that names no comune
        // is matched against the lot's address instead.
        String comune = str(sp, "comune");
        if (comune != null && (comuni.contains(comune.trim().toLowerCase(Locale.ITALY))
                ? !comune.trim().equalsIgnoreCase(l.comune) : !containsIgnoreCase(l.indirizzo, comune))) {
            return false;
        }
        String provincia = str(sp, "provincia");
        if (provincia != null && !provincia.equalsIgnoreCase(l.siglaProvincia)
                && !containsIgnoreCase(provincia, l.provincia)) {
            return false;
        }
        String regione = str(sp, "regione");
        if (regione != null && !containsIgnoreCase(regione, l.regione)) return false;

        Double prezzoDa = dbl(sp, "prezzoDa"), prezzoA = dbl(sp, "prezzoA");
        if (prezzoDa != null && l.prezzoBase < prezzoDa) return false;
        if (prezzoA != null && l.prezzoBase > prezzoA) return false;

        String testo = str(sp, "descrizione");
        if (testo != null && !(containsIgnoreCase(l.descrizione, testo) || containsIgnoreCase(l.categoria, testo)
                || containsIgnoreCase(l.tipologia, testo) || containsIgnoreCase(l.comune, testo)
                || containsIgnoreCase(l.indirizzo, testo))) {
            return false;
        }

        if (!same(sp, "idTribunale", l.idTribunale)) return false;
        String numero = str(sp, "numeroProcedura");
        if (numero != null && !numero.trim().equals(l.numeroProcedura)) return false;
        if (!same(sp, "annoProcedura", l.annoProcedura)) return false;
        if (!same(sp, "idTipologiaProcedura", l.idTipologiaProcedura)) return false;
        if (!same(sp, "idTipologiaVendita", l.idTipoVendita)) return false;
        if (!same(sp, "idModalitaVendita", l.idModalitaVendita)) return false;
        if (!same(sp, "codiceAsta", l.idAsta)) return false;
        String pubblicazione = str(sp, "idPubblicazione");
        if (pubblicazione != null && !pubblicazione.equals(l.idPubblicazione)) return false;
        String giudice = str(sp, "giudice");
        if (giudice != null && !containsIgnoreCase(l.giudice, giudice)) return false;
        String professionista = str(sp, "professionista");
        if (professionista != null && !containsIgnoreCase(l.professionista, professionista)) return false;

        LocalDateTime venditaDa = parseDate(str(sp, "dataVenditaDa"));
        if (venditaDa != null && l.dataVendita.toLocalDate().isBefore(venditaDa.toLocalDate())) return false;
        LocalDateTime venditaA = parseDate(str(sp, "dataVenditaA"));
        if (venditaA != null && l.dataVendita.toLocalDate().isAfter(venditaA.toLocalDate())) return false;
        // Only lots published at or after this moment (the "new" results of a saved search).
        LocalDateTime pubblicazioneDa = parseDate(str(sp, "dataPubblicazioneDa"));
        if (pubblicazioneDa != null && l.dataPubblicazione.isBefore(pubblicazioneDa)) return false;

        if (isTrue(sp, "hasFoto") && !l.hasFoto) return false;
        if (isTrue(sp, "hasPlanimetrie") && !l.hasPlanimetrie) return false;
        if (isTrue(sp, "hasVideo") && !l.hasVideo) return false;
        if (isTrue(sp, "hasVirtualTour") && !l.hasTour) return false;
        // The two switches exclude: "telematica" the online sales, "bandita" the sales whose
        // date has already come (auctions already called and held).
        if (isTrue(sp, "telematica") && l.telematica) return false;
        if (isTrue(sp, "bandita") && l.dataVendita.isBefore(now)) return false;
        return true;
    }

    /**
     * orderBy: 1 base price ascending, 2 base price descending, 3 sale date ascending, 4 sale date
     * descending, 5 publication date ascending, 6 publication date descending (newest first, the
     * app's default), 7 comune A-Z, 8 comune Z-A. Any other value sorts as 6. Ties go by lot id.
     */
    static Comparator<Lot> order(int orderBy) {
        Comparator<Lot> c;
        switch (orderBy) {
            case 1: c = Comparator.comparingDouble(l -> l.prezzoBase); break;
            case 2: c = Comparator.<Lot>comparingDouble(l -> l.prezzoBase).reversed(); break;
            case 3: c = Comparator.comparing(l -> l.dataVendita); break;
            case 4: c = Comparator.<Lot, LocalDateTime>comparing(l -> l.dataVendita).reversed(); break;
            case 5: c = Comparator.comparing(l -> l.dataPubblicazione); break;
            case 7: c = Comparator.comparing(l -> l.comune.toLowerCase(Locale.ITALY)); break;
            case 8: c = Comparator.<Lot, String>comparing(l -> l.comune.toLowerCase(Locale.ITALY)).reversed(); break;
            default: c = Comparator.<Lot, LocalDateTime>comparing(l -> l.dataPubblicazione).reversed();
        }
        return c.thenComparingLong(l -> l.idLotto);
    }

    // ---------------------------------------------------------------------------------------
    // JSON of the app's models

    JsonObject mapSearchResult(Lot l) {
        JsonObject o = new JsonObject();
        o.add("miniPreview", miniPreview(l));
        o.addProperty("idLotto", l.idLotto);
        o.addProperty("latitudine", l.lat);
        o.addProperty("longitudine", l.lon);
        o.addProperty("idTipologia", l.idTipologia);
        o.addProperty("dataPubblicazione", ts(l.dataPubblicazione));
        o.addProperty("dataUltimoAggiornamento", ts(l.dataAggiornamento));
        o.addProperty("geolocalizzato", l.lat != null);
        return o;
    }

    JsonObject miniPreview(Lot l) {
        JsonObject o = new JsonObject();
        o.addProperty("dataVendita", ts(l.dataVendita));
        o.addProperty("dataInizioGara", l.telematica ? ts(l.dataVendita) : null);
        o.addProperty("dataFineGara", l.telematica ? ts(fineGara(l)) : null);
        o.addProperty("dataInizioPubblicazione", ts(l.dataPubblicazione));
        o.addProperty("dataFinePubblicazione", ts(l.dataVendita));
        o.addProperty("dataUdienza", l.telematica ? null : ts(l.dataVendita));
        o.addProperty("annoProcedura", l.annoProcedura);
        o.addProperty("descrizione", l.descrizione);
        o.add("esito", l.esito.deepCopy());
        o.addProperty("prezzoAggiudicazione", l.prezzoAggiudicazione);
        o.addProperty("idAsta", l.idAsta);
        o.addProperty("idLotto", l.idLotto);
        o.addProperty("idTipologiaVendita", l.idTipoVendita);
        o.addProperty("idModalitaVendita", l.idModalitaVendita);
        o.addProperty("idTipologiaProcedura", l.idTipologiaProcedura);
        o.addProperty("indirizzo", l.indirizzo);
        o.addProperty("comune", l.comune);
        o.addProperty("provincia", l.siglaProvincia);
        o.addProperty("numeroLotto", l.numeroLotto);
        o.addProperty("numeroProcedura", l.numeroProcedura);
        o.addProperty("prezzoBase", l.prezzoBase);
        o.addProperty("categoria", l.categoria);
        o.addProperty("idTipologia", l.idTipologia);
        o.addProperty("tipologia", l.tipologia);
        o.addProperty("ruolo", ruolo(l));
        o.addProperty("tribunale", l.tribunale);
        o.addProperty("urlPhoto", l.urlPhoto);
        o.addProperty("urlSchedaDettagliata", l.urlScheda);
        o.addProperty("venditaTelematica", l.telematica);
        o.addProperty("hasFoto", l.hasFoto);
        o.addProperty("hasPlanimetrie", l.hasPlanimetrie);
        o.addProperty("hasVirtualTour", l.hasTour);
        o.addProperty("hasMovie", l.hasVideo);
        o.addProperty("latitudine", l.lat);
        o.addProperty("longitudine", l.lon);
        o.addProperty("tipologiaUfficio", l.tipoUfficio);
        return o;
    }

    JsonObject scheda(Lot l) {
        JsonObject o = new JsonObject();
        o.add("procedura", procedura(l));
        o.add("vendita", vendita(l));
        o.add("lotto", lotto(l));
        o.addProperty("visitabile", l.genere == 1 && l.esito.get("ID").getAsLong() == 0);
        JsonArray precedenti = new JsonArray();
        for (int k = l.index % 3; k > 0; k--) {
            JsonObject p = new JsonObject();
            p.addProperty("tipoVendita", l.tipoVendita);
            p.addProperty("dataVendita", ts(l.dataVendita.minusDays(150L * k)));
            p.addProperty("prezzoBase", Math.round(l.prezzoBase / Math.pow(0.8, k)));
            precedenti.add(p);
        }
        o.add("venditePrecedenti", precedenti);
        JsonArray prossime = new JsonArray();
        long esito = l.esito.get("ID").getAsLong();
        if (esito == 2 || esito == 8) prossime.add(ts(l.dataVendita.plusDays(120)));
        o.add("prossimeVendite", prossime);
        o.addProperty("noteDepositoCauzionale", "Cauzione pari al 10% del prezzo offerto");
        o.addProperty("viewButtonPrenotaAssistenza", l.telematica);
        o.add("miniPreview", miniPreview(l));
        return o;
    }

    private JsonObject procedura(Lot l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.idProcedura);
        o.addProperty("idDistretto", l.idDistretto);
        o.addProperty("idTribunale", l.idTribunale);
        o.addProperty("tribunale", l.tribunale);
        o.addProperty("numero", l.numeroProcedura);
        o.addProperty("anno", l.annoProcedura);
        o.addProperty("idTipologia", l.idTipologiaProcedura);
        o.addProperty("tipologia", l.tipologiaProcedura);
        o.addProperty("codiceProcedura", l.idProcedura);
        o.addProperty("emailResponsabileVendita", email(l.professionista));
        JsonArray soggetti = new JsonArray();
        soggetti.add(soggetto(l.giudice, "Giudice", null, false, false, l.index));
        boolean curatore = l.idTipologiaProcedura >= 3;
        soggetti.add(soggetto(l.professionista, curatore ? "Curatore" : "Delegato alla vendita",
                email(l.professionista), true, false, l.index + 1));
        soggetti.add(soggetto(l.custode, "Custode", "custode." + l.siglaProvincia.toLowerCase(Locale.ROOT) + "@ivg.example",
                false, true, l.index + 2));
        o.add("soggetti", soggetti);
        o.addProperty("dataInizioPubblicazione", ts(l.dataPubblicazione));
        o.addProperty("dataFinePubblicazione", ts(l.dataVendita));
        o.addProperty("Ruolo", ruolo(l));
        o.addProperty("tipologiaUfficio", l.tipoUfficio);
        return o;
    }

    /**
     * Phone numbers here are arithmetic on n. For example, n = 3 gives "013 0023757" and "323
     * 0314187". They are written only when an email is given, so the Giudice entry never has
     * contacts. The backend would carry the published contacts of each person instead.
     */
    private static JsonObject soggetto(String nome, String tipo, String email, boolean vendita,
                                       boolean visita, int n) {
        JsonObject o = new JsonObject();
        o.addProperty("denominazione", nome);
        o.addProperty("tipo", tipo);
        if (email != null) {
            o.addProperty("telefono", String.format("0%d %07d", 10 + n % 80, (n * 7919L) % 10_000_000));
            o.addProperty("cellulare", String.format("3%02d %07d", 20 + n % 70, (n * 104729L) % 10_000_000));
            o.addProperty("email", email);
        }
        o.addProperty("procedeOpVendita", vendita);
        o.addProperty("soggVisitaBene", visita);
        return o;
    }

    private JsonObject vendita(Lot l) {
        JsonObject o = new JsonObject();
        o.addProperty("prezzoBase", l.prezzoBase);
        o.addProperty("prezzoCorrente", l.prezzoBase);
        o.addProperty("valoreStima", l.valoreStima);
        o.addProperty("dataVendita", ts(l.dataVendita));
        o.addProperty("dataUdienza", l.telematica ? null : ts(l.dataVendita));
        o.addProperty("dataInizioPubblicazione", ts(l.dataPubblicazione));
        o.addProperty("dataFinePubblicazione", ts(l.dataVendita));
        o.addProperty("periodoPubblicazione", "Pubblicata il " + DAY.format(l.dataPubblicazione) + " al " + DAY.format(l.dataVendita));
        o.addProperty("idTipoVendita", l.idTipoVendita);
        o.addProperty("tipoVendita", l.tipoVendita);
        o.addProperty("idModalitaVendita", l.idModalitaVendita);
        o.addProperty("modalitaVendita", l.modalitaVendita);
        o.addProperty("comuneVendita", l.provincia);
        // The same fixed street is given for every lot, unlike the backend, which reports each
        // sale's own place.
        o.addProperty("indirizzoVendita", "Via Roma 10");
        o.addProperty("CAPVendita", l.cap);
        o.addProperty("luogoVendita", l.telematica ? "Portale delle vendite telematiche" : "Studio " + l.professionista);
        o.addProperty("referenteVendita", l.professionista);
        o.addProperty("rilancioMinimo", l.rilancioMinimo);
        o.addProperty("offertaMinima", l.offertaMinima);
        o.addProperty("depositoCauzionale", "10% del prezzo offerto");
        o.addProperty("depositoContoSpese", "15% del prezzo offerto");
        o.addProperty("luogoPresentazioneOfferte", l.telematica ? "Telematica" : "Studio " + l.professionista);
        o.addProperty("indirizzoPresentazioneOfferte", "Via Roma 10, " + l.provincia);
        o.addProperty("terminePresentazioneDomande", ts(l.dataVendita.minusDays(1).withHour(12).withMinute(0)));
        o.addProperty("orarioPresentazioneDomande", "9:00 - 12:00");
        o.addProperty("venditaTelematica", l.telematica);
        if (l.telematica) {
            o.addProperty("idVenditaTelematicaAT", 70000 + l.index);
            o.addProperty("dataInizioGara", ts(l.dataVendita));
            o.addProperty("dataFineGara", ts(fineGara(l)));
            o.addProperty("dataInizioCauzione", ts(l.dataPubblicazione));
            o.addProperty("dataFineCauzione", ts(l.dataVendita.minusDays(1)));
            o.addProperty("prolungamentoGara", l.idModalitaVendita == 2);
        }
        o.add("esito", l.esito.deepCopy());
        if (l.prezzoAggiudicazione != null) {
            o.addProperty("prezzoAggiudicazione", String.valueOf(l.prezzoAggiudicazione.longValue()));
        }
        if (l.esito.get("ID").getAsLong() == 3) {
            o.addProperty("dataProssimaPubblicazione", ts(now.toLocalDate().plusDays(30).atTime(9, 0)));
        }
        long esito = l.esito.get("ID").getAsLong();
        if (esito == 2 || esito == 8) {
            // The next presumed sale, the first of prossimeVendite.
            o.addProperty("dataProssimaPubblicazione", ts(l.dataVendita.plusDays(120)));
        }
        return o;
    }

    private JsonObject lotto(Lot l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.idLotto);
        o.addProperty("idAsta", l.idAsta);
        o.addProperty("contentId", 900000 + l.index);
        o.addProperty("numeroLotto", l.numeroLotto);
        o.addProperty("idTipologia", l.idTipologia);
        o.addProperty("tipologia", l.tipologia);
        o.addProperty("categoria", l.categoria);
        o.addProperty("descrizione", l.descrizione);
        o.addProperty("indirizzo", l.indirizzo);
        o.addProperty("comune", l.comune);
        o.addProperty("siglaProvincia", l.siglaProvincia);
        o.addProperty("visitabile", l.genere == 1 && l.esito.get("ID").getAsLong() == 0);
        JsonArray beni = new JsonArray();
        beni.add(bene(l));
        o.add("beni", beni);
        o.add("allegati", l.allegati.deepCopy());
        return o;
    }

    private JsonObject bene(Lot l) {
        JsonObject t = l.template;
        JsonObject o = new JsonObject();
        o.addProperty("idBene", l.idLotto * 10 + 1);
        o.addProperty("idCategoria", l.idCategoria);
        o.addProperty("categoria", l.categoria);
        o.addProperty("descrizione", l.descrizione);
        o.addProperty("indirizzo", l.indirizzo);
        o.addProperty("nazione", "Italia");
        o.addProperty("regione", l.regione);
        o.addProperty("provincia", l.provincia);
        o.addProperty("siglaProvincia", l.siglaProvincia);
        o.addProperty("comune", l.comune);
        o.addProperty("cap", l.cap);
        o.addProperty("principale", true);
        if (l.genere == 1) {
            boolean terreno = !t.has("vani");
            o.addProperty("tipoCatasto", terreno ? "Terreni" : "Fabbricati");
            o.addProperty("classato", true);
            if (t.has("piano")) o.addProperty("piano", t.get("piano").getAsString());
            if (t.has("mq")) o.addProperty("mq", t.get("mq").getAsFloat());
            if (t.has("vani")) o.addProperty("vani", t.get("vani").getAsFloat());
            // The same figures as published on the PVP, which the sheet shows.
            if (t.has("mq")) o.addProperty("mqPVP", t.get("mq").getAsString());
            if (t.has("vani")) o.addProperty("vaniPVP", t.get("vani").getAsFloat());
            if (t.has("bagni")) o.addProperty("bagni", t.get("bagni").getAsString());
            if (t.has("classeEnergetica")) o.addProperty("classeEnergetica", t.get("classeEnergetica").getAsString());
            o.addProperty("statoOccupazione", l.index % 2 == 0 ? "Libero" : "Occupato dal debitore");
            JsonObject dati = new JsonObject();
            dati.addProperty("idBene", l.idLotto * 10 + 1);
            dati.addProperty("foglio", String.valueOf(10 + l.index % 40));
            dati.addProperty("particella", String.valueOf(100 + (l.index * 3) % 400));
            if (!terreno) dati.addProperty("subalterno", String.valueOf(1 + l.index % 20));
            JsonArray catastali = new JsonArray();
            catastali.add(dati);
            o.add("datiCatastali", catastali);
            o.addProperty("idBenePVP", 800000 + l.index);
        } else {
            o.addProperty("idModalitaConsegna", t.has("consegna") ? t.get("consegna").getAsLong() : 1);
            o.addProperty("luogoRitiroBene", l.custode);
            o.addProperty("idNazioneRitiroBene", 1);
            o.addProperty("idComuneRitiroBene", l.idComune);
            o.addProperty("capRitiroBene", l.cap);
            o.addProperty("indirizzoRitiroBene", l.indirizzo);
        }
        return o;
    }

    private void addAllegato(Lot l, String tipologia, String nomeFile, String nota) {
        JsonObject a = new JsonObject();
        a.addProperty("tipologia", tipologia);
        a.addProperty("nomeFile", nomeFile);
        a.addProperty("size", Media.file(nomeFile).length);
        a.addProperty("path", "/Allegato/" + nomeFile);
        a.addProperty("nota", nota);
        a.addProperty("isVisible", true);
        l.allegati.add(a);
    }

    private static LocalDateTime fineGara(Lot l) {
        return l.idModalitaVendita == 2 ? l.dataVendita.plusDays(3) : l.dataVendita.plusHours(2);
    }

    private static String ruolo(Lot l) {
        return l.siglaProvincia + "-" + l.numeroProcedura + "/" + l.annoProcedura;
    }

    /**
     * The address is built from the last two words of the name, lower-cased with anything other
     * than a-z and dots removed, under an .example domain. That domain is reserved for examples,
     * so unlike the backend's published addresses it reaches no one. A name with fewer than two
     * words throws ArrayIndexOutOfBoundsException.
     */
    private static String email(String nome) {
        String[] parts = nome.split(" ");
        String n = parts[parts.length - 2] + "." + parts[parts.length - 1];
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z.]", "") + "@studio.example";
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    static String ts(LocalDateTime t) {
        return t == null ? null : t.format(TS);
    }

    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");

    /** Reads "yyyy-MM-dd" with an optional time ("T" or space, H:m[:s]); null if it can't. */
    static LocalDateTime parseDate(String s) {
        if (s == null) return null;
        Matcher m = DATE.matcher(s.trim());
        if (!m.matches()) return null;
        try {
            return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<Long, JsonObject> index(JsonArray items, String key) {
        Map<Long, JsonObject> m = new LinkedHashMap<>();
        for (JsonElement e : items) m.put(e.getAsJsonObject().get(key).getAsLong(), e.getAsJsonObject());
        return m;
    }

    private static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    private static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase(Locale.ITALY).contains(part.trim().toLowerCase(Locale.ITALY));
    }

    private static boolean present(JsonObject o, String key) {
        return o.has(key) && !(o.get(key) instanceof JsonNull);
    }

    static String str(JsonObject o, String key) {
        if (!present(o, key)) return null;
        String s = o.get(key).getAsString();
        return s.isBlank() ? null : s;
    }

    private static Double dbl(JsonObject o, String key) {
        return present(o, key) ? o.get(key).getAsDouble() : null;
    }

    private static int intOr(JsonObject o, String key, int fallback) {
        return present(o, key) ? o.get(key).getAsInt() : fallback;
    }

    private static boolean same(JsonObject o, String key, long value) {
        return !present(o, key) || o.get(key).getAsLong() == value;
    }

    private static boolean isTrue(JsonObject o, String key) {
        return present(o, key) && o.get(key).getAsBoolean();
    }

    private static Set<Long> ids(JsonObject o, String key) {
        Set<Long> s = new HashSet<>();
        if (present(o, key)) for (JsonElement e : o.getAsJsonArray(key)) s.add(e.getAsLong());
        return s;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean boolOf(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }
}
