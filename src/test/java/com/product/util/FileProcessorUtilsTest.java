/*
 * Serves goods.query from an HttpServer inside the JVM on a free port.
 * FileProcessorUtils.exportFile calls it and writes xls, xlsx, txt, csv, html, xml or json into a
 * byte stream. Excel output is read back through parseFile; the other formats are compared as
 * text. The server pages "count" goods by page_no and page_size, sends a nested tree when no page
 * is asked for, and sends an error for "fail", so the tests cover paging, flattening by the "sub"
 * field and error messages. Other tests parse text, plain content and Excel directly and
 * round-trip a zip.
 */
package com.product.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpServer;

public class FileProcessorUtilsTest {

    private static HttpServer server;

    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Builds a context holding a RestTemplate and SpringContext before any export runs.
        new AnnotationConfigApplicationContext(RestTemplate.class, SpringContext.class);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers goods.query: "count" goods paged by page_no and page_size, nested goods when
        // unpaged (tree mode), or an error when "fail" is asked for.
        server.createContext("/rest", ex -> {
            JSONObject q = JSON.parseObject(StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            answer.put("returncode", q.containsKey("fail") ? "9" : "0");
            if (q.containsKey("fail")) {
                answer.put("data", "no goods");
            } else if (!q.containsKey("page_no")) {
                // With no page_no the answer is a tree, 1 holding 2 holding 3 under "sub", plus id
                // 4 whose name holds a comma and a double quote.
                answer.put("data", JSON.parse("{goods:[{id:1,sub:[{id:2,sub:[{id:3}]}]},{id:4,name:'a,\"b'}]}"));
            } else {
                JSONArray goods = new JSONArray();
                // For page_no 2 and page_size 2, from is 2 and the ids run from 3 up to min(count,
                // 4). With count 3 that is just id 3, and page 3 is empty.
                int size = q.getIntValue("page_size"), from = (q.getIntValue("page_no") - 1) * size;
                for (int i = from + 1; i <= Math.min(q.getIntValue("count"), from + size); i++) {
                    goods.add(JSON.parse("{id:" + i + ",name:'g&" + i + "',price:" + i + ".5}"));
                }
                answer.put("data", new JSONObject().fluentPut("goods", goods));
            }
            // The length header takes the UTF-8 byte count, not the character count.
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest?method=goods.query";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * The data key is "goods" and the child field is "sub". xls and xlsx output is parsed back,
     * rows 1 and 2 as id, name and price; the other types come back as text in the default
     * charset.
     */
    private static String export(String type, String param, String cols, String istree) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileProcessorUtils.exportFile(type, url, param, cols, "goods", istree, "sub", os);
        return type.startsWith("xls") ? parse("{type:'excel',cols:'id,name,price',startRow:1,endRow:2}",
                os.toByteArray()) : os.toString();
    }

    private static String parse(String param, byte[] in) throws Exception {
        List<Map<String, Object>> rows = FileProcessorUtils.parseFile(JSON.parseObject(param), new ByteArrayInputStream(in));
        // MapSortField fixes the key order, and WriteMapNullValue keeps null cells in the text.
        return JSON.toJSONString(rows, SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue);
    }

    @Test
    public void exportsExcelAndParsesItBack() throws Exception {
        for (String type : new String[] {"xls", "xlsx"}) {
            // Row 0 holds the titles, so rows 1 and 2 are goods 1 and 2 out of three. Every value
            // comes back as a string.
            assertEquals("[{\"id\":\"1\",\"name\":\"g&1\",\"price\":\"1.5\"},{\"id\":\"2\",\"name\":\"g&2\",\"price\":\"2.5\"}]",
                    export(type, "{count:3}", "id=ID,name=名称,price=价格", null));
        }
    }

    @Test
    public void exportsOtherFormatsTreesAndErrors() throws Exception {
        String cols = "id=ID,name=Name", lines = "\\s*\n\\s*";
        // Tab-separated values with CRLF line ends.
        assertEquals("ID\tName\r\n1\tg&1\r\n2\tg&2\r\n", export("txt", "{count:2}", cols, null));
        // CSV lines end with a bare CR, and each value is followed by a tab.
        assertEquals("ID,Name\r1\t,g&1\t\r2\t,g&2\t\r", export("csv", "{count:2}", cols, null));
        // Blank space around line breaks is removed so the test can match the table markup. The &
        // is written as &amp; and numbers are right-aligned.
        assertTrue(export("html", "{count:2}", cols, null).replaceAll(lines, "").contains("<tr><td align=\"right\">2</td><td>g&amp;2</td></tr></table>"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><goods><ID>1</ID><Name>g&amp;1</Name></goods>"
                + "<goods><ID>2</ID><Name>g&amp;2</Name></goods></data>", export("xml", "{count:2}", cols, null).replaceAll(lines, ""));
        // With istree "1" the tree is flattened depth first, giving ids 1, 2, 3 and 4.
        assertEquals("ID\r\n1\r\n2\r\n3\r\n4\r\n", export("txt", "{}", "id=ID", "1"));
        // a,"b is quoted, with its quote doubled; goods without a name give an empty value.
        assertEquals("ID,Name\r1\t,\t\r2\t,\t\r3\t,\t\r4\t,\"a,\"\"b\t\"\r", export("csv", "{}", cols, "1"));
        // Every one of the 10001 goods arrives, the last with id 10001, so no row is lost across
        // pages.
        JSONArray all = JSON.parseArray(export("json", "{count:10001}", cols, null));
        assertEquals(10001, all.size());
        assertEquals(10001, all.getJSONObject(10000).getIntValue("id"));
        try {
            // returncode 9 ends the export with the service's data, "no goods", as the exception
            // message.
            export("json", "{fail:1}", cols, null);
            fail();
        } catch (Exception e) {
            assertEquals("no goods", e.getMessage());
        }
    }

    @Test
    public void parsesTextAndZips() throws Exception {
        // The GBK bytes are decoded and rows are counted from 0. startRow 1 skips the header and
        // endRow 2 stops before "d\te". "c" has no second field, so y is null.
        assertEquals("[{\"x\":\"a\",\"y\":\"b\"},{\"x\":\"c\",\"y\":null}]", parse("{type:'txt',cols:'x,y',startRow:1,endRow:2}",
                "h\th\na\tb\nc\nd\te".getBytes("GBK")));
        // The text comes from "content" with the given separator, so the stream is empty. startRow
        // 2 keeps only "3,4".
        assertEquals("[{\"x\":\"3\",\"y\":\"4\"}]", parse("{type:'plain',separator:',',startRow:2,content:'x,y\\n1,2\\n3,4'}", new byte[0]));
        // An unknown type gives null, and the null stream is never read.
        assertNull(FileProcessorUtils.parseFile(JSON.parseObject("{type:'doc'}"), null));
        // A formula gives its cached value; a blank row gives nulls.
        XSSFWorkbook book = new XSSFWorkbook();
        book.createSheet().createRow(0).createCell(0).setCellFormula("1+2");
        book.getSheetAt(0).createRow(2).createCell(0).setCellValue("z");
        book.getCreationHelper().createFormulaEvaluator().evaluateAll();
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        book.write(xlsx);
        // With no row bounds all rows are read. The formula gives its cached 3, and the missing
        // row 1 gives x as null.
        assertEquals("[{\"x\":\"3\"},{\"x\":null},{\"x\":\"z\"}]", parse("{type:'excel',cols:'x'}", xlsx.toByteArray()));
        try {
            // Without "cols" the parse throws the column-title message before any data is read.
            FileProcessorUtils.parseFile(JSON.parseObject("{content:'x'}"));
            fail();
        } catch (Exception e) {
            assertEquals("列标题缺失", e.getMessage());
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Writes the stream as a single entry named "a.txt"; the checks below read it back and
        // find no second entry.
        FileProcessorUtils.zip("a.txt", os, new ByteArrayInputStream("hi".getBytes()));
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(os.toByteArray()));
        assertEquals("a.txt", zin.getNextEntry().getName());
        assertEquals("hi", StreamUtils.copyToString(zin, StandardCharsets.UTF_8));
        assertNull(zin.getNextEntry());
    }
}
