/*
 * Orders milestones by need ascending, so the smallest requirement sorts first.
 */
package com.zalrezo

class MilestoneNeedComparator : Comparator<Milestone> {
    override fun compare(a: Milestone, b: Milestone): Int = a.need.compareTo(b.need)
}
