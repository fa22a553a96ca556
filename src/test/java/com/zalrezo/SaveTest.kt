/*
 * Save round trip and backup recovery. A farm is put through ticks, feeding, production, a brick
 * road, a greenhouse purchase, a calendar claim and XP, then written and read back. Writing it
 * again must give identical text. SaveStore loads the KEY_PREV backup when KEY_MAIN does not
 * parse, and storing that farm keeps the backup readable.
 */
package com.zalrezo

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences
import com.badlogic.gdx.files.FileHandle
import com.zalrezo.FarmTest.Companion.HOUR
import com.zalrezo.FarmTest.Companion.T0
import com.zalrezo.FarmTest.Companion.built
import com.zalrezo.FarmTest.Companion.fresh
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SaveTest {
    @get:Rule val dir = TemporaryFolder()

    @Test fun aPlayedFarmReadsBackTheSame() {
        val f = fresh()
        f.level = 22; f.coins = 40_000
        f.tick(T0)
        val barn = built(f, "cow_barn")
        f.feed(barn, 1, T0 + HOUR)
        val mill = built(f, "feed_mill")
        f.produce(mill, mill.def.recipes.first(), T0 + HOUR)
        // Scans the 22 by 22 tiles from (27, 23) for the first tile that takes a road.
        val (x, y) = (27 until 49).flatMap { x -> (23 until 45).map { x to it } }.first { (x, y) -> f.canLayRoad(x, y) }
        assertEquals(Result.Ok, f.layRoad(x, y, Farm.BRICK))
        f.green.buy(T0)
        f.claimCalendar(Market.localDay(T0))
        f.addXp(500)
        val text = Save.write(f)
        val back = Save.read(text)
        // Matching rewritten text covers every saved field, not only those asserted below.
        assertEquals(text, Save.write(back))
        assertEquals(f.coins, back.coins)
        assertEquals(f.placed.size, back.placed.size)
        assertEquals(Farm.BRICK, back.roadKind(x, y))
        assertEquals(1, back.green.plots())
    }

    @Test fun aFarmRecoveredFromTheBackupKeepsThatBackupWhenItIsNextSaved() {
        val prefs = Lwjgl3Preferences(FileHandle(File(dir.root, "prefs")))
        prefs.putString(SaveStore.KEY_PREV, Save.write(fresh().apply { level = 12 }))
        // The main save cannot be parsed, so load has to fall back on the backup.
        prefs.putString(SaveStore.KEY_MAIN, "{ not a save")
        val store = SaveStore(prefs)
        val back = store.load()!!
        assertEquals(12, back.level)
        store.store(back, T0, sync = true)
        // After the store, KEY_PREV still reads as a level 12 farm.
        assertEquals(12, Save.read(prefs.getString(SaveStore.KEY_PREV)).level)
    }
}
