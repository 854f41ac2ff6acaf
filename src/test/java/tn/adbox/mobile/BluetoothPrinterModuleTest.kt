/*
 * Checks the module as React Native reaches it, against devices paired on Robolectric's Bluetooth
 * shadows and a promise that records its outcome. Each helper call builds a fresh module from the
 * package. print reads everything the printer received before it awaits the promise, and it resets
 * the shadow devices so that the next print gets a new socket. ticket gives a base order that each
 * test overrides key by key, and readable turns the bytes into text lines so that the assertions
 * compare ticket text.
 */
package tn.adbox.mobile

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.print.PrintManager
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.ArgumentMatchers.notNull
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import tn.adbox.mobile.stubs.JsPromise
import tn.adbox.mobile.stubs.PageFinishingWebView
import tn.adbox.mobile.stubs.javaOnlyArguments
import tn.adbox.mobile.stubs.pair
import tn.adbox.mobile.stubs.reactContext
import tn.adbox.mobile.stubs.readable
import tn.adbox.mobile.stubs.received

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageFinishingWebView::class])
class BluetoothPrinterModuleTest {

    /** The module as React Native reaches it through the package. */
    private fun module(activity: Activity? = null) =
        BluetoothPrinterPackage().createNativeModules(reactContext(RuntimeEnvironment.getApplication(), activity))
            .single { it.name == "BluetoothPrinter" } as BluetoothPrinterModule

    /**
     * The list is built under the static mock of Arguments, which answers only on this thread
     * until the block closes it.
     */
    private fun pairedPrinters(): JsPromise {
        val promise = JsPromise()
        javaOnlyArguments().use { module().getPairedPrinters(promise) }
        return promise.await()
    }

    /** Prints [data] and returns what the printer received with the promise, once settled. */
    private fun print(printer: android.bluetooth.BluetoothDevice, data: JavaOnlyMap, address: String? = null): Pair<ByteArray, JsPromise> {
        val promise = JsPromise()
        module().printTicket80mm(address, data, promise)
        // Blocks until the module closes the socket, so by the time it returns the print is over
        // and the await returns at once.
        val bytes = received(printer)
        ShadowBluetoothDevice.reset() // a new socket for the next print
        return bytes to promise.await()
    }

    @Test
    fun getPairedPrintersListsEveryPairedDeviceWithItsPrinterFlag() {
        pair("00:11:22:33:44:55" to "MPT-II", "AA:BB:CC:DD:EE:FF" to "Casque JBL")
        // The entries keep the order in which pair gave the devices, and each has its address and
        // a printer flag.
        assertEquals(
            JavaOnlyArray.of(
                JavaOnlyMap.of("name", "MPT-II", "address", "00:11:22:33:44:55", "isPrinter", true),
                JavaOnlyMap.of("name", "Casque JBL", "address", "AA:BB:CC:DD:EE:FF", "isPrinter", false),
            ),
            pairedPrinters().value,
        )
    }

    @Test
    fun getPairedPrintersNamesADeviceWhoseNameNeedsPermission() {
        val (device) = pair("00:11:22:33:44:55" to "MPT-II")
        // The shadow device now throws SecurityException, so reading its name fails; the module
        // falls back to a fixed label but still lists the address.
        shadowOf(device).setShouldThrowSecurityExceptions(true)
        val listed = (pairedPrinters().value as JavaOnlyArray).getMap(0)!!
        assertEquals("Appareil Bluetooth", listed.getString("name"))
        assertEquals("00:11:22:33:44:55", listed.getString("address"))
    }

    @Test
    fun getPairedPrintersRejectsWithoutAnAdapterOrWithBluetoothOff() {
        pair("00:11:22:33:44:55" to "MPT-II")
        // Bluetooth is turned off first; the adapter is then reported as unsupported, and that
        // check gives a different code.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals("BLUETOOTH_DISABLED", pairedPrinters().code)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("NO_BLUETOOTH", pairedPrinters().code)
    }

