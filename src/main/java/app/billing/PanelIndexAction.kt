/*
 * Holds one integer, size, and one untyped payload, data, whose meaning depends on a fixed kind
 * code set by the constructor. Most methods switch on kind or cast data to one expected type.
 * Depending on that setup, an instance can be a growable long list, a char buffer that can go back
 * to a shared pool, a reader of length-prefixed integers, a decryptor for two key layouts, a
 * hasher of text shingles, a billing request sender, a JSON logger, a task continuation or a URL
 * callback. A method that casts data throws ClassCastException when the instance was built for a
 * different kind.
 */
package app.billing

import adconfig.LogConfig
import adlog.AdLog
import adlog.JsonLoggable
import adlog.JsonMaps
import adservices.AdServices
import adsignals.SignalRequest

import android.os.Parcel
import android.util.Base64OutputStream
import android.util.JsonWriter

import androidx.datastore.preferences.protobuf.U_2
import androidx.datastore.preferences.protobuf.j_2

import chars.CharArrayPools
import chars.PoolSizes

import com.google.android.gms.internal.ads.Ex
import com.google.android.gms.internal.ads.F8
import com.google.android.gms.internal.ads.G8
import com.google.android.gms.internal.ads.Ge
import com.google.android.gms.internal.ads.J0_2
import com.google.android.gms.internal.ads.Mf
import com.google.android.gms.internal.ads.Uu
import com.google.android.gms.internal.ads.Yd
import com.google.android.gms.internal.ads.f1_2
import com.google.android.gms.internal.ads.j6
import com.google.android.gms.internal.ads.l5_2
import com.google.android.gms.internal.ads.m6
import com.google.android.gms.internal.ads.mE
import com.google.android.gms.internal.ads.oo
import com.google.android.gms.internal.ads.qa
import com.google.android.gms.internal.ads.tu
import com.google.android.gms.internal.ads.wD
import com.google.android.gms.internal.ads.xs
import com.google.android.gms.internal.ads.zL
import com.google.android.gms.internal.firebase_auth_api.O2_2
import com.google.android.gms.internal.firebase_auth_api.R2_2
import com.google.android.gms.internal.firebase_auth_api.T3
import com.google.android.gms.internal.firebase_auth_api.d1_2
import com.google.android.gms.internal.firebase_auth_api.e3_2
import com.google.android.gms.internal.firebase_auth_api.i4_2
import com.google.android.gms.internal.firebase_auth_api.j7
import com.google.android.gms.internal.firebase_auth_api.o2_2
import com.google.android.gms.internal.firebase_auth_api.p7
import com.google.android.gms.internal.firebase_auth_api.q2_2
import com.google.android.gms.internal.firebase_auth_api.x1
import com.google.android.gms.internal.play_billing.y1_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture

import deque.ArrayQueue
import filter.NameBloomFilter
import futures.AsyncCall
import ipc.BinderProxy
import loaders.FutureSource

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.PriorityQueue
import java.util.regex.Pattern

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The kind field picks the branch in the when-based methods. Methods that switch on nothing assume
 * the constructor stored the matching payload type.
 */
class PanelIndexAction : f1_2, mE, Continuation<Any?, Any>, O2_2, AsyncCall, JsonLoggable {
    /**
     * Count of used slots, read position, retry count, limit or request code, depending on how the
     * instance was built.
     */
    var size: Int = 0
    var data: Any? = null
    /**
     * Fixed at construction. Only data and size change afterwards.
     */
    val kind: Int

    /**
     * Same fields as the next constructor with the first two parameters swapped. Callers choose by
     * argument order.
     */
    constructor(size: Int, data: Any?, kind: Int) {
        this.kind = kind
        this.size = size
        this.data = data
    }

    constructor(data: Any?, size: Int, kind: Int) {
        this.kind = kind
        this.data = data
        this.size = size
    }

    /**
     * The byte parameter only tells this overload apart from the (count, kind) one.
     */
    constructor(kind: Int, marker: Byte) {
        this.kind = kind
        when (kind) {
            15 -> {
            }

            // A one-element list holding null, with size 1 to match.
            17 -> {
                this.size = 1
                this.data = Collections.singletonList<Any?>(null)
            }

            else -> {
                // Eight-byte scratch buffer that readVarLong reads into, so it supports at most
                // seven extra bytes after the first.
                this.data = xs(8)
            }
        }
    }

