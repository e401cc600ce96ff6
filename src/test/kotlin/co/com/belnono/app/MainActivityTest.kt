/*
 * Robolectric tests that drive MainActivity through its real layout and the WebView shadow instead
 * of a device. Each test calls start to build the activity from a launcher or browsable-link
 * intent. It then gets the WebViewClient, chrome client or download listener from the shadow and
 * calls their callbacks directly. Results are read back from the shadow's last loaded URL, the
 * next activity recorded on the application shadow, toasts and view state. The view getters ask
 * the controller again on each access, so they follow the new activity after recreate or another
 * start.
 */
package co.com.belnono.app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebViewClient.ERROR_TIMEOUT
import android.widget.Button
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Page loaded on a plain launch, and the page expected when a cold-start link points at a host the
 * activity does not accept.
 */
private const val HOME = "https://www.nexo.example/my/home"
private const val VIEW = Intent.ACTION_VIEW

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)
    /**
     * Taken from the shadow, so tests call the activity's own callbacks without any page actually
     * loading.
     */
    private val client get() = shadowOf(web).webViewClient
    private val nav get() = activity.findViewById<BottomNavigationView>(R.id.nav)
    private val panel get() = activity.findViewById<View>(R.id.sin_conexion)

    /** Starts MainActivity as the launcher does, or as an incoming link does. */
    private fun start(url: String? = null) {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest; the !! fails the test if the package
        // declares no launcher activity.
        val intent = if (url == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else link(url)
        // setup runs the lifecycle through create, start and resume, so the views and the first
        // load are in place before any assertion.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A link to [url] as a browser sends it. */
    private fun link(url: String) = Intent(VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    private fun loaded() = shadowOf(web).lastLoadedUrl
    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next one or null,
     * formatted as "action data", for example "android.intent.action.VIEW tel:3000000000".
     */
    private fun opened() = shadowOf(activity.application).nextStartedActivity?.let { "${it.action} ${it.data}" }

    /**
     * A minimal request where only the URL and the main-frame flag vary; the other fields are
     * fixed because the checks here do not depend on them.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Sends a failure with a chosen error code through the client's onReceivedError; it targets
     * the main frame unless told otherwise.
     */
    private fun fail(url: String, code: Int, mainFrame: Boolean = true) =
        client.onReceivedError(web, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error"
        })

    @Test
    fun launchLoadsAccountPage() {
        start()
        assertEquals(HOME, loaded())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" NEXOApp/1.0.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun incomingLinksLoadOnlyTheSiteHosts() {
        // Resolving through the package manager checks that the manifest's intent filter sends
        // this link to MainActivity.
        val target = RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(link("https://nexo.example/empresas-digital"), 0)
        assertEquals(MainActivity::class.java.name, target?.activityInfo?.name)
        start("https://nexo.example/empresas-digital")
        assertEquals("https://nexo.example/empresas-digital", loaded())
        controller.newIntent(link("https://www.nexo.example/maquina-3d"))
        assertEquals("https://www.nexo.example/maquina-3d", loaded())
        // A new intent to a foreign host is ignored, so the previous page stays loaded; on a cold
        // start the same kind of link falls back to HOME.
        controller.newIntent(link("https://otro.example/maquina-3d"))
        assertEquals("https://www.nexo.example/maquina-3d", loaded())
        start("https://otro.example/empresas-digital")
        assertEquals(HOME, loaded())
    }

    @Test
    fun linksOutsideTheSiteOpenInAnotherApp() {
        start()
        // False means the WebView keeps this load itself, so the backup host counts as part of the
        // site and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://nexo-respaldo.example/x")))
        assertNull(opened())
        for (url in listOf("https://m.nexo.example/", "tel:3000000000")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            assertEquals("$VIEW $url", opened())
        }
        // With activity checks on, startActivity fails when nothing can handle the intent, which
        // is how the mailto link reaches the sin_app toast.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(web, request("mailto:ventas@nexo.example"))
        assertEquals(activity.getString(R.string.sin_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bottomBarLoadsTabsAndFinishedPagesMarkThem() {
        start()
        nav.selectedItemId = R.id.nav_maquina
        assertEquals("https://www.nexo.example/maquina-3d", loaded())
        nav.selectedItemId = R.id.nav_empresa
        assertEquals("https://www.nexo.example/empresas-digital", loaded())
        nav.selectedItemId = R.id.nav_cuenta
        assertEquals(HOME, loaded())
        // The WhatsApp item only fires an outside VIEW intent, so the selection stays on the
        // account tab.
        nav.selectedItemId = R.id.nav_whatsapp
        assertEquals("$VIEW ${MainActivity.WHATSAPP}", opened())
        assertEquals(R.id.nav_cuenta, nav.selectedItemId)

        // Finished pages set the tab from the URL path: /my/maquina-3d selects maquina and
        // /web/login selects cuenta. /tienda matches no tab and leaves empresa selected.
        client.onPageFinished(web, "https://www.nexo.example/my/maquina-3d")
        assertEquals(R.id.nav_maquina, nav.selectedItemId)
        client.onPageFinished(web, "https://www.nexo.example/web/login")
        assertEquals(R.id.nav_cuenta, nav.selectedItemId)
        client.onPageFinished(web, "https://www.nexo.example/empresas-digital")
        assertEquals(R.id.nav_empresa, nav.selectedItemId)
        client.onPageFinished(web, "https://www.nexo.example/tienda")
        assertEquals(R.id.nav_empresa, nav.selectedItemId)
    }

    @Test
    fun loadingFeedbackAndPullToRefresh() {
        start()
        val progreso = activity.findViewById<ProgressBar>(R.id.progreso)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The panel is shown first so the test can prove that onPageStarted hides it.
        panel.visibility = View.VISIBLE
        client.onPageStarted(web, HOME, null)
        assertEquals(View.VISIBLE, progreso.visibility)
        assertEquals(View.GONE, panel.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 42)
        assertEquals(42, progreso.progress)
        swipe.isRefreshing = true
        client.onPageFinished(web, HOME)
        assertEquals(View.GONE, progreso.visibility)
        assertFalse(swipe.isRefreshing)

        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertFalse(swipe.canChildScrollUp())
        // Any scroll above zero blocks the pull gesture; after another page is loaded the swipe
        // still reports it can scroll up, even at scrollY 0.
        web.scrollY = 5
        assertTrue(swipe.canChildScrollUp())
        web.scrollY = 0
        web.loadUrl("https://www.nexo.example/maquina-3d")
        assertTrue(swipe.canChildScrollUp())
    }

    @Test
    fun offlineMovesToBackupOnceThenShowsThePanel() {
        start()
        // A failed subresource changes nothing, and a main-frame timeout keeps HOME and shows the
        // panel. Only ERROR_HOST_LOOKUP moves the load to the backup host.
        fail("https://www.nexo.example/logo.png", ERROR_HOST_LOOKUP, mainFrame = false)
        fail(HOME, ERROR_TIMEOUT)
        assertEquals(HOME, loaded())
        assertEquals(View.VISIBLE, panel.visibility)

        panel.visibility = View.GONE
        fail(HOME, ERROR_HOST_LOOKUP)
        assertEquals("https://nexo-respaldo.example/my/home", loaded())
        assertEquals(View.GONE, panel.visibility)
        // Once on the backup host, tabs build their URLs on it too, and a second lookup failure
        // there shows the panel instead of switching again.
        nav.selectedItemId = R.id.nav_empresa
        assertEquals("https://nexo-respaldo.example/empresas-digital", loaded())
        fail("https://nexo-respaldo.example/empresas-digital", ERROR_HOST_LOOKUP)
        assertEquals("https://nexo-respaldo.example/empresas-digital", loaded())
        assertEquals(View.VISIBLE, panel.visibility)
        // The retry button reloads the current page; the count is 1 because this activity had no
        // earlier reload.
        activity.findViewById<Button>(R.id.reintentar).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun downloadsAreQueuedWithTheSessionOrOpenedOutside() {
        start()
        val url = "https://www.nexo.example/web/content/7"
        // The session cookie set here must come back as a Cookie header on the queued request,
        // next to the user agent passed to the listener.
        CookieManager.getInstance().setCookie(url, "session_id=abc")
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart(url, "UA", "attachment; filename=\"informe.pdf\"", "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        // The title and the file name in the Download folder both come from the filename in the
        // Content-Disposition value.
        assertEquals("informe.pdf", req.title)
        assertEquals("application/pdf", req.mimeType)
        assertEquals(listOf("Cookie: session_id=abc", "User-Agent: UA"), req.requestHeaders.map { "${it.first}: ${it.second}" })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, req.notificationVisibility)
        assertTrue(req.destination.toString().endsWith("/Download/informe.pdf"))
        assertEquals(activity.getString(R.string.descargando, "informe.pdf"), ShadowToast.getTextOfLatestToast())

        // A blob URL is not queued, so the request count stays at 1; it is handed to another app
        // as a VIEW intent instead.
        listener.onDownloadStart("blob:https://www.nexo.example/1", "UA", "", "application/pdf", 10)
        assertEquals(1, dm.requestCount)
        assertEquals("$VIEW blob:https://www.nexo.example/1", opened())
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        start()
        // While the WebView can go back, back navigates its history; once it cannot, back finishes
        // the activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheSavedPage() {
        start()
        // Putting an entry in the history sets the WebView URL, so after recreate the saved state
        // must restore that page instead of HOME.
        shadowOf(web).pushEntryToHistory("https://www.nexo.example/empresas-digital")
        controller.recreate()
        assertEquals("https://www.nexo.example/empresas-digital", web.url)
    }
}
