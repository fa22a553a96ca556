/*
 * Tracks an animal's feeding by timestamps: fedAt of 0 means hungry, and it is ready once now
 * reaches readyAt.
 */
package com.zalrezo

class Animal(var fedAt: Long = 0, var readyAt: Long = 0) {
    fun hungry() = fedAt == 0L
    /**
     * An unfed animal is never ready, whatever readyAt holds.
     */
    fun ready(now: Long) = fedAt != 0L && now >= readyAt
}
