package com.zalrezo

import com.badlogic.gdx.Gdx
import kotlin.math.max
import kotlin.math.min

/**
 * Player-to-player market. Each published listing is a cloud document
 * "market/{seller}_{slot}"; buyers query the open documents, friends'
 * listings first, then the newest ones from anyone.
 */
object PlayerMarket {
  const val MAX_LOTS = 24

  const val REFRESH = 60_000L
  const val SYNC = 300_000L
  const val DUE_SYNC = 15_000L

  var on = false
  var onSold: ((name: String, item: String, qty: Int, price: Int) -> Unit)? = null

  val lots = ArrayList<PlayerLot>()

  /** Bumped after every callback handled on the UI thread, so views can notice changes. */
  var version = 0
    private set

  private var lastLoad = 0L
  private var lastSync = 0L
  private var buying = false
  private val closing = HashSet<Int>()
  private var lastMark = 0L

  private val backend get() = Cloud.backend
  private fun me(): String? = Cloud.uid

  fun available(farm: Farm): Boolean =
    on && Cloud.online && farm.market.open()

  /** Buys [lot]. The price is taken up front and refunded if the purchase fails. */
  fun buy(farm: Farm, lot: PlayerLot, onDone: (Result) -> Unit) {
    val uid = me() ?: run { onDone(Result.Fail("offline")); return }
    val backend = backend ?: run { onDone(Result.Fail("offline")); return }
    cannot(farm, lot)?.let { onDone(it); return }
    if (lot.seller == uid) { onDone(Result.Fail("no")); return }
    if (buying) { onDone(Result.Fail("busy")); return }
    buying = true
    // Coins are taken before the fetch, so a second purchase cannot spend the same coins; every
    // failure path below goes through fail, which refunds them.
    farm.coins -= lot.price
    val path = "market/${lot.id}"
    // Refunds the price and reports why the purchase failed.
    val fail = { why: String ->
      farm.coins += lot.price
      buying = false
      if (why == "sold") lot.sold = true
      onDone(Result.Fail(why))
    }
    backend.fetch(path) { ok, snap ->
      ui {
        when {
          !ok -> fail("offline")
          // The document must still be open under the same mark and price the buyer saw; a
          // missing, closed or repriced listing is reported as sold and refunded.
          snap == null || snap["open"] != true ||
              readLong(snap, "n") != lot.mark || readInt(snap, "price") != lot.price ->
            fail("sold")
          else -> backend.put(path, mapOf(
              "n" to lot.mark, "price" to lot.price.toLong(),
              "open" to false, "buyer" to uid,
              "buyerName" to farm.friends.name, "buyerFace" to farm.friends.face,
              "boughtAt" to backend.serverTime,
            )) { written ->
              ui {
                // A rejected write is treated as another buyer having got there first, so the
                // price is refunded.
                if (!written) {
                  fail("sold")
                } else {
                  buying = false
                  lot.sold = true
                  farm.add(lot.item, lot.qty)
                  farm.bump("market_bought")
                  farm.bump("market_bought_player")
                  if (lot.friend) farm.friends.bonds.add("u:${lot.seller}", 3)
                  Track.ev("market_player_buy", "item" to lot.item,
                    "qty" to lot.qty, "price" to lot.price, "friend" to lot.friend)
                  onDone(Result.Ok)
                }
              }
            }
        }
      }
    }
  }

  /** Null when [lot] can be bought, else the reason it cannot. */
  fun cannot(farm: Farm, lot: PlayerLot): Result.Fail? {
    val market = farm.market
    val item = Content.items[lot.item] ?: return Result.Fail("no")
    return when {
      lot.sold -> Result.Fail("sold")
      !market.catalog().contains(lot.item) -> Result.Fail("level", item.level)
      farm.coins < lot.price -> Result.Fail("coins", lot.price)
      !market.storageFree(lot.item, lot.qty) -> Result.Fail("barn")
      else -> null
    }
  }

  /** Marks this player's document for [slot] closed, then deletes it. */
  private fun close(slot: Int, mark: Long, onDone: (Boolean) -> Unit) {
    val uid = me() ?: run { onDone(false); return }
    val backend = backend ?: run { onDone(false); return }
    // Only one close or withdraw may run per slot; a second request for the same slot fails at
    // once.
    if (!closing.add(slot)) { onDone(false); return }
    val path = path(uid, slot)
    backend.put(path,
      mapOf("open" to false, "gone" to true, "n" to mark)) { ok ->
        if (ok) backend.delete(path)
        ui {
          closing.remove(slot)
          onDone(ok)
        }
      }
  }

