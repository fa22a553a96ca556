/*
 * fit walks the text once, looking each character up in SPACES and CODES and asking has whether
 * the font can draw it, and only characters the font lacks are replaced.
 */
package com.zalrezo

/** Replaces special spaces and currency signs the font lacks: such spaces become
 *  a plain space, such currency signs their code, set apart from adjacent digits. */
object Glyphs {
    private val SPACES = charArrayOf('\u00A0', '\u202F', '\u2007', '\u2009')
    private val CODES = mapOf(
        '\u20AB' to "VND", '\u20B1' to "PHP", '\u20A9' to "KRW", '\u20B9' to "INR", '\u20BD' to "RUB",
        '\u20BA' to "TRY", '\u20AA' to "ILS", '\u0E3F' to "THB", '\u20B4' to "UAH", '\u20B8' to "KZT",
        '\u20A6' to "NGN", '\u20A1' to "CRC", '\u20AD' to "LAK", '\u20AE' to "MNT", '\u20BC' to "AZN",
        '\u20BE' to "GEL", '\u20B5' to "GHS", '\u20B2' to "PYG", '\u17DB' to "KHR", '\u20AC' to "EUR",
        '\u00A3' to "GBP", '\u00A5' to "JPY", '\u20A8' to "Rs")

    fun fit(text: String, has: (Char) -> Boolean): String {
        // Text with no such character is returned unchanged, skipping the rebuild.
        if (text.none { it in SPACES || it in CODES }) return text
        return buildString(text.length + 4) {
            text.forEachIndexed { i, ch ->
                val code = CODES[ch]
                when {
                    // Spaces the font can draw are kept as they are.
                    ch in SPACES && !has(ch) -> append(' ')
                    code != null && !has(ch) -> {
                        // Example with € missing: "12€" becomes "12 EUR" and "€5" becomes "EUR 5".
                        if (length > 0 && last().isDigit()) append(' ')
                        append(code)
                        if (text.getOrNull(i + 1)?.isDigit() == true) append(' ')
                    }
                    else -> append(ch)
                }
            }
        }
    }
}
