/*
 * Text helpers for readable dumps: lists get a title and a count, with every line of every item
 * indented, and null values are dropped instead of printed.
 */
package sdk.data.utils

object MobileModelFormatter {

    fun <T> formatList(title: String, items: List<T>, indentSpaces: Int = 2): String {
        if (items.isEmpty()) return "$title: None"
        val itemsStr = items.joinToString("\n") { indent(it.toString(), indentSpaces) }
        // Two items under the title "Cells" give the line "Cells (2):" followed by each item
        // indented by two spaces.
        return "$title (${items.size}):\n$itemsStr"
    }

    fun indent(text: String, spaces: Int = 2): String {
        val indent = " ".repeat(spaces)
        return text.lines().joinToString("\n") { "$indent$it" }
    }

    fun joinCompact(items: Array<Any?>, separator: String = ", "): String =
        items.filterNotNull().joinToString(separator)

    fun label(label: String, value: Any?, unit: String = ""): String? =
        if (value != null) "$label: $value$unit" else null
}
