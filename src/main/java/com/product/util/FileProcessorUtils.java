package com.product.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Holds only static helpers and no fields, so calls share no state.
 */
public class FileProcessorUtils {

    /**
     * Dispatches on the "type" key. "excel" and "txt" read the stream, while "plain" reads the
     * "content" string and ignores the stream. Any other type returns null, and a missing type
     * throws NullPointerException. parseTxt closes the stream through its reader; parseExcel does
     * not close it itself.
     */
    @SuppressWarnings("resource")
    public static List<Map<String, Object>> parseFile(JSONObject jsonparam, InputStream in) throws Exception {
        String type = jsonparam.getString("type");
        String cols = jsonparam.getString("cols");
        // getIntValue gives 0 when the key is absent, so by default the first sheet and the first
        // row are used. endRow stays null when absent, and the parsers treat null as no upper
        // limit.
        int sheetIndex = jsonparam.getIntValue("sheetIndex");
        int startRow = jsonparam.getIntValue("startRow");
        Integer endRow = jsonparam.getInteger("endRow");
        // The separator goes to String.split, so it is a regular expression: characters such as
        // "|" or "." must be escaped to be matched literally.
        String separator = jsonparam.getString("separator") == null ? "\t" : jsonparam.getString("separator");
        String content = jsonparam.getString("content");
        List<Map<String, Object>> result = null;
        if (type.equals("excel")) {
            result = parseExcel(cols, sheetIndex, startRow, endRow, in);
        }
        if (type.equals("txt")) {
            result = parseTxt(cols, separator, startRow, endRow, in);
        }
        if (type.equals("plain")) {
            result = parsePlain(content, separator, startRow, endRow);
        }
        return result;
    }