    constructor(count: Int, kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> {
                // Backing store for getLong, appendLongs and appendZeroLong. size starts at 0, so
                // count is only the starting capacity.
                this.data = LongArray(count)
            }

            else -> {
                // computeHash uses this setup: it uses data as an F8 and size as the queue limit.
                this.data = F8(2)
                this.size = count
            }
        }
    }

    constructor(size: Int, brands: IntArray?) {
        this.kind = 4
        this.size = size
        val list: wD
        // The array is copied, so later changes to the caller's array do not affect this instance.
        // A null array maps to the shared wD.c.
        if (brands != null) {
            val copy = Arrays.copyOf(brands, brands.size)
            list = wD(copy.size, copy)
        } else {
            list = wD.c
        }
        this.data = list
    }

    constructor(data: Mf, which: Int) {
        this.kind = 6
        this.size = which
        // A null payload fails here with NullPointerException instead of later in zzb.
        Objects.requireNonNull(data)
        this.data = data
    }

    constructor(data: tu, which: Int) {
        this.kind = 9
        this.size = which
        Objects.requireNonNull(data)
        this.data = data
    }

    constructor(params: q2_2) {
        this.kind = 12
        this.data = params
        // For the other decrypt branch, size only mirrors params.a and is not read by b.
        this.size = params.a
    }

    constructor(params: x1) {
        this.kind = 11
        this.data = params
        // size is the number of key-material bytes the kind 11 decrypt branch uses: params.a key
        // bytes followed by params.b IV bytes.
        this.size = params.a + params.b
    }

    constructor(list: ArrayList<*>) {
        this.kind = 17
        this.size = 0
        this.data = list
    }

    /**
     * Checks against size, not the array length, so slots past size are out of range even when
     * allocated.
     */
    fun getLong(pos: Int): Long {
        if (pos < 0 || pos >= this.size) {
            throw IndexOutOfBoundsException("Invalid index " + pos + ", size is " + this.size)
        }
        return (this.data as LongArray)[pos]
    }

    fun appendLongs(others: LongArray) {
        // Grows to double the capacity, or to the exact end if that is larger. Example: size 3,
        // capacity 4, appending 5 gives end 8, so the capacity becomes max(8, 8) = 8.
        val end = this.size + others.size
        val current = this.data as LongArray
        if (end > current.size) {
            this.data = Arrays.copyOf(current, maxOf<Int>(current.size + current.size, end))
        }
        System.arraycopy(others, 0, this.data as LongArray, this.size, others.size)
        this.size = end
    }

    fun appendZeroLong() {
        val current = this.data as LongArray
        // Doubles only when full, so growth costs amortised constant time per append.
        if (this.size == current.size) {
            this.data = Arrays.copyOf(current, this.size + this.size)
        }
        (this.data as LongArray)[this.size++] = 0L
    }

    // Variable-length integer: the leading zero bits of the first byte give the count of extra bytes
    @Throws(IOException::class)
    fun readVarLong(input: J0_2): Long {
        // The length is the number of leading zero bits in the first byte. Example: first byte
        // 0x41 has one leading zero, so one extra byte follows. The marker bit 0x40 is cleared,
        // leaving 1. An extra byte 0x02 then gives (1 shl 8) + 2 = 258, and size advances by 2.
        val buffer = this.data as xs
        var index = 0
        input.m(buffer.a, 0, 1, false)
        val firstByte: Int = buffer.a[0].toInt() and 0xFF
        // A zero first byte has no marker bit, so Long.MIN_VALUE is returned as a sentinel and
        // size is not advanced.
        if (firstByte == 0) {
            return Long.MIN_VALUE
        }
        var extraBytes = 0
        var prefixLength: Int
        var mask = 128
        // Shifts the mask right until it hits the highest set bit. extraBytes counts the zero bits
        // passed and prefixLength is one more than that.
        while (true) {
            prefixLength = extraBytes + 1
            if ((firstByte and mask) != 0) {
                break
            }
            mask = mask shr 1
            extraBytes = prefixLength
        }
        var value = (firstByte and mask.inv()).toLong()
        // The remaining bytes go to positions 1 to extraBytes, after the first byte already in
        // position 0.
        input.m(buffer.a, 1, extraBytes, false)
        while (index < extraBytes) {
            index++
            value = (buffer.a[index].toLong() and 0xFFL) + (value shl 8)
        }
        // size counts the total bytes consumed across calls, including the first byte.
        this.size = this.size + prefixLength
        return value
    }

    fun append2(s: String) {
        val length = s.length
        if (length == 0) {
            return
        }
        // The copy happens after ensureCapacity because data may be replaced with a larger array.
        ensureCapacity(this.size, length)
        s.toCharArray(this.data as CharArray, this.size, 0, s.length)
        this.size += length
    }

    fun ensureCapacity(pos: Int, length: Int) {
        val current = this.data as CharArray
        // Uses <= so the buffer grows even when the text would exactly fill it. Growth is based on
        // pos, not the current capacity. Example: pos 10, length 5, capacity 15 grows to max(20,
        // 15) = 20.
        if (current.size <= pos + length) {
            this.data = Arrays.copyOf(
                current, maxOf<Int>(
                    pos shl 1,
                    pos + length
                )
            )
        }
    }

    /**
     * Gives the char array back to the shared pool only while the pool's running total, pool.b,
     * stays under PoolSizes.MAX_TOTAL_CHARS. Otherwise the array is left for garbage collection.
     * Once pooled, the array can be handed to other pool users, so this instance should not write
     * to it again.
     */
    fun recycle() {
        val pool: j_2 = CharArrayPools.shared
        val chars = this.data as CharArray
        // The pool is shared, so reading and updating the total and adding to the queue happen
        // under one lock.
        synchronized(pool) {
            val total = pool.b
            if (chars.size + total < PoolSizes.MAX_TOTAL_CHARS) {
                pool.b = total + chars.size
                (pool.c as ArrayQueue<CharArray>).addLast(chars)
            }
        }
    }

    @Throws(GeneralSecurityException::class)
    override fun b(version: Int, keyMaterial: ByteArray, encryptedBytes: ByteArray): ByteArray {
        when (kind) {
            11 -> {
                // Both branches first drop the leading version bytes. Example: version 5 with a
                // 30-byte input leaves 25 bytes. An input shorter than version throws.
                if (encryptedBytes.size < version) {
                    throw GeneralSecurityException("ciphertext too short")
                }
                val ciphertextWithTag: ByteArray =
                    Arrays.copyOfRange(encryptedBytes, version, encryptedBytes.size)
                val aesGcmKey: x1 = this.data as x1
                // The first aesGcmKey.a bytes of keyMaterial and the following aesGcmKey.b bytes
                // are wrapped separately and set on the builder as c and d. The builder's result
                // goes through p7.c, and its a method receives the remaining bytes and d1_2.P.
                val message: ByteArray = Arrays.copyOf(keyMaterial, aesGcmKey.a)
                val iv: ByteArray = Arrays.copyOfRange(
                    keyMaterial,
                    aesGcmKey.a, aesGcmKey.b + aesGcmKey.a
                )
                val builder = com.google.firebase.messaging.u_2(
                    11,
                    false
                )
                builder.c = null
                builder.d = null
                builder.e = null
                builder.b = aesGcmKey
                builder.c = e3_2(com.google.android.gms.internal.firebase_auth_api.d_2.a(message), 3)
                builder.d = e3_2(com.google.android.gms.internal.firebase_auth_api.d_2.a(iv), 3)
                return p7.c(builder.v())
                    .a(ciphertextWithTag, d1_2.P)
            }

            else -> {
                if (encryptedBytes.size < version) {
                    throw GeneralSecurityException("ciphertext too short")
                }
                val ciphertextAndTag: ByteArray =
                    Arrays.copyOfRange(encryptedBytes, version, encryptedBytes.size)
                val aesCtrJsonEnv = R2_2(10)

                aesCtrJsonEnv.c = null
                aesCtrJsonEnv.d = null
                // In this branch the whole keyMaterial is wrapped as field c together with the
                // q2_2 parameters. The built object then supplies the raw key bytes and the second
                // value for j7.
                aesCtrJsonEnv.b = this.data as q2_2
                aesCtrJsonEnv.c = e3_2(
                    com.google.android.gms.internal.firebase_auth_api.d_2.a(keyMaterial),
                    3
                )
                val aesCtrJson: o2_2 = aesCtrJsonEnv.d()
                val key = j7(
                    (aesCtrJson.W.b as com.google.android.gms.internal.firebase_auth_api.d_2).b(),
                    aesCtrJson.X
                )
                val aad: Array<ByteArray?> =
                    arrayOf<ByteArray?>(
                        d1_2.P
                    )
                val prefix = key.c
                // The data must hold the output prefix plus a 16-byte tag. A wrong prefix is
                // rejected before any cipher work.
                if (ciphertextAndTag.size < prefix.size + 16) {
                    throw GeneralSecurityException("Ciphertext too short.")
                }
                if (!T3.b(prefix, ciphertextAndTag)) {
                    throw GeneralSecurityException("Decryption failed (OutputPrefix mismatch).")
                }
                val localCipher = j7.f_2.get() as Cipher
                // AES-SIV: the synthetic IV is also the authentication tag
                val iv: ByteArray = Arrays.copyOfRange(
                    ciphertextAndTag,
                    prefix.size, prefix.size + 16
                )
                // The tag is kept unmodified for the final comparison. Only the copy used as the
                // counter IV has the top bits of bytes 8 and 12 cleared.
                val ivCopy: ByteArray = iv.clone()
                ivCopy[8] = (ivCopy[8].toInt() and 0x7f).toByte()
                ivCopy[12] = (ivCopy[12].toInt() and 0x7f).toByte()
                localCipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key.b, "AES"),
                    IvParameterSpec(ivCopy)
                )
                val offset = prefix.size + 16
                val length = ciphertextAndTag.size - offset
                var decrypted: ByteArray? = localCipher.doFinal(ciphertextAndTag, offset, length)
                // On the Android runtime, doFinal can return null for empty input. It is replaced
                // with an empty array so the tag step below gets a real plaintext.
                if (length == 0
                    && decrypted == null
                    && "The Android Project" == System.getProperty("java.vendor")
                ) {
                    decrypted = ByteArray(0)
                }
                // The parts to authenticate are d1_2.P followed by the decrypted plaintext, so
                // this array has exactly two entries.
                val tagParts: Array<ByteArray?> = Arrays.copyOf<ByteArray?>(aad, 2)
                tagParts[1] = decrypted
                val tag: ByteArray
                val mac: i4_2 = key.a
                if (tagParts.size == 0) {
                    tag = mac.a(j7.e, 16)
                } else {
                    // The running value starts as the MAC of j7.d. For each part except the last,
                    // it is passed through d1_2.a0 and combined with that part's MAC through
                    // d1_2.L.
                    var outputTag: ByteArray = mac.a(j7.d, 16)
                    for (i in 0 until (tagParts.size - 1)) {
                        var partTag: ByteArray? = tagParts[i]
                        if (partTag == null) {
                            partTag = ByteArray(0)
                        }
                        outputTag = d1_2.L(d1_2.a0(outputTag), mac.a(partTag, 16))
                    }
                    val lastByteArray: ByteArray = tagParts[tagParts.size - 1]!!
                    val XW: ByteArray
                    // A last part of at least 16 bytes has the running value XORed into its final
                    // bytes. A shorter part is padded to 16 bytes with a 0x80 byte after its
                    // content and then combined.
                    if (lastByteArray.size >= 16) {
                        if (lastByteArray.size < outputTag.size) {
                            throw IllegalArgumentException("xorEnd requires a.length >= b.length")
                        }
                        val start = lastByteArray.size - outputTag.size
                        XW = Arrays.copyOf(lastByteArray, lastByteArray.size)
                        for (i in outputTag.indices) {
                            XW[start + i] = (XW[start + i].toInt() xor outputTag[i].toInt()).toByte()
                        }
                    } else {
                        if (lastByteArray.size >= 16) {
                            throw IllegalArgumentException("x must be smaller than a block.")
                        }
                        val paddedXW: ByteArray = Arrays.copyOf(lastByteArray, 16)
                        paddedXW[lastByteArray.size] = (-128).toByte()
                        XW = d1_2.L(paddedXW, d1_2.a0(outputTag))
                    }
                    tag = mac.a(XW, 16)
                }
                // Constant-time comparison of the recomputed tag with the tag taken from the
                // ciphertext. The plaintext is returned only when they match.
                if (!MessageDigest.isEqual(iv, tag)) {
                    throw AEADBadTagException("Integrity check failed.")
                }
                return decrypted!!
            }
        }
    }

    @Throws(IOException::class)
    override fun writeJson(writer: JsonWriter) {
        // Output shape: "params": {"firstline": {"code": size}, ...map entries}. The map entries
        // go inside the params object, after firstline.
        writer.name("params").beginObject()
        writer.name("firstline").beginObject()
        writer.name("code").value(this.size.toLong())
        writer.endObject()
        JsonMaps.writeMap(writer, data as Map<*, *>)
        writer.endObject()
    }

    override fun then(task: Task<Any?>): Any {
        // A failed task starts no request and returns false. A successful one starts a
        // SignalRequest whose retry count is size.
        if (task.isSuccessful) {
            val result = task.result as Ex
            val key = ((data as j6).d() as m6).b()
            val request = SignalRequest(result, key)
            request.retryCount = size
            request.start()
            return true
        }
        return false
    }

    // Hashes rolling six-word shingles of the lowercased lines and Base64-encodes the kept hashes
    fun computeHash(lines: ArrayList<*>): String {
        // Joining the lowercased lines with newlines and then splitting again yields rows.
        // Pattern.split drops trailing empty strings, so input made only of empty lines gives no
        // rows and an empty result.
        val builder = StringBuilder()
        val count = lines.size
        for (i in 0 until count) {
            builder.append((lines[i] as String).lowercase(Locale.US))
            builder.append('\n')
        }
        val rows: Array<String> = Pattern.compile("\n").split(builder.toString())
        var result = ""
        if (rows.size == 0) {
            return ""
        }
        val stream = ByteArrayOutputStream(4096)
        val base64Stream = Base64OutputStream(stream, 10)
        val comparator = com.google.android.gms.internal.ads.d_2(17)
        // limit comes from size, which is also the initial capacity of the PriorityQueue. A size
        // below 1 makes that constructor throw IllegalArgumentException.
        val limit = size
        val queue = PriorityQueue<G8>(limit, comparator)
        for (i in rows.indices) {
            val words = zL.H(rows[i], false)
            if (words.size == 0) {
                continue
            }
            val wordCount = words.size
            // A row with six or more words gets one hash per six-word window. Example: eight words
            // give windows starting at 0, 1 and 2. A shorter non-empty row gets one hash over all
            // its words.
            if (wordCount >= 6) {
                var hash = Yd.C(6, words)
                Yd.s(limit, hash, Yd.u(0, words, 6), 6, queue)
                var start = 1
                while (start < words.size - 5) {
                    val outgoing = zL.l(words[start - 1])
                    val incoming = zL.l(words[start + 5])
                    val shingle = Yd.u(start, words, 6)
                    val power = Yd.x(5, 16785407L)
                    // Rolling update: remove the outgoing word's term weighted by power, multiply
                    // by the same constant, then add the incoming word's term. Every step is
                    // reduced by the same modulus, so each window costs constant work instead of
                    // rehashing six words.
                    val withoutOldest =
                        (hash + 1073807359L - (outgoing + 2147483647L) % 1073807359L * power % 1073807359L) % 1073807359L *
                            16785407L % 1073807359L
                    hash = ((incoming + 2147483647L) % 1073807359L + withoutOldest) % 1073807359L
                    Yd.s(limit, hash, shingle, words.size, queue)
                    start++
                }
                continue
            }
            Yd.s(limit, Yd.C(wordCount, words), Yd.u(0, words, wordCount), wordCount, queue)
        }
        // A PriorityQueue iterator does not go in priority order, so hashes are written in the
        // heap's internal order.
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            try {
                base64Stream.write((data as F8).n(entry.b))
            } catch (e: IOException) {
                LogConfig.level
                AdLog.error("Error while writing hash to byteStream", e)
                // After a write failure no more hashes are written, but the bytes already written
                // are still encoded and returned.
                break
            }
        }
        try {
            // Closing the Base64 stream flushes its last partial group into stream. Reading stream
            // before this would lose the tail.
            base64Stream.close()
        } catch (e: IOException) {
            LogConfig.level
            AdLog.error("HashManager: Unable to convert to Base64.", e)
        }
        try {
            // toString decodes the bytes with the platform default charset. A failure here leaves
            // the result empty.
            stream.close()
            result = stream.toString()
        } catch (e: IOException) {
            LogConfig.level
            AdLog.error("HashManager: Unable to convert to Base64.", e)
        }
        return result
    }

    fun execute(listener: y1_2): String {
        when (kind) {
            0 -> {
                val client = data as BillingClientCore
                // Hands the reconnect to the client with size as the second argument and returns a
                // label naming the operation.
                client.scheduleReconnect(Ge(client, listener), size)
                return "reconnectIfNeeded"
            }

            else -> {
                val client = this.data as TestingBillingClient
                val request: Int = this.size
                try {
                    // A missing override service is turned into an exception so it goes through
                    // the same error path as a failed transaction.
                    if (client.overrideService == null) {
                        throw NullPointerException()
                    }
                    val service = client.overrideService
                    val packageName = client.context.packageName
                    // Unknown request codes fall back to the product-details query. Example:
                    // request 4 sends "CONSUME_ASYNC".
                    val method: String =
                        when (request) {
                            2 -> "LAUNCH_BILLING_FLOW"
                            3 -> "ACKNOWLEDGE_PURCHASE"
                            4 -> "CONSUME_ASYNC"
                            5 -> "IS_FEATURE_SUPPORTED"
                            6 -> "START_CONNECTION"
                            else -> "QUERY_PRODUCT_DETAILS_ASYNC"
                        }
                    // The callback binder is written last, after the package name and method,
                    // matching the order the parcel fields are written in.
                    val resultListener = BillingOverrideCallback(listener)
                    val proxy: BinderProxy = service as com.google.android.gms.internal.play_billing.e_2
                    val parcel: Parcel = proxy.obtainData()
                    parcel.writeString(packageName)
                    parcel.writeString(method)
                    com.google.android.gms.internal.play_billing.d_2.a
                    parcel.writeStrongBinder(resultListener)
                    try {
                        // Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel and the
                        // result comes back only through resultListener.
                        proxy.remote.transact(1, parcel, null, 1)
                    } finally {
                        // The parcel is recycled even when transact throws, so it goes back to the
                        // pool on every path.
                        parcel.recycle()
                    }
                } catch (e: Exception) {
                    // On any failure the error is logged and the listener is still called with 0,
                    // so callers are not left waiting. The returned label is the same either way.
                    client.logBillingError(95, 28, BillingResults.OVERRIDE_FAILURE)
                    com.google.android.gms.internal.play_billing.s_2.i(
                        "BillingClientTesting",
                        "An error occurred while retrieving billing override.",
                        e
                    )
                    listener.a(0)
                }
                return "billingOverrideService.getBillingOverride"
            }
        }
    }

    override fun g(e: Throwable) {
        when (kind) {
            // Instances built around an Mf ignore failures. All other kinds report them under a
            // fixed tag.
            6 -> {
            }

            else -> {
                AdServices.instance.exceptionReporter.report(
                    "BufferingUrlPinger.attributionReportingManager",
                    e
                )
            }
        }
    }

    override fun toString(): String {
        when (kind) {
            2 -> return "ExistenceFilter{count=" + size + ", unchangedNames=" + (data as NameBloomFilter?) + "}"
            // Lists each compatible brand code and the major code, size, both formatted with Uu.a.
            4 -> {
                val brands = data as wD
                val list = ArrayList<String>(brands.b)
                for (i in 0 until brands.b) {
                    list.add(Uu.a(brands.a(i)))
                }
                val major = Uu.a(size)
                val compatible = list.toString()
                return "UnsupportedBrands{major=" + major + ", compatible=" + compatible + "}"
            }

            // Shows only the used part of the buffer, the first size chars.
            15 -> return String(data as CharArray, 0, size)
            else -> return super.toString()
        }
    }

    override fun zza(): Int {
        return size
    }

    override fun zzb(data: Any?) {
        when (this.kind) {
            // Logs size, formatted by U_2.f, with the current time through the Mf payload's e
            // field. The argument is ignored.
            6 -> {
                val formatted: String = U_2.f(this.size)
                val currentTimeMillis = System.currentTimeMillis()
                ((this.data as Mf).e as oo).c(currentTimeMillis, formatted)
            }

            else -> {
                val url: String? = data as String?
                val reference = this.data as tu
                val info = reference.a
                // When info.i0 is false the URL goes straight to the listener. Otherwise it is
                // packed with size and the current time and posted to the manager.
                if (!info.i0) {
                    val listener = reference.c
                    val state = reference.e
                    listener.b(url, info.x0, state, null)
                } else {
                    val d = reference.b.b
                    val disposition = reference.d
                    val time: Long = System.currentTimeMillis()
                    val scoped = l5_2(d, url, this.size, time)
                    val manager = disposition.a
                    manager.a(qa(15, manager, scoped))
                }
            }
        }
    }

    /**
     * Loads with size as the argument and returns the future without waiting for it.
     */
    override fun call(): ListenableFuture<*> {
        return (data as FutureSource).load(this.size)
    }

    private fun reportError(error: Throwable) {
    }
}
