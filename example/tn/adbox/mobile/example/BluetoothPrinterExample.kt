/*
 * Runs the module once, end to end, the way the app's JavaScript would. It pairs two devices and
 * resumes a React context on a Robolectric Activity. It then lists the paired devices, prints a
 * ticket and opens the system print dialog, printing each promise's outcome. The ticket's bytes
 * come from the printer's end of the socket and are shown as lines, with the printer commands in
 * brackets.
 */
package tn.adbox.mobile.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tn.adbox.mobile.BluetoothPrinterModule
import tn.adbox.mobile.BluetoothPrinterPackage
import tn.adbox.mobile.stubs.JsPromise
import tn.adbox.mobile.stubs.PageFinishingWebView
import tn.adbox.mobile.stubs.javaOnlyArguments
import tn.adbox.mobile.stubs.pair
import tn.adbox.mobile.stubs.reactContext
import tn.adbox.mobile.stubs.readable
import tn.adbox.mobile.stubs.received

/**
 * What a delivery app's JavaScript does with NativeModules.BluetoothPrinter, with React Native's
 * part played here: a phone with a printer and a headset paired, and an open Activity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageFinishingWebView::class])
class BluetoothPrinterExample {

    @Test
    fun run() {
        // Only the first device is kept; the headset gives the listing a device that is not
        // flagged as a printer.
        val (printer, _) = pair("00:11:22:33:44:55" to "MPT-II 80mm", "AA:BB:CC:DD:EE:FF" to "Casque JBL")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = reactContext(RuntimeEnvironment.getApplication(), activity)
        val module = BluetoothPrinterPackage().createNativeModules(context)
            .first { it.name == "BluetoothPrinter" } as BluetoothPrinterModule

        val paired = JsPromise()
        // Arguments answers with JavaOnlyArray and JavaOnlyMap only on this thread and only inside
        // the block, so the await comes after it.
        javaOnlyArguments().use { module.getPairedPrinters(paired) }
        println("getPairedPrinters -> ${paired.await()}")

        val ticket = JsPromise()
        // A null address leaves the choice of device to the module; the printer is both the first
        // paired device and the one with a printer's name.
        module.printTicket80mm(null, order(), ticket)
        // Reads until the module closes the connection, so the whole ticket has arrived before the
        // promise is awaited.
        val bytes = received(printer)
        println("printTicket80mm -> ${ticket.await()}")
        println("The printer received ${bytes.size} bytes:")
        readable(bytes).forEach { println("  | $it") }

        val dialog = JsPromise()
        module.printSystemHtml("Bon BL-2026-0042", "<html><body><h1>Bon de Livraison</h1></body></html>", dialog)
        // The page's finish is posted to the main looper, and the dialog's promise settles only
        // after the looper runs it.
        shadowOf(Looper.getMainLooper()).idle()
        println("printSystemHtml -> ${dialog.await()}")
    }

    /**
     * A bare amount such as 25.000 prints as 25.000 DT, while the second line's total keeps the
     * unit it already has.
     */
    private fun order() = JavaOnlyMap.of(
        "companyLogo", "data:image/png;base64," + logo(),
        "companyName", "Épicerie Fine",
        "companyNif", "MF 1234567/A/M/000",
        "companyPhone", "71 000 000",
        "companyAddress", "12 rue de Marseille, Tunis",
        "orderNumber", "BL-2026-0042",
        "date", "16/12/2026 10:30",
        "commercialName", "Sami",
        "clientName", "Hôtel du Lac",
        "clientPhone", "98 000 000",
        "lines", JavaOnlyArray.of(
            JavaOnlyMap.of("name", "Huile d'olive 1L", "qty", "2", "priceTTC", "12.500", "totalTTC", "25.000"),
            JavaOnlyMap.of("name", "Café moulu 250g", "qty", "3", "priceHT", "6.000", "totalTTC", "18.000 DT"),
        ),
        "timbreFiscal", "1.000",
        "totalTTC", "44.000",
        "paidAmount", "40.000",
        "remainingAmount", "4.000",
        "clientOldBalance", "0.000",
        "clientNewBalance", "4.000",
    )

    /** A small dark square in a white frame, as a PNG in base64. */
    private fun logo(): String {
        // The second fill is limited by clipRect, so it paints only the 20 by 20 square at x 20
        // and y 5.
        val bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            clipRect(20, 5, 40, 25)
            drawColor(Color.BLACK)
        }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }
}
