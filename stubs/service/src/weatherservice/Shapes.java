// Part of the weather-service stand-in (see README): makes the binary files of a shapefile
// archive (ESRI .shp geometry, dBase .dbf table) from text when the server starts, so that no
// binary is stored.
package weatherservice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Shapes {
    private Shapes() {
    }

    /**
     * A .shp file from text: the first line "polygon" or "polyline", then one shape a line, its
     * points "lon,lat" apart by spaces (one part each).
     */
    public static byte[] shp(String text) {
        String[] lines = text.strip().split("\n");
        int type = lines[0].strip().equals("polygon") ? 5 : 3;
        List<double[][]> shapes = new ArrayList<>();
        int length = 100;
        for (int i = 1; i < lines.length; i++) {
            String[] points = lines[i].strip().split("\\s+");
            double[][] shape = new double[points.length][];
            for (int p = 0; p < points.length; p++) {
                String[] xy = points[p].split(",");
                shape[p] = new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])};
            }
            shapes.add(shape);
            length += 8 + 44 + 4 + 16 * shape.length;
        }
        ByteBuffer out = ByteBuffer.allocate(length);
        out.putInt(9994).position(24);
        out.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type).position(100);
        for (int r = 0; r < shapes.size(); r++) {
            double[][] shape = shapes.get(r);
            out.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt((44 + 4 + 16 * shape.length) / 2);
            out.order(ByteOrder.LITTLE_ENDIAN).putInt(type);
            double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] point : shape) {
                box[0] = Math.min(box[0], point[0]);
                box[1] = Math.min(box[1], point[1]);
                box[2] = Math.max(box[2], point[0]);
                box[3] = Math.max(box[3], point[1]);
            }
            for (double edge : box) {
                out.putDouble(edge);
            }
            out.putInt(1).putInt(shape.length).putInt(0);
            for (double[] point : shape) {
                out.putDouble(point[0]).putDouble(point[1]);
            }
        }
        return out.array();
    }

    /** A .dbf table of text columns from text: the column names, then the rows, fields apart by |. */
    public static byte[] dbf(String text) {
        String[] lines = text.strip().split("\n");
        List<String[]> rows = new ArrayList<>();
        for (String line : lines) {
            rows.add(line.strip().split("\\|", -1));
        }
        int columns = rows.get(0).length;
        int[] widths = new int[columns];
        for (String[] row : rows) {
            for (int c = 0; c < columns; c++) {
                widths[c] = Math.max(widths[c], Math.max(1, row[c].strip().length()));
            }
        }
        for (int c = 0; c < columns; c++) {
            // a width of 13 would read as the header's end (carriage return) to a plain text scan
            widths[c] += widths[c] == 13 ? 1 : 0;
        }
        int recordLength = 1;
        for (int width : widths) {
            recordLength += width;
        }
        int headerLength = 32 + 32 * columns + 1;
        ByteBuffer out = ByteBuffer.allocate(headerLength + recordLength * (rows.size() - 1) + 1).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 3).put(new byte[] {126, 1, 1}).putInt(rows.size() - 1);
        out.putShort((short) headerLength).putShort((short) recordLength).position(32);
        for (int c = 0; c < columns; c++) {
            byte[] name = rows.get(0)[c].strip().getBytes(StandardCharsets.US_ASCII);
            int at = out.position();
            out.put(name, 0, Math.min(10, name.length)).position(at + 11);
            out.put((byte) 'C').position(at + 16);
            out.put((byte) widths[c]).position(at + 32);
        }
        out.put((byte) 13);
        for (String[] row : rows.subList(1, rows.size())) {
            out.put((byte) ' ');
            for (int c = 0; c < columns; c++) {
                out.put(String.format("%-" + widths[c] + "s", row[c].strip()).getBytes(StandardCharsets.US_ASCII));
            }
        }
        out.put((byte) 26);
        return out.array();
    }
}
