/*
 * Stores pen strokes as two lists of points, one for the brush and one for the eraser, and saves
 * or loads them as a single binary file. saveToFile builds the whole file in memory with
 * encodeBrushStream and writes it in one call. That file is a tagged header holding each list's
 * count and start offset, followed by one 32-byte node per point. loadFromFile hands an open
 * stream to decodeBrushStream, which rebuilds both lists from that header and the nodes after it.
 * Every number in the file, including counts, offsets and colors, is an 8-byte big-endian double
 * written by float2Byte and read back by byte2Float.
 */
package cn.zenvavan.test.drawTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VectorData extends BaseVectorData {
    /**
     * Bytes per point node: four 8-byte doubles for pressure, color, x and y. The encoder and the
     * decoder both step by this value, so it must match what float2Byte writes.
     */
    int mNodeSize = 32;
    /**
     * Brush points in drawing order; they are encoded before the eraser points, and each load
     * replaces this list with a new one.
     */
    List<PointCanvas> mBrushPointSet = new ArrayList<PointCanvas>();
    List<PointCanvas> mEraserSet = new ArrayList<PointCanvas>();

    /**
     * Recreates the list if it was set to null, so callers can append without checking it first.
     */
    public void appendBrushPoint(PointCanvas elem) {
        if (mBrushPointSet == null) {
            mBrushPointSet = new ArrayList<PointCanvas>();
        }

        mBrushPointSet.add(elem);
    }

    public void appendEraser(PointCanvas elem) {
        if (mEraserSet == null) {
            mEraserSet = new ArrayList<PointCanvas>();
        }

        mEraserSet.add(elem);
    }

    /**
     * Returns false if creating or writing the file fails, but still tries the later steps; for
     * example, an exception from createNewFile is followed by an attempt to open the stream
     * anyway. A missing parent directory is created with mkdirs before the file.
     */
    @Override
    public boolean saveToFile(String filePath) {
        boolean result = true;
        File picture = new File(filePath);
        if (!picture.getParentFile().exists()) {
            picture.getParentFile().mkdirs();
            picture = new File(filePath);
            try {
                picture.createNewFile();
            } catch (IOException exp) {
                exp.printStackTrace();
                result = false;
            }
        } else {
            try {
                picture.createNewFile();
            } catch (IOException exp) {
                exp.printStackTrace();
                result = false;
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(picture);
            ByteBuffer buffer = encodeBrushStream();
            if (buffer != null) {
                // array() returns the whole backing array regardless of position;
                // encodeBrushStream fills it exactly to its allocated size, so no trailing zeros
                // are written.
                fos.write(buffer.array());
            }
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
            try {
                fos.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    /**
     * Returns false when the file does not exist or decoding throws; on success both lists hold
     * what the file stored, in place of their previous contents.
     */
    @Override
    public boolean loadFromFile(String filePath) {
        boolean result = true;
        File picture = new File(filePath);
        if (!picture.exists()) {
            result = false;
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(picture);
                decodeBrushStream(fis);
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return result;
    }

    private ByteBuffer encodeBrushStream() {
        // Layout: header tags, point count/offset, eraser count/offset, SOS,
        // point nodes, eraser nodes, EOI. Each node is four doubles (32 bytes).
        ByteBuffer buffer = null;
        int bufferSize = 0;
        // Byte position where brush nodes begin, also written into the header as the brush offset,
        // so everything put before the first node must fill exactly these 50 bytes.
        int stWriteIndex = 50;

        // Worked size: 10 brush points and 2 eraser points give 320 + 64 + 50 + 2 = 436 bytes.
        if (mBrushPointSet != null) {
            bufferSize += mBrushPointSet.size() * mNodeSize;
        }

        if (mEraserSet != null) {
            bufferSize += mEraserSet.size() * mNodeSize;
        }

        // The 2 extra bytes leave room for the EOI tag at the end.
        bufferSize += stWriteIndex + 2;

        // Eraser nodes start right after the brush nodes. For example, 10 brush points give 50 +
        // 10 * 32 = 370.
        int stErasetWriteIndex = stWriteIndex + mBrushPointSet.size() * mNodeSize;

        buffer = ByteBuffer.allocate(bufferSize);
        buffer.put(TAG_SOI);
        buffer.put(TAG_BIG_ORDER);
        buffer.put(TAG_APP15);
        buffer.put(TAG_MPENTRY);
        buffer.put(TAG_RATIONAL);
        // Counts and offsets use the same double encoding as point data, so the decoder reads them
        // with byte2Float and casts them to int.
        buffer.putDouble(mBrushPointSet.size());
        buffer.putDouble(stWriteIndex);
        buffer.put(TAG_MPENTRY);
        buffer.put(TAG_RATIONAL);
        buffer.putDouble(mEraserSet.size());
        buffer.putDouble(stErasetWriteIndex);
        buffer.put(TAG_SOS);

        PointCanvas[] array = new PointCanvas[mBrushPointSet.size()];
        mBrushPointSet.toArray(array);
        int index = 0;
        int len = array.length;

        // Each node is written as pressure, color, x, y; decodeBrushStream slices the fields back
        // out in this fixed order.
        for (index = 0; index < len; index++) {
            PointCanvas point = array[index];
            buffer.put(float2Byte(point.pressure));
            buffer.put(float2Byte(point.color));
            buffer.put(float2Byte(point.x));
            buffer.put(float2Byte(point.y));
        }
        array = null;
        System.gc();

        // Eraser nodes follow the brush nodes with no gap, which lets the decoder read them
        // straight after the brush bytes.
        array = new PointCanvas[mEraserSet.size()];
        mEraserSet.toArray(array);
        index = 0;
        len = array.length;

        for (index = 0; index < len; index++) {
            PointCanvas point = array[index];
            buffer.put(float2Byte(point.pressure));
            buffer.put(float2Byte(point.color));
            buffer.put(float2Byte(point.x));
            buffer.put(float2Byte(point.y));
        }

        array = null;
        System.gc();

        // After this put the buffer is full, since its size counted every node plus the header and
        // the end tag.
        buffer.put(TAG_EOI);
        return buffer;
    }

    /**
     * Both lists are cleared and then replaced by new lists, so a list object obtained before
     * loading is emptied and receives none of the loaded points.
     */
    private void decodeBrushStream(FileInputStream fis) throws IOException {
        byte[] array = null;
        if (mBrushPointSet != null) {
            mBrushPointSet
                    .clear();
        }
        mBrushPointSet = new ArrayList<PointCanvas>();

        if (mEraserSet != null) {
            mEraserSet
                    .clear();
        }
        mEraserSet = new ArrayList<PointCanvas>();

        // Reads the first 49 header bytes that encodeBrushStream writes; both counts and offsets
        // lie within them.
        array = new byte[49];

        //1,读取头
        fis.read(array);
        int offset = 0;
        int brushSize = 0;
        int drawOffset = 0;
        int eraserSize = 0;
        int eraserOffset = 0;

        int time = 0;

        offset = 0;
        // Scans the header for the first two bytes of TAG_MPENTRY. Each match is read as a count
        // and an offset, taken from the doubles that start 4 and 12 bytes after it.
        for (offset = 0; offset < 49 - 2; offset++) {
            if (array[offset] == TAG_MPENTRY[0]
                    && array[offset + 1] == TAG_MPENTRY[1]) {
                // time counts the matches seen, so the order of the two entries in the header
                // decides which one is brush and which one is eraser.
                if (time == 0) {
                    //读取点offset信息
                    byte[] sizeBytes = { array[(offset + 4)], array[(offset + 5)],
                            array[(offset + 6)], array[(offset + 7)], array[(offset + 8)],
                            array[(offset + 9)], array[(offset + 10)],
                            array[(offset + 11)] };
                    brushSize = (int) byte2Float(sizeBytes, 0);

                    byte[] offsetBytes = { array[(offset + 12)], array[(offset + 13)],
                            array[(offset + 14)], array[(offset + 15)], array[(offset + 16)],
                            array[(offset + 17)], array[(offset + 18)],
                            array[(offset + 19)] };
                    drawOffset = (int) byte2Float(offsetBytes, 0);

                    time++;
                } else if (time == 1) {
                    //读取Eraser offset信息
                    byte[] sizeBytes = { array[(offset + 4)], array[(offset + 5)],
                            array[(offset + 6)], array[(offset + 7)], array[(offset + 8)],
                            array[(offset + 9)], array[(offset + 10)],
                            array[(offset + 11)] };
                    eraserSize = (int) byte2Float(sizeBytes, 0);

                    byte[] offsetBytes = { array[(offset + 12)], array[(offset + 13)],
                            array[(offset + 14)], array[(offset + 15)], array[(offset + 16)],
                            array[(offset + 17)], array[(offset + 18)],
                            array[(offset + 19)] };
                    eraserOffset = (int) byte2Float(offsetBytes, 0);

                    time++;
                    break;
                }
            }
        }

        array = null;
        System.gc();

        // Point data is read from drawOffset, counted from the start of the file. The stream has
        // already consumed the 49 header bytes read above.
        array = new byte[brushSize * mNodeSize];
        fis.mark(0);
        // With the header written by encodeBrushStream, drawOffset is 50, so this skips 50 - 49 =
        // 1 byte and lands on the first brush node.
        fis.skip(drawOffset - 49);
        fis.read(array);

        // Each 32-byte step slices one node into four 8-byte fields at offsets 0, 8, 16 and 24.
        for (offset = 0; offset < brushSize * mNodeSize; offset += mNodeSize) {
            byte[] pressureBytes = { array[(offset + 0)], array[(offset + 1)], array[(offset + 2)],
                    array[(offset + 3)], array[(offset + 4)], array[(offset + 5)],
                    array[(offset + 6)], array[(offset + 7)] };

            byte[] colorBytes = { array[(offset + 8)], array[(offset + 9)], array[(offset + 10)],
                    array[(offset + 11)], array[(offset + 12)], array[(offset + 13)],
                    array[(offset + 14)], array[(offset + 15)] };
            byte[] xBytes = { array[(offset + 16)], array[(offset + 17)], array[(offset + 18)],
                    array[(offset + 19)], array[(offset + 20)], array[(offset + 21)],
                    array[(offset + 22)], array[(offset + 23)] };
            byte[] yBytes = { array[(offset + 24)], array[(offset + 25)], array[(offset + 26)],
                    array[(offset + 27)], array[(offset + 28)], array[(offset + 29)],
                    array[(offset + 30)], array[(offset + 31)] };

            // Stored order is pressure, color, x, y; the constructor takes (x, y, pressure, color).
            mBrushPointSet.add(new PointCanvas(byte2Float(xBytes, 0), byte2Float(yBytes, 0),
                    byte2Float(pressureBytes, -1), (int) byte2Float(colorBytes, -1)));
        }

        array = null;
        System.gc();

        array = new byte[eraserSize * mNodeSize];
        // Eraser bytes are read directly after the brush bytes, which relies on the encoder
        // placing them contiguously; with 10 brush points they start at 50 + 320 = 370, matching
        // eraserOffset.
        fis.read(array);

        for (offset = 0; offset < eraserSize * mNodeSize; offset += mNodeSize) {
            byte[] pressureBytes = { array[(offset + 0)], array[(offset + 1)], array[(offset + 2)],
                    array[(offset + 3)], array[(offset + 4)], array[(offset + 5)],
                    array[(offset + 6)], array[(offset + 7)] };

            byte[] colorBytes = { array[(offset + 8)], array[(offset + 9)], array[(offset + 10)],
                    array[(offset + 11)], array[(offset + 12)], array[(offset + 13)],
                    array[(offset + 14)], array[(offset + 15)] };
            byte[] xBytes = { array[(offset + 16)], array[(offset + 17)], array[(offset + 18)],
                    array[(offset + 19)], array[(offset + 20)], array[(offset + 21)],
                    array[(offset + 22)], array[(offset + 23)] };

            byte[] yBytes = { array[(offset + 24)], array[(offset + 25)], array[(offset + 26)],
                    array[(offset + 27)], array[(offset + 28)], array[(offset + 29)],
                    array[(offset + 30)], array[(offset + 31)] };

            mEraserSet.add(new PointCanvas(byte2Float(xBytes, 0), byte2Float(yBytes, 0),
                    byte2Float(pressureBytes, -1), (int) byte2Float(colorBytes, -1)));
        }
        array = null;
        System.gc();
    }

    /**
     * Widens the float to a double and returns its 8 big-endian bytes, the field size that
     * byte2Float expects.
     */
    private byte[] float2Byte(float src) {
        byte[] res = null;

        try {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putDouble(src);
            res = buffer.array();
        } catch (Exception e) {
            res = new byte[4];
        }

        return res;
    }

    /**
     * Reads 8 bytes as a big-endian double and narrows it to float; null, any other length, or an
     * exception returns defaultValue.
     */
    private float byte2Float(byte[] src, float defaultValue) {
        float res = 0;

        try {
            if (src != null && src.length == 8) {
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.put(src);
                ((Buffer) buffer).rewind();
                res = (float) buffer.getDouble();
            } else {
                res = defaultValue;
            }
        } catch (Exception e) {
            res = defaultValue;
        }

        return res;
    }

    /**
     * Plain mutable point record shared by both lists; color is kept as an int but travels through
     * the file as a double.
     */
    public static class PointCanvas {
        public float x;
        public float y;
        public float pressure;
        public int color;

        public PointCanvas(float centerX, float centerY, float pressure,
                int color) {
            this.x = centerX;
            this.y = centerY;
            this.pressure = pressure;
            this.color = color;
        }
    }

}
