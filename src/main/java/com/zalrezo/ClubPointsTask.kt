/*
 * Timer task that zeroes Social.lastClub, then calls Social.loadClub for the farm.
 */
package com.zalrezo

import com.badlogic.gdx.utils.Timer

class ClubPointsTask(private val farm: Farm) : Timer.Task() {
  override fun run() {
    Social.lastClub = 0L
    Social.loadClub(farm)
  }
}
