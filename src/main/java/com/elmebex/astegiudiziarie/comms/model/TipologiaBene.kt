/*
 * Defines the fixed catalogue of asset typologies as an enum. Each entry pairs an id, a display
 * name, two icon ints and a gender code from 1 to 4, and GENDER maps those codes to four groups.
 * TYPE lookups by id or by name fall back to Altra_categoria, and GENDER lookups have fallbacks of
 * their own. The mutable TipologiaBene record holds raw fields and resolves them through these
 * enums or TipologiaBeneHelper.
 */
package com.elmebex.astegiudiziarie.comms.model

import com.elmebex.astegiudiziarie.R

import android.content.Context

import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper

/**
 * Plain record whose four nullable fields stay null until set; equals and hashCode use all of
 * them, and getTipologia and getGenere derive enum values from idTipologiaBene.
 */
class TipologiaBene {

    /**
     * Ids are unique but not in declaration order: ids 20 to 22 come before 17 to 19, so an
     * ordinal differs from its id and lookups must go by id. The gender codes are the ones
     * GENDER.getById reads. The markerIcon and placeholderIcon defaults never apply, because every
     * entry passes both.
     */
    enum class TYPE(val id : Long, val typologyName : String, val markerIcon : Int = 2131166015, val placeholderIcon : Int = 2131166132, val gender : Int) {
        Immobile_residenziale(1, "Immobile residenziale", 2131165315, R.drawable.placeholder_appartamenti, 1),
        Immobile_commerciale(2, "Immobile commerciale", 2131165935, R.drawable.placeholder_immobili_commerciali, 1),
        Immobile_industriale(3, "Immobile industriale", 2131165941, R.drawable.placeholder_immobili_industriali, 1),
        Impianto_sportivo(4, "Impianto sportivo", 2131165947, R.drawable.placeholder_immobili_ad_uso_sportivo, 1),
        Altra_categoria(5, "Altra categoria", 2131165948, R.drawable.placeholder_immobili_altra_categoria, 1),
        Autoveicoli_e_cicli(6, "Autoveicoli e cicli", 2131165356, R.drawable.placeholder_autovetture, 2),
        Nautica(7, "Nautica", 2131165948, R.drawable.placeholder_nautica, 2),
        Macchinari_Utensili_Materie_prime(8, "Macchinari - Utensili - Materie prime", 2131166032, R.drawable.placeholder_macchinari_industriali, 2),
        Informatica_e_elettronica(9, "Informatica e elettronica", 2131165772, R.drawable.placeholder_elettronica, 2),
        Arredamento_elettrodomestici(10, "Arredamento - elettrodomestici", 2131165771, R.drawable.placeholder_elettrodomestici, 2),
        Arte_Oreficeria_Orologeria_Antiquariato(11, "Arte - Oreficeria - Orologeria - Antiquariato", 2131165307, R.drawable.placeholder_gioielli, 2),
        Abbigliamento_e_calzature(12, "Abbigliamento e calzature", 2131165190, R.drawable.placeholder_abbigliamento, 2),
        Altra_categoria_mobili(13, "Altra categoria", 2131165948, R.drawable.placeholder_mobili_vari, 2),
        Valori_Crediti_Azioni_Titoli(14, "Valori/Crediti - Azioni - Titoli", 2131165948, R.drawable.placeholder_titoli, 3),
        Valori_Crediti_Crediti(15, "Valori/Crediti - Crediti", 2131165948, R.drawable.placeholder_crediti, 3),
        Valori_Crediti_Altra_categoria(16, "Valori/Crediti - Altra categoria", 2131165948, R.drawable.placeholder_contratti, 3),
        Altro_Marchi(20, "Altro - Marchi", 2131165948, R.drawable.placeholder_marchi, 3),
        Altro_Brevetti(21, "Altro - Brevetti", 2131165948, R.drawable.placeholder_marchi_brevetti, 3),
        Altra_categoria_immateriali(22, "Altra categoria", 2131165948, R.drawable.placeholder_immateriali, 3),
        Quota_societaria(17, "Quota societaria", 2131165948, R.drawable.placeholder_aziende, 4),
        Cessione_Affitto_azienda(18, "Cessione - Affitto d'azienda", 2131165948, R.drawable.placeholder_cessione_affitto_azienda, 4),
        Altra_categoria_aziende(19, "Altra categoria", 2131165948, R.drawable.placeholder_immateriali, 4);


