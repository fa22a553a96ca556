/*
 * Comparator that orders ClubMember values by points, highest first.
 */
package com.zalrezo

class ClubPointsDescending<T> : java.util.Comparator<ClubMember> {
  override fun compare(a: ClubMember, b: ClubMember) = b.points.compareTo(a.points)
}
