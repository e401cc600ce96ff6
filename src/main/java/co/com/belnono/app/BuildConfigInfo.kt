package co.com.belnono.app

/**
 * Versión de la app, usada en el User-Agent del WebView.
 */
object BuildConfigInfo {
    /**
     * Sent to the site after the WebView's default User-Agent, as "NEXOApp/1.0.0".
     */
    const val VERSION = "1.0.0"
}
