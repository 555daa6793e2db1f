/*
 * Loads the four asset typology categories (immobili, mobili, immateriali, aziende) with blocking
 * calls, caches each in its own array plus a combined one, and answers lookups from those caches.
 * retrieveTipologieBene has to run first: until it does, getTipologie and the id-based gender
 * lookup see only empty arrays. A lookup by id searches all four caches in parallel and maps a hit
 * to its GENDER.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import retrofit2.Response
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.net.HttpURLConnection

object TipologiaBeneHelper {

    @JvmStatic
    private val TAG = TipologiaBeneHelper::class.java.simpleName

    var immobili: Array<TipologiaBene> = arrayOf()

    var mobili: Array<TipologiaBene> = arrayOf()

    var immateriali: Array<TipologiaBene> = arrayOf()

    var aziende: Array<TipologiaBene> = arrayOf()

    /**
     * Concatenation of the four caches in the order immobili, mobili, immateriali, aziende. It
     * keeps its previous value when a retrieval throws.
     */
    var allTypologies: Array<TipologiaBene>? = arrayOf()


    private fun evaluate(response: Response<Array<TipologiaBene>>): Array<TipologiaBene> {

        var items = arrayOf<TipologiaBene>()

        when(response.code()) {
            // A 200 with a null body fails this cast and throws, which retrieveTipologieBene turns
            // into callback(null). Any other code yields an empty array without error.
            HttpURLConnection.HTTP_OK -> items = response.body() as Array<TipologiaBene>
        }

        return items
    }

    fun genderFromTypology(idTipologiaBene: Long): TipologiaBene.GENDER? {

        val list = ArrayList<Callable<TipologiaBene.GENDER?>>()

        list.add(Callable {
            immobili.firstOrNull{ it.idTipologiaBene == idTipologiaBene }?.let {
                TipologiaBene.GENDER.IMMOBILI
            }
        })

        list.add(Callable {
            mobili.firstOrNull{ it.idTipologiaBene == idTipologiaBene }?.let {
                TipologiaBene.GENDER.MOBILI
            }
        })

        list.add(Callable {
            immateriali.firstOrNull{ it.idTipologiaBene == idTipologiaBene }?.let {
                TipologiaBene.GENDER.IMMATERIALI
            }
        })

        list.add(Callable {
            aziende.firstOrNull{ it.idTipologiaBene == idTipologiaBene }?.let {
                TipologiaBene.GENDER.AZIENDE
            }
        })

        // invokeAll waits for all four searches to finish, and the last non-null result in list
        // order wins. An id found in both mobili and aziende yields AZIENDE, and an id found in no
        // cache yields null.
        Executors.newCachedThreadPool().invokeAll(list).let {
            var result: TipologiaBene.GENDER? = null
            it.forEach { i ->
                if (i.get() != null) {
                    result = i.get()
                }
            }
            return result
        }
    }

    /**
     * Matches enum names exactly and case-sensitively, so anything else, such as "mobili", falls
     * back to IMMOBILI.
     */
    fun genderFromTypology(gender: String): TipologiaBene.GENDER = when(gender) {
        TipologiaBene.GENDER.MOBILI.name -> TipologiaBene.GENDER.MOBILI
        TipologiaBene.GENDER.IMMATERIALI.name -> TipologiaBene.GENDER.IMMATERIALI
        TipologiaBene.GENDER.AZIENDE.name -> TipologiaBene.GENDER.AZIENDE
        else -> TipologiaBene.GENDER.IMMOBILI
    }

    fun getTypologyById(idTipologiaBene: Long): TipologiaBene.TYPE = TipologiaBene.TYPE.getById(idTipologiaBene)

    fun getTipologie(type: TipologiaBene.GENDER, callback: (Array<TipologiaBene>) -> (Unit))
            = callback(when(type) {
                TipologiaBene.GENDER.IMMOBILI -> immobili
                TipologiaBene.GENDER.MOBILI -> mobili
                TipologiaBene.GENDER.IMMATERIALI -> immateriali
                TipologiaBene.GENDER.AZIENDE -> aziende
            })


    fun retrieveTipologieBene(callback: (Array<TipologiaBene>?) -> (Unit)) {

        try {
            // These are four sequential blocking requests on the calling thread. If one throws,
            // the categories already assigned keep their new values and the later ones keep their
            // old values.
            immobili = evaluate(CommsHelper.client.getTipologieImmobili().execute())
            mobili = evaluate(CommsHelper.client.getTipologieMobili().execute())
            immateriali = evaluate(CommsHelper.client.getTipologieImmateriali().execute())
            aziende = evaluate(CommsHelper.client.getTipologieAziende().execute())

            ArrayList<TipologiaBene>().let {
                it.addAll(immobili)
                it.addAll(mobili)
                it.addAll(immateriali)
                it.addAll(aziende)

                allTypologies = it.toTypedArray()
            }

            callback(allTypologies)
        } catch (e: Exception) {
            callback(null)
        }

    }

}
