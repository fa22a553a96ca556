/*
 * Operation outcome: the single Ok object, or Fail with a reason and integer.
 */
package com.zalrezo

sealed class Result {
    object Ok : Result()
    class Fail(val reason: String, val arg: Int = 0) : Result()
}
