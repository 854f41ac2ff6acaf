// Stand-in for the 80 mm Bluetooth printer and the phone's pairing, on Robolectric's Bluetooth
// shadows: devices are paired with Bluetooth on, the printer's end of the socket gives the bytes
// it received, and those bytes read back as text lines with the ESC/POS commands in brackets.
// Shared by the example and the tests.
package tn.adbox.mobile.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Turns Bluetooth on with these devices paired, in this order: address to name. */
fun pair(vararg devices: Pair<String, String>): List<BluetoothDevice> {
    val paired = devices.map { (address, name) ->
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    }
    shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
        setEnabled(true)
        setBondedDevices(paired.toSet())
    }
    return paired
}

/** Every byte that the printer receives until the module closes the connection. */
fun received(printer: BluetoothDevice): ByteArray =
    shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink.readBytes()

/** The bytes as the printer reads them: a text line per line feed, commands shown in brackets. */
fun readable(bytes: ByteArray): List<String> {
    val out = StringBuilder()
    var i = 0
    fun arg(k: Int) = bytes[i + k].toInt() and 0xFF
    while (i < bytes.size) {
        val b = arg(0)
        val next = if (i + 1 < bytes.size) arg(1) else -1
        i += when {
            b == 0x0A -> 1.also { out.append('\n') }
            b == 0x1B && next == 0x40 -> 2.also { out.append("[init]") }
            b == 0x1B && next == 0x74 -> 3.also { out.append("[code page ${arg(2)}]") }
            b == 0x1B && next == 0x61 -> 3.also { out.append("[align ${listOf("left", "center", "right")[arg(2)]}]") }
            b == 0x1B && next == 0x45 -> 3.also { out.append(if (arg(2) == 1) "[bold]" else "[/bold]") }
            b == 0x1D && next == 0x21 -> 3.also { out.append("[size ${arg(2)}]") }
            b == 0x1D && next == 0x56 && arg(2) == 0 -> 3.also { out.append("[cut]") }
            b == 0x1D && next == 0x56 -> 4.also { out.append("[partial cut]") }
            b == 0x1D && next == 0x76 -> {
                val widthBytes = arg(4) + 256 * arg(5)
                val height = arg(6) + 256 * arg(7)
                out.append("[logo ${widthBytes * 8}x$height dots]")
                8 + widthBytes * height
            }
            else -> 1.also { out.append(b.toChar()) }
        }
    }
    return out.toString().split('\n')
}
