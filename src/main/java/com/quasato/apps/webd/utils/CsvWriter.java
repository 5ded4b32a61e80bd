package com.quasato.apps.webd.utils;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of comma-separated cells straight through to its Writer. A cell holding a comma, a
 * quote or a line break is quoted, with its quotes doubled.
 */
public class CsvWriter {
    private final Writer writer;

    public CsvWriter(Writer writer) {
        this.writer = writer;
    }

    public void writeRow(String[] cells) throws IOException {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                writer.write(',');
            }
            String cell = cells[i] == null ? "" : cells[i];
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
                cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            writer.write(cell);
        }
        writer.write("\r\n");
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }
}
