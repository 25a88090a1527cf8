/*
 * Loads the URL from its "url" argument into a web view that has JavaScript enabled and forced
 * dark mode where supported. The binding is readable from outside so a host such as HtmlActivity
 * can reach the web view.
 */
package name.raltelio.common.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import name.raltelio.common.ui.databinding.WebViewBinding

/**
 * A fragment that loads the URL given in its "url" argument into a web view.
 */
open class HtmlFragment : Fragment() {
    /**
     * Null until onCreateView runs; only this class can replace it.
     */
    var binding: WebViewBinding? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this fragment object across configuration changes instead of recreating it.
        retainInstance = true
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // A new binding is inflated on every onCreateView call, with no parent attached.
        binding = WebViewBinding.inflate(layoutInflater)

        binding?.webView?.apply {
            this.setBackgroundColor(ResourcesCompat.getColor(resources,R.color.web_background,context?.theme))

            webChromeClient = WebChromeClient()

            val s = this.getSettings()
            s.setJavaScriptEnabled(true)
            // Force dark is applied only when the installed WebView reports the feature; otherwise
            // the page keeps its own colours.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(this.getSettings(), WebSettingsCompat.FORCE_DARK_ON)
            }
            webViewClient = WebViewClient()

            // Without a "url" argument nothing is loaded and the web view stays blank.
            arguments?.getString("url")
                ?.let { this.loadUrl(it) }
        }

        return binding?.root
    }
}