        companion object {
            /**
             * Matches anId against each entry's id. Null, or an unknown id such as 23, falls to
             * else and returns Altra_categoria (id 5), so the result does not show whether the id
             * was unknown.
             */
            fun getById(anId : Long?) : TYPE {
                return when (anId) {
                    Immobile_residenziale.id -> TYPE.Immobile_residenziale
                    Immobile_commerciale.id -> TYPE.Immobile_commerciale
                    Immobile_industriale.id -> TYPE.Immobile_industriale
                    Impianto_sportivo.id -> TYPE.Impianto_sportivo
                    Altra_categoria.id -> TYPE.Altra_categoria
                    Autoveicoli_e_cicli.id -> TYPE.Autoveicoli_e_cicli
                    Nautica.id -> TYPE.Nautica
                    Macchinari_Utensili_Materie_prime.id -> TYPE.Macchinari_Utensili_Materie_prime
                    Informatica_e_elettronica.id -> TYPE.Informatica_e_elettronica
                    Arredamento_elettrodomestici.id -> TYPE.Arredamento_elettrodomestici
                    Arte_Oreficeria_Orologeria_Antiquariato.id -> TYPE.Arte_Oreficeria_Orologeria_Antiquariato
                    Abbigliamento_e_calzature.id -> TYPE.Abbigliamento_e_calzature
                    Altra_categoria_mobili.id -> TYPE.Altra_categoria_mobili
                    Valori_Crediti_Azioni_Titoli.id -> TYPE.Valori_Crediti_Azioni_Titoli
                    Valori_Crediti_Crediti.id -> TYPE.Valori_Crediti_Crediti
                    Valori_Crediti_Altra_categoria.id -> TYPE.Valori_Crediti_Altra_categoria
                    Altro_Marchi.id -> TYPE.Altro_Marchi
                    Altro_Brevetti.id -> TYPE.Altro_Brevetti
                    Altra_categoria_immateriali.id -> TYPE.Altra_categoria_immateriali
                    Quota_societaria.id -> TYPE.Quota_societaria
                    Cessione_Affitto_azienda.id -> TYPE.Cessione_Affitto_azienda
                    Altra_categoria_aziende.id -> TYPE.Altra_categoria_aziende
                    else -> TYPE.Altra_categoria
                }
            }

            /**
             * Compares the exact, case-sensitive display name. Four entries share "Altra
             * categoria" (ids 5, 13, 22, 19), and when takes the first matching branch, so that
             * name always yields Altra_categoria. Null and unknown names also yield
             * Altra_categoria.
             */
            fun getByName(aName: String?) : TYPE {
                return when (aName) {
                    Immobile_residenziale.typologyName -> TYPE.Immobile_residenziale
                    Immobile_commerciale.typologyName -> TYPE.Immobile_commerciale
                    Immobile_industriale.typologyName -> TYPE.Immobile_industriale
                    Impianto_sportivo.typologyName -> TYPE.Impianto_sportivo
                    Altra_categoria.typologyName -> TYPE.Altra_categoria
                    Autoveicoli_e_cicli.typologyName -> TYPE.Autoveicoli_e_cicli
                    Nautica.typologyName -> TYPE.Nautica
                    Macchinari_Utensili_Materie_prime.typologyName -> TYPE.Macchinari_Utensili_Materie_prime
                    Informatica_e_elettronica.typologyName -> TYPE.Informatica_e_elettronica
                    Arredamento_elettrodomestici.typologyName -> TYPE.Arredamento_elettrodomestici
                    Arte_Oreficeria_Orologeria_Antiquariato.typologyName -> TYPE.Arte_Oreficeria_Orologeria_Antiquariato
                    Abbigliamento_e_calzature.typologyName -> TYPE.Abbigliamento_e_calzature
                    Altra_categoria_mobili.typologyName -> TYPE.Altra_categoria_mobili
                    Valori_Crediti_Azioni_Titoli.typologyName -> TYPE.Valori_Crediti_Azioni_Titoli
                    Valori_Crediti_Crediti.typologyName -> TYPE.Valori_Crediti_Crediti
                    Valori_Crediti_Altra_categoria.typologyName -> TYPE.Valori_Crediti_Altra_categoria
                    Altro_Marchi.typologyName -> TYPE.Altro_Marchi
                    Altro_Brevetti.typologyName -> TYPE.Altro_Brevetti
                    Altra_categoria_immateriali.typologyName -> TYPE.Altra_categoria_immateriali
                    Quota_societaria.typologyName -> TYPE.Quota_societaria
                    Cessione_Affitto_azienda.typologyName -> TYPE.Cessione_Affitto_azienda
                    Altra_categoria_aziende.typologyName -> TYPE.Altra_categoria_aziende
                    else -> TYPE.Altra_categoria
                }
            }
        }

