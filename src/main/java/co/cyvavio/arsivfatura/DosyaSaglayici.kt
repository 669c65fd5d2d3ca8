/*
 * Serves files from two cacheDir subfolders to other apps through content URIs of the form
 * root/name. The companion builds those folders and URIs, maps extensions to MIME types, and
 * paylas writes bytes into the share folder before opening a chooser with a read grant. Each
 * provider entry point resolves its URI through dosya first.
 */
package co.cyvavio.arsivfatura

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * İzinli iki kökten dosya sunar: tarama çıktıları ve paylaşım/önizleme.
 *
 * URI: content://<yetki>/<kök>/<ad>  —  yol gezintisine kapalıdır: ad önce
 * tek segment olmalı, sonra çözümlenmiş yolun ebeveyni kökle eşleşmelidir.
 */
class DosyaSaglayici : ContentProvider() {

    companion object {
        val KOKLER = setOf("tarama", "paylas")

        fun yetki(c: Context) = "${c.packageName}.dosyalar"

        fun klasor(c: Context, kok: String): File =
            File(c.cacheDir, kok).apply { mkdirs() }

        fun uri(c: Context, kok: String, f: File): Uri =
            Uri.Builder().scheme("content").authority(yetki(c))
                .appendPath(kok).appendPath(f.name).build()

        /**
         * Only the text after the last dot, lowercased, decides; a name without a dot falls
         * through to octet-stream, e.g. scan.JPG gives image/jpeg.
         */
        fun tur(ad: String): String = when (ad.substringAfterLast('.', "")
            .lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            "html" -> "text/html"
            else -> "application/octet-stream"
        }

        /** Veriyi paylaşım kökünde dosyaya yazıp seçiciyle paylaşır.
         *  Önceki paylaşım dosyaları her seferinde silinir. */
        fun paylas(a: Activity, ad: String, veri: ByteArray) {
            val kok = klasor(a, "paylas")
            // Clearing the folder first leaves only the newest shared file reachable through the
            // provider.
            kok.listFiles()?.forEach { it.delete() }
            // Slashes become underscores so the name stays one path segment, e.g. a/b.pdf is
            // stored as a_b.pdf.
            val f = File(kok, ad.replace('/', '_')).also { it.writeBytes(veri) }
            val u = uri(a, "paylas", f)
            val niyet = Intent(Intent.ACTION_SEND).setType(tur(ad))
                .putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting the URI as ClipData too lets the read grant flag cover it when the chooser
            // passes the intent on.
            niyet.clipData = ClipData.newRawUri(ad, u)
            a.startActivity(Intent.createChooser(niyet, "Paylaş: $ad"))
        }
    }

    private fun dosya(u: Uri): File {
        val yol = u.pathSegments
        // Exactly two segments with a known root pass, e.g. /tarama/x.jpg is accepted while
        // /tarama/a/x.jpg or /other/x.jpg throw.
        if (yol.size != 2 || yol[0] !in KOKLER) throw SecurityException("geçersiz yol")
        val kok = klasor(context!!, yol[0]).canonicalFile
        val f = File(kok, yol[1]).canonicalFile        // ad içinde segment olmaz →
        if (f.parentFile != kok) throw SecurityException("geçersiz yol") // çözümlenmiş ebeveyn ≠ kök → red
        return f
    }

    override fun onCreate() = true
    /**
     * The type comes from the last segment's extension alone, whether or not the file exists.
     */
    override fun getType(uri: Uri) = tur(uri.lastPathSegment.orEmpty())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = dosya(uri)
        // Paylaşım kökü salt okunurdur.
        if (uri.pathSegments[0] == "paylas" && mode != "r")
            throw SecurityException("salt okunur")
        // parseMode turns the mode string, e.g. r or rw, into open flags.
        return ParcelFileDescriptor.open(
            f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(
        uri: Uri, proj: Array<out String>?, sel: String?,
        args: Array<out String>?, sort: String?
    ): Cursor {
        val f = dosya(uri)
        val kolon = proj ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val imlec = MatrixCursor(kolon)
        // One row for the file; any requested column other than name and size is null, and
        // selection and sort are ignored.
        imlec.addRow(kolon.map { k -> when (k) {
            OpenableColumns.DISPLAY_NAME -> f.name
            OpenableColumns.SIZE -> f.length()
            else -> null
        } }.toTypedArray())
        return imlec
    }

    /**
     * Rows cannot be changed through the resolver: inserts return null and updates or deletes
     * report zero rows.
     */
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