    /**
     * Overrides are key and value pairs; merge replaces any key that the base already has. The
     * base leaves out the logo, the paid amount and the commercial name.
     */
    private fun ticket(vararg overrides: Any?): JavaOnlyMap {
        val data = JavaOnlyMap.of(
            "companyName", "Epicerie Fine",
            "orderNumber", "BL-42",
            "date", "16/12/2026",
            "clientName", "Hôtel du Lac",
            "lines", JavaOnlyArray.of(
                JavaOnlyMap.of("name", "Café", "qty", "2", "priceTTC", "12.500", "totalTTC", "25.000"),
                JavaOnlyMap.of("name", "Thé", "qty", "1", "priceHT", "6.000", "totalTTC", "6.000 TND"),
            ),
            "timbreFiscal", "1.000",
            "totalTTC", "32.000",
            "clientOldBalance", "0.000",
        )
        data.merge(JavaOnlyMap.of(*overrides))
        return data
    }

    @Test
    fun printTicket80mmSendsTheTicketToThePrinter() {
        val (printer) = pair("00:11:22:33:44:55" to "MPT-II 80mm")
        val (bytes, promise) = print(printer, ticket())
        assertEquals("Ticket 80mm imprime avec succes sur MPT-II 80mm !", promise.value)
        val lines = readable(bytes)
        for (expected in listOf(
            "[init][code page 0][align center][align center][bold][size 17]Epicerie Fine",
            "[bold]Bon de Livraison :                   BL-42",
            "[/bold]Date :                          16/12/2026",
            "[bold]CLIENT : Hotel du Lac",
            "Cafe",
            "   2 x 12.500                    25.000 DT",
            "   1 x 6.000                     6.000 TND",
            "Timbre Fiscal :                   1.000 DT",
            "[bold][size 1]NET A PAYER TTC :                32.000 DT",
            "Ancien Solde :                    0.000 DT",
        )) assertTrue(expected, expected in lines)
        // Once the bracketed commands are removed, no line is wider than 42 characters.
        assertTrue(lines.all { it.replace(Regex("\\[[^]]*]"), "").length <= 42 })
        // The ticket ends with a full cut (three bytes) followed by a partial cut (four bytes), as
        // readable decodes them.
        assertTrue(bytes.takeLast(7) == listOf<Byte>(0x1D, 0x56, 0x00, 0x1D, 0x56, 0x41, 0x00))
    }

    @Test
    fun ticketLeavesOutZeroAmountsAndSplitsRowsTooWideForTheLine() {
        val (printer) = pair("00:11:22:33:44:55" to "MPT-II")
        // "0.000 DT" and "0" both count as zero, so their rows are left out. The 30-character name
        // does not fit beside its label, so it goes on its own line, right-aligned: 12 spaces plus
        // 30 characters make 42.
        val lines = readable(print(printer, ticket("timbreFiscal", "0.000 DT", "paidAmount", "0", "commercialName", "Mohamed Ali Ben Salah Trabelsi")).first)
        assertFalse(lines.any { it.startsWith("Timbre Fiscal") || it.startsWith("Montant Encaisse") })
        assertTrue("Commercial :" in lines)
        assertTrue("            Mohamed Ali Ben Salah Trabelsi" in lines)
    }

    @Test
    fun printTicket80mmTakesTheGivenAddressElseAPrinterNameElseTheFirstPaired() {
        val (headset, printer) = pair("AA:BB:CC:DD:EE:FF" to "Casque", "00:11:22:33:44:55" to "Imprimante POS")
        // The lowercase address still selects the headset, so addresses are matched without regard
        // to case. Only the device name in the resolve message is checked here.
        assertTrue(print(printer, ticket(), "aa:bb:cc:dd:ee:ff").second.value.toString().endsWith("sur Casque !"))
        // An address that matches no device falls back to the device with a printer's name, even
        // though it was paired second.
        assertTrue(print(printer, ticket(), "01:02:03:04:05:06").second.value.toString().endsWith("sur Imprimante POS !"))
        pair("AA:BB:CC:DD:EE:FF" to "Casque", "11:11:11:11:11:11" to "Montre")
        // When no name looks like a printer, the first paired device is used.
        assertTrue(print(headset, ticket()).second.value.toString().endsWith("sur Casque !"))
    }

