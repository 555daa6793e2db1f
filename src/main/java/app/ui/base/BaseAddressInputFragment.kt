/*
 * Runs the onboarding step where the user gives either an address, for the IMMOBILI genre, or a
 * keyword, for every other genre. The keyword is stored in the shared search parameters before
 * moving on. setupViews runs from the base class once the view exists; it shows one of the two
 * field groups and wires its listeners. The GPS button gets a listener only when a subclass calls
 * setupGpsButton. That path checks the location permission, fetches a location through
 * LocationHelper, turns it into one Address and passes it to the subclass through
 * onAddressSelected; if permission is missing, it asks for it first.
 */
package app.ui.base

import com.elmebex.astegiudiziarie.R
import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R as AppR
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import app.helpers.LocationHelper
import app.search.SearchSingletons
import java.util.Locale

/***
 * Base class to handle common behaviours, and specific in the inheriting classes
 */
abstract class BaseAddressInputFragment : BaseOnboardingFragment() {
    /**
     * Passed to every requestPermissions call here and matched in onRequestPermissionsResult,
     * which ignores results with any other code.
     */
    protected val requestCode = 2347

    /**
     * The button is dimmed and disabled first so repeated taps cannot start overlapping lookups;
     * every failure branch restores alpha 1.0 and clickability, while a found address leaves it
     * disabled and hands control to onAddressSelected.
     */
    private fun onUseGpsClicked(view: View) {
        view.alpha = 0.2f
        view.isClickable = false

        if (ActivityCompat.checkSelfPermission(
                OIApplication.context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            requireView().findViewById<LinearLayout>(AppR.id.layout_progress).visibility = View.VISIBLE

            requestLastLocation { location ->
                requireView().findViewById<LinearLayout>(AppR.id.layout_progress).visibility = View.GONE
                // A null location and a device without a Geocoder both fall through to the plain
                // Snackbar branch below.
                if(location != null && Geocoder.isPresent()) {
                    val geocoder = Geocoder(requireContext(), Locale.getDefault())
                    try {
                        // At most one result is requested; a null list makes !! throw into the
                        // catch, like an I/O error, while an empty list gives null from
                        // firstOrNull.
                        val address =
                            geocoder.getFromLocation(location.latitude, location.longitude, 1)!!
                                .firstOrNull()
                        if (address != null) {
                            onAddressSelected(address)
                        } else {
                            requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps).let {
                                it.alpha = 1.0f
                                it.isClickable = true
                            }
                            Snackbar.make(
                                requireView(),
                                getString(R.string.service_not_available_try_later),
                                Snackbar.LENGTH_LONG
                            )
                                .show()
                        }
                    } catch (e: Exception) {
                        requireView().findViewById<LinearLayout>(AppR.id.layout_progress).visibility =
                            View.GONE
                        requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps).let {
                            it.alpha = 1.0f
                            it.isClickable = true
                        }
                        Snackbar.make(
                            requireView(),
                            getString(R.string.service_not_available_try_later),
                            Snackbar.LENGTH_LONG
                        )
                            .show()
                    }
                } else {
                    Snackbar.make(requireView(), "Can't retrieve position right now", Snackbar.LENGTH_LONG).show()
                    requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps).let {
                        it.alpha = 1.0f
                        it.isClickable = true
                    }
                }
            }
        }
        else {
            // Nothing is fetched here, and the button stays dimmed until the permission result or
            // the rationale's Cancel restores it.
            requestLocationPermission()
        }
    }

    /**
     * Subclasses receive here the first geocoder result found by the GPS path.
     */
    abstract fun onAddressSelected(address: Address)

    /**
     * Launched for a result with the activity's own request code, which is separate from the
     * permission requestCode above.
     */
    private fun onAddressFieldClicked(view: View) {
        val intent = Intent(requireActivity(), AddressSearchActivity::class.java)
        startActivityForResult(intent, AddressSearchActivity.getRequestCode())
    }

    /**
     * Blank text, whether empty or only whitespace, does nothing; otherwise the trimmed text, e.g.
     * "  sedia " becoming "sedia", is saved as descrizione before navigating, so the next screen
     * reads it from the shared parameters.
     */
    private fun onDescriptionIconClicked(view: View) {
        val description = requireView().findViewById<TextInputEditText>(AppR.id.description).text.toString()
        if (description.isNotBlank()) {
            val searchParameters = SearchSingletons.searchRepository.searchParameters
            searchParameters.descrizione = requireView().findViewById<TextInputEditText>(AppR.id.description).text.toString().trim()

            navigateToFinalExplanations()
        }
    }

    /**
     * Runs the same save-and-navigate step for any editor action, and returns false so the action
     * is not reported as consumed.
     */
    private fun onDescriptionEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val description = requireView().findViewById<TextInputEditText>(AppR.id.description).text.toString()
        if (description.isNotBlank()) {
            val searchParameters = SearchSingletons.searchRepository.searchParameters
            searchParameters.descrizione = requireView().findViewById<TextInputEditText>(AppR.id.description).text.toString().trim()

            navigateToFinalExplanations()
        }
        return false
    }

    /**
     * The genre stored in the shared search parameters decides which half of the shared layout is
     * shown.
     */
    override fun setupViews() {
        val searchRepository = SearchSingletons.searchRepository
        val isImmobili = searchRepository.searchParameters.genere == TipologiaBene.GENDER.IMMOBILI.name
        if (isImmobili) {
            requireView().findViewById<ImageView>(AppR.id.image).setImageResource(R.drawable.ic_onboarding_indirizzo)
            requireView().findViewById<TextView>(AppR.id.explanation).text = getString(R.string.insert_address_zip_or_city)

            // immobili: show not the description field
            requireView().findViewById<TextInputLayout>(AppR.id.til_address).visibility = View.VISIBLE
            requireView().findViewById<TextView>(AppR.id.textView10).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(AppR.id.til_description).visibility = View.GONE

            // Made non-focusable so a tap runs the click listener and opens the search activity
            // instead of the keyboard.
            requireView().findViewById<TextInputEditText>(AppR.id.address_tv).apply {
                isFocusableInTouchMode = false
                isFocusable = false
                setOnClickListener { view -> onAddressFieldClicked(view) }
            }
        } else {
            // not immobili: show the keyword field
            requireView().findViewById<ImageView>(AppR.id.image).setImageResource(R.drawable.ic_onboarding_parola_chiave)
            requireView().findViewById<TextView>(AppR.id.explanation).text = getString(R.string.keyword_explanation)

            requireView().findViewById<TextInputLayout>(AppR.id.til_address).visibility = View.GONE
            requireView().findViewById<TextView>(AppR.id.textView10).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(AppR.id.til_description).visibility =
                View.VISIBLE

            // MOBILI gets hint_mobili and IMMATERIALI gets hint_immateriali; any other genre that
            // is not IMMOBILI, null included, falls back to hint_aziende.
            val genere = searchRepository.searchParameters.genere
            val hintResId =
                if (genere == TipologiaBene.GENDER.MOBILI.name)
                    R.string.hint_mobili
                else if (genere == TipologiaBene.GENDER.IMMATERIALI.name)
                    R.string.hint_immateriali
                else R.string.hint_aziende
            requireView().findViewById<TextInputLayout>(AppR.id.til_description).setHint(hintResId)

            requireView().findViewById<TextInputLayout>(AppR.id.til_description)
                .setEndIconOnClickListener { view -> onDescriptionIconClicked(view) }
            requireView().findViewById<TextInputEditText>(AppR.id.description)
                .setOnEditorActionListener { textView, actionId, event ->
                    onDescriptionEditorAction(
                        textView,
                        actionId,
                        event
                    )
                }
        }
    }

    /**
     * One layout serves both the address and keyword variants; setupViews hides the unused half.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_onboarding_address_input,
            container,
            false
        )
    }

    /**
     * The button is re-enabled first; on a grant, performClick runs onUseGpsClicked again, if
     * setupGpsButton wired it, and that call now passes the permission check. An empty
     * grantResults, as when the request is interrupted, counts as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == this.requestCode) {
            (requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps)).let {
                it.alpha = 1.0f
                it.isClickable = true
            }

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps)).performClick()
            } else {
                Snackbar.make(
                    requireView(),
                    getString(R.string.location_permissions_not_granted),
                    Snackbar.LENGTH_LONG
                )
                    .show()
            }
        }
    }

    /**
     * With a rationale due, a non-cancelable dialog forces an OK or Cancel choice; when permission
     * is already granted, the request is still made, so the grant comes back through
     * onRequestPermissionsResult.
     */
    fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.location_permissions))
                    .setMessage(getString(R.string.location_permissions_rationale_explanation))
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> onRationaleOkClicked(dialog, which) }
                    .setNegativeButton(android.R.string.cancel) { dialog, which -> onRationaleCancelClicked(dialog, which) }
                    .setCancelable(false)
                    .show()
            } else {
                // no explanation needed, request the permission. The result will be
                // in onRequestPermissionsResult
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    requestCode
                )
            }
        } else {
            // permission already granted
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                requestCode
            )
        }
    }

    private fun onRationaleOkClicked(dialog: DialogInterface, which: Int) {
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
        )
    }

    /**
     * No request follows, so the button dimmed by onUseGpsClicked is restored here.
     */
    private fun onRationaleCancelClicked(dialog: DialogInterface, which: Int) {
        requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps).let {
            it.alpha = 1.0f
            it.isClickable = true
        }
    }

    /**
     * Open so subclasses can go to another destination after a keyword is saved.
     */
    open fun navigateToFinalExplanations() {
        findNavController().navigate(R.id.action_onBoardingAddressInputFragment_to_onBoardingFinalExplanationsAndLoginFragment)
    }

    /**
     * Callers check the permission first, as onUseGpsClicked does; an exception from
     * LocationHelper is shown as a short Toast, yet the callback still runs with the location it
     * got, possibly null.
     */
    @SuppressLint("MissingPermission")
    fun requestLastLocation(callback: (Location?) -> Unit){
        LocationHelper.getLocation(requireActivity() as AppCompatActivity) { location, exception ->
            exception?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
            callback.invoke(location)
        }
    }

    /**
     * Needs the view to exist because it uses requireView; for other genres the button stays
     * unwired, and setupViews also hides it.
     */
    protected fun setupGpsButton() {
        if (SearchSingletons.searchRepository.searchParameters.genere == TipologiaBene.GENDER.IMMOBILI.name)
            requireView().findViewById<AppCompatButton>(AppR.id.button_use_gps)
            .setOnClickListener { view -> onUseGpsClicked(view) }

    }
}
