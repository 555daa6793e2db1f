/*
 * Builds the procedure section of an auction detail card from the inherited scheda: court, rite or
 * type, role number, and one entry for each subject involved. setupCollapseButton sets the section
 * title and then picks the two-column expandContentWide on tablets or the single-column
 * expandContent on other devices. Both builders format each subject the same way. They put italic
 * supervision notes after the name and mark phone, fax and email values in bold, and they collect
 * a ContactEntry for each value. When a subject has any contacts, tapping its row or cell opens
 * showContactsDialog, which opens the dialer or an email chooser.
 */
package app.auction.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R

class ProcedureDetailHolder(val activity: AppCompatActivity, itemView: View) : DetailCellHolder(itemView) {

    /**
     * Resolved from the application context on first use and then cached, so rows built later
     * reuse the same string instead of looking it up again.
     */
    val salesSupervisionText : String by lazy {
        OIApplication.appContext.getString(R.string.supervision_of_sales_operations)
    }

    val visitSupervisionText : String by lazy {
        OIApplication.appContext.getString(R.string.supervision_of_visits)
    }

    /**
     * One selectable contact. The type decides both the label in the dialog and the action taken
     * when it is picked: "tel" dials, "mail" or "email" composes a message, and any other type
     * shows only the raw data.
     */
    private class ContactEntry (val type: String, val data: String) {
        override fun toString(): String {
            return when (type) {
                "tel" -> {
                    // call_number is a format template whose placeholder receives the number
                    // itself.
                    val res = OIApplication.appContext.getString(R.string.call_number)
                    return String.format(res, data)
                }
                "mail", "email" -> {
                    return String.format("Email %s", data)
                }
                else -> {
                    return data
                }
            }
        }
    }

