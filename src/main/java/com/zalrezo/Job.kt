/*
 * A job for one product, with start and end times that can change.
 */
package com.zalrezo

class Job(
    val product: String,
    var startAt: Long,
    var endAt: Long,
)
