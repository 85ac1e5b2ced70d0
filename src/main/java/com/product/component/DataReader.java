/*
 * Loads a fixed-slot index file into memory and reads data blocks from a paired data file to
 * compare two data sets partitioned by hash code. The constructor reads every index slot and
 * groups the IndexBlock entries by hash; onBlockReader then turns all blocks of one hash into a
 * map from data key to row. onIntersect, onMinus and onUnion build on it, comparing this reader
 * with another hash by hash, and rows are matched by data key and by MD5 of their JSON text.
 * onUnion pushes the merged result into a DataWriter in three appends.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.product.util.MD5Util;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataReader extends AbstractData {

    /**
     * Hash code to all index entries for that hash, in index-file order; a hash can have several
     * blocks because the writer flushes a hash once per batch and once per append call.
     */
    private Map<Integer, List<IndexBlock>> indexMap = new HashMap<>();

    /**
     * The false flag passed to the base class is true in DataWriter; the index is loaded eagerly,
     * so hash lists and block reads are ready once construction returns.
     */
    public DataReader(String dataFilename, String indexFilename, Integer modSize, Integer batchSize, String... fieldName) throws IOException {
        super(dataFilename, indexFilename, modSize, batchSize, false, fieldName);
        onIndexReader();
    }

    public List<Integer> getHashList() {
        return indexMap.keySet().stream().collect(Collectors.toList());
    }

    /**
     * Each slot is BLOCK_SIZE bytes of IndexBlock JSON followed by padding; trim strips the
     * trailing zero-byte padding the writer leaves, since String.trim removes every character up
     * to U+0020.
     */
    protected void onIndexReader() throws IOException {
        long fileSize = getIndexChannel().size();
        long blockCount = fileSize / BLOCK_SIZE;
        // Rounds up to cover a partial last slot, e.g. with a slot size of 100 and a 250-byte
        // file, 2 * 100 < 250 gives 3 slots.
        blockCount = blockCount * BLOCK_SIZE < fileSize ? blockCount + 1 : blockCount;

        for (long i = 0; i < blockCount; i++) {
            // A fresh buffer per slot; position is set explicitly rather than relying on the
            // channel's current position.
            ByteBuffer bufferReader = ByteBuffer.allocate(BLOCK_SIZE);
            getIndexChannel().position(i * BLOCK_SIZE);
            getIndexChannel().read(bufferReader);
            bufferReader.flip();
            String contentReader = CHARSET.decode(bufferReader).toString().trim();
            IndexBlock dataIdx = JSON.parseObject(contentReader, IndexBlock.class);

            List<IndexBlock> indexList = null;
            if (this.indexMap.containsKey(dataIdx.getHashCode())) {
                indexList = indexMap.get(dataIdx.getHashCode());
            } else {
                indexList = new ArrayList<>();
                indexMap.put(dataIdx.getHashCode(), indexList);
            }
            indexList.add(dataIdx);
        }
    }

    /**
     * Returns an empty map for a hash not in the index; blocks are merged in index order, so when
     * a data key appears in several blocks the later block's row wins.
     */
    public Map<String, Map<String, Object>> onBlockReader(Integer hashCode) throws IOException {
        Map<String, Map<String, Object>> responseMap = new HashMap<>();

        if (indexMap.containsKey(hashCode)) {
            List<IndexBlock> indexList = indexMap.get(hashCode);
            for (IndexBlock dataIdx : indexList) {
                getDataChannel().position(dataIdx.getStartIdx());
                // The byte length goes through a String to an int, so a block larger than
                // Integer.MAX_VALUE bytes raises NumberFormatException here.
                int dataSize = Integer.valueOf(String.valueOf(dataIdx.getEndIdx() - dataIdx.getStartIdx()));
                ByteBuffer dataBuffer = ByteBuffer.allocate(dataSize);
                getDataChannel().read(dataBuffer);
                dataBuffer.flip();
                String content = CHARSET.decode(dataBuffer).toString();

                Map<String, Map<String, Object>> blockMap = null;
                // A block whose text does not parse is printed and skipped, and the remaining
                // blocks for the hash are still read.
                try {
                    blockMap = JSON.parseObject(content, new TypeReference<Map<String, Map<String, Object>>>() {
                    });
                } catch (Exception e) {
                    System.out.println(content);
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
                if (blockMap != null) {
                    responseMap.putAll(blockMap);
                }
            }
        }
        return responseMap;
    }

    /**
     * Returns this reader's rows whose data key also exists in the other reader's block for this
     * hash; only key presence decides, so a row whose contents differ still counts as shared.
     */
    public List<Map<String, Object>> onIntersect(DataReader dataReader, Integer hashCode) throws IOException {
        List<Map<String, Object>> response = new ArrayList<>();
        Map<String, Map<String, Object>> dataMap1 = onBlockReader(hashCode);
        Map<String, Map<String, Object>> dataMap2 = dataReader.onBlockReader(hashCode);

        // Maps data key to the MD5 of the row's JSON; the key is recomputed with getDataKey, which
        // matches the stored map key when the writer used the same key fields.
        Map<String, String> md5Map1 = dataMap1.values().stream().collect(HashMap::new, (m, v) -> m.put(getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);
        Map<String, String> md5Map2 = dataMap2.values().stream().collect(HashMap::new, (m, v) -> m.put(dataReader.getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);

        List<String> intersectKeyList = md5Map1.keySet().stream().filter(key -> md5Map2.containsKey(key)).collect(Collectors.toList());
        intersectKeyList.stream().forEach(key -> response.add(dataMap1.get(key)));
        return response;
    }

    /**
     * Only hash codes present in both readers can share keys; a failure on one hash is printed and
     * the other hashes still contribute.
     */
    public List<Map<String, Object>> onIntersect(DataReader dataReader) throws IOException {
        List<Map<String, Object>> response = new ArrayList<>();
        List<Integer> hashList1 = getHashList();
        List<Integer> hashList2 = dataReader.getHashList();
        List<Integer> intersectHashList = hashList1.stream().filter(key -> hashList2.contains(key)).collect(Collectors.toList());
        intersectHashList.forEach(hashCode -> {
            try {
                response.addAll(onIntersect(dataReader, hashCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return response;
    }

    /**
     * Splits this reader's rows for one hash: keys also in the other reader with a different
     * digest are updates, keys missing there are inserts. Example: this {A:a1, B:b1}, other {A:a2,
     * C:c1} gives update [A:a1] and insert [B:b1]; identical rows and rows only in the other
     * reader are dropped.
     */
    public List<Map<String, Object>> onMinus(DataReader dataReader, Integer hashCode, DataCompareCallback callback) throws IOException {
        List<Map<String, Object>> responseUpdate = new ArrayList<>();
        List<Map<String, Object>> responseInsert = new ArrayList<>();
        Map<String, Map<String, Object>> dataMap1 = onBlockReader(hashCode);
        Map<String, Map<String, Object>> dataMap2 = dataReader.onBlockReader(hashCode);

        Map<String, String> md5Map1 = dataMap1.values().stream().collect(HashMap::new, (m, v) -> m.put(getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);
        Map<String, String> md5Map2 = dataMap2.values().stream().collect(HashMap::new, (m, v) -> m.put(dataReader.getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);

        List<String> updateKeyList = md5Map1.keySet().stream().filter(key -> md5Map2.containsKey(key) && !(md5Map2.get(key).equals(md5Map1.get(key)))).collect(Collectors.toList());
        List<String> insertKeyList = md5Map1.keySet().stream().filter(key -> !md5Map2.containsKey(key)).collect(Collectors.toList());

        updateKeyList.stream().forEach(key -> responseUpdate.add(dataMap1.get(key)));
        insertKeyList.stream().forEach(key -> responseInsert.add(dataMap1.get(key)));

        // The callback sees updates before inserts, and each list is passed even when empty.
        if (callback != null) {
            callback.onUpdate(responseUpdate);
            callback.onInsert(responseInsert);
        }

        // The returned list keeps the same order: all updates, then all inserts.
        List<Map<String, Object>> response = new ArrayList<>();
        response.addAll(responseUpdate);
        response.addAll(responseInsert);
        return response;
    }

    /**
     * Everything in this reader that is new or changed compared with the other reader.
     */
    public List<Map<String, Object>> onMinus(DataReader dataReader, DataCompareCallback callback) throws IOException {
        List<Map<String, Object>> response = new ArrayList<>();
        List<Integer> hashList1 = getHashList();
        List<Integer> hashList2 = dataReader.getHashList();
        List<Integer> intersectHashList = hashList1.stream().filter(key -> hashList2.contains(key)).collect(Collectors.toList());
        // A hash this reader has but the other lacks cannot match any key there, so every row in
        // its blocks is treated as an insert.
        List<Integer> minusHashList = hashList1.stream().filter(key -> !hashList2.contains(key)).collect(Collectors.toList());

        intersectHashList.forEach(hashCode -> {
            try {
                List<Map<String, Object>> dataList = onMinus(dataReader, hashCode, callback);
                response.addAll(dataList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        minusHashList.forEach(hashCode -> {
            try {
                List<Map<String, Object>> dataList = new ArrayList<>();
                dataList.addAll(onBlockReader(hashCode).values());
                response.addAll(dataList);

                // Unlike the shared-hash branch, only IOException is caught here, so another
                // runtime exception escapes the method.
                if (callback != null) {
                    callback.onInsert(dataList);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return response;
    }

    /**
     * Writes the union of both readers into dataWriter: rows under hashes only this reader has,
     * then rows under hashes only the other reader has, then for shared hashes the other reader's
     * rows followed by this reader's updated and new rows.
     */
    public void onUnion(DataReader dataReader, DataWriter dataWriter, Writer logWriter) throws IOException {
        List<Integer> hashList1 = getHashList();
        List<Integer> hashList2 = dataReader.getHashList();

        List<Integer> minusHashList1 = hashList1.stream().filter(key -> !hashList2.contains(key)).collect(Collectors.toList());
        List<Integer> minusHashList2 = hashList2.stream().filter(key -> !hashList1.contains(key)).collect(Collectors.toList());
        List<Integer> intersectHashList = hashList1.stream().filter(key -> hashList2.contains(key)).collect(Collectors.toList());

        // The optional log marks each section with a header line and then one JSON row per line.
        if (logWriter != null) {
            logWriter.write("minus 1 \r\n");
        }
        List<Map<String, Object>> response1 = new ArrayList<>();
        minusHashList1.forEach(hashCode -> {
            try {
                Map<String, Map<String, Object>> dataMap = onBlockReader(hashCode);
                // Hashes whose blocks yield no rows add nothing and log nothing.
                if (dataMap.size() > 0) {
                    Collection<Map<String, Object>> valueList = dataMap.values();
                    response1.addAll(valueList);

                    if (logWriter != null) {
                        for (Map<String, Object> rowMap : valueList) {
                            logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Each section is appended separately, and the writer flushes all buffered rows at the end
        // of each append call.
        dataWriter.onAppend(response1);

        if (logWriter != null) {
            logWriter.write("minus 2 \r\n");
        }
        List<Map<String, Object>> response2 = new ArrayList<>();
        minusHashList2.forEach(hashCode -> {
            try {
                Map<String, Map<String, Object>> dataMap = dataReader.onBlockReader(hashCode);
                if (dataMap.size() > 0) {
                    Collection<Map<String, Object>> valueList = dataMap.values();
                    response2.addAll(valueList);

                    if (logWriter != null) {
                        for (Map<String, Object> rowMap : valueList) {
                            logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dataWriter.onAppend(response2);

        if (logWriter != null) {
            logWriter.write("update 3 \r\n");
        }

        List<Map<String, Object>> responseOriginal = new ArrayList<>();
        List<Map<String, Object>> responseUpdate = new ArrayList<>();
        List<Map<String, Object>> responseInsert = new ArrayList<>();
        intersectHashList.forEach(hashCode -> {
            try {
                // The other reader's rows under shared hashes are kept whole, including keys this
                // reader lacks; onMinus then reads the same blocks again to find this reader's
                // updates and inserts.
                Map<String, Map<String, Object>> dataMaps = dataReader.onBlockReader(hashCode);
                responseOriginal.addAll(dataMaps.values());

                // The anonymous callback collects the per-hash results into lists shared across
                // the loop, and ignores empty lists.
                onMinus(dataReader, hashCode, new DataCompareCallback() {
                    @Override
                    public void onUpdate(List<Map<String, Object>> dataList) {
                        if (dataList.size() > 0) {
                            responseUpdate.addAll(dataList);
                        }
                    }

                    @Override
                    public void onInsert(List<Map<String, Object>> dataList) {
                        if (dataList.size() > 0) {
                            responseInsert.addAll(dataList);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        // All logging of the shared-hash section happens after the loop, and a write failure there
        // is printed without stopping the final append.
        if (logWriter != null) {
            try {
                logWriter.write("Original row \r\n");
                for (Map<String, Object> rowMap : responseOriginal) {
                    logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                }
                logWriter.write("Update row \r\n");
                for (Map<String, Object> rowMap : responseUpdate) {
                    logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                }
                logWriter.write("Insert row \r\n");
                for (Map<String, Object> rowMap : responseInsert) {
                    logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Order matters: the writer keeps the last row it sees for a data key, so this reader's
        // updated rows replace the other reader's originals.
        List<Map<String, Object>> response = new ArrayList<>();
        response.addAll(responseOriginal);
        response.addAll(responseUpdate);
        response.addAll(responseInsert);
        dataWriter.onAppend(response);
    }

}
