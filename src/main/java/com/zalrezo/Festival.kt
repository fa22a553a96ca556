/*
 * Festival definition whose title and description go through a chain of language fallbacks.
 * Optional sets widen their meaning to "all" when null.
 */
package com.zalrezo

/** A festival definition: when it runs, what it sells, its milestones, its tasks,
 *  its pack and its machine. */
class Festival(
    val id: String, val token: String,
    val starts: List<Long>,
    val daysBefore: Int, val daysAfter: Int,
    val shop: List<ShopItem>,
    val milestones: List<Milestone>,
    val kind: String = "collect",
    val names: Map<String, String> = emptyMap(),
    val descs: Map<String, String> = emptyMap(),
    val earns: Set<String>? = null,
    val rate: Float = 1f,
    val minLevel: Int = 5,
    val fromServer: Boolean = false,
    val tasks: List<EventTask> = emptyList(),
    val pack: EventPack? = Events.defaultPack(shop),
    val machine: EventMachine? = Events.DEFAULT_MACHINE,
    val regions: Set<String>? = null,
) {
    /**
     * Tries the current language, then English. Next it uses this festival's I18n description key,
     * or the generic description key when no key exists for this id.
     */
    fun blurb(): String = descs[I18n.lang] ?: descs["en"]
        ?: I18n.get(if (I18n.has("fest.$id.d")) "fest.$id.d" else "fest.generic.d")
    /**
     * A null earns set accepts every value of what. Otherwise only names in the set pay.
     */
    fun pays(what: String): Boolean = earns == null || what in earns
    /**
     * Same language chain as blurb, except the final I18n key is requested without a has check and
     * has no generic fallback.
     */
    fun title(): String = names[I18n.lang] ?: names["en"] ?: I18n.get("fest.$id")
}
