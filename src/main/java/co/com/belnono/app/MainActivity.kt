/*
 * Hosts the website in a single WebView screen with a bottom navigation bar, pull-to-refresh, file
 * downloads and an offline view. onCreate configures the WebView, wires its clients and listeners,
 * then loads restored history, an incoming link whose host is allowed, or the home path on the
 * current base. Navigation stays inside the WebView only for http(s) URLs whose host is in HOSTS;
 * anything else goes to abrirFuera. The mutable base starts at PRINCIPAL and becomes RESPALDO when
 * a main-frame load fails DNS lookup, after which abrir builds every path on the backup site. Each
 * finished page updates the bottom bar through marcarPestana.
 */
package co.com.belnono.app

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var nav: BottomNavigationView
    /**
     * Shown in onPageStarted, fed 0 to 100 by onProgressChanged, and hidden again on page finish
     * or on a main-frame error.
     */
    private lateinit var progreso: ProgressBar
    /**
     * Offline panel: made visible only by a main-frame error that is not handled by the backup
     * switch, and hidden as soon as any new page starts.
     */
    private lateinit var sinConexion: View

    // Sitio principal; si no hay resolución DNS caemos al respaldo.
    private var base = PRINCIPAL

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        nav = findViewById(R.id.nav)
        progreso = findViewById(R.id.progreso)
        sinConexion = findViewById(R.id.sin_conexion)

        // --- Ajustes del WebView y cookies ------------------------------------
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Reproducir medios sin gesto del usuario
            mediaPlaybackRequiresUserGesture = false
            // Caché por defecto
            cacheMode = WebSettings.LOAD_DEFAULT
            // Añade la marca de la app al User-Agent
            userAgentString = "$userAgentString NEXOApp/${BuildConfigInfo.VERSION}"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so this must be called with the same
            // instance that loads the site.
            setAcceptThirdPartyCookies(web, true)
        }

        // --- Navegación interna; lo externo se abre fuera --------------------
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // mailto, tel and similar URIs fail the scheme test, and any http(s) link to a
                // host outside HOSTS also falls through, so both go to an external app. Returning
                // true cancels the WebView's own load.
                return if (uri.scheme in setOf("http", "https") && uri.host in HOSTS) {
                    false // seguir dentro del WebView
                } else {
                    abrirFuera(uri) // WhatsApp, mapas, teléfono, mailto, etc.
                    true
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progreso.visibility = View.VISIBLE
                sinConexion.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progreso.visibility = View.GONE
                swipe.isRefreshing = false
                // Writes cookies to storage after each page, so a login that just finished is kept
                // even if the process is killed before onPause.
                CookieManager.getInstance().flush() // guarda la sesión al entrar
                marcarPestana(url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failed images, scripts or frames are ignored; only the page itself triggers the
                // backup switch or the offline view.
                if (!request.isForMainFrame) return
                // Si el sitio principal no resuelve DNS, prueba el respaldo.
                if (base == PRINCIPAL &&
                    error.errorCode == WebViewClient.ERROR_HOST_LOOKUP
                ) {
                    base = RESPALDO
                    val ruta = request.url.toString().substringAfter(request.url.encodedAuthority.orEmpty())
                    abrir(ruta)
                } else {
                    // Also stops the spinner here, because onPageFinished is not relied on to
                    // clear it after an error.
                    progreso.visibility = View.GONE
                    swipe.isRefreshing = false
                    sinConexion.visibility = View.VISIBLE
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progreso.progress = newProgress
            }
        }

        // --- Descargas --------------------------------------------------------
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                // The name comes from the Content-Disposition header, then the URL, with the MIME
                // type used to pick an extension.
                val nombre = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    // Reutilizar la sesión/cookies para descargas protegidas
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    addRequestHeader("User-Agent", userAgent)
                    setTitle(nombre)
                    setMimeType(mimeType)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // Saves into the shared Downloads folder under the guessed name.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre)
                }
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(req)
                Toast.makeText(this, getString(R.string.descargando, nombre), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception while building or enqueuing the request hands the URL to an
                // external app instead.
                abrirFuera(Uri.parse(url))
            }
        }

        // --- Refrescar deslizando hacia abajo, pero solo desde el tope -------
        swipe.setColorSchemeResources(R.color.gets_morado)
        // The spinner started by the gesture is cleared in onPageFinished or onReceivedError.
        swipe.setOnRefreshListener { web.reload() }
        // Returning true tells SwipeRefreshLayout the child can still scroll up, which blocks the
        // refresh gesture. Example: with scrollY 0 on the 3D route it still returns true.
        swipe.setOnChildScrollUpCallback { _, _ ->
            // Evita el gesto mientras la página no esté arriba del todo o en el visor 3D
            web.scrollY > 0 || web.url.orEmpty().contains(RUTA_3D)
        }

        // --- Barra inferior ---------------------------------------------------
        nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_cuenta -> abrir("/my/home")
                R.id.nav_maquina -> abrir(RUTA_3D)
                R.id.nav_empresa -> abrir("/empresas-digital")
                R.id.nav_whatsapp -> {
                    abrirFuera(Uri.parse(WHATSAPP))
                    // Returning false opens the external chat but leaves the previously selected
                    // tab checked.
                    return@setOnItemSelectedListener false // no marcar como seleccionado
                }
            }
            true
        }

        // --- Reintentar y botón atrás ----------------------------------------
        findViewById<Button>(R.id.reintentar).setOnClickListener { web.reload() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Walks back through WebView history first and closes the screen only when there
                // is nothing left.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // --- Carga inicial ----------------------------------------------------
        if (savedInstanceState != null) {
            // The history saved in onSaveInstanceState already holds the current page, so no
            // initial URL is loaded on top of it.
            web.restoreState(savedInstanceState)
        } else {
            val uriInicial = intent?.data
            // Links to other hosts are not loaded; the app opens on the home path instead.
            if (uriInicial != null && uriInicial.host in HOSTS) {
                web.loadUrl(uriInicial.toString())
            } else {
                abrir("/my/home")
            }
        }
    }

    /** Carga una ruta del sitio (ver constantes PRINCIPAL / RESPALDO). */
    private fun abrir(ruta: String) {
        // Example: after a DNS failure on PRINCIPAL, abrir("/my/home") loads RESPALDO followed by
        // "/my/home".
        web.loadUrl("$base$ruta")
    }

    /** Abre un enlace en su app correspondiente (WhatsApp, Maps, tel, mail…). */
    private fun abrirFuera(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.sin_app, Toast.LENGTH_SHORT).show()
        }
    }

    /** Marca la pestaña inferior según la página que se está mostrando. */
    private fun marcarPestana(url: String) {
        // Checked in order, so the 3D route and "/empresas-digital" win before the broader "/my"
        // test; a URL matching none of them returns without changing the bar.
        val id = when {
            url.contains(RUTA_3D) -> R.id.nav_maquina
            url.contains("/empresas-digital") -> R.id.nav_empresa
            url.contains("/my") || url.contains("/web/login") -> R.id.nav_cuenta
            else -> return
        }
        // Only touches the menu when the tab differs from the one already selected.
        if (nav.selectedItemId != id) nav.menu.findItem(id).isChecked = true
    }

    // Enlaces entrantes con la app ya abierta
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a URI are ignored, and hosts outside HOSTS are silently dropped.
        val uri = intent.data ?: return
        if (uri.host in HOSTS) web.loadUrl(uri.toString())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores WebView history in the bundle that onCreate passes to restoreState.
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Persists session cookies when the screen leaves the foreground.
        CookieManager.getInstance().flush() // guarda las cookies de la sesión
    }

    companion object {
        // Lee esto para cambiar tu web o el botón de WhatsApp
        const val PRINCIPAL = "https://www.nexo.example"
        const val RESPALDO = "https://nexo-respaldo.example"
        const val WHATSAPP =
            "https://api.whatsapp.com/send/?phone=570000000000&text=Hola%20NEXO%2C%20escribo%20desde%20la%20app"

        /**
         * Shared by the bottom bar, tab marking and the swipe guard, so changing it updates all
         * three.
         */
        private const val RUTA_3D = "/maquina-3d"

        // Solo estos dominios se cargan dentro de la app.
        val HOSTS = setOf("www.nexo.example", "nexo.example", "nexo-respaldo.example")
    }
}
