/*
 * Shows one auction lot's detail sheet as a list, and lets the user save the lot as a favorite,
 * edit its note, share its link and download attachment zips. The lot comes from the shared
 * SchedaDettaglioModel.scheda, and its favorite state is re-read from UserHelper.user on each
 * action. Actions that need an account either go through requireLogin, which resumes them in
 * onActivityResult by request code, or go through the login dialog helper and loginLauncher.
 * Downloads are queued with DownloadManager. The nested receiver reacts when a download completes,
 * reading the fragment's downloadId and pendingCallback. onCreateView registers the launcher and
 * receiver, onViewCreated builds the list, and onDestroy unregisters the receiver.
 */
package com.elmebex.astegiudiziarie.ui.home

import app.network.AppConstants
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auction.detail.Element
import detail.ElementAdapter
import app.helpers.LoginDialogHelper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.AstaPreferitaHelper
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.helper.TipologiaConsegnaHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoConsegna
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import constants.PreferenceKeys
import java.io.File
import ui.dialog.NoteDialogFragment

class SchedaDettaglioFragment : Fragment() {
    private val tag: String = SchedaDettaglioFragment::class.java.simpleName

    /**
     * Lazy because requireContext only works once the fragment is attached; onStart is where it is
     * first used.
     */
    private val analytics: FirebaseAnalytics by lazy {
        return@lazy FirebaseAnalytics.getInstance(requireContext())
    }

    /**
     * Request codes handed to startActivityForResult by requireLogin; onActivityResult matches
     * them to resume the interrupted action, and deleteRequestCode resumes toggleFavorite, which
     * may either add or remove.
     */
    private val deleteRequestCode = 29476
    private val notesRequestCode = 29423

    /**
     * Written as a side effect of each isFavoriteSaved call.
     */
    private var isFavorite = false

    /**
     * Built on first access from setupRecyclerView, so it needs the hosting activity to be an
     * AppCompatActivity; the element list is filled once, here, from createElements().
     */
    private val adapter: ElementAdapter by lazy {
        val elementAdapter =
            ElementAdapter(ArrayList(), activity as AppCompatActivity,
                onNotesClickListener = {
                    if (requireLogin(notesRequestCode)) {
                        showNotesDialog()
                    }
                },
                onElementClickListener = { element: Element ->
                    // Element clicks need no handling here
                },
                downloadZipCallback = { attachmentId, callback ->
                    pendingCallback = callback
                    if (UserHelper.isUserLogged()) {
                        // The adapter's callback was stored in pendingCallback above, so it runs
                        // later, either when a download completes or when the login is declined or
                        // cancelled.
                        downloadAttachment(attachmentId)
                    } else {
                        LoginDialogHelper.showLoginDialog(
                            requireActivity(),
                            getString(R.string.area_personale),
                            getString(R.string.login_dialog_explanation)
                        ) { success: Boolean ->
                            if (success) {
                                // On a RESULT_OK login, onLoginResult runs nothing further, so the
                                // download does not start here and the callback stays pending.
                                loginLauncher.launch(Intent(requireActivity(), UserHostActivity::class.java))
                            } else {
                                // User declined to log in: the adapter is released at once and no
                                // download is queued.
                                callback()
                            }
                        }
                    }
                })

        elementAdapter.apply {
            updateElements(createElements())
        }
    }

    private lateinit var loginLauncher: ActivityResultLauncher<Intent>

