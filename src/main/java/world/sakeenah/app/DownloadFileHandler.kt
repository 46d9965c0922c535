/*
 * Turns a WebView download callback into a DownloadManager request. handle builds the request with
 * the page's cookie, the WebView user agent, a resolved MIME type and a file name from
 * guessFilename, then enqueues it and shows a short toast. Any exception while building or
 * enqueuing the request is caught, and a long toast reports the failure instead.
 */
package world.sakeenah.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.widget.Toast

/**
 * Handles file downloads from the WebView.
 *
 * The download is handed to Android's DownloadManager, which saves it to the
 * public Downloads folder and shows a notification.
 */
object DownloadFileHandler {

    /**
     * contentDisposition may be empty and mimeType may be null or blank; both cases fall back to
     * PDF defaults. A URL that does not start with "http" returns silently, with no toast.
     */
    fun handle(
        context: Context,
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String?
    ) {
        // Only handle real HTTP(S) download URLs.
        if (!url.startsWith("http")) return

        try {
            // Forward the session cookie so authenticated downloads work.
            val cookie = CookieManager.getInstance().getCookie(url)

            // The same name becomes the notification title, the description and the file name in
            // the public Downloads folder.
            val filename = guessFilename(contentDisposition, mimeType)
            // Default to application/pdf when the server omits MIME type.
            val resolvedMimeType = if (mimeType.isNullOrBlank()) "application/pdf" else mimeType

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                if (!cookie.isNullOrBlank()) addRequestHeader("Cookie", cookie)
                addRequestHeader("User-Agent", userAgent)
                setMimeType(resolvedMimeType)
                setDescription("Downloading $filename")
                setTitle(filename)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(context, "Downloading $filename…", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Couldn't start the download. Please try again.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The regex takes the text after filename= up to a quote or semicolon. For example,
     * attachment; filename="report.pdf" gives report.pdf. With no match, a null mimeType gives
     * "app-download-<millis>.pdf", "image/png" gives a .png name, and an unknown type also falls
     * back to pdf.
     */
    private fun guessFilename(contentDisposition: String, mimeType: String?): String {
        // Honour the server's filename; otherwise generate a timestamped name.
        return Regex("filename=\"?([^\";]+)\"?").find(contentDisposition)?.groupValues?.get(1)
            ?: run {
                val ext = mimeType
                    ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
                    ?: "pdf"
                "app-download-${System.currentTimeMillis()}.$ext"
            }
    }
}
