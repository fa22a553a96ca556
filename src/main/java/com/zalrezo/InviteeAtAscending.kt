/*
 * Comparator that orders Invitee values by their at field, lowest first.
 */
package com.zalrezo

class InviteeAtAscending<T> : java.util.Comparator<Invitee> {
  override fun compare(a: Invitee, b: Invitee) = a.at.compareTo(b.at)
}
