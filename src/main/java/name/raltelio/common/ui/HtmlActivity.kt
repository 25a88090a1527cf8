/*
 * Hosts an HtmlFragment that fills the screen and passes it the intent's extras. The "title" extra
 * is a string resource id that decides whether the toolbar is shown. The back key first steps back
 * through the web view's history and closes the screen only when there is no history left.
 */
package name.raltelio.common.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import name.raltelio.common.BaseApplication

class HtmlActivity : AppCompatActivity() {

    private var fragment: HtmlFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        // A missing "title" extra reads as 0, which hides the toolbar entirely.
        val title = intent.getIntExtra("title", 0)

        if (title == 0) {
            findViewById<View?>(R.id.toolbar)?.visibility = View.GONE
        } else {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            if (!BaseApplication.isArcDevice) {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            // The Int overload treats the value as a string resource id.
            this.setTitle(title)
        }

        // Reuse the fragment if one is already present
        fragment =
            supportFragmentManager.findFragmentByTag("HtmlFragment") as? HtmlFragment
                ?: HtmlFragment()
        // An existing fragment is reused or a new one is created, and in both cases it gets the
        // current extras. Committing under the same tag lets the lookup above find it again after
        // the activity is recreated.
        fragment?.let { frag ->
            // The intent extras (such as "url") become the fragment's arguments
            frag.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, frag, "HtmlFragment")
                .commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed only when the web view can go back. Otherwise, including when
            // the fragment or its binding is null, the default back handling runs.
            fragment?.binding?.webView?.let { webView ->
                if (webView.canGoBack()) {
                    webView.goBack()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