    /**
     * Shows the contacts as a single-choice list with nothing preselected (-1). Labels come from
     * ContactEntry.toString in list order, so the tapped index which maps straight back to
     * contacts[which].
     */
    private fun showContactsDialog(contacts: ArrayList<ContactEntry>) {
        val labels = contacts.map { it.toString() }.toTypedArray()
        AlertDialog.Builder(activity)
                .setTitle("Contatti")
                .setSingleChoiceItems(labels, -1, { dialog, which ->
                    val contact = contacts[which]
                    when (contact.type) {
                        "tel" -> {
                            try {
                                // Started from the application context rather than the activity,
                                // which is why FLAG_ACTIVITY_NEW_TASK is set. ACTION_DIAL only
                                // fills in the dialer and does not place the call.
                                OIApplication.appContext.startActivity(Intent(Intent.ACTION_DIAL)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .setData(Uri.parse("tel:" + contact.data)))
                            } catch (ex: ActivityNotFoundException) {
                                // A device with no dialer, such as a Wi-Fi-only tablet.
                                Toast.makeText(activity, OIApplication.appContext.getString(R.string.no_dialer_installed), Toast.LENGTH_SHORT).show()
                            }
                        }
                        "mail", "email" -> {
                            // ACTION_SEND with the message/rfc822 type limits the chooser to apps
                            // that handle email.
                            val intent = Intent(android.content.Intent.ACTION_SEND)
                            intent.type = "message/rfc822"
                            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.data))
                            // The subject carries the lot's idAsta, or an empty suffix when
                            // scheda, lotto or idAsta is null.
                            val subject = String.format("Richiesta contatto - Aste Giudiziarie Lotto %s", scheda?.lotto?.idAsta ?: "")
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                            try {
                                activity.startActivity(Intent.createChooser(intent, OIApplication.appContext.getString(R.string.send_with)))
                            } catch (ex: ActivityNotFoundException) {
                                Toast.makeText(activity, OIApplication.appContext.getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Runs after whichever branch was taken, including an unrecognised type that
                    // does nothing, so every pick closes the dialog.
                    dialog.dismiss()
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * The whole row view becomes the tap target for this subject's contacts.
     */
    private fun bindContactsClick(view: View, contacts: ArrayList<ContactEntry>) : Unit {
        view.setOnClickListener {
            showContactsDialog(contacts)
        }
    }

    /**
     * Both builders read scheda, so calling this before scheda is set produces a section with only
     * empty labels.
     */
    fun setupCollapseButton() {
        val collapseButton = itemView.findViewById<Button>(R.id.button_collapse)
        collapseButton.text = OIApplication.appContext.getString(R.string.procedure_details_and_contacts)
        // DeviceProperties.isTablet comes from Google Play services and is checked against the
        // current resources.
        if (DeviceProperties.isTablet(OIApplication.appContext.resources)) expandContentWide() else expandContent()
    }

    /**
     * Single-column variant: one "Procedura" row with court, type and role on separate lines, then
     * one row for each subject.
     */
    override fun expandContent(vararg arg: Any?): Unit {
        //****************************
        // Procedure details and court
        val layout = StringBuilder()
        var court = scheda?.procedura?.tribunale
        if (court != null) {
            // Only office type 1 wraps the court name in the localized "tribunale di" template;
            // any other value shows the stored name as it is.
            if (scheda?.procedura?.tipologiaUfficio == 1L) {
                court = String.format(OIApplication.appContext.getString(R.string.tribunale_di_with_parameter), court)
            }
            layout.append(court)
            layout.append("\n")
        }
        // lineFeed records whether the rito description was written. tipologia is used only as a
        // fallback, so at most one of the two appears.
        var lineFeed = false
        var type: String? = scheda?.procedura?.rito?.descrizione
        if (type != null) {
            layout.append(type)
            layout.append("\n")
            lineFeed = true
        }
        if (!lineFeed) {
            type = scheda?.procedura?.tipologia
            if (type != null) {
                layout.append(type)
                layout.append("\n")
            }
        }
        val role = scheda?.procedura?.getRuoloFormattato()
        if (role != null) {
            // The role is the last line, so no trailing newline is added; when every field is null
            // the row gets an empty string.
            layout.append("N. " + role)
        }
        addDetailRow("Procedura", layout.toString())

        //****************
        // People's rows
        scheda?.procedura?.soggetti?.forEach { soggetto ->
            val layout = SpannableStringBuilder()
            val contacts = ArrayList<ContactEntry>()
            // The supervision notes follow the name with no separator added here, so the string
            // resources decide the spacing.
            layout.append(soggetto.denominazione)

            if (soggetto.procedeOpVendita == true) {
                // start is taken before the append, so the span covers exactly the note just
                // added, e.g. name length 10 and note length 8 gives the span 10..18.
                val start = layout.length
                layout.append(salesSupervisionText)
                layout.setSpan(StyleSpan(Typeface.ITALIC), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            if (soggetto.soggVisitaBene == true) {
                val start = layout.length
                layout.append(visitSupervisionText)
                layout.setSpan(StyleSpan(Typeface.ITALIC), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            var tel = soggetto.cellulare
            // The mobile number is skipped when it is empty as well as when it is null. telefono,
            // fax and email below are only null-checked, so an empty value still adds a label line
            // and a contact.
            if (tel != null && tel.isNotEmpty()) {
                layout.append("\nCell. ")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("tel", tel))
            }
            tel = soggetto.telefono
            if (tel != null) {
                layout.append("\nTel. ")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("tel", tel))
            }
            tel = soggetto.fax
            if (tel != null) {
                layout.append("\nFax. ")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // Fax numbers are stored as "tel" entries too, so picking one opens the dialer.
                contacts.add(ContactEntry("tel", tel))
            }
            tel = soggetto.email
            if (tel != null) {
                layout.append("\n")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("email", tel))
            }
            var type = soggetto.tipo
            // Subjects without a tipo are labelled with the generic person string.
            if (type == null) type = OIApplication.appContext.getString(R.string.person)
            val row = addDetailRow(type, layout.toString())
            // Rows without any contact get no click listener.
            if (contacts.isNotEmpty()) {
                bindContactsClick(row, contacts)
            }
        }
    }

    /**
     * Two-column variant for tablets: court beside procedure type, an optional role row, then
     * subjects placed two per row.
     */
    override fun expandContentWide(vararg arg: Any?): Unit {

        //****************************
        // Procedure details and court
        var cell : CellData
        cell = CellData.create()
        var court = scheda?.procedura?.tribunale
        cell.leftUpperLabel = OIApplication.appContext.getString(R.string.court)
        cell.leftLowerLabel = court
        var rito = scheda?.procedura?.rito
        cell.rightUpperLabel = OIApplication.appContext.getString(R.string.procedure_type)
        // rightLowerLabel stays null when rito is null; otherwise the description is shown with an
        // "N. " prefix.
        cell.rightLowerLabel = rito?.let { "N. ${it.descrizione}" }
        addTwoColumnRow(cell)

        val role = scheda?.procedura?.getRuoloFormattato()
        if (role != null) {
            cell = CellData.create()
            cell.leftUpperLabel = OIApplication.appContext.getString(R.string.role)
            cell.leftLowerLabel = role
            // Empty strings leave the right half of the role row blank.
            cell.rightUpperLabel = ""
            cell.rightLowerLabel = ""
            addTwoColumnRow(cell)
        }

        //****************
        // People's rows
        cell = CellData.create()
        // cell is shared across iterations. An even index fills the left half, and an odd index
        // fills the right half, adds the row and starts a new cell.
        scheda?.procedura?.soggetti?.forEachIndexed { index, soggetto ->
            val contacts = ArrayList<ContactEntry>()
            val layout = SpannableStringBuilder()
            layout.append(soggetto.denominazione)
            if (soggetto.procedeOpVendita == true) {
                val start = layout.length
                layout.append(OIApplication.appContext.getString(R.string.attends_sale_operation))
                layout.setSpan(StyleSpan(Typeface.ITALIC), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            if (soggetto.soggVisitaBene == true) {
                val start = layout.length
                layout.append(OIApplication.appContext.getString(R.string.attends_the_visit))
                layout.setSpan(StyleSpan(Typeface.ITALIC), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            var tel = soggetto.cellulare
            if (tel != null && tel.isNotEmpty()) {
                layout.append("\nCell. ")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("tel", tel))
            }
            tel = soggetto.telefono
            if (tel != null) {
                layout.append("\nTel. ")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("tel", tel))
            }
            tel = soggetto.fax
            if (tel != null) {
                layout.append("\nFax. ")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("tel", tel))
            }
            tel = soggetto.email
            if (tel != null) {
                layout.append("\n")
                val start = layout.length
                layout.append(tel)
                layout.setSpan(StyleSpan(Typeface.BOLD), start, layout.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                contacts.add(ContactEntry("email", tel))
            }
            var type = soggetto.tipo
            if (type == null) type = OIApplication.appContext.getString(R.string.person)

            val details = layout.toString()
            // With three subjects, index 0 fills the left half, index 1 fills the right half and
            // adds the row, and index 2 fills the left half of a new cell and, being last, adds it
            // with an empty right half.
            if (index % 2 == 0) {
                cell.leftUpperLabel = type
                cell.leftLowerLabel = details
                if (contacts.isNotEmpty()) {
                    cell.leftClickListener = { showContactsDialog(contacts) }
                }
                // This is the last loop iteration and an additional row must be created
                if (soggetto == scheda?.procedura?.soggetti?.last()) {
                    addTwoColumnRow(cell)
                }
            } else {
                cell.rightUpperLabel = type
                cell.rightLowerLabel = details
                if (contacts.isNotEmpty()) {
                    cell.rightClickListener = { showContactsDialog(contacts) }
                }
                addTwoColumnRow(cell)
                // A fresh cell keeps the next pair from inheriting labels or click listeners.
                cell = CellData.create()
            }
        }
    }

}