  private fun path(uid: String, slot: Int) = "market/${uid}_$slot"

  /** Syncs own listings when any are published and the last sync is at least 30 s old. */
  fun look(farm: Farm) {
    // Syncs at most once every 30 s, and only while something is published.
    if (farm.market.publishedCount() > 0 && System.currentTimeMillis() - lastSync >= 30_000L) sync(farm)
  }

  /** Rebuilds the lot list from friends' open listings and the newest open listings. */
  fun load(farm: Farm, force: Boolean = false) {
    if (me() == null || !available(farm)) return
    val backend = backend ?: return
    val now = System.currentTimeMillis()
    // Within REFRESH ms of the last load, a non-empty list is kept unless force is set.
    if (!force && now - lastLoad < REFRESH && lots.isNotEmpty()) return
    lastLoad = now

    // At most 30 friend ids go into the "in" query.
    val neighbours = Social.friends.map { it.uid }.take(30)
    val byId = LinkedHashMap<String, PlayerLot>()
    // Number of queries still to answer.
    var open = if (neighbours.isEmpty()) 1 else 2
    val onRows = { rows: List<Pair<String, Map<String, Any?>>> ->
      ui {
        // The first row seen for an id wins, and rows that fail validation are dropped.
        for ((id, d) in rows) if (id !in byId) lotOf(farm, id, d)?.let { byId[id] = it }
        if (--open == 0) {
          lots.clear()
          lots.addAll(byId.values
            .sortedWith(compareBy({ !it.friend }, { -it.at }))
            .take(MAX_LOTS))
        }
      }
    }
    if (neighbours.isNotEmpty()) backend.query("market",
      listOf(Triple("seller", "in", neighbours), Triple("open", "==", true)),
      null, false, 30, onRows)
    backend.query("market", listOf(Triple("open", "==", true)), "at", true, 30, onRows)
  }

  /** Loads older open listings from other players, keeping up to 8 friends' lots. */
  fun more(farm: Farm, onDone: (Boolean) -> Unit = {}) {
    if (me() == null || !available(farm)) return
    val backend = backend ?: return
    // The oldest non-friend lot is the cursor; a time of 0 means there is nothing to page from.
    val last = lots.filter { !it.friend }.minOfOrNull { it.at } ?: 0L
    if (last <= 0L) {
      // Nothing to page from: do a full load instead.
      load(farm, true)
      onDone(true)
      return
    }
    // Stamping lastLoad keeps a plain load from overwriting the page for REFRESH ms.
    lastLoad = System.currentTimeMillis()
    backend.query("market", listOf(Triple("open", "==", true),
      Triple("at", "<", backend.time(last))),
      "at", true, 30) { rows ->
        ui {
          val known = lots.map { it.id }.toSet()
          val fresh = rows.mapNotNull { (id, d) -> lotOf(farm, id, d) }
            .filter { !it.friend && it.id !in known }
          if (fresh.isEmpty()) {
            // No older lots: start over from the newest.
            load(farm, true)
            onDone(true)
            return@ui
          }
          // For example, 8 friends' lots plus 30 older ones are cut to MAX_LOTS, so 24 remain.
          val neighbours = lots.filter { it.friend }.take(8)
          lots.clear()
          lots.addAll((neighbours + fresh).take(MAX_LOTS))
          Track.ev("market_more", "lots" to fresh.size)
          onDone(false)
        }
    }
  }

  internal fun lotOf(farm: Farm, doc: String, d: Map<String, Any?>): PlayerLot? {
    val seller = d["seller"] as? String ?: return null
    if (seller.equals(me()) || d["open"] != true) return null
    val slot = readInt(d, "slot")
    // The document id must match the seller and slot fields, or the document is ignored.
    if (!doc.equals("${seller}_$slot")) return null
    val item = readStr(d, "item")
    val qty = readInt(d, "qty")
    val price = readInt(d, "price")
    val market = farm.market
    // Quantity must be 1..Market.MAX_QTY and the price 1..maxPrice for that item and quantity.
    if (!market.tradable(item) || qty !in 1..Market.MAX_QTY ||
        price !in 1..market.maxPrice(item, qty)) return null
    val sellerName = Social.clean(readStr(d, "name")).ifBlank { "?" }
    val sellerFace = Social.faceOf(seller, readStr(d, "face"))
    val level = readInt(d, "level")
    val mark = readLong(d, "n")
    val at = readLong(d, "at")
    val friend = Social.isFriend(seller)
    return PlayerLot(doc, seller, sellerName, sellerFace, level, item, qty, price, mark, at, friend)
  }

