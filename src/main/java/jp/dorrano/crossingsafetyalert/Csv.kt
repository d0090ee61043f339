/*
 * Splits one CSV line into fields, honouring double-quoted fields that may hold commas and doubled
 * quotes. parse throws on an unclosed quote, while parseOrNull returns null.
 */
package jp.dorrano.crossingsafetyalert

internal object Csv {
    fun parse(line: String): List<String> =
        parseOrNull(line) ?: throw IllegalArgumentException("Malformed quoted CSV row")

    fun parseOrNull(line: String): List<String>? {
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            when (val c = line[i]) {
                '"' -> {
                    // A doubled quote inside a quoted field is a literal quote
                    if (quoted && i + 1 < line.length && line[i + 1] == '"') {
                        field.append('"')
                        i++
                    } else {
                        // Opening and closing quotes are not copied, so the line "a,b",c gives the
                        // fields a,b and c.
                        quoted = !quoted
                    }
                }
                ',' -> {
                    if (quoted) field.append(c)
                    else {
                        fields += field.toString()
                        field.clear()
                    }
                }
                else -> field.append(c)
            }
            i++
        }
        if (quoted) return null
        // The last field has no trailing comma, so it is added here; an empty line gives one empty
        // field.
        fields += field.toString()
        return fields
    }
}
