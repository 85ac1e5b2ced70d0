package com.product.component;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of DataWriter and DataReader: the channels on a data file and its index file, and the rule
 * that turns a row into its data key and the key into a hash below modSize.
 */
public abstract class AbstractData {

    /**
     * Size in bytes of one index record; the JSON of an IndexBlock padded with zero bytes.
     */
    public static final int BLOCK_SIZE = 100;

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private FileChannel dataChannel;
    private FileChannel indexChannel;
    private Integer modSize;
    private Integer batchSize;
    private String[] fieldName;

    /**
     * Rows waiting to be written, per hash and then per data key.
     */
    private TreeMap<Integer, Map<String, Map<String, Object>>> sortedMap = new TreeMap<>();

    /**
     * A writer creates the files or empties them; a reader opens them for reading only.
     */
    public AbstractData(String dataFilename, String indexFilename, Integer modSize, Integer batchSize, boolean write, String... fieldName) throws IOException {
        this.modSize = modSize;
        this.batchSize = batchSize;
        this.fieldName = fieldName;
        this.dataChannel = openChannel(dataFilename, write);
        this.indexChannel = openChannel(indexFilename, write);
    }

    private FileChannel openChannel(String filename, boolean write) throws IOException {
        if (write) {
            return FileChannel.open(Paths.get(filename), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        }
        return FileChannel.open(Paths.get(filename), StandardOpenOption.READ);
    }

    public FileChannel getDataChannel() {
        return dataChannel;
    }

    public FileChannel getIndexChannel() {
        return indexChannel;
    }

    /**
     * The row's values of the key fields, in field order, joined with "_".
     */
    public String getDataKey(Map<String, Object> row) {
        StringBuilder dataKey = new StringBuilder();
        for (int i = 0; i < fieldName.length; i++) {
            if (i > 0) {
                dataKey.append('_');
            }
            dataKey.append(row.get(fieldName[i]));
        }
        return dataKey.toString();
    }

    /**
     * The data key's hash, from 0 to modSize - 1.
     */
    public int getHashCode(String dataKey) {
        return Math.floorMod(dataKey.hashCode(), modSize);
    }

    public TreeMap<Integer, Map<String, Map<String, Object>>> getSortedMap() {
        return sortedMap;
    }

    public Integer getBatchSize() {
        return batchSize;
    }
}
