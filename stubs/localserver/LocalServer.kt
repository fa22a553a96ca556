package localserver

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.RandomAccessFile
import java.io.Serializable
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

/**
 * Stand-in for the game's server (what Firestore, Firebase Auth and Cloud Functions keep on
 * Google's side): documents and accounts in one local file. The setting `firebase.server` (a
 * system property) names the file, by default `~/.zalrezo/server.bin`, so every run of the game
 * on this machine shares one server. Each call reads the file, and a write stores it again, under
 * a file lock.
 */
object LocalServer {
    class State : Serializable {
        /** Document path to its fields. */
        val docs = HashMap<String, HashMap<String, Any?>>()
        /** Account id to its linked Google e-mail, or null for a guest. */
        val users = HashMap<String, String?>()
        /** The device (setting `firebase.device`) to the account signed in there. */
        val devices = HashMap<String, String>()
    }

    private val file: File
        get() = File(System.getProperty("firebase.server")
            ?: File(System.getProperty("user.home"), ".zalrezo/server.bin").path)

    fun <T> read(block: (State) -> T): T = use(false, block)

    fun <T> write(block: (State) -> T): T = use(true, block)

    @Synchronized
    private fun <T> use(store: Boolean, block: (State) -> T): T {
        val f = file.absoluteFile
        f.parentFile?.mkdirs()
        RandomAccessFile(File(f.path + ".lock"), "rw").use { lock ->
            lock.channel.lock().use {
                val state = if (f.length() > 0) {
                    ObjectInputStream(f.inputStream().buffered()).use { it.readObject() as State }
                } else State()
                val result = block(state)
                if (store) {
                    val tmp = File(f.path + ".tmp")
                    ObjectOutputStream(tmp.outputStream().buffered()).use { it.writeObject(state) }
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
                return result
            }
        }
    }

    /** The server runs on this machine: an emulator address must be a local one. */
    fun checkLocal(host: String) {
        require(InetAddress.getByName(host).isLoopbackAddress) { "not this machine: $host" }
    }

    /** An unsigned token in the shape of a JWT, carrying [claims]. */
    fun token(claims: Map<String, String>): String {
        val body = claims.entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." +
            enc.encodeToString(body.toByteArray()) + "."
    }

    /** The claims of a [token]. */
    fun claims(token: String): Map<String, String> {
        val body = runCatching { String(Base64.getUrlDecoder().decode(token.split('.')[1])) }.getOrNull()
            ?: return emptyMap()
        return Regex("\"([^\"]*)\":\"([^\"]*)\"").findAll(body).associate { it.groupValues[1] to it.groupValues[2] }
    }
}
