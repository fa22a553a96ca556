package com.zalrezo

/** Barn display order: items by level, lowest first. */
class BarnComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Only keys are read, and Content.item must resolve each one; values are ignored.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>) =
        compareValues(Content.item(a.key).level, Content.item(b.key).level)
}
