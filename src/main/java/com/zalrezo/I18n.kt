package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import java.util.HashMap
import java.util.Locale

// --- i18n system ---

/**
 * Text lookup and display shaping for the selected language. Strings come from a per-language JSON file, fall
 * back to the English table and finally to the key itself.
 */
object I18n {
    enum class Script(val rtl: Boolean = false) {
        LATIN, LATIN_EXT, CYRILLIC, GREEK, HEBREW(true), THAI, DEVANAGARI, CHINESE, JAPANESE, KOREAN;
    }

    /** One selectable language: its code, its name in its own script and in English, and the script it is
    written in. */
    class Lang(val code: String, val own: String, val latin: String, val script: Script)

    val langs: List<Lang> = listOf(
        Lang("", "\u0045\u006E\u0067\u006C\u0069\u0073\u0068", "\u0045\u006E\u0067\u006C\u0069\u0073\u0068", Script.LATIN),
        Lang("", "\u0044\u0065\u0075\u0074\u0073\u0063\u0068", "\u0047\u0065\u0072\u006D\u0061\u006E", Script.LATIN),
        Lang("", "\u0046\u0072\u0061\u006E\u00E7\u0061\u0069\u0073", "\u0046\u0072\u0065\u006E\u0063\u0068", Script.LATIN),
        Lang("", "\u0049\u0074\u0061\u006C\u0069\u0061\u006E\u006F", "\u0049\u0074\u0061\u006C\u0069\u0061\u006E", Script.LATIN),
        Lang("", "\u0045\u0073\u0070\u0061\u00F1\u006F\u006C", "\u0053\u0070\u0061\u006E\u0069\u0073\u0068", Script.LATIN),
        Lang("", "\u0050\u006F\u0072\u0074\u0075\u0067\u0075\u00EA\u0073", "\u0050\u006F\u0072\u0074\u0075\u0067\u0075\u0065\u0073\u0065", Script.LATIN),
        Lang("", "\u004E\u0065\u0064\u0065\u0072\u006C\u0061\u006E\u0064\u0073", "\u0044\u0075\u0074\u0063\u0068", Script.LATIN),
        Lang("", "\u0043\u0061\u0074\u0061\u006C\u00E0", "\u0043\u0061\u0074\u0061\u006C\u0061\u006E", Script.LATIN),
        Lang("", "\u0044\u0061\u006E\u0073\u006B", "\u0044\u0061\u006E\u0069\u0073\u0068", Script.LATIN),
        Lang("", "\u004E\u006F\u0072\u0073\u006B", "\u004E\u006F\u0072\u0077\u0065\u0067\u0069\u0061\u006E", Script.LATIN),
        Lang("", "\u0053\u0076\u0065\u006E\u0073\u006B\u0061", "\u0053\u0077\u0065\u0064\u0069\u0073\u0068", Script.LATIN),
        Lang("", "\u0053\u0075\u006F\u006D\u0069", "\u0046\u0069\u006E\u006E\u0069\u0073\u0068", Script.LATIN),
        Lang("", "\u0045\u0065\u0073\u0074\u0069", "\u0045\u0073\u0074\u006F\u006E\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "\u004C\u0061\u0074\u0076\u0069\u0065\u0161\u0075", "\u004C\u0061\u0074\u0076\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "\u004C\u0069\u0065\u0074\u0075\u0076\u0069\u0173", "\u004C\u0069\u0074\u0068\u0075\u0061\u006E\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "\u0050\u006F\u006C\u0073\u006B\u0069", "\u0050\u006F\u006C\u0069\u0073\u0068", Script.LATIN_EXT),
        Lang("", "", "\u0043\u007A\u0065\u0063\u0068", Script.LATIN_EXT),
        Lang("", "\u0053\u006C\u006F\u0076\u0065\u006E\u010D\u0069\u006E\u0061", "\u0053\u006C\u006F\u0076\u0061\u006B", Script.LATIN_EXT),
        Lang("", "\u004D\u0061\u0067\u0079\u0061\u0072", "\u0048\u0075\u006E\u0067\u0061\u0072\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "", "\u0052\u006F\u006D\u0061\u006E\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "\u0048\u0072\u0076\u0061\u0074\u0073\u006B\u0069", "\u0043\u0072\u006F\u0061\u0074\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "\u0053\u006C\u006F\u0076\u0065\u006E\u0161\u010D\u0069\u006E\u0061", "\u0053\u006C\u006F\u0076\u0065\u006E\u0069\u0061\u006E", Script.LATIN_EXT),
        Lang("", "", "\u0054\u0075\u0072\u006B\u0069\u0073\u0068", Script.LATIN_EXT),
        Lang("", "", "\u0042\u0075\u006C\u0067\u0061\u0072\u0069\u0061\u006E", Script.CYRILLIC),
        Lang("", "", "\u0052\u0075\u0073\u0073\u0069\u0061\u006E", Script.CYRILLIC),
        Lang("", "", "\u0055\u006B\u0072\u0061\u0069\u006E\u0069\u0061\u006E", Script.CYRILLIC),
        Lang("", "", "\u0047\u0072\u0065\u0065\u006B", Script.GREEK),
        Lang("", "\u0054\u0069\u1EBF\u006E\u0067\u0020\u0056\u0069\u1EC7\u0074", "\u0056\u0069\u0065\u0074\u006E\u0061\u006D\u0065\u0073\u0065", Script.LATIN_EXT),
        Lang("", "\u0049\u006E\u0064\u006F\u006E\u0065\u0073\u0069\u0061", "\u0049\u006E\u0064\u006F\u006E\u0065\u0073\u0069\u0061\u006E", Script.LATIN),
        Lang("", "", "\u0054\u0068\u0061\u0069", Script.THAI),
        Lang("", "", "\u0048\u0069\u006E\u0064\u0069", Script.DEVANAGARI),
        Lang("", "", "\u0043\u0068\u0069\u006E\u0065\u0073\u0065", Script.CHINESE),
        Lang("", "", "\u004A\u0061\u0070\u0061\u006E\u0065\u0073\u0065", Script.JAPANESE),
        Lang("", "", "\u004B\u006F\u0072\u0065\u0061\u006E", Script.KOREAN),
        Lang("", "", "\u0048\u0065\u0062\u0072\u0065\u0077", Script.HEBREW),
    )

    private val byCode: Map<String, Lang> = langs.associateBy { it.code }
    var current: Lang = langs[0]
        private set
    private var strings: Map<String, String> = emptyMap()
    private var english: Map<String, String> = emptyMap()
    val latinish: Set<Script> = setOf(Script.LATIN, Script.LATIN_EXT, Script.CYRILLIC)
    val lang: String get() = current.code
    val script: Script get() = current.script
    val rtl: Boolean get() = current.script.rtl
    val vi: Boolean get() = current.code == ""

    /** Picks the language for a device [locale], or the first language when none matches. */
    fun match(locale: Locale): Lang {
        val code = when (val lower = locale.language.lowercase(Locale.ROOT)) {
            "" -> ""
            "" -> ""
            "" -> ""
            else -> lower
        }
        val region = locale.country.uppercase(Locale.ROOT)
        val base = when {
            code == "" -> ""
            code == "" || code == "nn" -> ""
            code == "" -> ""
            code == "" || code == "" || code == "" -> ""
            code == "" -> ""
            code == "" -> ""
            code == "" || code == "" -> ""
            code == "" || code == "" -> ""
            code == "" || code == "" -> ""
            code == "" -> ""
            code == "" -> ""
            code == "" || code == "" -> ""
            code == "" && region == "" -> ""
            code == "" || code == "" || code == "" -> ""
            else -> code
        }
        return byCode[base] ?: langs[0]
    }

    /** Loads a language by code, falling back to the part before '-' and then to the first language. The string
    tables are only read once Gdx.files is available. */
    fun load(code: String): Lang {
        val lang = byCode[code] ?: byCode[code.split("-")[0]] ?: langs[0]
        current = lang
        if (Gdx.files != null) {
            if (english.isEmpty()) english = read("")
            strings = if (lang.code == "") english else read(lang.code)
        }
        return lang
    }

    /** Loads the explicit [applied] choice if given, otherwise the language matching the device [Locale]. */
    fun start(applied: String?) = load(applied ?: match(Locale.getDefault()).code)

    private fun read(code: String): Map<String, String> {
        val fh = Gdx.files.internal("" + code + ".json")
        if (!fh.exists()) return emptyMap()
        val out = HashMap<String, String>(1024)
        var v = JsonReader().parse(fh.readString("UTF-8")).child
        while (v != null) {
            out[v.name] = v.asString()
            v = v.next
        }
        return out
    }

    operator fun get(key: String): String = strings[key] ?: english[key] ?: key
    fun has(key: String): Boolean = strings.containsKey(key) || english.containsKey(key)

    fun item(id: String): String = strings["item.$id"] ?: english["item.$id"] ?: (Content.items[id]?.en ?: id)
    fun building(id: String): String = strings["$id"] ?: english["$id"] ?: (Content.buildings[id]?.en ?: id)
    fun relicSet(id: String): String = strings["relic.$id"] ?: english["relic.$id"] ?: id
    fun raw(key: String): String = strings[key] ?: english[key] ?: key
    fun f(key: String, vararg args: Any): String = raw(key).format(*args)

    fun fail(fa: Result.Fail): String =
        when (fa.reason) {
            "pop" -> f("fail.pop", fa.arg)
            "limit" -> f("fail.limit", fa.arg)
            "level" -> f("fail.level", fa.arg)
            else -> get("fail.${fa.reason}")
        }

    fun time(ms: Long): String {
        var total = (ms + 999) / 1000
        if (total < 0) total = 0
        if (total >= 86400) {
            val d = total / 86400; val h = (total % 86400) / 3600
            return timePart(d, "") + " " + timePart(h, "")
        }
        if (total >= 3600) {
            val h = total / 3600; val m = (total % 3600) / 60
            return timePart(h, "") + " " + timePart(m, "")
        }
        if (total >= 60) {
            val m = total / 60; val s = total % 60
            return timePart(m, "") + " " + timePart(s, "")
        }
        return timePart(total, "")
    }

    private fun timePart(value: Long, key: String): String {
        val suffix = raw("" + key)
        return "$value$suffix"
    }

    /** Whether the string carries any right-to-left characters and so needs bidi shaping. */
    fun isRtl(text: String): Boolean {
        for (c in text) if (classOf(c) == CLASS_RTL) return true
        return false
    }

    // Bidi character classes used by the simplified visual reorder. 0 = strong right-to-left, 1 = strong
    // left-to-right (letters and digits), 2 = neutral (whitespace, punctuation, symbols).
    private const val CLASS_RTL = 0
    private const val CLASS_LETTER = 1
    private const val CLASS_OTHER = 2

    private fun classOf(c: Char): Int {
        if ((c in '\u0590'..'\u05FF') || (c in '\uFB1D'..'\uFB4F')) return CLASS_RTL
        if (Character.isLetter(c) || Character.isDigit(c)) return CLASS_LETTER
        return CLASS_OTHER
    }

    private fun mirror(c: Char): Char {
        return when (c) {
            '(' -> ')'
            ')' -> '('
            '[' -> ']'
            ']' -> '['
            '{' -> '}'
            '}' -> '{'
            '<' -> '>'
            '>' -> '<'
            '\u00AB' -> '\u00BB'
            '\u00BB' -> '\u00AB'
            else -> c
        }
    }

    /** Reorders logical text into display order for the BitmapFont, which draws left to right. Runs are emitted
    from right to left; a right-to-left run is reversed with its brackets mirrored, a letter/digit run keeps its
    order. A neutral run between two letter/digit runs joins them, any other neutral run counts as right-to-left.
    This is a simplified bidi reorder for single-line strings. */
    private fun visualOrder(text: String): String {
        val n = text.length
        val dir = IntArray(n) { classOf(text[it]) }
        // A neutral run with letter/digit runs on both sides joins them; otherwise it is treated as right-to-left.
        var i = 0
        while (i < n) {
            if (dir[i] != CLASS_OTHER) {
                i++
                continue
            }
            var j = i
            while (j < n && dir[j] == CLASS_OTHER) j++
            val leftLatin = i > 0 && dir[i - 1] == CLASS_LETTER
            val rightLatin = j < n && dir[j] == CLASS_LETTER
            val joined = if (leftLatin && rightLatin) CLASS_LETTER else CLASS_RTL
            for (k in i until j) dir[k] = joined
            i = j
        }
        // Emit runs right to left; mirror characters that fall in an RTL run.
        val out = StringBuilder(n)
        var end = n
        while (end > 0) {
            val last = end - 1
            val cls = dir[last]
            var runStart = end
            while (runStart > 0 && dir[runStart - 1] == cls) runStart--
            if (cls == CLASS_LETTER) {
                for (k in runStart until end) out.append(text[k])
            } else {
                var k = end - 1
                while (k >= runStart) {
                    out.append(mirror(text[k]))
                    k--
                }
            }
            end = runStart
        }
        return out.toString()
    }

    /** Breaks right-to-left text into lines no wider than [maxWidth] as reported by [measure], word by word within
    each paragraph, and puts every line into display order. */
    fun wrapRtl(text: String, maxWidth: Float, measure: (String) -> Float): String {
        val out = StringBuilder()
        for (paragraph in text.split(*charArrayOf())) {
            val line = StringBuilder()
            for (word in paragraph.split(*charArrayOf())) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (line.isNotEmpty() && measure(candidate) > maxWidth) {
                    if (out.isNotEmpty()) out.append('\n')
                    out.append(visualOrder(line.toString()))
                    line.setLength(0)
                    line.append(word)
                    continue
                }
                line.setLength(0)
                line.append(candidate)
            }
            if (out.isNotEmpty()) out.append('\n')
            out.append(visualOrder(line.toString()))
        }
        return out.toString()
    }

    /** Prepares a display string for the BitmapFont, which draws left to right without shaping: right-to-left
    text is reordered, the Devanagari vowel sign I is moved in front of its cluster, and Thai marks are swapped
    for raised forms where needed. */
    fun shape(text: String): String {
        if (text.isEmpty()) return text
        // In Hebrew and Thai, accented Latin letters are folded to their base letters.
        val clean = if (script == Script.HEBREW || script == Script.THAI) plainLatin(text) else text
        if (isRtl(clean)) return visualOrder(clean)
        if (has(clean, '\u0900', '\u097F')) return devanagari(clean)
        if (has(clean, '\u0E00', '\u0E7F')) return thai(clean)
        return clean
    }

    private fun has(text: String, lo: Char, hi: Char): Boolean { for (c in text) if (c in lo..hi) return true; return false }

    /** Replaces each mark from [THAI_TONES] that follows a character of [THAI_UPPER] with the code point
    [THAI_RAISED] plus the mark's index. */
    private fun thai(text: String): String {
        val n = text.length
        var out: StringBuilder? = null
        for (i in 1 until n) {
            val v = THAI_TONES.indexOf(text[i])
            if (v < 0 || THAI_UPPER.indexOf(text[i - 1]) < 0) continue
            if (out == null) out = StringBuilder(text)
            out.setCharAt(i, (v + THAI_RAISED).toChar())
        }
        return out?.toString() ?: text
    }

    /** Thai upper marks U+0E48..U+0E4C. */
    private const val THAI_TONES = "\u0E48\u0E49\u0E4A\u0E4B\u0E4C"
    private const val THAI_UPPER = ""
    /** Private-use code point of the raised form of the first mark in [THAI_TONES]. */
    private const val THAI_RAISED = 0xF700

    /** Folds each character in U+0180..U+1EFF whose NFD form starts with a character below U+0300 to that
    character, dropping its combining marks. */
    private fun plainLatin(text: String): String {
        val n = text.length
        var out: StringBuilder? = null
        for (i in 0 until n) {
            if (text[i].code < 0x0180 || text[i].code > 0x1EFF) continue
            val base = java.text.Normalizer.normalize(text[i].toString(), java.text.Normalizer.Form.NFD)
                .firstOrNull { it.code < 0x0300 } ?: continue
            if (out == null) out = StringBuilder(text)
            out.setCharAt(i, base)
        }
        return out?.toString() ?: text
    }

    private fun isDevaConsonant(c: Char): Boolean = c in '\u0915'..'\u0939' || c in '\u0958'..'\u095F'

    /** Moves each Devanagari vowel sign I (U+093F) in front of the consonant cluster it follows, so a font without
    shaping draws it on the left. A cluster is a chain of consonants joined by viramas. */
    private fun devanagari(text: String): String {
        if (text.indexOf('\u093F') < 0) return text
        val out = StringBuilder(text.length)
        for (c in text) {
            if (c == '\u093F') {
                var j = out.length
                if (j > 0 && isDevaConsonant(out[j - 1])) {
                    j--
                    while (j >= 2 && out[j - 1] == '\u094D' && isDevaConsonant(out[j - 2])) j -= 2
                }
                out.insert(j, c)
            } else out.append(c)
        }
        return out.toString()
    }
}
