/*
 * Part of the inventory server stand-in: writes a plain PDF, one page per label, each page the
 * label's size in millimetres with its lines of text in Helvetica.
 */
package fr.valmeza.stub

import java.io.ByteArrayOutputStream

/**
 * Numbers objects in the order they are written and records each one's byte offset for the closing
 * cross-reference table: the catalog is 1, the page tree 2 and the font 3, then page i takes
 * object 4+2i and its content stream 5+2i.
 */
object LabelPdf {
    fun write(pages: List<Pair<Pair<Double, Double>, List<String>>>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun add(body: String) {
            offsets += out.size()
            out.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        out.write("%PDF-1.4\n".toByteArray())
        val kids = pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }
        add("<< /Type /Catalog /Pages 2 0 R >>")
        add("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, (size, lines) ->
            val width = size.first * 72 / 25.4
            val height = size.second * 72 / 25.4
            val fontSize = minOf(height / (lines.size + 1.5), width / (lines.maxOf { it.length } * 0.56 + 2)).coerceAtLeast(2.0)
            val text = lines.mapIndexed { line, value ->
                val escaped = value.replace("’", "'").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 %.1f Tf %.1f %.1f Td ($escaped) Tj ET".format(java.util.Locale.ROOT, fontSize, fontSize * 0.6, height - fontSize * (line + 1.3))
            }.joinToString("\n")
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>"
                .format(java.util.Locale.ROOT, width, height))
            add("<< /Length ${text.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$text\nendstream")
        }
        val xref = out.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append("%010d 00000 n \n".format(it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(table.toString().toByteArray())
        return out.toByteArray()
    }
}
