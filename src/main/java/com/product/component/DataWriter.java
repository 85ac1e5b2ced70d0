/*
 * Appends rows to a data file in per-hash JSON blocks and records each block's hash and byte range
 * as a fixed-size slot in an index file, the format DataReader loads. onAppend buffers rows per
 * hash, keyed by data key, and calls onDataWriter whenever a buffer reaches the batch size and
 * again for every non-empty buffer at the end of the call.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataWriter extends AbstractData {

    public DataWriter(String dataFilename, String indexFilename, Integer modSize, Integer batchSize, String... fieldName) throws IOException {
        super(dataFilename, indexFilename, modSize, batchSize, true, fieldName);
    }

    /**
     * 追加数据
     *
     * @param dataList
     * @throws IOException
     */
    public void onAppend(List<Map<String, Object>> dataList) throws IOException {

        for (Map<String, Object> dataMap : dataList) {
            String dataKey = this.getDataKey(dataMap);
            int hashCode = this.getHashCode(dataKey);

            // Rows are buffered per hash. Within a pending batch, a later row for a data key
            // replaces the earlier one. Once a batch is flushed, the same key can be written
            // again in a later block, and the reader lets the later block win.
            if (this.getSortedMap().containsKey(hashCode)) {
                Map<String, Map<String, Object>> rowMap = this.getSortedMap().get(hashCode);
                rowMap.put(dataKey, dataMap);
                // Flushes when the buffer reaches batchSize rows, e.g. with batchSize 3 the third
                // distinct key gives size 3 > 2 and triggers a write; a hash's first row is only
                // buffered, with no size check.
                if (rowMap.size() > (this.getBatchSize() - 1)) {
                    String content = JSON.toJSONString(rowMap);
                    onDataWriter(hashCode, content);
                    rowMap.clear();
                }
            } else {
                Map<String, Map<String, Object>> rowMap = new HashMap<>();
                rowMap.put(dataKey, dataMap);
                this.getSortedMap().put(hashCode, rowMap);
            }
        }

        // Emptied buffers stay in the map, so later calls reuse them.
        Set<Integer> partSet = this.getSortedMap().keySet();
        for (Integer hashCode : partSet) {
            Map<String, Map<String, Object>> rowMap = this.getSortedMap().get(hashCode);

            if (rowMap.size() > 0) {
                String content = JSON.toJSONString(rowMap);
                onDataWriter(hashCode, content);
                rowMap.clear();
            }
        }
    }

    public void onDataWriter(Integer hashCode, String content) throws IOException {
        IndexBlock index = new IndexBlock();
        index.setHashCode(hashCode);
        // Start and end positions are taken from the channel around the write, so the index entry
        // covers exactly the block's bytes.
        index.setStartIdx(this.getDataChannel().position());

        ByteBuffer contentBody = ByteBuffer.wrap(content.getBytes(CHARSET.name()));
        this.getDataChannel().write(contentBody);

        index.setEndIdx(this.getDataChannel().position());

        String contentIndex = JSON.toJSONString(index);
        // Larger index JSON than BLOCK_SIZE throws BufferOverflowException; clear resets position
        // to 0 and limit to capacity, so the full zero-padded slot is written.
        ByteBuffer bufferIndex = ByteBuffer.allocate(BLOCK_SIZE);
        bufferIndex.put(ByteBuffer.wrap(contentIndex.getBytes(CHARSET.name())));
        bufferIndex.clear();
        this.getIndexChannel().write(bufferIndex);
    }
}
