package com.zalrezo

/** Sort order for factory jobs: earliest start first. */
class FactoryJobComparator : Comparator<Job> {
    /**
     * Jobs with equal startAt compare as equal; no further tie-break.
     */
    override fun compare(a: Job, b: Job) = compareValues(a.startAt, b.startAt)
}
