/*
 * Comparator that orders OnlineTown values by level, highest first.
 */
package com.zalrezo

class FriendLevelDescending<T> : java.util.Comparator<OnlineTown> {
  override fun compare(a: OnlineTown, b: OnlineTown) = b.level.compareTo(a.level)
}
