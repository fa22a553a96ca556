/*
 * Holds six read-only constructor values per invitee, with no logic of its own.
 */
package com.zalrezo

class Invitee(val uid: String, val name: String, val face: String, val level: Int, val dev: String, val at: Long)