  /** Publishes the listing in [slot] under a fresh mark; rolls it back locally if the write fails. */
  fun publish(farm: Farm, slot: Int) {
    val uid = me() ?: return
    val backend = backend ?: return
    if (!available(farm)) return
    val market = farm.market
    // The mark strictly increases even if the clock repeats or steps back: with lastMark 1000 and
    // a clock reading of 990, the mark is 1001.
    val mark = max(System.currentTimeMillis(), lastMark + 1)
    lastMark = mark
    if (!market.publish(slot, mark, Clock.now())) return
    val listing = market.listings[slot] ?: return
    backend.put(path(uid, slot), mapOf(
      "seller" to uid, "slot" to slot.toLong(),
      "name" to farm.friends.name, "face" to farm.friends.face,
      "level" to farm.level.toLong(),
      "item" to listing.item, "qty" to listing.qty.toLong(),
      "price" to listing.price.toLong(), "n" to mark,
      "open" to true, "at" to backend.serverTime,
    ), false) { ok -> ui {
      if (ok) Track.ev("market_offer",
        "item" to listing.item, "qty" to listing.qty, "price" to listing.price)
      else { market.unpublish(slot, mark); lastSync = 0L }
    } }
  }

  /** Pulls the listing in [slot] off the market. [onDone] gets
   *  "ok", "sold", "offline", "busy" or "error". */
  fun withdraw(farm: Farm, slot: Int, onDone: (String) -> Unit) {
    val market = farm.market
    val mark = market.listings.getOrNull(slot)?.pub ?: 0L
    // A pub of 0 means nothing is published in this slot, so there is nothing to withdraw.
    if (mark == 0L) { onDone("ok"); return }
    val uid = me() ?: run { onDone("offline"); return }
    val backend = backend ?: run { onDone("offline"); return }
    if (!closing.add(slot)) { onDone("busy"); return }
    val path = path(uid, slot)
    val done = { r: String ->
      closing.remove(slot)
      onDone(r)
    }
    // A closed document with a buyer is a sale to settle, not a plain withdraw.
    val settled = { d: Map<String, Any?> ->
      if (d["buyer"] is String) {
        sold(farm, slot, mark, d)
        done("sold")
      } else {
        market.unpublish(slot, mark)
        backend.delete(path)
        done("ok")
      }
    }
    backend.fetch(path) { ok, snap ->
      ui {
        when {
          !ok -> done("offline")
          // A missing document or a different mark means the cloud no longer holds this listing,
          // so only the local copy is dropped.
          snap == null || readLong(snap, "n") != mark -> {
            market.unpublish(slot, mark)
            done("ok")
          }
          snap["open"] != true -> settled(snap)
          else -> backend.put(path, mapOf(
            "open" to false, "gone" to true, "n" to mark)) { closed ->
              ui {
                if (closed) {
                  market.unpublish(slot, mark)
                  backend.delete(path)
                  done("ok")
                } else {
                  // The close failed: read again to see whether a buyer got there first.
                  backend.fetch(path) { ok2, again ->
                    ui {
                      if (ok2 && again != null && readLong(again, "n") == mark && again["open"] != true) {
                        settled(again)
                      } else if (ok2 && (again == null || readLong(again, "n") != mark)) {
                        market.unpublish(slot, mark)
                        done("ok")
                      } else {
                        done(if (ok2) "error" else "offline")
                      }
                    }
                  }
                }
              }
            }
        }
      }
    }
  }

  /** Syncs own listings, sooner while one of them is due. */
  fun tick(farm: Farm) {
    if (me() == null || farm.market.publishedCount() == 0) return
    val now = Clock.now()
    val due = farm.market.listings.any { l -> l != null && l.due(now) }
    // A due listing shortens the wait from SYNC (5 min) to DUE_SYNC (15 s).
    if (System.currentTimeMillis() - lastSync < if (due) DUE_SYNC else SYNC) return
    sync(farm)
  }

