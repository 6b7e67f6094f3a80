/*
 * Connects to a TV's adb daemon over TCP, authenticates with an RSA key pair stored in app files,
 * and runs shell or package-install commands. connect opens the socket, loads the key pair and
 * runs handshake before handing back a client. shell and install call open to get a Stream, which
 * writes chunks and collects output. Every frame goes through send and read as a 24-byte
 * little-endian header plus payload, and socket timeouts are retuned for each phase. All streams
 * share one socket and nextLocalId, so each method drives one stream and reads until that stream's
 * reply arrives.
 */
package app.renriria

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import kotlin.math.min

/**
 * A minimal adb client that speaks the protocol directly over TCP (adb over
 * the network, port 5555 by default): enough to run shell commands and
 * install packages on the TV.
 *
 * The first connection asks the user to allow this phone's key on the TV;
 * once allowed, later connections need no prompt.
 *
 * Wireless-debugging pairing (ports that answer with STLS) is not supported.
 */
class AdbClient private constructor(
    private val socket: Socket,
    private val keys: KeyPair
) : Closeable {

    /**
     * Wrapped in DataInputStream so readFully can take exactly the header and payload lengths.
     */
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = socket.getOutputStream().buffered()
    /**
     * Largest payload the TV accepts. It stays 4096 until handshake replaces it with the clamped
     * value from the TV's CNXN, and install sizes its chunks from it.
     */
    private var maxData = 4096
    /**
     * Local stream ids start at 1 and grow with each open. Replies are matched to a stream by
     * comparing arg1 with this id.
     */
    private var nextLocalId = 1

    /** Run [command] in the TV's shell; returns its output. */
    fun shell(command: String): String = open("exec:$command").readAll()

    /**
     * Install [apk] (exactly [size] bytes) over the command socket, reporting
     * bytes written through [progress]. Returns the trimmed output of the
     * install command. `-r` replaces an existing install.
     */
    fun install(apk: InputStream, size: Long, progress: (Long) -> Unit): String {
        // -S gives the installer the exact byte count to expect on the stream's input.
        val stream = open("exec:cmd package install -r -S $size")
        // The chunk is the smaller of the TV's limit and 64 KiB, e.g. 262144 gives 65536 and 4096
        // gives 4096.
        val buf = ByteArray(min(maxData, 64 * 1024))
        var sent = 0L
        // Each chunk's OKAY may take a while while the TV stores data, so waits get 60 s.
        socket.soTimeout = 60_000
        while (sent < size) {
            // Never asks for more than remains, e.g. size 10000 with a 4096-byte buffer reads
            // 4096, 4096, then 1808.
            val n = apk.read(buf, 0, min(buf.size.toLong(), size - sent).toInt())
            if (n < 0) break // input ended before the announced size
            stream.write(buf, n)
            sent += n
            progress(sent)
        }
        socket.soTimeout = 120_000 // allow time for the install to finish
        // Waits for the command to close the stream; output gathered during the writes is
        // included.
        return stream.readAll().trim()
    }

    override fun close() {
        // Close errors are dropped so close can be called from failure paths without masking the
        // original exception.
        runCatching { socket.close() }
    }

    // --- connection ---

    private fun handshake(onApprovalNeeded: () -> Unit) {
        // The connect request carries our protocol version and maximum payload; the banner ends in
        // a NUL.
        send(CNXN, VERSION, MAX_PAYLOAD, "host::\u0000".toByteArray())
        // Together the two flags make authentication a three-step ladder: signature, then public
        // key, then failure.
        var sentRsa = false // signature already sent
        var keyOffered = false
        while (true) {
            val msg = try {
                read()
            } catch (e: SocketTimeoutException) {
                // After the key was offered, a timeout means the prompt went unanswered.
                throw AdbException(
                    if (keyOffered) "The TV didn't allow the connection (no answer to the prompt)."
                    else "The TV didn't answer."
                )
            }
            when (msg.cmd) {
                CNXN -> {
                    // The TV's limit is clamped, e.g. 1048576 becomes 262144 and 512 becomes 1024.
                    // CNXN ends the handshake.
                    maxData = msg.arg1.coerceIn(1024, MAX_PAYLOAD)
                    return
                }
                AUTH -> when (msg.arg0) {
                    AUTH_TOKEN -> {
                        if (!sentRsa) {
                            // First try silently: the TV may already trust this key.
                            send(AUTH, AUTH_SIGNATURE, 0, sign(msg.data))
                            sentRsa = true
                        } else if (!keyOffered) {
                            // The TV doesn't know this key: offer it and wait
                            // for the user to allow it on the TV.
                            val pub = keys.public as RSAPublicKey
                            send(AUTH, AUTH_RSAPUBLICKEY, 0, publicKeyString(pub))
                            keyOffered = true
                            // Gives the user 90 s to answer the prompt on the TV before the read
                            // times out.
                            socket.soTimeout = 90_000
                            onApprovalNeeded()
                        } else {
                            throw AdbException("The TV rejected this phone's key.")
                        }
                    }
                    else -> {}
                }
                // STLS means the port wants a TLS upgrade, which this client does not speak.
                STLS -> throw AdbException(
                    "This port needs wireless-debugging pairing. " +
                        "Use the TV's \"Network debugging\" (port 5555) instead."
                )
                else -> {} // not ours to handle
            }
        }
    }

    /**
     * Encrypting with the private key under PKCS#1 padding produces a raw signature over the
     * DigestInfo prefix followed by the token, which stands in for the digest.
     */
    private fun sign(token: ByteArray): ByteArray {
        // adb signs the token inside its fixed SHA-1 DigestInfo (RSA/ECB/PKCS1).
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keys.private)
        cipher.update(SHA1_DIGEST_INFO)
        return cipher.doFinal(token)
    }

    private fun open(service: String): Stream {
        // The id is taken before sending, so every open gets a distinct one even if it is refused.
        val localId = nextLocalId++
        send(OPEN, localId, 0, "$service\u0000".toByteArray())
        while (true) {
            val msg = read()
            // Frames for other ids are skipped, as are unmatched commands for this id.
            if (msg.arg1 != localId) continue
            when (msg.cmd) {
                // arg0 of the OKAY is the TV's id for this stream, used as remoteId in every later
                // frame.
                OKAY -> return Stream(localId, msg.arg0)
                CLSE -> throw AdbException("The TV refused: $service")
            }
        }
    }

    /**
     * Holds one open stream. out accumulates everything the command prints, and closed flips once
     * the TV sends CLSE.
     */
    private inner class Stream(private val localId: Int, private val remoteId: Int) {
        private val out = StringBuilder()
        private var closed = false

        /**
         * Write one chunk and wait for the TV's OKAY, collecting any output
         * that arrives in the meantime.
         */
        fun write(data: ByteArray, len: Int) {
            // len limits the frame to the filled part of the buffer.
            send(WRTE, localId, remoteId, data, len)
            while (true) {
                val msg = read()
                if (msg.arg1 != localId && msg.cmd != CNXN) continue // other stream's chatter
                when (msg.cmd) {
                    WRTE -> {
                        // Output from the command can arrive before the chunk's OKAY.
                        out.append(String(msg.data))
                        // Each output frame is acknowledged so the TV keeps sending.
                        send(OKAY, localId, remoteId)
                    }
                    OKAY -> return
                    // A CLSE during upload means the command ended early, so its output becomes
                    // the error message.
                    CLSE -> {
                        closed = true
                        throw AdbException(
                            out.toString().trim().ifBlank { "The TV closed the connection." }
                        )
                    }
                }
            }
        }

        /**
         * Loops until CLSE and returns all output. If write already saw CLSE, this returns at once
         * without reading.
         */
        fun readAll(): String {
            while (!closed) {
                val msg = read()
                if (msg.arg1 != localId) continue
                when (msg.cmd) {
                    WRTE -> {
                        out.append(String(msg.data))
                        send(OKAY, localId, remoteId)
                    }
                    CLSE -> {
                        closed = true
                        // Answering CLSE closes the stream on both ends.
                        send(CLSE, localId, remoteId)
                    }
                }
            }
            return out.toString()
        }
    }

    // --- frames: 6 little-endian ints + payload, checksum = payload byte sum ---

    private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = EMPTY, len: Int = data.size) {
        // The checksum is the sum of unsigned payload bytes, e.g. 0xff and 0x01 give 256.
        var sum = 0
        for (i in 0 until len) sum += data[i].toInt() and 0xff
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        // The last field is the bitwise NOT of cmd, which read checks on incoming frames.
        header.putInt(cmd).putInt(arg0).putInt(arg1).putInt(len).putInt(sum).putInt(cmd.inv())
        output.write(header.array())
        if (len > 0) output.write(data, 0, len)
        // Output is buffered, so each frame is flushed for the TV to see it before we wait for an
        // answer.
        output.flush()
    }

    private fun read(): Msg {
        val hdr = ByteArray(24)
        input.readFully(hdr)
        val b = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int
        val arg0 = b.int
        val arg1 = b.int
        val len = b.int
        b.int // checksum — ignored on read
        val magic = b.int
        // A magic that is not ~cmd means the peer is not speaking this framing.
        if (magic != cmd.inv()) throw AdbException("Not an adb connection.")
        // Rejects negative lengths and caps payloads at 16 MiB before allocating the buffer.
        if (len < 0 || len > 16 * 1024 * 1024) throw AdbException("Bad adb message.")
        val data = ByteArray(len)
        input.readFully(data)
        return Msg(cmd, arg0, arg1, data)
    }

    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    companion object {
        const val DEFAULT_PORT = 5555
        private const val MAX_PAYLOAD = 256 * 1024

        /**
         * Packs four ASCII characters little-endian, so the int written by send puts the letters
         * on the wire in their written order.
         */
        private fun code(s: String): Int =
            s[0].code or (s[1].code shl 8) or (s[2].code shl 16) or (s[3].code shl 24)

        private val CNXN = code("CNXN")
        private val AUTH = code("AUTH")
        private val OPEN = code("OPEN")
        private val OKAY = code("OKAY")
        private val CLSE = code("CLSE")
        private val WRTE = code("WRTE")
        private val STLS = code("STLS")

        private const val VERSION = 0x01000001
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3

        /**
         * Prefix fed to the cipher ahead of the token in sign.
         */
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14
        )
        private val EMPTY = ByteArray(0)

        /**
         * Parse the "host[:port]" address box. Returns `null` for an empty
         * entry or an unusable port; a missing port means the standard one.
         */
        fun parseAddress(addr: String): Pair<String, Int>? {
            val a = addr.trim()
            if (a.isEmpty()) return null
            // Examples: "tv:5556" gives ("tv", 5556), "tv" gives ("tv", 5555), "tv:abc" and "tv:0"
            // give null, and ":5555" or "fe80::1" are kept whole as host with port 5555.
            val colon = a.lastIndexOf(':')
            // Exactly one colon splits host from port; otherwise the whole
            // entry is taken as the host.
            if (colon <= 0 || a.indexOf(':') != colon) return a to DEFAULT_PORT
            val port = a.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return null
            return a.substring(0, colon) to port
        }

        /**
         * Open a connection to the TV at [host]:[port]. Blocks on the network; call
         * off the main thread. [onApprovalNeeded] runs (on this thread) when the
         * TV starts waiting for the user to allow this phone's key.
         */
        fun connect(
            ctx: Context,
            host: String,
            port: Int,
            onApprovalNeeded: () -> Unit
        ): AdbClient {
            val socket = Socket()
            try {
                // Waits at most 5 s to reach the TV; any failure becomes one user-facing message.
                socket.connect(InetSocketAddress(host, port), 5_000)
            } catch (e: Exception) {
                runCatching { socket.close() }
                throw AdbException("Can't reach $host:$port. Is Network debugging on?")
            }
            // 10 s read timeout for the handshake, unless the key prompt extends it.
            socket.soTimeout = 10_000
            socket.tcpNoDelay = true
            val client = AdbClient(socket, keyPair(ctx))
            try {
                client.handshake(onApprovalNeeded)
                // After the handshake, ordinary commands get 15 s per read.
                socket.soTimeout = 15_000
            } catch (e: Exception) {
                client.close()
                // AdbException passes through unchanged; other errors are wrapped so callers catch
                // one type.
                throw ((e as? AdbException) ?: AdbException(e.message ?: "Connection failed"))
            }
            return client
        }

        /**
         * Load this phone's adb key pair from app storage, generating and
         * saving a new one on first use or when the stored one can't be read.
         */
        @Synchronized
        fun keyPair(ctx: Context): KeyPair {
            // The private key is stored PKCS#8-encoded and the public key X.509-encoded, matching
            // the specs used to read them back.
            val priv = File(ctx.filesDir, "adbkey")
            val pub = File(ctx.filesDir, "adbkey.pub")
            if (priv.exists() && pub.exists()) {
                try {
                    val factory = KeyFactory.getInstance("RSA")
                    return KeyPair(
                        factory.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                        factory.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes()))
                    )
                } catch (_: Exception) {
                    // fall through: regenerate
                }
            }
            val gen = KeyPairGenerator.getInstance("RSA")
            // 2048-bit RSA with public exponent 65537.
            gen.initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
            val kp = gen.generateKeyPair()
            priv.writeBytes(kp.private.encoded)
            pub.writeBytes(kp.public.encoded)
            return kp
        }

        /**
         * adb's public-key encoding: a 524-byte little-endian struct (word
         * count, -1/n mod 2^32, the 64 modulus words, R^2 mod n, and the
         * exponent), base64'd, followed by " name" and a NUL.
         */
        fun publicKeyString(key: RSAPublicKey): ByteArray {
            val two32 = BigInteger.ONE.shiftLeft(32)
            val n = key.modulus
            // n0inv is -n⁻¹ mod 2^32, computed from the lowest 32 bits of the modulus.
            val n0inv = n.mod(two32).modInverse(two32).negate().mod(two32).toInt()
            // R = 2^2048 for a 2048-bit key, so R² mod n is 2^4096 mod n.
            val rr = BigInteger.ONE.shiftLeft(4096).mod(n)
            // 524 bytes = 4 (word count) + 4 (n0inv) + 256 (modulus) + 256 (R²) + 4 (exponent).
            val buf = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(64).putInt(n0inv)
            // Modulus then R², each written as 64 little-endian 32-bit words, least significant
            // word first.
            for (i in 0 until 64) buf.putInt(n.shiftRight(32 * i).mod(two32).toInt())
            for (i in 0 until 64) buf.putInt(rr.shiftRight(32 * i).mod(two32).toInt())
            buf.putInt(key.publicExponent.toInt())
            // Spaces become underscores so the key's name stays one token after the single
            // separating space.
            val name = "renriria@" + Build.MODEL.replace(' ', '_')
            return ("${Base64.encodeToString(buf.array(), Base64.NO_WRAP)} $name\u0000")
                .toByteArray()
        }

    }
}
