package kenneth.iptv

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Wraps the consent SDK for MainActivity. There is one instance per process, obtained through
 * getInstance, and its ConsentInformation is also kept in Data.consentInformation.
 *
 * Every callback comes from the SDK on the main thread, so callers may show dialogs or rebuild
 * the options menu from it.
 */
class ConsentManager private constructor(context: Context) {

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    init {
        Data.consentInformation = consentInformation
    }

    /**
     * Asks the SDK to refresh the consent state. The listener gets null on success and the SDK's
     * FormError on failure; the form itself is not shown here (see showConsentForm).
     */
    fun updateConsentInfo(activity: Activity, onConsentInfoUpdated: (FormError?) -> Unit) {
        // Default parameters: no test device and no under-age tag.
        val params = ConsentRequestParameters.Builder().build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            { onConsentInfoUpdated(null) },
            { requestConsentError -> onConsentInfoUpdated(requestConsentError) }
        )
    }

    /** True when the app must offer the privacy options form, which MainActivity's menu reflects. */
    fun isPrivacyOptionsRequired(): Boolean {
        return consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /**
     * True while consent is required but not yet obtained and a form exists to obtain it. Only
     * meaningful after updateConsentInfo has reported back.
     */
    fun isConsentFormRequired(activity: Activity): Boolean {
        val information = UserMessagingPlatform.getConsentInformation(activity)
        return information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED &&
                information.isConsentFormAvailable
    }

    fun canRequestAds(activity: Activity): Boolean {
        return UserMessagingPlatform.getConsentInformation(activity).canRequestAds()
    }

    /**
     * Loads and shows the consent form if consent is still required. The listener is called once
     * the form is dismissed, or at once when no form was needed, with a FormError only when
     * loading or showing failed.
     */
    fun showConsentForm(activity: Activity, onConsentFormDismissed: (FormError?) -> Unit) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            onConsentFormDismissed(formError)
        }
    }

    companion object {
        @Volatile
        private var instance: ConsentManager? = null

        /**
         * The first call creates the instance with the given context; pass the application
         * context, since the instance outlives any activity.
         */
        fun getInstance(context: Context): ConsentManager {
            return instance ?: synchronized(this) {
                instance ?: ConsentManager(context).also { instance = it }
            }
        }
    }
}
