package diag

import errors.ErrorLogger

/** Records a caught error; see [ErrorLogger]. */
object ErrorLog {
    fun record(e: Throwable) = ErrorLogger.report(e)
}