    /**
     * Called from onCreateView, while the fragment has not yet reached STARTED, which
     * registerForActivityResult requires.
     */
    private fun registerLoginLauncher() {
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onLoginResult(result)
        }
    }

    /**
     * A cancelled or failed login frees the adapter's waiting callback; a successful one leaves it
     * pending.
     */
    private fun onLoginResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            pendingCallback?.invoke()
        }
    }

    /**
     * Completion callback from the adapter's last zip request. It is not cleared after it runs, so
     * any later download-complete broadcast invokes the same callback again.
     */
    private var pendingCallback: (() -> Unit)? = null

    /**
     * Id returned by DownloadManager.enqueue for the most recent download; it stays null until the
     * first download, and the receiver only looks up this one id.
     */
    private var downloadId: Long? = null

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(OIApplication.getAppContext())
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)

        // setHasFixedSize tells the RecyclerView that item changes will not resize the list
        // itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                OIApplication.getAppContext(),
                DividerItemDecoration.VERTICAL
            )
        )

        recyclerView.adapter = adapter
    }

    /**
     * Only RESULT_OK is acted on. For notes, requireLogin runs again, so if the user is still not
     * logged in the login dialog is simply shown again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                deleteRequestCode -> {
                    toggleFavorite()
                }
                notesRequestCode -> {
                    if (requireLogin(notesRequestCode)) {
                        showNotesDialog()
                    }
                }
            }
        }
    }

    /**
     * Finds the user's favorite whose idAsta equals the current lot's; false when there is no
     * user, no favorites list or no match.
     */
    private fun isFavoriteSaved(): Boolean {
        val preferita = UserHelper.user?.astePreferite?.find { it.idAsta == SchedaDettaglioModel.scheda?.lotto?.idAsta }
        isFavorite = preferita != null
        return isFavorite
    }

    private lateinit var buttonFavorite: MenuItem

    /**
     * The heart icon is filled or outlined from the saved state when the menu is built, and
     * buttonFavorite must be set here before saveFavorite or toggleFavorite change it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_scheda_dettaglio, menu)

        buttonFavorite = menu.findItem(R.id.action_favorite)
        if (isFavoriteSaved()) {
            buttonFavorite.setIcon(R.drawable.ic_heart_24dp)
        } else {
            buttonFavorite.setIcon(R.drawable.ic_heart_outline_24dp)
        }
        buttonFavorite.setOnMenuItemClickListener {
            onFavoriteClick(it)
        }

        // The notes item stays hidden with its listener attached; notes are opened through the
        // adapter's onNotesClickListener.
        menu.findItem(R.id.action_notes).isVisible = false
        menu.findItem(R.id.action_notes).setOnMenuItemClickListener {
            onNotesClick(it)
        }

        menu.findItem(R.id.action_share).setOnMenuItemClickListener {
            onShareClick(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only an error is shown to the user; the returned delivery types are not used in this
        // class.
        TipologiaConsegnaHelper.getTipologieConsegna() { tipologie: Array<TipoConsegna>, error: ResponseError? ->
            if (error != null) {
                Toast.makeText(requireContext(), error.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        // Both are registered on every onCreateView call, before the layout is inflated.
        registerLoginLauncher()
        registerDownloadReceiver()
        return inflater.inflate(R.layout.fragment_simple_recycler_view, container, false)
    }

    /**
     * unregisterReceiver throws if the receiver was never registered, for example when
     * registerDownloadReceiver failed, so the error is logged instead.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            requireActivity().unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            Log.w(tag, e.message!!)
        }
    }

    /**
     * Logs a screen_view event each time the fragment starts, including when the user returns to
     * it.
     */
    override fun onStart() {
        super.onStart()
        val screenClass = SchedaDettaglioFragment::class.java.simpleName
        val screenName = "Scheda dettaglio"

        val bundle = bundleOf(
            FirebaseAnalytics.Param.SCREEN_NAME to screenName,
            FirebaseAnalytics.Param.SCREEN_CLASS to screenClass
        )

        // Log the screen view
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * setupRecyclerView needs requireView(), so it runs here rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    /**
     * Returning false leaves the item unconsumed, so normal menu handling still continues after
     * this listener.
     */
    private fun onFavoriteClick(item: MenuItem): Boolean {
        if (requireLogin(deleteRequestCode)) {
            toggleFavorite()
        }
        return false
    }

    private fun onNotesClick(item: MenuItem): Boolean {
        if (requireLogin(notesRequestCode)) {
            showNotesDialog()
        }
        return false
    }

    /**
     * Prefixes the site origin to the lot's relative urlSchedaDettagliata and offers the result
     * through a share chooser. If scheda, miniPreview or the url is null, a toast is shown
     * instead.
     */
    private fun onShareClick(item: MenuItem): Boolean {
        SchedaDettaglioModel.scheda?.miniPreview?.urlSchedaDettagliata?.also {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "https://www.auction-portal.example" + it)
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        } ?: run {
            Toast.makeText(requireActivity(), "Impossibile condividere la scheda in questo momento", Toast.LENGTH_SHORT).show()
        }

        return false
    }

    /**
     * The dialog opens with the saved favorite's note, or an empty string when the lot is not a
     * favorite or has no note. A null result means the dialog was dismissed and nothing happens.
     * Otherwise the note updates the existing favorite, or, when there is none, saves the lot as a
     * new favorite with that note.
     */
    private fun showNotesDialog() {
        val initialNote =
            if (isFavoriteSaved()) {
                UserHelper.user?.astePreferite?.find { it.idAsta == SchedaDettaglioModel.scheda?.lotto?.idAsta }?.nota ?: ""
            } else {
                ""
            }
        val extraBundle = bundleOf(
            PreferenceKeys.ExtraKeys.noteKey() to initialNote
        )

        val fragment = NoteDialogFragment.newInstance(extraBundle) { note: String? ->
            note?.also {
                // Checked again when the dialog returns, since the favorite may have been added or
                // removed while it was open.
                if (isFavoriteSaved()) {
                    val preferita =
                        UserHelper.user!!.astePreferite?.find { it.idAsta == SchedaDettaglioModel.scheda?.lotto?.idAsta } ?: return@also
                    // Changed on the user's in-memory favorite object before it is passed to
                    // updateAstaPreferita.
                    preferita.nota = note

                    AstaPreferitaHelper.updateAstaPreferita(preferita) { responseError ->
                        if (responseError != null) {
                            Toast.makeText(
                                requireActivity(),
                                responseError.toFullErrorString(),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(requireActivity(), "Note successfully saved", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    saveFavorite(it)
                }
            }
        }
        fragment.show(requireActivity().supportFragmentManager, NoteDialogFragment::class.java.simpleName)
    }

    /**
     * Returns true at once for a logged-in user. Otherwise it shows a dialog that cannot be
     * dismissed by tapping outside, and returns false. Confirming starts the login with
     * requestCode, so onActivityResult can resume the action.
     */
    private fun requireLogin(requestCode: Int): Boolean {
        return if (!UserHelper.isUserLogged()) {
            AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.login_required))
                .setMessage(R.string.need_to_login_to_use_functionalities)
                .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int ->
                    onLoginDialogConfirm(requestCode, dialog, which)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show()
            false
        } else {
            true
        }
    }

    private fun onLoginDialogConfirm(requestCode: Int, dialog: DialogInterface, which: Int) {
        // Checked again because the user may have logged in while the dialog was showing.
        if (!UserHelper.isUserLogged()) {
            startActivityForResult(Intent(requireActivity(), UserHostActivity::class.java), requestCode)
        }
    }

    /**
     * On success the new favorite is added to UserHelper's list, so later isFavoriteSaved calls
     * see it, and the heart icon is filled.
     */
    private fun saveFavorite(note: String) {
        AstaPreferitaHelper.saveAstaPreferita(SchedaDettaglioModel.scheda!!, note) { astaPreferita, responseError ->
            if (responseError != null) {
                Toast.makeText(requireActivity(), responseError.toFullErrorString(), Toast.LENGTH_LONG).show()
            } else {
                UserHelper.addAstaPreferita(astaPreferita!!)
                buttonFavorite.setIcon(R.drawable.ic_heart_24dp)
                val snackbar = Snackbar
                    .make(requireView(), getString(R.string.auction_added_to_favorites), Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        }
    }

    private fun downloadAttachment(attachmentId: Long) {
        try {

            // The id fills the %d placeholder: attachmentId 42 gives a base URL followed by
            // /allegato/zip?id=42, and the file name lotto_42.zip.
            val url = String.format(AppConstants.serverUrl("https://www.auction-portal.example") + "/allegato/zip?id=%d", attachmentId)
            val uri = Uri.parse(url)
            val title = "lotto_$attachmentId.zip"

            val dm = OIApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(uri)
            request.setDescription(title)
            request.setTitle(title)
            // Saved under the app's own Downloads directory, which its FileProvider shares, with
            // the same name as the title.
            request.setDestinationInExternalFilesDir(OIApplication.getAppContext(), Environment.DIRECTORY_DOWNLOADS, title)
            // The notification stays visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Overwrites any earlier id, so only the latest queued download is opened when it
            // finishes.
            downloadId = dm.enqueue(request)

        } catch (e: Exception) {
            // Any failure while building or queuing the request is logged and shown, with a fixed
            // message when the exception has none.
            Log.e(tag, e.localizedMessage)
            Toast.makeText(OIApplication.getAppContext(), e.message
                ?: "Errore durante il tentativo di download", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * If the lot is among the user's favorites, it is deleted by its idAstaPreferita and removed
     * locally, and the icon is outlined. Otherwise the lot is saved as a favorite with an empty
     * note.
     */
    private fun toggleFavorite() {
        UserHelper.user!!.astePreferite?.find { it.idAsta == SchedaDettaglioModel.scheda?.lotto?.idAsta }?.also { favorita ->
            val idAstaPreferita = favorita.idAstaPreferita!!
            AstaPreferitaHelper.deleteAstaPreferita(idAstaPreferita) { pair, responseError: ResponseError? ->
                if (responseError != null) {
                    Toast.makeText(requireActivity(), responseError.toFullErrorString(), Toast.LENGTH_LONG).show()
                } else {
                    UserHelper.removeAstaPreferita(favorita)
                    buttonFavorite.setIcon(R.drawable.ic_heart_outline_24dp)
                    val snackbar = Snackbar
                        .make(requireView(), getString(R.string.auction_removed_from_favorites), Snackbar.LENGTH_SHORT)
                    snackbar.show()
                }
            }
        } ?: run {
            saveFavorite("")
        }
    }

    /**
     * Lazy so that onCreateView and onDestroy work with the same receiver instance; it keeps a
     * reference to this fragment to read downloadId and pendingCallback.
     */
    private val downloadReceiver: BroadcastReceiver by lazy { DownloadCompleteReceiver(this) }

    /**
     * Registered on the activity with a filter limited to DownloadManager's
     * ACTION_DOWNLOAD_COMPLETE broadcast.
     */
    private fun registerDownloadReceiver() {
        try {
            requireActivity()
                .registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            Log.e(tag, (e.message ?: "Errore sconosciuto"))
        }
    }

    /**
     * Opens the downloaded zip once DownloadManager reports completion.
     */
    class DownloadCompleteReceiver(
        private val fragment: SchedaDettaglioFragment
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action
                // Runs before the action and status are checked, so the adapter is notified for
                // every broadcast, whether the download succeeded or not.
                fragment.pendingCallback?.invoke()

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                    val query = DownloadManager.Query()
                    // With no queued download the id is null and nothing is queried or opened.
                    fragment.downloadId?.also { downloadId ->
                        query.setFilterById(downloadId)
                        val cursor: Cursor = manager.query(query)
                        // moveToFirst is false when DownloadManager has no row for the id, and
                        // then nothing is opened.
                        if (cursor.moveToFirst()) {
                            val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))

                            // Only a successful download is opened; its local file URI becomes a
                            // File and then a FileProvider content URI, with read permission
                            // granted to the app chosen from the chooser.
                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(statusColumn)) {
                                val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                // The file is handed to the viewer through the app's FileProvider.
                                val file = File(Uri.parse(uriString).path!!)

                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(FileProvider.getUriForFile(context, "Astegiudiziarie.pck.provider", file), mediaType)
                                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .let { Intent.createChooser(it, "Scegli applicazione") }
                                    .also { context.startActivity(it) }

                                cursor.close()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including FileProvider rejecting a file outside its configured
                // paths, is printed and reported to the user with a short toast.
                e.printStackTrace()
                Toast.makeText(context, "Error while downloading file", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
