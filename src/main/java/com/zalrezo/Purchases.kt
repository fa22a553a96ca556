/*
 * Keeps a cloud record of each player's purchases and takes back grants for purchases that are
 * marked voided. report writes one document per purchase under purchases/uid/items. clawBack
 * queries the voided documents and hands them to clawBackDocs, which revokes each grant once and
 * flags the document clawed. Both need Cloud.uid and Cloud.backend to be set.
 */
package com.zalrezo

object Purchases {
    /**
     * Passed as the batch size of the voided-purchase query.
     */
    private const val BATCH = 20

    private fun noop(i: Int) {
    }

    private fun clawBackDocs(
        farm: Farm,
        backend: CloudBackend,
        uid: String,
        onDone: (Int) -> Unit,
        docs: List<Pair<String, Map<String, Any?>>>,
    ) {
        var count = 0
        for (doc in docs) {
            val docId = doc.first
            val data = doc.second
            val clawed = data["clawed"]
            // Documents already flagged clawed are skipped, so a repeated run does not revoke them
            // again. A document without a string product is skipped and left unflagged.
            if (clawed != true) {
                val product = data["product"] as? String ?: continue
                val gave = (data["gave"] as? Map<String, Any?>) ?: emptyMap()
                // Missing amounts count as 0 through num, so gave {coins: 50} revokes 50 coins and
                // 0 cash.
                Store.revoke(farm, product, num(gave["coins"]), num(gave["cash"]))
                backend.put("${items(uid)}/$docId", mapOf("clawed" to true))
                count++
            }
        }
        // onDone runs here only when at least one document was clawed.
        if (count > 0) {
            onDone(count)
        }
    }

    private fun items(uid: String): String {
        return "purchases/$uid/items"
    }

    // Stored amounts may come back as numbers or as strings.
    private fun num(value: Any?): Int {
        if (value is Number) {
            return value.toInt()
        }
        // A string such as "12" gives 12, while "1.5", null and other types give 0.
        if (value is String) {
            val parsed = value.toIntOrNull()
            if (parsed != null) {
                return parsed
            }
        }
        return 0
    }

    // Revokes what every purchase marked voided in the cloud granted, and marks it clawed.
    fun clawBack(farm: Farm, onDone: (Int) -> Unit = { noop(it) }) {
        val uid = Cloud.uid
        if (uid == null) {
            onDone(0)
            return
        }
        val backend = Cloud.backend
        if (backend == null) {
            onDone(0)
            return
        }
        // The filter matches voided documents whether or not they are already clawed, which is why
        // clawBackDocs checks the flag.
        backend.query(
            items(uid),
            listOf(Triple("voided", "==", true)),
            null,
            false,
            BATCH
        ) { docs -> clawBackDocs(farm, backend, uid, onDone, docs) }
    }

    // Records a purchase and what it granted under the player's purchase items.
    fun report(id: String, token: String?, gave: Triple<Int, Int, *>) {
        // Without a token, a signed-in uid or a backend, nothing is recorded.
        if (token != null) {
            val uid = Cloud.uid
            if (uid != null) {
                val backend = Cloud.backend
                if (backend != null) {
                    val path = "${items(uid)}/${Store.grantKey(id, token)}"
                    // Amounts are stored as Long under coins and cash, the keys that clawBackDocs
                    // reads back through num.
                    val coins = mapOf("coins" to gave.first.toLong(), "cash" to gave.second.toLong())
                    val data = mapOf(
                        "product" to id,
                        "token" to token,
                        "at" to backend.serverTime,
                        "ver" to Host.platform.version,
                        "gave" to coins
                    )
                    backend.put(path, data)
                    return
                }
            }
        }
    }
}
