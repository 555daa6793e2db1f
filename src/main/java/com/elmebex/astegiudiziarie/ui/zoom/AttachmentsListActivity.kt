/*
 * Lists a lot's attachments and, when one is tapped, downloads it with the system DownloadManager
 * and opens the finished file in a viewer. The attachment list and the lot both come from the
 * launching intent. The list is reordered by type before the adapter gets it, and the adapter's
 * click callback starts a download only when a lot was passed. Each enqueue stores its download id
 * in a shared field, and the completion receiver uses that field to look up the download. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import app.adapter.AllegatoAdapter
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.Allegato
import com.elmebex.astegiudiziarie.comms.model.Lotto
import com.elmebex.astegiudiziarie.comms.model.Tipologia
import constants.PreferenceKeys
import java.io.File

class AttachmentsListActivity : GeneralSimpleItemChoiceActivity<Allegato>()  {
  /**
   * Null until the first tap and overwritten by each new enqueue, so only the latest download is
   * looked up when a download finishes.
   */
  private var downloadId: Long? = null

  private val TAG = AttachmentsListActivity::class.java.simpleName

  /**
   * Built on first access; the intent must carry the attachment list or the non-null assertion
   * throws, while a missing lot just makes taps do nothing.
   */
  private val adapter: AllegatoAdapter by lazy {
    val list = intent.getParcelableArrayListExtra<Allegato>(PreferenceKeys.attachmentsKey())
    val lotto = intent.getParcelableExtra<Lotto>(PreferenceKeys.lottoKey())
    AllegatoAdapter(sortAttachments(list!!)) { selectedElement ->
      lotto?.let { enqueueDownload(selectedElement, it) }
    }
  }

  /**
   * On each download-complete broadcast it queries the download stored in downloadId and opens its
   * local file with the reported media type; any exception, including a null downloadId, is only
   * printed.
   */
  val receiver: BroadcastReceiver by lazy {
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        try {
          if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
            val service = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            val cursor   = service.query(DownloadManager.Query().setFilterById(downloadId!!))
            if (cursor.moveToFirst()) {
              val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
              val mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
              // Only a successful status opens the file; failed or still-running downloads are
              // ignored.
              if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(statusColumn)) {
                val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                // The viewer gets the downloaded file through the app's FileProvider.
                val contentUri = FileProvider.getUriForFile(context, "Astegiudiziarie.pck.provider", File(Uri.parse(uriString).path!!))
                // The read flag lets the viewing app open the content URI without needing storage
                // access of its own.
                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mediaType).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                cursor.close()
              }
            }
          }
        }
        catch (e: Exception)  {
          e.printStackTrace()
        }
      }
    }
  }

  private fun enqueueDownload(allegato: Allegato, lotto: Lotto) {
    try {
      // The download URL is the attachment path with the lot id appended, so path "files/a" and
      // lot id 12 give "files/a/12".
      val value = "%s/%d".format(allegato.filePath, lotto.id)
      val uri = Uri.parse(value)
      val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val request = DownloadManager.Request(Uri.parse(value))
      request.setDescription("Example Auctions")
      // Remove " character from name
      uri.toString().replace("\"", "", false).replace(" ", "_", false)
      // Saved in the app's own files, where the FileProvider can hand it to a viewer.
      val destination = File(getExternalFilesDir(null), allegato.nomeFile)
      request.setDestinationUri(Uri.fromFile(destination))
      // This content URI serves only to delete a leftover file of the same name before the new
      // download writes there.
      val contentUri = FileProvider.getUriForFile(OIApplication.appContext, "Astegiudiziarie.pck.provider", destination)
      try  {
        // Remove file if it exists.
        OIApplication.appContext.contentResolver.delete(contentUri, null, null)
      }  catch (e:Exception)  {
        // A failed delete is taken to mean no file existed, and the download still goes ahead.
        Log.d(TAG, "File don't exist, no need to remove it")
      }
      request.setTitle(allegato.nomeFile)
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      // Storing the id here is what lets the receiver find this download when the completion
      // broadcast arrives.
      downloadId = downloadManager.enqueue(request)
    } catch(x: Exception)  {
      Log.e(TAG, x.localizedMessage)
    }
  }

  private fun registerDownloadReceiver()  {
    try {
      registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    } catch(x:Exception)  {
      Log.e(TAG, x.message ?: "Errore sconosciuto")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportActionBar?.setTitle(R.string.attachments)
    registerDownloadReceiver()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    super.onCreateOptionsMenu(menu)
    // Clearing drops any items the parent added; returning true still shows the now empty menu.
    menu?.clear()
    return true
  }

  override fun onBackPressed() {
    // Back always reports RESULT_OK to the caller, whether or not anything was downloaded.
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun setupRecyclerView() {
    val layoutManager = LinearLayoutManager(OIApplication.appContext)
    findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
    findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
    findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration( DividerItemDecoration(OIApplication.appContext, DividerItemDecoration.VERTICAL))
    findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
  }

  // Orders OR, then AV, then PE, then the rest; with outcome 4 or 5 only OR attachments are kept.
  private fun sortAttachments(list: ArrayList<Allegato>) : ArrayList<Allegato>  {
    val ordered = ArrayList<Allegato>()
    val ordinanze = list.filter { it.tipologia == Tipologia.OR}
    val avvisi = list.filter { it.tipologia == Tipologia.AV}
    val perizie = list.filter { it.tipologia == Tipologia.PE}
    ordered.addAll(ordinanze)
    ordered.addAll(avvisi)
    ordered.addAll(perizie)

    // Leftover types keep their original relative order, so types PE, X, OR, AV end up as OR, AV,
    // PE, X.
    val rest = list.filter { ordered.contains(it).not() }
    ordered.addAll(rest)
    val esito = SchedaDettaglioModel.scheda?.vendita?.esito
    // If the scheda, its vendita or its esito is missing, the safe calls yield null and the full
    // ordered list is kept.
    if (esito?.ID == 4L || esito?.ID == 5L)  {
      ordered.removeIf { it.tipologia != Tipologia.OR }
    }
    return ordered
  }

  override fun onDestroy() {
    super.onDestroy()
    try {
      // Pairs with the registration in onCreate; an unregister failure is only logged as a
      // warning.
      unregisterReceiver(receiver)
    }  catch(x:Exception)  {
      Log.w(TAG, x.message!!)
    }
  }

  companion object
}
