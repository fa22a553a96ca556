package com.zalrezo

import java.util.Comparator

/** Orders crops by level, lowest first. */
  class FieldTraySortedBy: Comparator<Crop>
  {
      /**
       * Equal levels compare as 0, so their relative order depends on the sort used.
       */
      override fun compare(
          a: Crop,
          b: Crop
      ) = compareValues(a.level, b.level)
  }
