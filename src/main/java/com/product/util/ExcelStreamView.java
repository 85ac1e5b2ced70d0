/*
 * A Spring MVC view that streams a list of records to an .xlsx download. Rendering creates one
 * sheet and the shared text and date cell styles, then runs the optional before hook, the header
 * row, the column widths, the data rows and the optional after hook, in that order. It ends by
 * setting the download file name. rowNum is shared by every writer, including the hooks, and each
 * new row is placed at its current value, which then advances. Each record is converted to a map
 * with fastjson, and each column reads the map entry named in fieldList.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.document.AbstractXlsxStreamingView;

/**
 * 功能描述：EXCEL流式输出
 *
 */
public class ExcelStreamView extends AbstractXlsxStreamingView {

    private String fileName = "reponse";

    private int rowNum = 0;

    private Workbook workbook;

    private Sheet sheet;

    private boolean numberToText = true;

    private Consumer<ExcelStreamView> beforeStrength;

    private Consumer<ExcelStreamView> afterStrength;

    private CellStyle textCellStyle;

    private CellStyle dateCellStyle;

    /**
     * headList, fieldList and widthList are index-aligned: column i takes its title, map key and
     * width from index i.
     */
    List<Object> headList;

    List<Object> fieldList;

    List<Object> dataList;

    List<Integer> widthList;

    public ExcelStreamView(List<Object> headList,List<Object> fieldList,List<Object> dataList) {
        this.headList = headList;
        this.fieldList = fieldList;
        this.dataList = dataList;
    }

    /**
     * Each entry must read "title##field##width", e.g. "Name##userName##20" gives title "Name",
     * key "userName" and width 20. Any other part count fails the ServiceAssert check, and a
     * non-numeric width throws NumberFormatException.
     */
    public ExcelStreamView(List<Object> headAndField,List<Object> dataList) {
        ArrayList<Object> headArrayList = new ArrayList<>();
        ArrayList<Object> fieldArrayList = new ArrayList<>();
        ArrayList<Integer> widthArrayList = new ArrayList<>();
        for(Object obj : headAndField){
            String headFieldWidth = obj.toString();
            String[] parts = headFieldWidth.split("##");
            ServiceAssert.isTrue(parts.length == 3,String.format("EXCEL导出HEAD头设置字段长度出错[%s]",headFieldWidth));
            headArrayList.add(parts[0]);
            fieldArrayList.add(parts[1]);
            widthArrayList.add(Integer.parseInt(parts[2]));
        }
        this.headList = headArrayList;
        this.fieldList = fieldArrayList;
        this.widthList = widthArrayList;
        this.dataList = dataList;
    }

    @Override
    protected void buildExcelDocument(Map<String, Object> model, Workbook workbook, HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.workbook = workbook;
        // The two styles are created once per workbook and reused for every cell, instead of
        // adding a style per cell.
        this.textCellStyle = this.workbook.createCellStyle();
        DataFormat dataFormat = this.workbook.createDataFormat();
        // "@" is the spreadsheet text format, so numeric strings stay as typed.
        this.textCellStyle.setDataFormat(dataFormat.getFormat("@"));
        this.dateCellStyle = this.workbook.createCellStyle();
        this.dateCellStyle.setDataFormat(dataFormat.getFormat("yyyy-mm-dd hh:mm:ss"));
        sheet = workbook.createSheet("page-1");
        // The before hook runs ahead of the header, so rows it writes and rowNum values it sets
        // push the header down.
        if(beforeStrength != null){
            beforeStrength.accept(this);
        }
        setHead();
        setWidth();
        setBody();
        if(afterStrength != null){
            afterStrength.accept(this);
        }
        // The name is URL-encoded before ".xlsx" is appended, e.g. "my report" becomes
        // "my+report.xlsx".
        response.setHeader("Content-disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8") + ".xlsx");
    }

    private void setBody(){
        for (int j = 0; j < dataList.size(); j++) {
            // toJSON keeps dates as they are, where a round trip through text would turn them into
            // numbers.
            Map<String, Object> data = (Map<String, Object>) JSON.toJSON(dataList.get(j));
            // If an element converts to something other than a map, such as a plain string, the
            // cast throws ClassCastException.
            Row row = sheet.createRow(rowNum++);
            for (int i=0; i<fieldList.size();i++) {
                String field = fieldList.get(i).toString();
                Cell cell = row.createCell(i);
                Object value = data.get(field);
                // Missing keys and null values become empty text cells.
                if(value == null){value ="";}
                if(value instanceof Number){
                    // By default numbers are written as text, so a BigDecimal 12.50 shows as
                    // "12.50". When this is off, the value is parsed into a double and written as
                    // a number.
                    if(numberToText){
                        cell.setCellType(Cell.CELL_TYPE_STRING);
                        cell.setCellStyle(this.textCellStyle);
                        cell.setCellValue(String.valueOf(value));
                    }else{
                        cell.setCellValue(Double.valueOf(String.valueOf(value)));
                    }
                }else if (value instanceof Timestamp){
                    cell.setCellStyle(this.dateCellStyle);
                    cell.setCellValue(new Date(((Timestamp) value).getTime()));
                }else if (value instanceof Date){
                    cell.setCellStyle(this.dateCellStyle);
                    cell.setCellValue((Date) value);
                }else if (value instanceof Calendar){
                    cell.setCellStyle(this.dateCellStyle);
                    cell.setCellValue((Calendar) value);
                }else if (value instanceof Boolean){
                    cell.setCellValue((Boolean) value);
                }else {
                    cell.setCellValue(String.valueOf(value));
                }
            }
        }
    }

    /**
     * Runs only when widthList is set, which happens only through the two-argument constructor.
     * Each width is multiplied by 268, e.g. 20 becomes 5360 units.
     */
    private void setWidth(){
        if(widthList != null && widthList.size() > 0){
            for (int i=0; i<widthList.size();i++) {
                sheet.setColumnWidth(i,widthList.get(i) * 268);
            }
        }
    }

    private void setHead(){
        Row row = sheet.createRow(rowNum++);
        for (int i=0; i<headList.size();i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(headList.get(i).toString());
        }
    }

    /**
     * Wraps this view so a controller can return it directly; the model is ignored by
     * buildExcelDocument.
     */
    public ModelAndView mav(){
        return new ModelAndView(this);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getRowNum() {
        return rowNum;
    }

    /**
     * Hooks can use this to move where the next header or data row is written.
     */
    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    /**
     * The workbook and sheet are null until buildExcelDocument runs; hooks see them already set.
     */
    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public Consumer<ExcelStreamView> getBeforeStrength() {
        return beforeStrength;
    }

    public void setBeforeStrength(Consumer<ExcelStreamView> beforeStrength) {
        this.beforeStrength = beforeStrength;
    }

    public Consumer<ExcelStreamView> getAfterStrength() {
        return afterStrength;
    }

    public void setAfterStrength(Consumer<ExcelStreamView> afterStrength) {
        this.afterStrength = afterStrength;
    }

    public boolean isNumberToText() {
        return numberToText;
    }

    public void setNumberToText(boolean numberToText) {
        this.numberToText = numberToText;
    }
}