    /**
     * 解析粘贴文件
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @SuppressWarnings("resource")
    public static List<Map<String, Object>> parseFile(JSONObject jsonparam) throws Exception {
        // Entry point for pasted text only. It ignores "type" and "cols", because parsePlain takes
        // field names from the first line of content. A missing startRow becomes 0, which
        // parsePlain rejects.
        int startRow = jsonparam.getIntValue("startRow");
        Integer endRow = jsonparam.getInteger("endRow");
        String separator = jsonparam.getString("separator") == null ? "\t" : jsonparam.getString("separator");
        String content = jsonparam.getString("content");
        return parsePlain(content, separator, startRow, endRow);
    }
    
    /**
     * 解析excel
     * @param cols
     * @param sheetIndex
     * @param startRow
     * @param endRow
     * @param in
     * @return
     * @throws Exception
     */
    @SuppressWarnings("resource")
    private static List<Map<String, Object>> parseExcel(String cols, int sheetIndex, int startRow, Integer endRow, InputStream in) throws Exception {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try {
            // WorkbookFactory accepts both xls and xlsx content from the same stream. An
            // out-of-range sheetIndex fails in getSheetAt and is rethrown by the catch below.
            Workbook wb = WorkbookFactory.create(in);
            Sheet sheet = wb.getSheetAt(sheetIndex);
            String[] fieldArr = cols.split(",");
            Map<String, Object> dataMap = null;
            Row row = null;
            Cell cell = null;
            int lastRowNum = sheet.getLastRowNum();
            // Row indexes are zero-based and both bounds are inclusive: startRow 1 with endRow 3
            // reads rows 1, 2 and 3. Rows before startRow are still visited, only skipped.
            for (int currentRowNum = 0; currentRowNum <= lastRowNum; currentRowNum++) {
                if (currentRowNum < startRow) {
                    continue;
                } 
                if (endRow != null && currentRowNum > endRow) {
                    break;
                }
                // getRow returns null for a row that was never written. Such a row still adds a
                // map, with every named field set to null.
                row = sheet.getRow(currentRowNum);
                // With no field names, the first row in range returns the list while it is still
                // empty.
                if (fieldArr.length == 0) {
                    return result;
                } else {
                    dataMap = new HashMap<String, Object>();
                    for (int i = 0; i < fieldArr.length; i++) {
                        if (fieldArr[i].equals("<none>"))
                            continue;
                        // getLastCellNum is one past the last cell index. Columns beyond it,
                        // missing cells and every cell of a blank (missing) row are stored as null.
                        if (row != null && i < row.getLastCellNum()) {
                            cell = row.getCell(i);
                            Object value = null;
                            if (cell == null) {
                                dataMap.put(fieldArr[i], value);
                            } else {
                                // A formula cell is read as the type of its cached result.
                                switch (cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
                                    case Cell.CELL_TYPE_NUMERIC:
                                        if (DateUtil.isCellDateFormatted(cell)) {
                                            // Date-formatted numeric cells become 24-hour text,
                                            // not Date objects.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            value = sdf.format(DateUtil.getJavaDate(cell.getNumericCellValue()));
                                        } else {
                                            // Plain numbers become strings with at most four
                                            // decimals and no trailing zeros: 3.14159 gives
                                            // "3.1416" and 2.0 gives "2".
                                            value = new DecimalFormat("#.####").format(cell.getNumericCellValue());
                                        }
                                        break;
                                    case Cell.CELL_TYPE_STRING:
                                        value = cell.getStringCellValue();
                                        break;
                                    case Cell.CELL_TYPE_BOOLEAN:
                                        // Booleans are the only cell values kept as non-string
                                        // objects; every other type is stored as text.
                                        value = cell.getBooleanCellValue();
                                        break;
                                    case Cell.CELL_TYPE_ERROR:
                                        // Error cells get a fixed text marker instead of their
                                        // error code.
                                        value = "非法字符";
                                        break;
                                    case Cell.CELL_TYPE_BLANK:
                                        value = "";
                                        break;
                                    default:
                                        value = "";
                                        break;
                                }
                                dataMap.put(fieldArr[i], value);
                            }
                        } else {
                            dataMap.put(fieldArr[i], null);
                        }
                    }
                    result.add(dataMap);
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception that carries only the original message,
            // so the original type and stack trace do not reach the caller.
            throw new Exception("解析excel文件内容出错：" + e.getMessage());
        }
    }

    /**
     * 解析文本文件
     * @param cols
     * @param separator
     * @param startRow
     * @param endRow
     * @param in
     * @return
     * @throws Exception
     */
    private static List<Map<String, Object>> parseTxt(String cols, String separator, int startRow, Integer endRow, InputStream in) throws Exception {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        BufferedReader reader = null;
        // Text files are always decoded as GBK, whatever encoding they were saved in.
        String charset = "gbk";
        Map<String, Object> dataMap =null;
        try {
            reader = new BufferedReader(new InputStreamReader(in,charset));
            String lineStr = null;
            // currentRow starts at -1 and is incremented before the checks, so the first line is
            // row 0, matching the numbering in parseExcel.
            int currentRow = -1;
            while ((lineStr = reader.readLine()) != null) {
                currentRow ++;
                if (currentRow < startRow) {
                    continue;
                }
                if (endRow != null && currentRow > endRow) {
                    break;
                }
                // cols is split again for every line; the array is the same each time.
                String[] fieldArr = cols.split(",");
                // String.split drops trailing empty strings, so the line "a\tb\t\t" yields two
                // values, and a third and fourth field get null rather than an empty string.
                // Values beyond the last field name are ignored.
                String[] valueArr = lineStr.split(separator);
                if (fieldArr.length == 0) {
                    return result;
                } else {
                    dataMap = new HashMap<String, Object>();
                    for (int i = 0; i < fieldArr.length; i++) {
                        if (fieldArr[i].equals("<none>"))
                            continue;
                        // A line with fewer values than field names leaves the remaining fields
                        // null.
                        if (i > valueArr.length - 1) {
                            dataMap.put(fieldArr[i], null);
                        } else {
                            dataMap.put(fieldArr[i], valueArr[i]);
                        }
                    }
                    result.add(dataMap);
                }
            }
        } catch (Exception e) {
            throw new Exception("解析文本文件内容出错：" + e.getMessage());
        } finally {
            try {
                // Closing the BufferedReader also closes the InputStreamReader and the caller's
                // stream under it.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 解析粘贴上来的文本
     * @param content
     * @param separator
     * @param startRow
     * @param endRow
     * @return
     * @throws Exception
     */
    private static List<Map<String, Object>> parsePlain(String content, String separator, int startRow, Integer endRow) throws Exception {
        // The first line of content is always taken as the header, so startRow 0 would read it as
        // data too. It is refused here, which makes startRow 1 the first data line.
        if (startRow == 0)
            throw new Exception("列标题缺失");
        String charset = "gbk";
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // A null content throws NullPointerException here, before the try, so it is not wrapped in
        // the parse message. The text is encoded to GBK and read back with the same charset.
        InputStream in = new ByteArrayInputStream(content.getBytes(charset));
        BufferedReader reader = null;
        Map<String, Object> dataMap = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in,charset));
            String lineStr = null;
            int currentRow = -1;
            boolean isHeadLine = false;
            String[] fieldArr = null;
            while ((lineStr = reader.readLine()) != null) {
                currentRow ++;
                // Only the first line sets fieldArr. The header is read before the startRow check
                // so that the names are known even though row 0 is skipped. Example: content
                // "id\tqty\nA\t5" with startRow 1 gives one map {id=A, qty=5}.
                if (!isHeadLine) {
                    isHeadLine = true;
                    fieldArr = lineStr.split(separator);
                }
                if (currentRow < startRow) {
                    continue;
                }
                if (endRow != null && currentRow > endRow) {
                    break;
                }
                String[] valueArr = lineStr.split(separator);
                // fieldArr is empty only when the header line consists solely of separators.
                if (fieldArr.length == 0) {
                    return result;
                } else {
                    dataMap = new HashMap<String, Object>();
                    for (int i = 0; i < fieldArr.length; i++) {
                        if (fieldArr[i].equals("<none>"))
                            continue;
                        if (i > valueArr.length - 1) {
                            dataMap.put(fieldArr[i], null);
                        } else {
                            dataMap.put(fieldArr[i], valueArr[i]);
                        }
                    }
                    result.add(dataMap);
                }
            }
        } catch (Exception e) {
            throw new Exception("解析粘贴文本内容出错：" + e.getMessage());
        } finally {
            try {
                // Closing the reader also closes the in-memory byte stream built above.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * 文件导出
     * @param type
     * @param url
     * @param jsonparam
     * @param cols
     * @param tname
     * @param istree
     * @param childname
     * @param os
     * @throws Exception
     */
    @SuppressWarnings("resource")
    public static void exportFile(String type, String url, String jsonparam, String cols, String tname, String istree, String childname, OutputStream os) throws Exception {
        // jsonparam is parsed once. The paged branch rewrites the string with page fields before
        // each request, while the tree branch posts the original string unchanged.
        JSONObject jsonParam = JSONObject.parseObject(jsonparam);
        // Pages of 10000 records are requested, starting at page 1.
        int pageNo = 1, pageSize = 10000;
        JSONArray allDataList = new JSONArray();
        JSONArray dataList = null;
        boolean hasNext = true;
        // When istree is "1", one request is made with no page_no or page_size and the nested
        // records are flattened; any other value pages through the endpoint.
        if (istree != null && istree.equals("1")) {
            String response = RestUtils.doPost(url, jsonparam);
            JSONObject result = JSONObject.parseObject(response);
            Object data = result.get("data");
            // A returncode other than "0" means data holds the error text, which becomes the
            // exception message; a missing returncode counts as success. On success, data must be
            // a JSON object holding the record array under the key tname.
            String returncode = result.getString("returncode");
            if (returncode != null && !returncode.equals("0"))
                throw new Exception((String) data);
            dataList = ((JSONObject) data).getJSONArray(tname);
            fillTreeDataToList(dataList, childname, allDataList);
        } else {
            while (hasNext) {
                jsonParam.put("page_no", pageNo);
                jsonParam.put("page_size", pageSize);
                jsonparam = jsonParam.toJSONString();
                String response = RestUtils.doPost(url, jsonparam);
                JSONObject result = JSONObject.parseObject(response);
                Object data = result.get("data");
                String returncode = result.getString("returncode");
                if (returncode != null && !returncode.equals("0"))
                    throw new Exception((String) data);
                dataList = ((JSONObject) data).getJSONArray(tname);
                // Paging stops at the first page whose array is missing or empty. For example, if
                // page 3 comes back empty, pages 1 and 2 are collected and the loop ends.
                if (dataList != null && !dataList.isEmpty()) {
                    allDataList.addAll(dataList);
                    pageNo++;
                } else {
                    hasNext = false;
                }
            }
        }
        // At most one writer runs, because the type strings differ, and that writer closes os. An
        // unknown type writes nothing and leaves os open.
        if (type.equals("xls") || type.equals("xlsx")) {
            exportExcel(type, cols, allDataList, os);
        }
        if (type.equals("txt")) {
            exportTxt(cols, allDataList, os);
        }
        if (type.equals("json")) {
            exportJson(allDataList, os);
        }
        if (type.equals("csv")) {
            exportCsv(cols, allDataList, os);
        }
        if (type.equals("html")) {
	        exportHtml(cols, allDataList, os);
	    }
        if (type.equals("xml")) {
            exportXml(cols, tname, allDataList, os);
        }
    }

    /**
     * 树型数据平铺至列表数据
     * @param dataList
     * @param childname
     * @param allDataList
     */
    private static void fillTreeDataToList(JSONArray dataList, String childname, JSONArray allDataList) {
        // Walks the tree depth-first in pre-order, adding each node before its children, so
        // parents come before their descendants in the export. The child array stays inside each
        // node, and a missing child array ends the recursion through the null check.
        if (dataList != null) {
            for (Object obj : dataList) {
                JSONObject jsonobj = (JSONObject) obj;
                JSONArray children = jsonobj.getJSONArray(childname);
                allDataList.add(jsonobj);
                fillTreeDataToList(children, childname, allDataList);
            }
        }
    }

    /**
     * 导出excel
     * @param type
     * @param cols
     * @param result
     * @param os
     * @throws IOException
     */
    private static void exportExcel(String type, String cols, JSONArray result, OutputStream os) throws IOException {
        // exportFile calls this only with "xls" or "xlsx", so one of the two branches creates the
        // workbook.
        Workbook workbook = null;
        if (type.equals("xls"))
            workbook = new HSSFWorkbook();
        else if (type.equals("xlsx"))
            workbook = new XSSFWorkbook();
        int sheetNo = 1;
        Sheet sheet = workbook.createSheet("Sheet" + sheetNo);
        sheet.setDefaultColumnWidth(15);
        
        Font headFont = workbook.createFont();
        headFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        CellStyle headStyle = workbook.createCellStyle();
        headStyle.setAlignment(CellStyle.ALIGN_CENTER);
        headStyle.setFont(headFont);
        
        // Each cols entry is "code=name": code is the JSON key read from each record and name is
        // the header text. An entry without "=" throws ArrayIndexOutOfBoundsException.
        String[] headArr = cols.split(",");
        int totalColsNum = headArr.length;
        Row row = sheet.createRow(0);
        Cell cell = null;
        String[] codeArr = new String[totalColsNum];
        String[] nameArr = new String[totalColsNum];
        for (int j = 0; j < totalColsNum; j++) {
            cell = row.createCell(j);
            String[] codeNameArr = headArr[j].split("=");
            codeArr[j] = codeNameArr[0];
            nameArr[j] = codeNameArr[1];
            cell.setCellValue(nameArr[j]);
            cell.setCellStyle(headStyle);
        }
        int rownum = 1;
        // Sheets roll over at 65536 rows, the xls row limit. The first sheet holds the header plus
        // 65535 records. After each rollover rownum restarts at 0, so each later sheet holds 65536
        // records and has no header row.
        int maxnum = 65536;
        if (result != null && !result.isEmpty()) {
            for (Object item : result) {
                JSONObject jo = (JSONObject) item;
                row = sheet.createRow(rownum);
                for (int i = 0; i < totalColsNum; i++) {
                    cell = row.createCell(i);
                    // Only Number, Date, String and Boolean values are written; null and nested
                    // objects or arrays leave the cell blank.
                    Object value = jo.get(codeArr[i]);
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                    }
                    if (value instanceof Date) {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        String date = df.format((Date) value);
                        cell.setCellValue(date);
                        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                    }
                    if (value instanceof String) {
                        cell.setCellValue((String) value);
                        cell.setCellType(Cell.CELL_TYPE_STRING);
                    }
                    if (value instanceof Boolean) {
                        cell.setCellValue(((Boolean) value).toString());
                        cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
                    }
                }
                ++rownum;
                if (rownum > 0 && rownum %  maxnum == 0) {
                    sheetNo ++;
                    sheet = workbook.createSheet("Sheet" + sheetNo);
                    sheet.setDefaultColumnWidth(15);
                    rownum = 0;
                }
            }
        }
        try {
            // os is flushed and closed even when writing the workbook fails.
            workbook.write(os);
        } finally {
            os.flush();
            os.close();
        }
    }
    
    /**
     * 导出文本文件
     * @param cols
     * @param result
     * @param os
     * @throws IOException
     */
    private static void exportTxt(String cols, JSONArray result, OutputStream os) throws IOException {
        // Builds the whole file in memory: a tab-separated header of names, then one
        // CRLF-terminated line per record, with values in cols order.
        StringBuffer buf = new StringBuffer();
        String[] headArr = cols.split(",");
        int totalColsNum = headArr.length;
        String[] codeArr = new String[totalColsNum];
        String[] nameArr = new String[totalColsNum];
        boolean isAppend = false;
        for (int j = 0; j < totalColsNum; j++) {
            // As in exportExcel, every cols entry must contain "=".
            String[] codeNameArr = headArr[j].split("=");
            codeArr[j] = codeNameArr[0];
            nameArr[j] = codeNameArr[1];
            if (isAppend) {
                buf.append("\t");
            } else {
                isAppend = true;
            }
            buf.append(nameArr[j]);
        }
        buf.append("\r\n");
        if (result != null && !result.isEmpty()) {
            for (Object o : result) {
                isAppend = false;
                JSONObject jo = (JSONObject) o;
                for (int i = 0; i < totalColsNum; i++) {
                    Object value = jo.get(codeArr[i]);
                    if (isAppend) {
                        buf.append("\t");
                    } else {
                        isAppend = true;
                    }
                    if (value != null) {
                        // Values are appended in their string form, so nested objects appear as
                        // JSON text, and text that holds tabs or line breaks is written as it is.
                        buf.append(value);
                    } else {
                        buf.append("");
                    }
                }
                buf.append("\r\n");
            }
        }
        try {
            // getBytes() with no argument encodes in the platform default charset, unlike the GBK
            // used by exportCsv.
            os.write(buf.toString().getBytes());
        } finally {
            os.flush();
            os.close();
        }
    }

    /**
     * JSON格式文件导出
     * @param result
     * @param os
     * @throws IOException
     */
    private static void exportJson(JSONArray result, OutputStream os) throws IOException {
        StringBuffer buf = new StringBuffer();
        if (result != null && !result.isEmpty()) {
            // An empty or null list writes zero bytes rather than "[]".
            buf.append(result.toJSONString());
        }
        try {
            // Encoded in the platform default charset.
            os.write(buf.toString().getBytes());
        } finally {
            os.flush();
            os.close();
        }
    }

    /**
     * CSV
     * @param cols
     * @param result
     * @param os
     * @throws IOException
     */
    @SuppressWarnings("resource")
    private static void exportCsv(String cols, JSONArray result, OutputStream os) throws IOException {
        // The CSV is written in GBK, through a writer with a 1024-character buffer.
        String charset = "gbk";
        String[] headArr = cols.split(",");
        int totalColsNum = headArr.length;
        String[] codeArr = new String[totalColsNum];
        String[] nameArr = new String[totalColsNum];
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(os, charset), 1024);
            boolean isAppend = false;
            for (int j = 0; j < totalColsNum; j++) {
                String[] codeNameArr = headArr[j].split("=");
                codeArr[j] = codeNameArr[0];
                nameArr[j] = codeNameArr[1];
                if (isAppend) {
                    writer.append(",");
                } else {
                    isAppend = true;
                }
                writer.append(nameArr[j]);
            }
            writer.append("\r");
            if (result != null && !result.isEmpty()) {
                for (Object o : result) {
                    JSONObject jo = (JSONObject) o;
                    isAppend = false;
                    for (int i = 0; i < totalColsNum; i++) {
                        // getString gives the string form of any value, so numbers and nested
                        // objects become text and a missing key stays null.
                        String value = jo.getString(codeArr[i]);
                        if (isAppend) {
                            writer.append(",");
                        } else {
                            isAppend = true;
                        }
                        // Every value is followed by a tab before the next comma; a missing value
                        // writes only the tab. A value holding a comma, quote or line break is
                        // quoted, tab included, with its quotes doubled. Rows end with "\r" only,
                        // and header names are written without quoting.
                        String text = (value == null ? "" : value) + "\t";
                        writer.append(text.matches("(?s).*[,\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
                    }
                    writer.append("\r");
                }
            }
        } finally {
            writer.flush();
            // Closing the writer also closes os, because the writer wraps it.
            writer.close();
            os.flush();
            os.close();
        }
    }
    
    

    /**
     * html
     * @param cols
     * @param result
     * @param os
     * @throws IOException
     */
    private static void exportHtml(String cols, JSONArray result, OutputStream os) throws IOException {
        // Builds the page in memory: one bordered table with a header row of names, then one row
        // per record with cells in cols order.
        StringBuffer buf = new StringBuffer();
        //HTML标签
        buf.append("<html>\r\n");
        buf.append("\t<head>\r\n");
        buf.append("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n");
        buf.append("\t\t<title>导出内容</title>\r\n");
        buf.append("\t</head>\r\n");
        buf.append("\t<body>\r\n");
        //Table标签
        buf.append("\t\t<table border=\"1\" align=\"center\" cellpadding=\"4\" cellspacing=\"0\" style=\"font-size:13px\">\r\n");
        //表格Header标签
        String[] headArr = cols.split(",");
        int totalColsNum = headArr.length;
        String[] codeArr = new String[totalColsNum];
        String[] nameArr = new String[totalColsNum];
        buf.append("\t\t\t<tr>\r\n");
        for (int j = 0; j < totalColsNum; j++) {
            String[] codeNameArr = headArr[j].split("=");
            codeArr[j] = codeNameArr[0];
            nameArr[j] = codeNameArr[1];
            // Header names and cell text pass through escapeHtml, so markup characters in the data
            // show as text.
            buf.append("\t\t\t\t<th>").append(escapeHtml(nameArr[j])).append("</th>\r\n");
        }
        buf.append("\t\t\t</tr>\r\n");
        if (result != null && !result.isEmpty()) {
            for (Object o : result) {
                JSONObject jo = (JSONObject) o;
                buf.append("\t\t\t<tr>\r\n");
                for (int i = 0; i < totalColsNum; i++) {
                    Object value = jo.get(codeArr[i]);
                    // Numbers are right-aligned and written as they are. Strings whose start
                    // parses with the date-time pattern are centered. Other values, Booleans and
                    // nested objects included, use their escaped string form, and null gives an
                    // empty cell.
                    if (value instanceof Number) {
                        buf.append("\t\t\t\t<td align=\"right\">").append(value);
                    } else if (value instanceof String) {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        try {
                            // The parse result is discarded; a successful parse only selects the
                            // centered cell, and the original string is what gets written.
                            df.parse((String) value);
                            buf.append("\t\t\t\t<td align=\"center\">").append(escapeHtml(value));
                        } catch (Exception ex) {
                            buf.append("\t\t\t\t<td>").append(escapeHtml(value));
                        }
                    } else {
                        if (value != null) {
                            buf.append("\t\t\t\t<td>").append(escapeHtml(value));
                        } else {
                            buf.append("\t\t\t\t<td>").append("");
                        }
                    }
                    buf.append("</td>\r\n");
                }
                buf.append("\t\t\t</tr>\r\n");
            }
        }
        buf.append("\t\t</table>\r\n");
        buf.append("\t</body>\r\n");
        buf.append("</html>");
        try {
            // PrintStream encodes as UTF-8, the charset the page declares, and adds a line
            // separator after the closing tag.
            PrintStream ps = new PrintStream(os, false, "UTF-8");
            ps.println(buf);
        } finally {
            os.flush();
            os.close();
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies every other
     * character. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The value is first
     * turned into text with String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 导出XML格式文件
     * @param cols
     * @param tname
     * @param result
     * @param os
     * @throws IOException
     */
    @SuppressWarnings("resource")
    private static void exportXml(String cols, String tname, JSONArray result, OutputStream os) throws IOException {
        // Builds a dom4j tree: a root named data, one element named tname per record, and inside
        // it one element per column, named by the display name rather than the JSON key.
        Document doc = DocumentHelper.createDocument();
        Element rootEle = doc.addElement("data");
        Element childEle = null;
        Element sonEle = null;
        String[] headArr = cols.split(",");
        int totalColsNum = headArr.length;
        String[] codeArr = new String[totalColsNum];
        String[] nameArr = new String[totalColsNum];
        // Uses the same "code=name" split as the other writers; here the names become element
        // names.
        for (int j = 0; j < totalColsNum; j++) {
            String[] codeNameArr = headArr[j].split("=");
            codeArr[j] = codeNameArr[0];
            nameArr[j] = codeNameArr[1];
        }
        if (result != null && !result.isEmpty()) {
            for (Object o : result) {
                JSONObject jo = (JSONObject) o;
                childEle = rootEle.addElement(tname);
                for (int i = 0; i < totalColsNum; i++) {
                    String value = jo.getString(codeArr[i]);
                    sonEle = childEle.addElement(nameArr[i]);
                    // Null values become empty elements, so every record element carries every
                    // column.
                    if (value != null) {
                        sonEle.setText(value);
                    } else {
                        sonEle.setText("");
                    }
                }
            }
        }
        XMLWriter writer = null;
        try {
            // Pretty printing puts each element on its own indented line.
            writer = new XMLWriter(os, OutputFormat.createPrettyPrint());
            writer.write(doc);
        } finally {
            writer.flush();
            writer.close();
            os.flush();
            os.close();
        }
    }
    
   
    /**
     * 把字节流中的数据打成zip格式
     * @param filename zip文件中的文件名
     * @param os 被压缩的文件的输出流
     * @param in 被压缩的文件的输入流
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public static void zip(String filename, OutputStream os, InputStream in) throws IOException {
        // Writes exactly one entry named filename, holding every byte of in, copied in chunks of
        // up to 2048 bytes.
        BufferedInputStream bis = new BufferedInputStream(in);
        ZipOutputStream zipOut = new ZipOutputStream(os);
        ZipEntry entry = new ZipEntry(filename);
        zipOut.putNextEntry(entry);
        byte[] buff = new byte[2048];
        int size;
        while ((size = bis.read(buff, 0, buff.length)) != -1)
            zipOut.write(buff, 0, size);
        // Closes the input, then finishes the entry and closes the zip stream. Closing the zip
        // stream also closes os, so the caller cannot write to os afterwards.
        bis.close();
        zipOut.flush();
        zipOut.closeEntry();
        zipOut.close();
    }
}