        /**
         * Finds a drawable by name at run time, so id 7 gives "ic_tipologie_7_off".
         * Resources.getIdentifier returns 0 when no such drawable exists, so a missing icon comes
         * back as 0 rather than null.
         */
        fun getIcon(context : Context) : Int? {
            val iconName = "ic_tipologie_${id}_off"
            val identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName())
            return identifier
        }

        /**
         * Same lookup as getIcon with the "_on" suffix; a typology without a matching drawable
         * gets 0.
         */
        fun getHighlightedIcon(context : Context) : Int? {
            val iconName = "ic_tipologie_${id}_on"
            val identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName())
            return identifier
        }

        override fun toString() : String {
            return "TYPE(id=$id, typologyName='$typologyName', gender=$gender)"
        }
    }

    enum class GENDER {
        IMMOBILI,
        MOBILI,
        IMMATERIALI,
        AZIENDE;

        companion object {
            /**
             * Code 4, and any value outside 1 to 3 such as 0 or a negative, maps to AZIENDE.
             */
            fun getById(anId : Int) : GENDER {
                return when (anId) {
                    1 -> IMMOBILI
                    2 -> MOBILI
                    3 -> IMMATERIALI
                    else -> AZIENDE
                }
            }

            /**
             * Upper-cases the input with the default locale before comparing it with the constant
             * names, so "mobili" matches MOBILI. Anything unmatched returns IMMOBILI, which is a
             * different fallback from getById.
             */
            fun getByName(aName: String) : GENDER {
                return when (aName.toUpperCase()) {
                    IMMOBILI.name -> IMMOBILI
                    MOBILI.name -> MOBILI
                    IMMATERIALI.name -> IMMATERIALI
                    AZIENDE.name -> AZIENDE
                    else -> IMMOBILI
                }
            }
        }
    }

    @JvmField
    var idTipologiaBene: Long? = null
    @JvmField
    var descrizione: String? = null
    @JvmField
    var codice: String? = null
    @JvmField
    var genere: Int? = null

    override fun toString(): String {
        return "TipologiaBene(idTipologiaBene=$idTipologiaBene, descrizione=$descrizione, codice=$codice, genere=$genere)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != TipologiaBene::class.java) return false
        other as TipologiaBene

        if (idTipologiaBene != other.idTipologiaBene) return false
        if (descrizione != other.descrizione) return false
        if (codice != other.codice) return false
        if (genere != other.genere) return false

        return true
    }

    /**
     * Mixes the same four fields that equals compares, starting from 0 and counting null as 0. For
     * an instance with only genere = 2 set, the result is 31·0 + 2 = 2.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (idTipologiaBene?.hashCode() ?: 0)
        result = 31 * result + (descrizione?.hashCode() ?: 0)
        result = 31 * result + (codice?.hashCode() ?: 0)
        result = 31 * result + (genere ?: 0)
        return result
    }

    /**
     * A null idTipologiaBene takes getById's fallback and yields Altra_categoria.
     */
    fun getTipologia() : TYPE {
        return TYPE.getById(idTipologiaBene)
    }

    /**
     * Unlike getTipologia, this throws NullPointerException when idTipologiaBene is null or when
     * the helper returns null. The genere field is not read.
     */
    fun getGenere() : GENDER {
        return TipologiaBeneHelper.genderFromTypology(idTipologiaBene!!)!!
    }

    /**
     * Uses none of the instance's fields. GENDER.valueOf throws IllegalArgumentException for a
     * name that matches no constant after upper-casing, whereas GENDER.getByName would return
     * IMMOBILI.
     */
    fun getGenere(aName: String) : GENDER {
        return GENDER.valueOf(aName.toUpperCase())
    }

}
