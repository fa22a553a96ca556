/*
 * Pairs a list of machine recipes with a per-day count that defaults to six.
 */
package com.zalrezo

class EventMachine(val recipes: List<MachineRecipe>, val aDay: Int = 6)
