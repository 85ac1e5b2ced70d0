/*
 * Tests DataReader's intersect, minus and union on small snapshots that DataWriter writes into a
 * temporary folder. Rows are keyed by shop and code. Each result is reduced to a code-to-price
 * map, so the assertions ignore row order and check which version of a row survives.
 */
package com.product.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSnapshotTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shop alternates by parity, for example code 7 gives "s1" and code 8 gives "s0", so the keys
     * fall into two shops.
     */
    private static Map<String, Object> row(int code, int price) {
        Map<String, Object> row = new HashMap<>();
        row.put("shop", "s" + code % 2);
        row.put("code", code);
        row.put("price", price);
        return row;
    }

    /** Old snapshot: codes 0..19 at price 1. New: codes 5..24, codes 5..9 repriced to 2. */
    private static List<Map<String, Object>> rows(boolean newer) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int code = newer ? 5 : 0; code < (newer ? 25 : 20); code++) {
            list.add(row(code, newer && code < 10 ? 2 : 1));
        }
        return list;
    }

    /** code to price; fails on a repeated code. */
    private static Map<Object, Object> prices(List<Map<String, Object>> rows) {
        return rows.stream().collect(Collectors.toMap(r -> r.get("code"), r -> r.get("price")));
    }

    /**
     * Codes run from from inclusive to to exclusive, all at one price; a later putAll of a
     * narrower range overrides the prices in that range.
     */
    private static Map<Object, Object> prices(int from, int to, int price) {
        Map<Object, Object> map = new HashMap<>();
        for (int code = from; code < to; code++) {
            map.put(code, price);
        }
        return map;
    }

    private DataWriter writer(String name, int batchSize) throws IOException {
        // A data file and an index file share the name, so a writer and a reader built from the
        // same name work on the same snapshot.
        return new DataWriter(tmp.getRoot() + "/" + name + ".dat", tmp.getRoot() + "/" + name + ".idx", 3, batchSize, "shop", "code");
    }

    private DataReader reader(String name) throws IOException {
        return new DataReader(tmp.getRoot() + "/" + name + ".dat", tmp.getRoot() + "/" + name + ".idx", 3, 3, "shop", "code");
    }

    private DataReader write(String name, List<Map<String, Object>> rows) throws IOException {
        writer(name, 3).onAppend(rows);
        return reader(name);
    }

    /**
     * Unites self with other into a new snapshot and reads it back hash by hash through
     * getHashList and onBlockReader, flattening every block into one row list.
     */
    private Map<Object, Object> union(DataReader self, DataReader other, String name) throws IOException {
        // A batch larger than the union, so a key's old and new rows meet in one pending batch.
        self.onUnion(other, writer(name, 100), null);
        DataReader result = reader(name);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Integer hashCode : result.getHashList()) {
            rows.addAll(result.onBlockReader(hashCode).values());
        }
        return prices(rows);
    }

    /**
     * Keeps each callback list by kind and also in arrival order, so a test can compare inOrder
     * with what onMinus returns.
     */
    private static class Recorder implements DataCompareCallback {
        List<Map<String, Object>> updates = new ArrayList<>();
        List<Map<String, Object>> inserts = new ArrayList<>();
        List<Map<String, Object>> inOrder = new ArrayList<>();

        public void onUpdate(List<Map<String, Object>> dataList) {
            updates.addAll(dataList);
            inOrder.addAll(dataList);
        }

        public void onInsert(List<Map<String, Object>> dataList) {
            inserts.addAll(dataList);
            inOrder.addAll(dataList);
        }
    }

    @Test
    public void comparesAndUnitesTwoSnapshots() throws IOException {
        DataReader older = write("old", rows(false));
        DataReader newer = write("new", rows(true));

        // Shared codes are 5..19, and the expected prices are newer's: 2 for codes 5..9 and 1 for
        // 10..19.
        Map<Object, Object> shared = prices(5, 20, 1);
        shared.putAll(prices(5, 10, 2));
        assertEquals(shared, prices(newer.onIntersect(older)));

        Recorder rec = new Recorder();
        // onMinus returns exactly the rows it reported, in callback order. Repriced codes 5..9
        // come back as updates and codes 20..24 as inserts; the unchanged codes 10..19 appear in
        // neither.
        assertEquals(rec.inOrder, newer.onMinus(older, rec));
        assertEquals(prices(5, 10, 2), prices(rec.updates));
        assertEquals(prices(20, 25, 1), prices(rec.inserts));

        // The union holds codes 0..24, and codes 5..9 keep price 2, so where both snapshots hold a
        // key the row of self (newer) is kept.
        Map<Object, Object> all = prices(0, 25, 1);
        all.putAll(prices(5, 10, 2));
        assertEquals(all, union(newer, older, "union"));
    }

    @Test
    public void handlesHashesInOneReaderOnlyAndEmptySnapshot() throws IOException {
        DataReader newer = write("new", rows(true));
        DataReader empty = write("empty", new ArrayList<>());
        // One row: its hash is shared, newer's other hashes are not.
        DataReader single = write("single", Arrays.asList(row(99, 7)));

        // Intersecting with an empty snapshot gives nothing, and an empty snapshot minus another
        // gives nothing and fires no callback.
        assertTrue(newer.onIntersect(empty).isEmpty());
        Recorder rec = new Recorder();
        assertTrue(empty.onMinus(newer, rec).isEmpty());
        assertTrue(rec.inOrder.isEmpty());
        // Code 99 has no match in newer, so it survives the minus; a null callback is accepted.
        assertEquals(prices(99, 100, 7), prices(single.onMinus(newer, null)));

        Map<Object, Object> all = prices(rows(true));
        for (DataReader other : Arrays.asList(empty, single)) {
            rec = new Recorder();
            // Against empty or single, minus returns every row of newer, none of them as updates.
            assertEquals(all, prices(newer.onMinus(other, rec)));
            assertTrue(rec.updates.isEmpty());
            // Code 99 is added to the expectation only after the minus check, because minus
            // returns newer's rows alone while the union also takes single's row.
            if (other == single) {
                all.put(99, 7);
            }
            assertEquals(all, union(newer, other, "u1"));
            // The union is checked in both orders, so the result does not depend on which reader
            // the call starts from.
            assertEquals(all, union(other, newer, "u2"));
        }
    }
}
