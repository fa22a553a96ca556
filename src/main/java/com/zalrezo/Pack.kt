package com.zalrezo

/** A shop pack: its id, the cash and tools it gives, its price text, and whether it is a special one. */
class Pack(val id: String, val cash: Int, val tools: Int, val price: String, val special: Boolean)
