package com.zalrezo

/** 遗物套装。[source]=来源，[items]=成员，[reward] 与 [xp] 为奖励。 */
class RelicSet(val id: String, val en: String, val source: String, val reward: Reward,
               val xp: Int, val items: List<String>)