    @Test
    fun printTicket80mmRejectsWhenNothingIsPairedOrTheConnectionFails() {
        pair()
        // With nothing paired, printing rejects with PRINT_ERROR.
        assertEquals("PRINT_ERROR", JsPromise().also { module().printTicket80mm(null, ticket(), it) }.await().code)
        // The printer drops the link while the module connects, and Bluetooth goes off, so the
        // second attempt on channel 1 fails too.
        val (printer) = pair("00:11:22:33:44:55" to "MPT-II")
        val socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
        // blockConnect makes connect wait until unblockConnect.
        shadowOf(socket).blockConnect()
        val failed = JsPromise().also { module().printTicket80mm(null, ticket(), it) }
        // printTicket80mm has already returned, so the connection is attempted on another thread;
        // the loop waits until that attempt has begun.
        while (!socket.isConnected) Thread.sleep(10)
        socket.close()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(socket).unblockConnect()
        assertEquals("PRINT_ERROR", failed.await().code)
        assertTrue(failed.message!!.startsWith("Impossible de se connecter a MPT-II."))
    }

    @Test
    fun logoPrintsAsOneRasterCroppedToItsDarkRows() {
        // 250 x 112 dots fits as it is; the width rounds up to 256 dots (32 bytes) with the image
        // 3 dots in, and rows 40 to 59 are dark: 2 rows of margin each side give 24 rows.
        val bitmap = Bitmap.createBitmap(250, 112, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE); clipRect(0, 40, 250, 60); drawColor(Color.BLACK) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // DEFAULT wraps the base64 across lines, and the logo is still found.
        val logo = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)
        val (printer) = pair("00:11:22:33:44:55" to "MPT-II")
        val bytes = print(printer, ticket("companyLogo", logo)).first
        // The header is located as the only place where 0x1D 0x76 appears.
        val at = bytes.indices.single { bytes[it] == 0x1D.toByte() && bytes[it + 1] == 0x76.toByte() }
        // The width is 32 bytes (bytes 4 and 5, low byte first) and the height is 24 rows (bytes 6
        // and 7), following the layout that readable decodes.
        assertEquals(listOf(0x1D, 0x76, 0x30, 0x00, 32, 0, 24, 0), (0 until 8).map { bytes[at + it].toInt() and 0xFF })
        val row = { y: Int -> (0 until 32).map { bytes[at + 8 + 32 * y + it].toInt() and 0xFF } }
        assertEquals(List(32) { 0 }, row(1))
        // Raster row 2 is image row 40. 0x1F gives 3 white dots, then 5 dark dots; 30 full bytes
        // and 0xF8 follow, so 5 + 240 + 5 = 250 dark dots.
        assertEquals(listOf(0x1F) + List(30) { 0xFF } + listOf(0xF8), row(2))
        assertEquals(List(32) { 0 }, row(23))
        // A line feed follows directly after the 32 × 24 raster bytes.
        assertEquals(0x0A.toByte(), bytes[at + 8 + 32 * 24])
    }

    @Test
    fun printSystemHtmlRejectsWithoutAnActivity() {
        val promise = JsPromise()
        module().printSystemHtml("Bon", "<p>Bon</p>", promise)
        // The module was built with no Activity resumed, so it rejects before any page is loaded.
        assertEquals("NO_ACTIVITY", promise.await().code)
    }

    /** An Activity whose print manager records the jobs it is handed. */
    class PrintingActivity : Activity() {
        /**
         * The mock records the print call, so the test can verify the job name and adapter
         * afterward.
         */
        val printManager: PrintManager = mock(PrintManager::class.java)
        override fun getSystemService(name: String): Any? =
            if (name == Context.PRINT_SERVICE) printManager else super.getSystemService(name)
    }

    @Test
    fun printSystemHtmlHandsTheFinishedPageToThePrintManager() {
        val activity = Robolectric.buildActivity(PrintingActivity::class.java).setup().get()
        val promise = JsPromise()
        module(activity).printSystemHtml("Bon BL-42", "<p>Bon</p>", promise)
        // The promise is still unsettled, because the page's finish waits on the main looper.
        assertNull(promise.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Fenêtre d'impression PDF / Système ouverte !", promise.await().value)
        // The job is named after the title, and the print adapter it receives is not null.
        verify(activity.printManager).print(eq("Bon BL-42"), notNull(), any())
    }
}
