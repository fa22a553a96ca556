package com.zalrezo

/*One field or building placed on the farm, by its top-left tile.*/
class Placed(val id: Int, val type: String, var x: Int, var y: Int) {
    val jobs = arrayListOf<Job>()

    val shelf = arrayListOf<String>()
    var slots = 4

    val animals = arrayListOf<Animal>()
    var picks = 0
    var ruined = false
    var crop: String? = null; var plantedAt = 0L
//      Grow time of the planted crop; 0 or less falls back to the crop's own minutes.
    var growMs = 0L
    var wrapped = false
    var flip = false
    var lastCrop: String? = null

    var buildEnd = 0L

    fun building(now: Long) = buildEnd > now

    fun active(now: Long) = !building(now) && !wrapped && !ruined

/*Upgrade tier; speed() reads the matching upgrade.*/
    var tier = 1

    val upgradable: Boolean
        get() = def.cat == Cat.FACTORY || def.animal != null

//  Speed of the highest upgrade whose tier is not above this one.
    fun speed() = Content.upgrades.lastOrNull { it.tier <= tier }?.speed ?: 1f

    /**
     * 0 while nothing is planted. A 30-minute crop with no growMs ripens 1,800,000 ms after
     * planting.
     */
    fun ripeAt() = if (crop != null) plantedAt + (if (growMs > 0) growMs else (Content.crops.getValue(crop!!).minutes * 60_000).toLong()) else 0L

    fun isRipe(now: Long) = crop != null && now >= ripeAt()

    val isOrchard get() = def.orchard != null

    fun withered() = isOrchard && crop == null

    /**
     * Half-open ranges: a 2×2 building at (3, 4) covers x 3–4 and y 4–5.
     */
    fun covers(tx: Int, ty: Int) = tx in x until x + def.w && ty in y until y + def.d

    val def: BuildingDef
        get() = Content.building(type)
}
