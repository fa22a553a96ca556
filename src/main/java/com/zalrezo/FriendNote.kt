/*
 * Plain holder for a friend's uid and name, plus integer say and emo values.
 */
package com.zalrezo

class FriendNote(val uid: String, val name: String, val say: Int, val emo: Int)
