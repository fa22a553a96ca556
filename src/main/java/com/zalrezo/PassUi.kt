package com.zalrezo

/** Pass dialog state. */
object PassUi {
    /**
     * Kept in a singleton, so the chosen tab survives reopening the dialog.
     */
    var tab = "farm"
}
