package com.zalrezo

/**
 * One placeable building definition.
 *
 * @param id identifier; also the sprite key, except for fields
 * @param minutes build time; 0 needs no construction
 */
class BuildingDef(
    val id: String,
    val en: String,
    val cat: Cat,
    val level: Int,
    val cost: Int,
    val pop: Int,
    val cap: Int,
    val limit: Int,
    val w: Int,
    val d: Int,
    val minutes: Float,
    val xp: Int,
    val symbol: String?,
    /** Every recipe this building offers; empty if it makes nothing. */
    val recipes: List<Recipe>,
    val animal: AnimalDef?,
    val feature: String?,
    val restore: Cost? = null,
    val event: Boolean = false,
    val beauty: Int = 0,
    val orchard: OrchardDef? = null,
    val isle: Int = 0,
    /** Defaults to half the build cost. */
    val resale: Int = cost / 2) {

    /** Whether it has any recipes. */
    val makes get() = recipes.isNotEmpty()

    /**
     * A zero or negative build time counts as needing no construction.
     */
    val needsConstruction get() = minutes > 0
    /**
     * Fields share the soil sprite instead of using their id, so the id is not a sprite key for
     * them.
     */
    val sprite get() = if (isField) "field_soil" else id
    val isField get() = id == "field"
}
