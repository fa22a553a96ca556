package com.zalrezo

/** Currently selected tab of the friends UI. */
object FriendsUi { var tab = "friends" }
