/*
 * Reads a JavaScript map of delivery data, builds an ESC/POS byte stream from it and sends it to a
 * paired Bluetooth printer. It also lists paired devices with a printer guess based on each name,
 * and opens the Android print dialog for an HTML document. printTicket80mm connects on a
 * background thread, calls build80mmEscPosTicket, writes the bytes and closes the socket. The
 * builder appends everything to one byte list through small layout helpers that share a fixed
 * width of 42 characters. printSystemHtml passes a WebView to the print service after the page
 * loads, and keeps that WebView in the module's only mutable field.
 */
package tn.adbox.mobile

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.OutputStream
import java.util.UUID

/**
 * Registered with React Native as a native module; it keeps the React context so printSystemHtml
 * can fall back to it when looking up the current activity.
 */
class BluetoothPrinterModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module among the native modules under the returned string.
     */
    override fun getName(): String = "BluetoothPrinter"

    /**
     * Resolves with an array of maps holding name, address and isPrinter for each bonded device.
     * It rejects with a code when Bluetooth is absent, off, or the bond list is denied by a
     * SecurityException. It runs on the calling thread and opens no connection.
     */
    @ReactMethod
    fun getPairedPrinters(promise: Promise) {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "Le Bluetooth n'est pas supporte sur cet appareil.")
                return
            }
            if (!bluetoothAdapter.isEnabled) {
                promise.reject("BLUETOOTH_DISABLED", "Veuillez activer le Bluetooth sur votre telephone.")
                return
            }
            // A SecurityException here rejects and returns from the whole method. Any other
            // exception yields null, which the forEach below skips, so the Promise then resolves
            // with an empty array.
            val bondedDevices = try {
                bluetoothAdapter.bondedDevices
            } catch (e: SecurityException) {
                // L'acces aux appareils associes exige l'autorisation Bluetooth.
                promise.reject("SECURITY_EXCEPTION", "Permission Bluetooth requise. Autorisez les appareils a proximite dans les parametres Android.")
                return
            } catch (e: Exception) {
                null
            }
            
            val devicesArray = Arguments.createArray()
            bondedDevices?.forEach { device ->
                val map = Arguments.createMap()
                // Reading the name can also throw SecurityException. A null or unreadable name
                // becomes the fixed label, which matches none of the keywords below, so isPrinter
                // is false for it.
                val name = try {
                    device.name ?: "Appareil Bluetooth"
                } catch (e: SecurityException) {
                    "Appareil Bluetooth"
                }
                val address = device.address
                map.putString("name", name)
                map.putString("address", address)
                
                // A case-insensitive substring guess: "MPT-II" matches "mpt", and "POS-80" matches
                // both "pos" and "80". Short keys such as "rp", "bt" and "58" also match inside
                // unrelated names, so the flag only reflects the name, not the kind of device.
                val isPrinter = name.contains("print", ignoreCase = true) || name.contains("pos", ignoreCase = true) ||
                                name.contains("mpt", ignoreCase = true) || name.contains("rp", ignoreCase = true) || 
                                name.contains("thermal", ignoreCase = true) || name.contains("80", ignoreCase = true) || 
                                name.contains("58", ignoreCase = true) || name.contains("receipt", ignoreCase = true) || 
                                name.contains("esc", ignoreCase = true) || name.contains("bt", ignoreCase = true)
                map.putBoolean("isPrinter", isPrinter)
                devicesArray.pushMap(map)
            }
            promise.resolve(devicesArray)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message ?: "Erreur lors de la recherche des appareils Bluetooth.")
        }
    }

    /**
     * Picks a bonded device, opens an RFCOMM socket to it, sends the ticket built from data and
     * resolves with a message naming the device. Every failure becomes a PRINT_ERROR rejection
     * carrying the exception message. targetAddress may be null or blank, in which case the device
     * is chosen by name.
     */
    @ReactMethod
    fun printTicket80mm(targetAddress: String?, data: ReadableMap, promise: Promise) {
        // The work runs on a new plain thread because connect, write and sleep all block. The
        // method returns at once, and the outcome arrives only through the Promise.
        Thread {
            var socket: BluetoothSocket? = null
            var outputStream: OutputStream? = null
            try {
                val bAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bAdapter == null) {
                    throw Exception("Bluetooth non disponible.")
                }
                
                if (!bAdapter.isEnabled) {
                    throw Exception("Bluetooth desactive. Activez le Bluetooth dans les parametres Android.")
                }
                
                val bondedDevices = try {
                    bAdapter.bondedDevices
                } catch (se: SecurityException) {
                    // Rethrowing as a plain Exception carries the permission message to the outer
                    // catch, which uses it as the rejection text.
                    throw Exception("Permission Bluetooth non accordee. Autorisez l'acces dans les parametres de l'application.")
                }
                
                // isNullOrEmpty covers both a null bond set and an empty one. After this check
                // bondedDevices is non-empty, so first() below has an element to return.
                if (bondedDevices.isNullOrEmpty()) {
                    throw Exception("Aucune imprimante Bluetooth associee. Associez l'imprimante 80mm dans les parametres Bluetooth de votre telephone.")
                }
                
                // Cherche l'imprimante 80mm (celle selectionnee ou celle qui porte ces mots-cles)
                var device = if (!targetAddress.isNullOrBlank()) {
                    // The address comparison ignores case. An address that is not among the bonded
                    // devices leaves device null and falls through to the name search.
                    bondedDevices.find { it.address.equals(targetAddress, ignoreCase = true) }
                } else null
                
                if (device == null) {
                    // Same idea as isPrinter in getPairedPrinters, but the name is lowercased
                    // first and there is no "esc" key. When no name matches, the first device in
                    // the bond set's iteration order is used.
                    device = bondedDevices.find { dev ->
                        val nameLower = dev.name?.lowercase() ?: ""
                        nameLower.contains("print") || nameLower.contains("pos") ||
                        nameLower.contains("mpt") || nameLower.contains("thermal") ||
                        nameLower.contains("rp") || nameLower.contains("80") || nameLower.contains("58") ||
                        nameLower.contains("receipt") || nameLower.contains("bt")
                    } ?: bondedDevices.first()
                }
                
                // Cancels any running discovery before connecting. Any exception here, including a
                // missing scan permission, is swallowed so it cannot stop the print.
                try {
                    bAdapter.cancelDiscovery()
                } catch (e: Exception) {
                }
                
                // Connexion directe Bluetooth SPP 80mm
                var connected = false
                try {
                    // First attempt: the socket is looked up by the SPP service UUID. connected is
                    // set only after connect() returns.
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    socket.connect()
                    connected = true
                } catch (e1: Exception) {
                    // The failed socket is closed before socket is reassigned, so the first socket
                    // is not left open.
                    try {
                        socket?.close()
                    } catch (e2: Exception) {}
                    
                    // Methode alternative port 1 (canal RFCOMM standard)
                    try {
                        // Fallback: createRfcommSocket is looked up by reflection and called with
                        // channel 1, skipping the service lookup. Any failure, including the
                        // method not existing on the device's class, just leaves connected false.
                        val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        socket = method.invoke(device, 1) as BluetoothSocket
                        socket.connect()
                        connected = true
                    } catch (e3: Exception) {
                        connected = false
                    }
                }
                
                // Reached only when both attempts failed. The message shows the device name, or
                // its address when the name is null.
                if (!connected) {
                    throw Exception("Impossible de se connecter a ${device.name ?: device.address}. Assurez-vous que l'imprimante est allumee et non connectee a un autre appareil.")
                }
                
                // connected becomes true only after a socket was assigned and its connect()
                // returned, so socket is non-null here.
                outputStream = socket!!.getOutputStream()
                
                // Construction des octets ESC/POS de ladite facture
                val printBytes = build80mmEscPosTicket(data)
                
                // Envoi physique direct des octets a l'imprimante thermique 80mm
                outputStream.write(printBytes)
                outputStream.flush()
                
                // Pause de 700 ms pour laisser l'imprimante traiter son buffer avant la fermeture
                Thread.sleep(700)
                // The Promise is resolved before the finally block closes the stream and socket,
                // so JavaScript can see success just before the connection is released.
                promise.resolve("Ticket 80mm imprime avec succes sur ${device.name ?: device.address} !")
                
            } catch (e: Exception) {
                // Catches both the Exceptions thrown with French messages above and platform
                // errors. Only a null message falls back to the generic text.
                promise.reject("PRINT_ERROR", e.message ?: "Echec de l'impression sur l'imprimante 80mm.")
            } finally {
                // Closes the stream, then the socket, each in its own try so that a failure on one
                // still closes the other. Either may be null when the failure came before it was
                // set.
                try {
                    outputStream?.close()
                } catch (e: Exception) {}
                try {
                    socket?.close()
                } catch (e: Exception) {}
            }
        }.start()
    }

    /**
     * Keeps a strong reference to the WebView of the latest printSystemHtml call, so it stays
     * reachable after the UI lambda returns. Each call overwrites it, and nothing here clears it.
     */
    private var activePrintWebView: android.webkit.WebView? = null
    
    /**
     * Loads htmlContent into a WebView that is never added to a layout. Once the page has loaded,
     * it opens the system print dialog for it under jobName. It resolves as soon as the dialog is
     * started, not when anything prints.
     */
    @ReactMethod
    fun printSystemHtml(jobName: String, htmlContent: String, promise: Promise) {
        // Either lookup can return null when no activity is available. Without one there is no
        // context for the WebView or the print service.
        val activity = getCurrentActivity() ?: reactContext.getCurrentActivity()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activité indisponible.")
            return
        }
        
        // A WebView has to be created and driven on the UI thread, so construction and loading run
        // in this block. Errors thrown later inside the page callback are caught by its own try.
        activity.runOnUiThread {
            try {
                val webView = android.webkit.WebView(activity)
                webView.webViewClient = object : android.webkit.WebViewClient() {
                    // The print adapter is created only once loading has finished, so it renders
                    // the loaded HTML rather than an empty page.
                    override fun onPageFinished(view: android.webkit.WebView, url: String) {
                        try {
                            val printManager = activity.getSystemService(android.content.Context.PRINT_SERVICE) as? android.print.PrintManager
                            if (printManager != null) {
                                val printAdapter = view.createPrintDocumentAdapter(jobName)
                                // Default PrintAttributes leave page size and margins to the print
                                // dialog.
                                printManager.print(jobName, printAdapter, android.print.PrintAttributes.Builder().build())
                                promise.resolve("Fenêtre d'impression PDF / Système ouverte !")
                            } else {
                                promise.reject("NO_PRINT_SERVICE", "Service d'impression Android indisponible.")
                            }
                        } catch (e: Throwable) {
                            promise.reject("PRINT_SYS_ERROR", e.message ?: "Erreur impression système.")
                        }
                    }
                }
                activePrintWebView = webView
                // With a null base URL, relative links and images in htmlContent have nothing to
                // resolve against. Only inline or absolute sources load.
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
            } catch (e: Throwable) {
                promise.reject("PRINT_HTML_ERROR", e.message ?: "Erreur préparation aperçu.")
            }
        }
    }

    // --- Moteur ESC/POS Privé (42 caractères par ligne) ---
    private fun build80mmEscPosTicket(data: ReadableMap): ByteArray {
        // Builds the ticket top to bottom as one byte list: reset and code page, optional logo,
        // company header, reference and client blocks, item table, totals and balances, thank-you
        // line, paper feed and cut. Format commands are inserted as raw bytes between text lines,
        // so each bold or size setting applies to every following line until its reset.
        val os = ArrayList<Byte>()
        // Characters per line at normal width. addRow2 and the dividers pad or repeat to this
        // count.
        val width = 42 // Nombre de caracteres par ligne

        // --- INITIALISATION ---
        os.addAll(byteArrayOf(0x1B, 0x40).toList()) // ESC @ (Initialiser l'imprimante)
        os.addAll(byteArrayOf(0x1B, 0x74, 0x00).toList()) // ESC t 0 (Page de code 0)

        // --- LOGO NATIF via GS v 0 ---
        os.addAll(byteArrayOf(0x1B, 0x61, 0x01).toList()) // ESC a 1 (Center alignment)
        // The logo is an optional base64 image string. Any failure from decoding to rasterizing is
        // swallowed by the outer catch, and the ticket then prints without a logo.
        val companyLogo = if (data.hasKey("companyLogo")) data.getString("companyLogo") else null

        if (!companyLogo.isNullOrBlank()) {
            try {
                // Accepts both a data URL and bare base64. When the "base64," marker is present,
                // only the part after it is decoded.
                val base64Data = if (companyLogo.contains("base64,")) companyLogo.substringAfter("base64,") else companyLogo
                val cleanBase64 = base64Data.trim()
                // Invalid base64 throws IllegalArgumentException, and bytes that are not an image
                // make decodeByteArray return null. Either way there is no logo.
                val decodedBytes = android.util.Base64.decode(cleanBase64, android.util.Base64.DEFAULT)
                val bmp = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

                if (bmp != null) {
                    try {
                        // Largeur maximale du logo : 288 pixels
                        val maxLogoWidth = 288
                        // Scaling keeps the aspect ratio and fits the image inside 288 by 112
                        // pixels. Small images are enlarged as well as large ones shrunk.
                        val maxLogoHeight = 112

                        // Redimensionnement proportionnel direct
                        val scale = Math.min(maxLogoWidth.toFloat() / bmp.width.toFloat(), maxLogoHeight.toFloat() / bmp.height.toFloat())
                        // Example: a 130x100 image gives scale min(288/130, 112/100) = 1.12, so
                        // 145x112. Each side is at least 8 pixels, and the width is then rounded
                        // up to 152, the next multiple of 8.
                        val targetWidth = maxOf(8, (bmp.width * scale).toInt())
                        val targetHeight = maxOf(8, (bmp.height * scale).toInt())

                        // Imposer une largeur multiple de 8 complet pour l'octet-dimension GS v 0 (évite les artefacts s'il n'est pas dividable par 8)
                        val alignedWidth = (targetWidth + 7) / 8 * 8

                        // The canvas has the aligned width and is filled with white first. The
                        // extra columns and any transparent pixels therefore read as light and
                        // print no dots.
                        val scaledBmp = android.graphics.Bitmap.createBitmap(alignedWidth, targetHeight, android.graphics.Bitmap.Config.ARGB_8888)
                        try {
                            val canvas = android.graphics.Canvas(scaledBmp)
                            canvas.drawColor(android.graphics.Color.WHITE)

                            // Centrer horizontalement à l'intérieur de ladite zone blanche
                            val offset = (alignedWidth - targetWidth) / 2
                            // In the 145-wide example the offset is (152 - 145) / 2 = 3, so the
                            // image fills columns 3 to 147.
                            val dest = android.graphics.Rect(offset, 0, offset + targetWidth, targetHeight)
                            canvas.drawBitmap(bmp, null, dest, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))

                            // Bytes per raster row, each byte covering 8 horizontal pixels; 152
                            // pixels give 19.
                            val logoBitWidthBytes = alignedWidth / 8

                            // Détection automatique de la zone utile (auto-crop vertical) pour supprimer les marges
                            // blanches en haut et en bas du logo.
                            val pixels = IntArray(alignedWidth * targetHeight)
                            // Reads all pixels once into an array indexed y * alignedWidth + x.
                            // Both the crop scan and the bit packing use this array.
                            scaledBmp.getPixels(pixels, 0, alignedWidth, 0, 0, alignedWidth, targetHeight)
                            // A pixel counts as ink when its luma is below this value. The scan
                            // and the packing use the same test, so the crop matches what prints.
                            val threshold = 185
                            var topY = targetHeight
                            var bottomY = -1
                            // Finds the first and last rows that hold ink, and each row scan stops
                            // at its first ink pixel. topY starts past the last row and bottomY
                            // before the first, so the two only cross when some row is dark.
                            for (y in 0 until targetHeight) {
                                var rowDark = false
                                for (x in 0 until alignedWidth) {
                                    val pix = pixels[y * alignedWidth + x]
                                    val r = android.graphics.Color.red(pix)
                                    val g = android.graphics.Color.green(pix)
                                    val b = android.graphics.Color.blue(pix)
                                    // Integer weighted sum of the channels divided by 1000, giving
                                    // a brightness from 0 to 255. Alpha is ignored, which has no
                                    // effect once the image is drawn onto white.
                                    val luma = (299 * r + 587 * g + 114 * b) / 1000
                                    if (luma < threshold) {
                                        rowDark = true
                                        break
                                    }
                                }
                                if (rowDark) {
                                    if (y < topY) topY = y
                                    if (y > bottomY) bottomY = y
                                }
                            }

                            // False only when no row has ink, as with an all-white image. In that
                            // case no image command is emitted.
                            if (bottomY >= topY) {
                                // Marge haute/basse de 2 pixels pour ne pas rogner le logo.
                                val paddingPx = 2
                                // Example: ink rows 10 to 90 in a 112-row image crop to rows 8 to
                                // 92, a height of 85. The bounds are clamped to 0 and targetHeight
                                // - 1.
                                val cropY1 = maxOf(0, topY - paddingPx)
                                val cropY2 = minOf(targetHeight - 1, bottomY + paddingPx)
                                val cropHeightPx = cropY2 - cropY1 + 1

                                // Générer le flux ESC/POS de l'image GS v 0 à partir de la zone cropée verticale
                                val logoCmd = java.io.ByteArrayOutputStream()
                                logoCmd.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00)) // GS v 0, mode normal
                                // Width in bytes and height in dots follow as two-byte
                                // little-endian values, low byte first; 19 and 85 give 19, 0, 85,
                                // 0.
                                logoCmd.write(logoBitWidthBytes and 0xFF)
                                logoCmd.write((logoBitWidthBytes shr 8) and 0xFF)
                                logoCmd.write(cropHeightPx and 0xFF)
                                logoCmd.write((cropHeightPx shr 8) and 0xFF)

                                // Packs rows top to bottom within the crop. Each output byte holds
                                // 8 adjacent pixels, with the leftmost pixel in the most
                                // significant bit.
                                for (y in cropY1..cropY2) {
                                    val rowStart = y * alignedWidth
                                    for (i in 0 until logoBitWidthBytes) {
                                        var byte = 0
                                        for (bit in 0 until 8) {
                                            val x = i * 8 + bit
                                            val pix = pixels[rowStart + x]
                                            val r = android.graphics.Color.red(pix)
                                            val g = android.graphics.Color.green(pix)
                                            val b = android.graphics.Color.blue(pix)
                                            val luma = (299 * r + 587 * g + 114 * b) / 1000
                                            if (luma < threshold) {
                                                // A dark pixel sets its bit, and a set bit prints a
                                                // dot; loop bit 0 maps to 0x80 and bit 7 to 0x01.
                                                byte = byte or (0x80 shr bit)
                                            }
                                        }
                                        logoCmd.write(byte)
                                    }
                                }

                                os.addAll(logoCmd.toByteArray().toList())
                                os.add(0x0A) // Petit Line Feed de sécurité après le raster d'image
                            }
                        } finally {
                            // Both bitmaps are recycled in finally blocks, so their memory is
                            // released even if packing throws. The packed bytes are already stored
                            // in logoCmd.
                            scaledBmp.recycle()
                        }
                    } finally {
                        bmp.recycle()
                    }
                }
            } catch (e: Throwable) {
                // Logo ignoré en cas d'erreur
            }
        }
        
        // Reset alignment for textual content
        os.addAll(byteArrayOf(0x1B, 0x61, 0x01).toList()) // ESC a 1 (Center)
        
        // --- EN-TÊTE (Nom Entreprise en gras) ---
        os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList()) // ESC E 1 (Bold ON)
        os.addAll(byteArrayOf(0x1D, 0x21, 0x11).toList()) // GS ! 17 (Double height & width)
        val companyName = if (data.hasKey("companyName")) data.getString("companyName") else null
        // A missing, null or blank name prints no header line, but the size and bold settings are
        // still reset below.
        val cName = if (!companyName.isNullOrBlank()) companyName else ""
        if (cName.isNotBlank()) {
            addLine(os, cleanAscii(cName))
        }
        os.addAll(byteArrayOf(0x1D, 0x21, 0x00).toList()) // GS ! 0 (Reset size)
        os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList()) // ESC E 0 (Bold OFF)

        // NIF, Telephone et adresse d'émission
        val companyNif = if (data.hasKey("companyNif")) data.getString("companyNif") else null
        if (!companyNif.isNullOrBlank()) {
            addLine(os, cleanAscii(companyNif))
        }
        
        val companyPhone = if (data.hasKey("companyPhone")) data.getString("companyPhone") else null
        if (!companyPhone.isNullOrBlank()) {
            addLine(os, "Tel : $companyPhone")
        }
        
        val companyAddress = if (data.hasKey("companyAddress")) data.getString("companyAddress") else null
        if (!companyAddress.isNullOrBlank()) {
            addLine(os, cleanAscii(companyAddress))
        }

        // --- BANDEAU REFERENCE DE LIVRAISON ---
        os.addAll(byteArrayOf(0x1B, 0x61, 0x00).toList()) // ESC a 0 (Left alignment)
        // Left alignment holds until the footer switches back to center, so the space padding in
        // addRow2 lines up the columns across the 42-character width.
        addDoubleDivider(width, os)
        
        // Bloc Référence
        val orderNumberVal = if (data.hasKey("orderNumber")) data.getString("orderNumber") else null
        // Order number and date fall back to empty strings. The title row and the "Date :" row are
        // printed even when these are empty.
        val orderNumberStr = orderNumberVal ?: ""
        
        val dateVal = if (data.hasKey("date")) data.getString("date") else null
        val dateStr = dateVal ?: ""
        
        val commercialVal = if (data.hasKey("commercialName")) data.getString("commercialName") else null
        val commercialName = if (!commercialVal.isNullOrBlank()) commercialVal else ""
        
        val clientVal = if (data.hasKey("clientName")) data.getString("clientName") else null
        // Three cases: an absent key prints "Client Passage", a key present but null prints an
        // empty name after "CLIENT : ", and any other value prints the given name.
        val clientName = if (data.hasKey("clientName")) clientVal ?: "" else "Client Passage"
        
        val clientPhoneVal = if (data.hasKey("clientPhone")) data.getString("clientPhone") else null
        val clientPhone = if (!clientPhoneVal.isNullOrBlank()) clientPhoneVal else ""
        
        val clientAddressVal = if (data.hasKey("clientAddress")) data.getString("clientAddress") else null
        val clientAddress = if (!clientAddressVal.isNullOrBlank()) clientAddressVal else ""
        
        val titleVal = if (data.hasKey("documentTitle")) data.getString("documentTitle") else null
        val docTitle: String = if (!titleVal.isNullOrBlank()) titleVal else "Bon de Livraison :"

        // Ligne en gras évidente
        os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList()) // Bold ON
        // Bold wraps only this row. If the title plus the number exceed the width, addRow2 splits
        // it into two lines, and both are bold.
        addRow2(width, os, docTitle, orderNumberStr)
        os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList()) // Bold OFF

        addRow2(width, os, "Date :", dateStr)
        if (commercialName.isNotBlank()) {
            addRow2(width, os, "Commercial :", commercialName)
        }
        
        addDivider(width, os)

        // --- BANDEAU CLIENT : nom, téléphone et adresse ---
        os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList()) // Bold ON
        addLine(os, "CLIENT : $clientName")
        os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList()) // Bold OFF
        
        if (clientPhone.isNotBlank()) {
            addLine(os, "Tel : $clientPhone")
        }
        if (clientAddress.isNotBlank()) {
            addLine(os, "Adresse : $clientAddress")
        }

        addDoubleDivider(width, os)

        // --- BANDEAU TABLEAU ARTICLES ---
        os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList()) // Bold ON
        addRow2(width, os, "ARTICLE", "TOTAL (DT)")
        os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList()) // Bold OFF
        
        addDivider(width, os)

        // Insertion boucle des articles
        if (data.hasKey("lines")) {
            // A missing or null "lines" array leaves the table empty between its dividers, and
            // null entries inside it are skipped.
            val lines = data.getArray("lines")
            if (lines != null) {
                for (i in 0 until lines.size()) {
                    val line = lines.getMap(i)
                    if (line != null) {
                        val itemNameRaw = line.getString("name")
                        val itemName = cleanAscii(itemNameRaw ?: "Article")
                        
                        // Quantities and prices are strings printed as given, with no arithmetic.
                        // A null value becomes "1" for qty and "0.000" for price and total.
                        val qtyVal = line.getString("qty")
                        val qty = qtyVal ?: "1"
                        
                        // Récupération du prix unitaire (utilise priceTTC si présent, sinon priceHT, sinon 0)
                        val priceVal = if (line.hasKey("priceTTC")) {
                            line.getString("priceTTC")
                        } else {
                            line.getString("priceHT")
                        }
                        // priceTTC wins whenever its key exists. If its value is null, this
                        // fallback applies rather than priceHT.
                        val priceStr = priceVal ?: "0.000"
                        
                        val totalVal = line.getString("totalTTC")
                        var total = totalVal ?: "0.000"

                        // Nom complet sur la première ligne
                        addLine(os, itemName)
                        
                        // Quantité + Prix unitaire en dessous, totalTTC à droite
                        val detailStr = "   $qty x $priceStr"
                        
                        // Ajoute l'unité DT si aucune unité n'est présente
                        if (!total.contains("DT") && !total.contains("TND") && !total.contains("Colis")) {
                            // Same unit rule as withUnit: "12.500" becomes "12.500 DT", while "3
                            // Colis" is left as it is.
                            total = "$total DT"
                        }
                        // Example: qty "2", price "6.250" and total "12.500 DT" give "   2 x
                        // 6.250", 21 spaces, then the total, filling one 42-character line.
                        addRow2(width, os, detailStr, total)
                    }
                }
            }
        }

        addDivider(width, os)

        // --- BANDEAU BAS : Totaux (Timbre, TTC, Encaissement, Reste) ---
        val timbreVal = if (data.hasKey("timbreFiscal")) data.getString("timbreFiscal") else null
        val timbreStr = if (!timbreVal.isNullOrBlank()) timbreVal else ""
        
        val totalVal = if (data.hasKey("totalTTC")) data.getString("totalTTC") else null
        // Unlike the other totals, an empty total is kept as is. The net row is therefore always
        // printed, showing the unit alone when no total is given.
        val totalTTCStr = totalVal ?: ""
        
        val paidVal = if (data.hasKey("paidAmount")) data.getString("paidAmount") else null
        val paidAmountStr = if (!paidVal.isNullOrBlank()) paidVal else ""
        
        val remainingVal = if (data.hasKey("remainingAmount")) data.getString("remainingAmount") else null
        val remainingAmountStr = if (!remainingVal.isNullOrBlank()) remainingVal else ""
        
        val oldBalanceVal = if (data.hasKey("clientOldBalance")) data.getString("clientOldBalance") else null
        val oldBalanceStr = if (!oldBalanceVal.isNullOrBlank()) oldBalanceVal else ""
        
        val newBalanceVal = if (data.hasKey("clientNewBalance")) data.getString("clientNewBalance") else null
        val newBalanceStr = if (!newBalanceVal.isNullOrBlank()) newBalanceVal else ""

        // Si timbre, l'ajouter en lignes secondaires
        var timbreNum = 0.0
        try {
            // Units are stripped before parsing, so "1.000 DT" gives 1.0. Empty or unparsable
            // text, including a comma decimal such as "1,000", throws and leaves 0, which hides
            // the row. The printed value is still the original string, with its unit added by
            // withUnit.
            timbreNum = timbreStr.replace("TND", "").replace("DT", "").trim().toDouble()
        } catch (e: Exception) {}
        
        if (timbreNum > 0) {
            addRow2(width, os, "Timbre Fiscal :", withUnit(timbreStr))
        }
        
        addDoubleDivider(width, os)
        
        // Net à payer en gros
        val finalTTC = withUnit(totalTTCStr)
        
        os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList()) // Bold ON
        // Only the height is enlarged here, so the character count per line stays 42 and the
        // padding from addRow2 still fits.
        os.addAll(byteArrayOf(0x1D, 0x21, 0x01).toList()) // Double height
        addRow2(width, os, "NET A PAYER TTC :", finalTTC)
        os.addAll(byteArrayOf(0x1D, 0x21, 0x00).toList()) // Reset size
        os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList()) // Bold OFF

        addDoubleDivider(width, os)
        
        // Règlement client
        var paidNum = 0.0
        try {
            paidNum = paidAmountStr.replace("TND", "").replace("DT", "").trim().toDouble()
        } catch (e: Exception) {}
        
        // Paid and remaining amounts print only when they parse to a number above 0, with the same
        // unit stripping as the stamp. Old and new balances print whenever they are non-blank,
        // even at zero.
        if (paidNum > 0) {
            addRow2(width, os, "Montant Encaisse :", withUnit(paidAmountStr))
        }
        
        var remNum = 0.0
        try {
            remNum = remainingAmountStr.replace("TND", "").replace("DT", "").trim().toDouble()
        } catch (e: Exception) {}
        
        if (remNum > 0) {
            addRow2(width, os, "Reste a Payer :", withUnit(remainingAmountStr))
        }
        
        // Solde client
        if (oldBalanceStr.isNotBlank()) {
            addRow2(width, os, "Ancien Solde :", withUnit(oldBalanceStr))
        }
        if (newBalanceStr.isNotBlank()) {
            os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList())
            addRow2(width, os, "Nouveau Solde :", withUnit(newBalanceStr))
            os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList())
        }
        
        addDoubleDivider(width, os)

        // Pied de page
        os.addAll(byteArrayOf(0x1B, 0x61, 0x01).toList()) // Center alignment
        os.addAll(byteArrayOf(0x1B, 0x45, 0x01).toList()) // Bold ON
        addLine(os, "Merci pour votre confiance !")
        os.addAll(byteArrayOf(0x1B, 0x45, 0x00).toList()) // Bold OFF

        // --- Avance papier avant la coupe ---
        for (i in 0 until 4) {
            // Each 0x0A is the same line feed that addLine ends with, so this adds four empty
            // lines of paper.
            os.add(0x0A)
        }

        // GS V 0 (Coupe totale)
        os.addAll(byteArrayOf(0x1D, 0x56, 0x00).toList())
        
        // GS V 65 0 (Coupe partielle)
        os.addAll(byteArrayOf(0x1D, 0x56, 0x41, 0x00).toList())

        return os.toByteArray()
    }

    // --- Outils de mise en page ---
    private fun addText(os: ArrayList<Byte>, text: String) {
        // Cleans the text, then encodes it as ISO-8859-1. Characters that charset cannot represent
        // are replaced by the encoder instead of throwing.
        val clean = cleanAscii(text)
        val charset = charset("ISO-8859-1")
        os.addAll(clean.toByteArray(charset).toList())
    }

    /**
     * Each line written through here ends in exactly one line feed. The default empty text gives a
     * blank line.
     */
    private fun addLine(os: ArrayList<Byte>, text: String = "") {
        addText(os, text)
        os.add(0x0A)
    }

    /**
     * Repeats char width times, so a single-character char fills exactly one line.
     */
    private fun addDivider(width: Int, os: ArrayList<Byte>, char: String = "-") {
        addLine(os, char.repeat(width))
    }

    private fun addDoubleDivider(width: Int, os: ArrayList<Byte>) {
        addLine(os, "=".repeat(width))
    }

    /**
     * Lays out a left and a right column across width characters: "Date :" (6) and "15.500 DT" (9)
     * get 27 spaces between them. When the two leave no room (spaceCount 0 or less), col1 gets its
     * own line and col2 is right-aligned on the next one. A col2 longer than width gets no indent.
     */
    private fun addRow2(width: Int, os: ArrayList<Byte>, col1: String, col2: String) {
        val cleanCol1 = cleanAscii(col1)
        val cleanCol2 = cleanAscii(col2)
        val spaceCount = width - cleanCol1.length - cleanCol2.length
        if (spaceCount > 0) {
            addLine(os, cleanCol1 + " ".repeat(spaceCount) + cleanCol2)
        } else {
            addLine(os, cleanCol1)
            val indent = width - cleanCol2.length
            addLine(os, " ".repeat(maxOf(0, indent)) + cleanCol2)
        }
    }

    /**
     * Appends " DT" unless the text already contains "DT", "TND" or "Colis". The check is
     * case-sensitive, so "dt" still gets the unit.
     */
    private fun withUnit(s: String): String {
        if (s.contains("DT") || s.contains("TND") || s.contains("Colis")) {
            return s
        }
        return "$s DT"
    }

    /**
     * Maps the listed accented letters, the curly apostrophe and the two dashes to plain ASCII,
     * and leaves every other character unchanged. Each replacement swaps one character for one, so
     * lengths stay the same. Running it twice, as addRow2 followed by addText does, gives the same
     * result.
     */
    private fun cleanAscii(str: String): String {
        return str.replace("é", "e")
            .replace("è", "e")
            .replace("ê", "e")
            .replace("ë", "e")
            .replace("É", "E")
            .replace("È", "E")
            .replace("Ê", "E")
            .replace("à", "a")
            .replace("â", "a")
            .replace("ä", "a")
            .replace("À", "A")
            .replace("Â", "A")
            .replace("î", "i")
            .replace("ï", "i")
            .replace("Î", "I")
            .replace("ô", "o")
            .replace("ö", "o")
            .replace("Ô", "O")
            .replace("ù", "u")
            .replace("û", "u")
            .replace("ü", "u")
            .replace("ç", "c")
            .replace("Ç", "C")
            .replace("’", "'")
            .replace("—", "-")
            .replace("–", "-")
    }

    /**
     * Always returns exactly length characters: longer text is cut and shorter text is padded with
     * spaces on the right, so "ab" with 4 gives "ab  ".
     */
    private fun padRight(str: String, length: Int): String {
        if (str.length >= length) {
            return str.substring(0, length)
        }
        return str + " ".repeat(length - str.length)
    }

    /**
     * Mirror of padRight with padding on the left: "ab" with 4 gives "  ab", and "abcdef" gives
     * "abcd".
     */
    private fun padLeft(str: String, length: Int): String {
        if (str.length >= length) {
            return str.substring(0, length)
        }
        return " ".repeat(length - str.length) + str
    }

    /**
     * Only the first connection attempt in printTicket80mm uses this UUID; the reflection fallback
     * uses a fixed channel instead.
     */
    companion object {
        // UUID standard du profil Bluetooth SPP
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