  fun sync(farm: Farm) {
    val uid = me() ?: return
    val backend = backend ?: return
    lastSync = System.currentTimeMillis()
    backend.query("market", listOf(Triple("seller", "==", uid)),
      null, false, 12) { rows ->
        ui { settle(farm, rows) }
      }
  }

  /** Reconciles this player's own market documents with the local
   *  listings, then withdraws the listings that are due. */
  internal fun settle(farm: Farm, rows: List<Pair<String, Map<String, Any?>>>) {
    val uid = me() ?: return
    val market = farm.market
    for ((docId, d) in rows) {
      val slot = docId.removePrefix("${uid}_").toIntOrNull() ?: continue
      // The id must round-trip exactly: "uid_03" parses to slot 3, but it is skipped because it
      // differs from "uid_3".
      if (docId != "${uid}_$slot" || slot in closing) continue
      val mark = readLong(d, "n")
      val mine = market.listings.getOrNull(slot)
      // A mark of 0 never counts as matching the local listing.
      val known = mine != null && mark != 0L && mine.pub == mark
      when {
        d["open"] == true && known -> Unit
        // An open document the local listings don't know is stale.
        d["open"] == true -> close(slot, mark) { }
        // A closed document with a buyer, for a listing this player still holds, is a sale to
        // settle.
        known && d["buyer"] is String -> sold(farm, slot, mark, d)
        else -> {
          if (known) market.unpublish(slot, mark)
          backend?.delete(path(uid, slot))
        }
      }
    }
    val now = Clock.now()
    for (slot in 0 until Market.MAX_SLOTS) {
      val l = market.listings[slot] ?: continue
      if (l.due(now)) withdraw(farm, slot) { }
    }
  }

  private fun sold(farm: Farm, slot: Int, mark: Long, d: Map<String, Any?>) {
    val uid = me() ?: return
    val buyer = d["buyer"] as? String ?: return
    val buyerName = Social.clean(readStr(d, "buyerName")).ifBlank { "?" }
    val buyerFace = Social.faceOf(buyer, readStr(d, "buyerFace"))
    // A missing or zero boughtAt falls back to the local time.
    val stamp = readLong(d, "boughtAt").let { if (it > 0) it else System.currentTimeMillis() }
    // Never settle the sale later than the local clock.
    val settledAt = min(stamp, Clock.now())
    val listing = farm.market.boughtByPlayer(slot, mark,
      buyerName, buyerFace, settledAt)
    // The document is deleted even when boughtByPlayer returns null, so a sale is not settled
    // twice.
    backend?.let { it.delete("market/${uid}_$slot") }
    if (listing == null) return
    var linked = false
    if (Social.isFriend(buyer)) {
      farm.friends.bonds.add("u:$buyer", 3)
      linked = true
    }
    // The log key is built from the mark, so each listing logs one sale entry.
    Social.log("m:$mark", stamp, "sold", buyer, buyerName, buyerFace, listing.price)
    Track.ev("market_player_sold", "item" to listing.item,
      "qty" to listing.qty, "price" to listing.price, "friend" to linked)
    onSold?.let { it(buyerName, listing.item, listing.qty, listing.price) }
  }

  private fun readInt(d: Map<String, Any?>, key: String): Int =
    (d[key] as? Number)?.toInt() ?: 0

  private fun readLong(d: Map<String, Any?>, key: String): Long =
    (d[key] as? Number)?.toLong() ?: 0L

  private fun readStr(d: Map<String, Any?>, key: String): String =
    d[key] as? String ?: ""

  /**
   * Unlike reset, forget also clears lastMark and bumps version, and it leaves buying and closing
   * as they are.
   */
  fun forget() {
    lots.clear()
    lastLoad = 0L
    lastSync = 0L
    lastMark = 0L
    version++
  }

  /** Clears the cached lots and pending state; version and lastMark are kept. */
  internal fun reset() {
    lots.clear()
    lastLoad = 0L
    lastSync = 0L
    buying = false
    closing.clear()
  }

  /**
   * Callbacks are posted to the render thread when an app exists and run inline otherwise; version
   * is bumped after each block either way.
   */
  private fun ui(block: () -> Unit) {
    val app = Gdx.app
    if (app != null) app.postRunnable {
      block()
      version++
    }
    else {
      block()
      version++
    }
  }
}
