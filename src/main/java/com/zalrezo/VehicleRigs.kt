/*
 * Keeps vehicle rigs keyed by their top-level json name, filled by load or by the first call to
 * of, which reads the file only while the map is still null.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import java.io.File

/** vehicle rigs by id, parsed once and cached. */
object VehicleRigs {
    private var rigs: Map<String, VehicleRig>? = null

    /** parse all rigs from the json text. */
    fun load(text: String) {
        rigs = JsonReader().parse(text).associate { it.name to VehicleRig(it.name, it) }
    }

    fun of(id: String): VehicleRig? {
        if (rigs == null) {
            val handle = Gdx.files?.internal("data/vehicles.json")
            val file = listOf("assets/data/vehicles.json", "../assets/data/vehicles.json").map(::File).firstOrNull(File::exists)
            when {
                handle?.exists() == true -> load(handle.readString())
                // Disk paths count only when Gdx.files is null; if the internal file is missing,
                // rigs become empty and every lookup returns null.
                handle == null && file != null -> load(file.readText())
                else -> rigs = emptyMap()
            }
        }
        return rigs!![id]
    }
}
