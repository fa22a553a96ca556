/*
 * Holds one club line as an immutable record; every field is set once at construction.
 */
package com.zalrezo

class ClubLine(val id: String, val uid: String, val name: String, val face: String, val say: Int, val emo: Int, val at: Long)
